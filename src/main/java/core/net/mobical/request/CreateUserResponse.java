/*
 * Reads the server's reply to a create-user request, on top of the status, entity and content type
 * captured by MobicalResponse. An application/xml body is parsed with SAX into name/value pairs
 * that getValue searches, for example with TAG_ID and TAG_PASSWORD. A text/plain body instead
 * yields an error cause word from its first line. The status constants name create-user codes,
 * with 201 meaning the user was created.
 */
package core.net.mobical.request;

import core.net.mobical.xml.XMLParser;
import core.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.NameValuePair;

public class CreateUserResponse extends MobicalResponse {
	
	public static final int REQUEST_OK_USER_CREATED = 201;
	public static final int INVALID_PARAMETERS = 400;
	public static final int DIALING_CODE_WRONG_COUNTRY = 403;
	public static final int USER_ID_TAKEN = 409;
	public static final int CAPTCHA_ERROR = 412;
	
	private final static String TAG = CreateUserResponse.class.getSimpleName();
	
	// XML response
	public static final String CONTENT_TYPE_XML		= "application/xml";
	public static final String TAG_ID				= "id";
	public static final String TAG_PASSWORD			= "password";
	
	// TEXT/PLAIN response
	public static final String CONTENT_TYPE_PLAIN_TEXT = "text/plain";
	
	private ArrayList<NameValuePair> mXMLResponse;
	private String mErrorCause;
	
	public CreateUserResponse(HttpResponse response) {
		super(response);
		
		// Content types are matched exactly, so a value with parameters such as "application/xml;
		// charset=UTF-8" falls into neither branch and leaves both the pair list and the error
		// cause null.
		if (CONTENT_TYPE_XML.equals(mResponseContentType) && mResponseEntity != null) { // XML response
			InputStream is;
			try {
				is = mResponseEntity.getContent();
				if (is != null) {
	        		// The list exists before parsing starts, so if parsing throws, getValue sees
	        		// an empty list and returns an empty string.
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
        	
		} else if (CONTENT_TYPE_PLAIN_TEXT.equals(mResponseContentType) && mResponseEntity != null) { // Plain text response
			try {
				InputStream is = mResponseEntity.getContent();
				if (is != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					// Only the first line is read, and an empty body leaves the error cause null;
					// "InvalidMsisdn wrong format" gives "InvalidMsisdn", while a line without a
					// space is kept whole.
					String httpText = reader.readLine();
					if (httpText != null) {
						// The error cause is the first word of the response text
						int space = httpText.indexOf(" ");
						mErrorCause = space >= 0 ? httpText.substring(0, space) : httpText;
						Log.debug(TAG, "Found error cause: " + mErrorCause);
					}
				}
			} catch (IOException e) {
				Log.error(TAG, "Exception when trying to parse cause of HTTP 400");
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns the value of the first pair whose name equals key, or an empty string when the key
	 * is absent or no XML body was parsed.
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

	/**
	 * Null unless a text/plain body with at least one line arrived.
	 */
	public String getErrorCause() {
		return mErrorCause;
	}
	
}
