/*
 * Builds an HTTP GET for a captcha image of the requested size at restURL plus "public/captcha".
 */
package core.net.mobical.request;

import core.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import se.melterel.httpclient.client.methods.HttpGet;
import se.melterel.httpclient.client.utils.URLEncodedUtils;
import se.melterel.httpclient.message.BasicNameValuePair;

public class GetCaptchaRequest extends HttpGet {
	
	private static final String TAG = GetCaptchaRequest.class.getSimpleName();
	
	private final String REQUEST_URL;
	
	public GetCaptchaRequest(String restURL, int imageWidth, int imageHeight) {
		REQUEST_URL = restURL + "public/captcha";
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("width", String.valueOf(imageWidth)));
		nameValuePairs.add(new BasicNameValuePair("height", String.valueOf(imageHeight)));
		
        // Width 200 and height 80 format as "width=200&height=80", so the URI becomes restURL +
        // "public/captcha?width=200&height=80"; the ISO8859_1 charset governs any escaping.
        String paramString = URLEncodedUtils.format(nameValuePairs, "ISO8859_1");
        
        try {
        	Log.debug(TAG, "Getting captcha: " + REQUEST_URL + "?" + paramString);
			setURI(new URI(REQUEST_URL + "?" + paramString));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
}
