/*
 * Captures the common parts of an HTTP response, namely status code, reason phrase, entity and
 * Content-Type, and logs the status line and every header. The create-user, captcha and settings
 * responses extend it and read the body from the stored entity.
 */
package core.net.mobical.request;

import core.util.Log;

import se.melterel.httpclient.Header;
import se.melterel.httpclient.HttpEntity;
import se.melterel.httpclient.HttpResponse;

public class MobicalResponse {

	private final static String TAG = MobicalResponse.class.getSimpleName();
	
	public static final int HTTP_200_OK = 200;
	
	protected int mResponseCode;
	protected String mResponseMessage;
	protected String mResponseContentType;
	protected HttpEntity mResponseEntity;
	
	public MobicalResponse(HttpResponse response) {
		mResponseCode = response.getStatusLine().getStatusCode();
		mResponseMessage = response.getStatusLine().getReasonPhrase();
		// The entity is stored unread; the subclass constructors consume its content stream.
		mResponseEntity = response.getEntity();
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		// A missing Content-Type header becomes an empty string, so getResponseContentType never
		// returns null.
		mResponseContentType = (contentTypeHeader != null ? contentTypeHeader.getValue() : "");
        Log.debug(TAG, "--- RESPONSE ---");
        Log.debug(TAG, mResponseCode + " " + mResponseMessage);
        Header[] headers = response.getAllHeaders();
        for(Header h : headers) {
            Log.debug(TAG, h.getName() + ": " + h.getValue());
        }
        Log.debug(TAG, "--- END RESPONSE ---");
    }

	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getResponseMessage() {
		return mResponseMessage;
	}

	public String getResponseContentType() {
		return mResponseContentType;
	}

	public HttpEntity getResponseEntity() {
		return mResponseEntity;
	}
	
}
