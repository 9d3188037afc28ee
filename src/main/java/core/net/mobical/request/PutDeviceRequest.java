/*
 * Builds the HTTP PUT that registers a device under a user, sending an XML description of the
 * device built by XMLBuilder.generatePutDeviceBody.
 */
package core.net.mobical.request;

import core.net.mobical.xml.XMLBuilder;
import core.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import se.melterel.httpclient.client.methods.HttpPut;
import se.melterel.httpclient.entity.StringEntity;

public class PutDeviceRequest extends HttpPut {

	private static final String TAG = PutDeviceRequest.class.getSimpleName();

	private final String REQUEST_URL;
	
	public PutDeviceRequest(String restURL, String userId, String deviceId, String pin, String msisdn,
	        String swVersion, String hwVersion, String fwVersion, String manufacturer,
	        String model, String sizeClass, String userAgent) {
		
		REQUEST_URL = restURL + "user/";
		
		Log.debug(TAG, "-- Requesting to create device ---");
        Log.debug(TAG, "userId: " + userId);
        Log.debug(TAG, "deviceId: " + deviceId);
        Log.debug(TAG, "msisdn: " + msisdn);
        Log.debug(TAG, "swv: " + swVersion);
        Log.debug(TAG, "hwv: " + hwVersion);
        Log.debug(TAG, "fwv: " + fwVersion);
        Log.debug(TAG, "man: " + manufacturer);
        Log.debug(TAG, "mod: " + model);
        Log.debug(TAG, "oem: " + sizeClass);
        Log.debug(TAG, "userAgent: " + userAgent);
        Log.debug(TAG, "----------------");
		
        try {
        	
            // Every constructor argument except restURL goes into the XML body; userId and
            // deviceId also shape the URL.
            String xmlStr = XMLBuilder.generatePutDeviceBody(userId, deviceId, pin, msisdn,
                    swVersion, hwVersion, fwVersion, manufacturer, model, sizeClass, userAgent);
            
            StringEntity stringEntity = new StringEntity(xmlStr);
            setEntity(stringEntity);
            // The XML content type constant is reused from CreateUserResponse, so the body is
            // announced as application/xml.
            addHeader("Content-Type", CreateUserResponse.CONTENT_TYPE_XML);
            // ISO-8859-1 URL encoding turns a space into "+" and "@" into "%40" within the path
            // segment.
            String encodedUserId = URLEncoder.encode(userId, "ISO-8859-1");
            
            // Matches the settings URL without its "/settings/" suffix: userId "a b" and deviceId
            // "123" give restURL + "user/a+b/device/IMEI:123", with only the user id encoded.
            URI requestURI = new URI(REQUEST_URL + encodedUserId + "/device/IMEI:" + deviceId);
			
            Log.debug(TAG, "Putting device: " + requestURI.toString());
            setURI(requestURI);
            
		} catch (URISyntaxException ex) {
            Log.error(TAG, "Exception when setting request URI");
            ex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.error(TAG, "Exception when creating entity");
            e.printStackTrace();
        }
		
	}
	
}
