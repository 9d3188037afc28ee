/*
 * Parses a version-check response and turns the text of its "upgrade" element into one of the
 * RESULT_ codes. The constructor parses the XML the same way the device PUT response does, logs
 * five known keys, and maps the upgrade level; getResult and getValue only read what the
 * constructor stored. When the content type is not exactly "application/xml" or there is no
 * entity, nothing is parsed and the result keeps its default, RESULT_CHECK_FAILED.
 */
package core.net.mobical.request;

import core.net.mobical.xml.XMLParser;
import core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.NameValuePair;

/**
 * Custom response of version check request. Contains the XML response and also defines
 * the keywords for extracting data from the response. 
 * 
 *
 */

public class VersionCheckResponse extends MobicalResponse {
	
	private static final String TAG = VersionCheckResponse.class.getSimpleName();
	public static final String CONTENT_TYPE_XML = "application/xml";
	
	/**
	 * Element names looked up through getValue; only UPGRADE_LEVEL affects the result, the others
	 * are only logged.
	 */
	private static final String CLIENT_ID = "client-id";
	private static final String CLIENT_VERSION = "client-version";
	private static final String AVAILABLE_CLIENT_VERSION = "available-client-version";
	private static final String UPGRADE_LEVEL = "upgrade";
	private static final String VERSION_CHECK = "version-check";
	
	/**
	 * Upgrade levels as they appear in the response; matching is exact and case sensitive.
	 */
	private static final String NO_UPGRADE = "NONE";
	private static final String COULD_UPGRADE = "COULD";
	private static final String SHOULD_UPGRADE = "SHOULD";
	private static final String MUST_UPGRADE = "MUST";
	
	/**
	 * Codes returned by getResult, rising from no action to a required upgrade;
	 * RESULT_CHECK_FAILED is 0, so it is also the field's default.
	 */
	public static final int RESULT_CHECK_FAILED = 0;
	public static final int RESULT_NO_ACTION = 1;
	public static final int RESULT_MAY_UPGRADE = 2;
	public static final int RESULT_SHOULD_UPGRADE = 3;
	public static final int RESULT_MUST_UPGRADE = 4;
	
	private int mResult;
	private ArrayList<NameValuePair> mXMLResponse;

	public VersionCheckResponse(HttpResponse response) {
		super(response);
		if(CONTENT_TYPE_XML.equals(mResponseContentType)) {
			if(mResponseEntity != null) {
				try {
					InputStream xmlResponseStream = mResponseEntity.getContent();
					if(xmlResponseStream != null) {
						// Stays empty when the parse throws, so getValue then returns "" and the
						// result becomes RESULT_CHECK_FAILED.
						mXMLResponse = new ArrayList<NameValuePair>();
						SAXParserFactory spf;
						spf = SAXParserFactory.newInstance();
						SAXParser sp;
						
						sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Never resolve external entities
						xr.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId, String systemId) {
								// Resolves every external entity to empty content so the parser
								// never reads another stream.
								return new InputSource(new StringReader(""));
							}
						});
						
						XMLParser xmlParser = new XMLParser();
						xr.setContentHandler(xmlParser);
						InputSource is = new InputSource(xmlResponseStream);
						xr.parse(is);
						mXMLResponse = xmlParser.getParsedData();
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				Log.debug(TAG, CLIENT_ID + " is " + getValue(CLIENT_ID)); 
				Log.debug(TAG, CLIENT_VERSION + " is " + getValue(CLIENT_VERSION));
				Log.debug(TAG, AVAILABLE_CLIENT_VERSION + " is " + getValue(AVAILABLE_CLIENT_VERSION));
				Log.debug(TAG, UPGRADE_LEVEL + " is " + getValue(UPGRADE_LEVEL));
				Log.debug(TAG, VERSION_CHECK + " is " + getValue(VERSION_CHECK));
				
				// Any text other than the four levels, including "" when the element is missing,
				// gives RESULT_CHECK_FAILED; for example "MUST" gives 4, while " MUST" with a
				// leading space gives 0.
				String upgradeLevel = getValue(UPGRADE_LEVEL);
				if(NO_UPGRADE.equals(upgradeLevel)) {
					mResult = RESULT_NO_ACTION;
				} else if(COULD_UPGRADE.equals(upgradeLevel)) {
					mResult = RESULT_MAY_UPGRADE;
				} else if(SHOULD_UPGRADE.equals(upgradeLevel)) {
					mResult = RESULT_SHOULD_UPGRADE;
				} else if(MUST_UPGRADE.equals(upgradeLevel)) {
					mResult = RESULT_MUST_UPGRADE;
				} else {
					mResult = RESULT_CHECK_FAILED;
				}
								
			}
		}
	}
	
	public int getResult() {
		return mResult;
	}
	
	/**
	 * Linear scan returning the value of the first pair named key, or "" when it is absent or
	 * nothing was parsed; XMLParser records one pair per text callback under the innermost open
	 * element.
	 */
	public String getValue(String key) {
		if(mXMLResponse != null && !mXMLResponse.isEmpty()) { 
			for(NameValuePair nv: mXMLResponse) {
				if(nv.getName().equals(key)) return nv.getValue();
			}
		}
		return "";
	}

}
