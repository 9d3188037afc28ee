/*
 * Wraps the reply to a captcha request, keeping the first Set-Cookie header value and, for an
 * image/png body, the decoded bitmap.
 */
package core.net.mobical.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import se.melterel.httpclient.Header;
import se.melterel.httpclient.HttpResponse;

public class GetCaptchaResponse extends MobicalResponse {

	public static final String CONTENT_TYPE_PNG = "image/png";
	
	private String mResponseCookie;
	private Bitmap mImageResponse;
	
	public GetCaptchaResponse(HttpResponse response) {
		super(response);
		
		Header cookieHeader = response.getFirstHeader("Set-Cookie");
		// An absent Set-Cookie header yields an empty string rather than null.
		mResponseCookie = (cookieHeader != null ? cookieHeader.getValue() : "");
		if (CONTENT_TYPE_PNG.equals(mResponseContentType) && mResponseEntity != null) {
			try {
				InputStream is = mResponseEntity.getContent();
				if (is != null) {
					mImageResponse = BitmapFactory.decodeStream(is);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public String getResponseCookie() {
		return mResponseCookie;
	}

	/**
	 * Null when the body was not image/png, had no content stream or could not be decoded by
	 * BitmapFactory.
	 */
	public Bitmap getResponseImage() {
		return mImageResponse;
	}
	
}
