/*
 * Builds the HTTP GET that fetches a user's settings for one device, asking for an XML reply.
 */
package core.net.mobical.request;

import core.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import se.melterel.httpclient.client.methods.HttpGet;

public class GetSettingsRequest extends HttpGet {

	private static final String TAG = GetSettingsRequest.class.getSimpleName();
	
	private final String REQUEST_URL;
	
	public GetSettingsRequest(String restURL, String userId, String deviceId) {
		REQUEST_URL = restURL + "user/";
		
		Log.debug(TAG, "Creating get settings request:");
        Log.debug(TAG, "userId: " + userId);
        Log.debug(TAG, "devceId: " + deviceId);
        
        try {
        	// Only the user id is URL-encoded: userId "a b" and deviceId "123" give restURL +
        	// "user/a+b/device/IMEI:123/settings/", with deviceId inserted as is.
        	String encodedUserId = URLEncoder.encode(userId, "ISO-8859-1"); // TODO Proper handling of utf-8 characters
			URI requestURI = new URI(REQUEST_URL + encodedUserId + "/device/IMEI:" + deviceId + "/settings/");
			Log.debug(TAG, "Getting settings: " + requestURI.toString());
			// Asks for application/xml, the only content type GetSettingsResponse parses.
			setHeader("Accept", "application/xml");
			setURI(requestURI);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
	}
	
}
