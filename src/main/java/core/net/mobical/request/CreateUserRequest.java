/*
 * Builds the HTTP POST that asks the server to create a user, aimed at restURL plus "public/user",
 * so a restURL of "base/" gives "base/public/user".
 */
package core.net.mobical.request;

import core.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import se.melterel.httpclient.client.entity.UrlEncodedFormEntity;
import se.melterel.httpclient.client.methods.HttpPost;
import se.melterel.httpclient.message.BasicNameValuePair;

public class CreateUserRequest extends HttpPost {

	private static final String TAG = CreateUserRequest.class.getSimpleName();
	
	private final String REQUEST_URL;
	
    public CreateUserRequest(String restURL, String userId, String pwd, String msisdn, String challenge,
            String cookie, boolean auto) {
        REQUEST_URL = restURL + "public/user";
        
        Log.debug(TAG, "-- Requesting to create user ---");
        Log.debug(TAG, "userId: " + userId);
        Log.debug(TAG, "msidn: " + msisdn);
        Log.debug(TAG, "captcha: " + challenge);
        Log.debug(TAG, "cookie: " + cookie);

        Log.debug(TAG, "----------------");
        
        try {
            // With auto set, only the URL is set, with no form body and no Cookie header, as
            // SSOSession's automatic user creation sends it; otherwise the form carries user id,
            // password, msisdn, captcha answer and time zone.
            if (!auto) {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userId", userId));
                nameValuePairs.add(new BasicNameValuePair("password", pwd));
                nameValuePairs.add(new BasicNameValuePair("msisdn", msisdn));
                // The time zone is the device default ID at the moment the request is built, for
                // example "Europe/Berlin".
                nameValuePairs.add(new BasicNameValuePair("timeZone", TimeZone.getDefault().getID()));
                nameValuePairs.add(new BasicNameValuePair("captcha", challenge));
                setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // The cookie string is sent unchanged in its own header, alongside the captcha
                // answer in the form body.
                addHeader("Cookie", cookie);
            }
            
            Log.debug(TAG, "Creating user: " + REQUEST_URL);
            setURI(new URI(REQUEST_URL));
        } catch (URISyntaxException ex) {
            Log.error(TAG, "Exception when setting request URI");
            ex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.error(TAG, "Exception when creating entity");
            e.printStackTrace();
        }

    }
	
}
