/*
 * Parses the XML reply to a settings request into name/value pairs and exposes them through
 * getValue, using the key constants defined here, such as sync server URL, sync token and sync
 * interval. Status, entity and content type come from MobicalResponse. Parsing happens only for an
 * application/xml body with content, and each known setting is then logged.
 */
package core.net.mobical.request;

import core.net.mobical.xml.XMLParser;
import core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.NameValuePair;

public class GetSettingsResponse extends MobicalResponse {

	private final static String TAG = GetSettingsResponse.class.getSimpleName();

    /**
     * Names passed to getValue to read the matching setting from the parsed reply.
     */
    public static final String MASH_APPLICATION_ID = "mash-application-id";
    public static final String MASH_REGISTRATION_PORT = "mash-registration-port";
    public static final String MASH_REGISTRATION_DOMAIN = "mash-registration-domain";
    public static final String SYNC_URL = "sync-server-url";
    public static final String WAP_PROVISIONING_DOC = "wap-provisioning-doc";
    public static final String SYNC_TOKEN = "sync-token";
    public static final String MAX_SYNCS_PER_HOUR = "max-syncs-per-hour";
    public static final String SYNC_INTERVAL = "sync-interval";
	
	public static final String CONTENT_TYPE_XML = "application/xml";
	
	private ArrayList<NameValuePair> mXMLResponse;
	
	public GetSettingsResponse(HttpResponse response) {
		super(response);
		if (CONTENT_TYPE_XML.equals(mResponseContentType) && mResponseEntity != null) {
			InputStream is;
			try {
				is = mResponseEntity.getContent();
				if (is != null) {
	        		// Created before parsing, so a failed parse still leaves an empty, searchable
	        		// list; on success it is replaced by the parser's data.
	        		mXMLResponse = new ArrayList<NameValuePair>();
	        		SAXParserFactory spf = SAXParserFactory.newInstance();
	        		SAXParser sp = spf.newSAXParser();
	        		XMLReader xr = sp.getXMLReader();
	        		// Never resolve external entities from the server response
	        		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        		XMLParser XMLparser = new XMLParser();
	        		xr.setContentHandler(XMLparser);
	        		xr.parse(new InputSource(is));
	        		mXMLResponse = XMLparser.getParsedData();
	        	}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
			// These logs run even when parsing failed, then showing empty values, because getValue
			// falls back to an empty string.
			Log.debug(TAG, SYNC_INTERVAL + " is " + getValue(SYNC_INTERVAL));
			Log.debug(TAG, MAX_SYNCS_PER_HOUR + " is " + getValue(MAX_SYNCS_PER_HOUR));
			// The token itself is a credential and is not written to the log
			Log.debug(TAG, SYNC_TOKEN + " is " + (getValue(SYNC_TOKEN).length() > 0 ? "<set>" : ""));
			Log.debug(TAG, WAP_PROVISIONING_DOC + " is " + getValue(WAP_PROVISIONING_DOC));
			Log.debug(TAG, SYNC_URL + " is " + getValue(SYNC_URL));
			Log.debug(TAG, MASH_REGISTRATION_DOMAIN + " is " + getValue(MASH_REGISTRATION_DOMAIN));
			Log.debug(TAG, MASH_REGISTRATION_PORT + " is " + getValue(MASH_REGISTRATION_PORT));
			Log.debug(TAG, MASH_APPLICATION_ID + " is " + getValue(MASH_APPLICATION_ID));
        	
		}
	}
	
	/**
	 * Returns the value of the first pair whose name equals key; a missing key, an unparsed body
	 * or a non-XML reply all give an empty string, so callers cannot tell an absent setting from
	 * an empty one.
	 */
	public String getValue(String key) {
		if (mXMLResponse != null && !mXMLResponse.isEmpty()) {
			for (NameValuePair pair: mXMLResponse) {
				if (pair.getName().equals(key)) {
					return pair.getValue();
				}
			}
		}
		return "";
	}
	
}
