/*
 * Parses the XML body of a device PUT response into name/value pairs so callers can look up
 * element text by element name. The constructor does the whole parse from the inherited content
 * type and entity fields, and getValue then scans the stored pairs. Only an exact
 * "application/xml" type is parsed, so a type carrying parameters leaves the list null.
 */
package core.net.mobical.request;

import core.net.mobical.xml.XMLParser;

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
 * Custom PUT Device response. Contains the XML response and also defines
 * the keywords for extracting data from the response. 
 * 
 */
public class PutDeviceResponse extends MobicalResponse {
	
	private static final String TAG = "PutDeviceResponse";
	
	public static final String CONTENT_TYPE_PLAIN_TEXT = "text/plain";
	public static final String CONTENT_TYPE_XML = "application/xml";
	/**
	 * Key for getValue, matched against the element names that XMLParser records.
	 */
	public static final String SYNC_TOKEN = "sync-token";
	
	/**
	 * Null when nothing was parsed; an empty list when a parse started but threw.
	 */
	private ArrayList<NameValuePair> mXMLResponse;

	public PutDeviceResponse(HttpResponse response) {
		super(response);
		if(CONTENT_TYPE_XML.equals(this.mResponseContentType)) {
			if(this.mResponseEntity != null) {
				try {
					InputStream xmlResponseStream = this.mResponseEntity.getContent();
					if(xmlResponseStream != null) {
						// Set before parsing so that a failed parse leaves an empty list, not
						// null; only a completed parse replaces it with XMLParser's data.
						this.mXMLResponse = new ArrayList<NameValuePair>();
						SAXParserFactory spf;
						spf = SAXParserFactory.newInstance();
						SAXParser sp;
						
						sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Never resolve external entities
						xr.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId, String systemId) {
								// Answers every external entity with empty content, so entity
								// references never open another stream.
								return new InputSource(new StringReader(""));
							}
						});
						
						XMLParser xmlParser = new XMLParser();
						xr.setContentHandler(xmlParser);
						InputSource is = new InputSource(xmlResponseStream);
						xr.parse(is);
						this.mXMLResponse = xmlParser.getParsedData();
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Returns the value of the first pair named key, or "" if there is none. XMLParser adds one
	 * pair per characters() callback under the innermost open element, so for a leaf element this
	 * is its first reported text chunk.
	 */
	public String getValue(String key) {
		if(this.mXMLResponse != null && !this.mXMLResponse.isEmpty()) { 
			for(NameValuePair nv: this.mXMLResponse) {
				if(nv.getName().equals(key)) return nv.getValue();
			}
		}
		return "";
	}
	
}
