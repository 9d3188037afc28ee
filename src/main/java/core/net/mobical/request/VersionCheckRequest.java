/*
 * Builds a GET for the version check: the eight constructor values become a form-encoded query
 * appended to apiUrl plus "public/cvs", and that is set as the request URI. Every value is also
 * written to the debug log.
 */
package core.net.mobical.request;

import core.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import se.melterel.httpclient.NameValuePair;
import se.melterel.httpclient.client.methods.HttpGet;
import se.melterel.httpclient.client.utils.URLEncodedUtils;
import se.melterel.httpclient.message.BasicNameValuePair;

/**
 * HTTP GET request that checks the current version of the application.
 * 
 *
 */
public class VersionCheckRequest extends HttpGet {
	
	private static final String TAG = VersionCheckRequest.class.getSimpleName();
	private final String REQUEST_URL;
	
	public VersionCheckRequest(String apiUrl, String cid, String did, String oem, String man, String mod, String cv, String pv, String fwv) {
		// apiUrl is concatenated as is, so it must end with a slash; an apiUrl of "X/" yields
		// "X/public/cvs".
		REQUEST_URL = apiUrl + "public/cvs";
		
		Log.debug(TAG, "Creating version check request:");
		Log.debug(TAG, "cid: " + cid);
		Log.debug(TAG, "did: " + did);
		Log.debug(TAG, "oem: " + oem);
		Log.debug(TAG, "man: " + man);
		Log.debug(TAG, "mod: " + mod);
		Log.debug(TAG, "cv: " + cv);
		Log.debug(TAG, "pv: " + pv);
		Log.debug(TAG, "fwv: " + fwv);

		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("cid", cid));
		params.add(new BasicNameValuePair("did", did));
		params.add(new BasicNameValuePair("oem", oem));
		params.add(new BasicNameValuePair("man", man));
		params.add(new BasicNameValuePair("mod", mod));
		params.add(new BasicNameValuePair("cv", cv));
		params.add(new BasicNameValuePair("pv", pv));
		params.add(new BasicNameValuePair("fwv", fwv));
		// Encodes the pairs in the order added, joined by '&' with ISO-8859-1 percent encoding,
		// e.g. "cid=a&did=b&...".
		String p = URLEncodedUtils.format(params, "ISO8859_1");
		
		try {
			Log.debug(TAG, "Checking version: " + this.REQUEST_URL + "?" + p);
			// The query is joined with '?' by hand and the full string becomes the request URI.
			setURI(new URI(this.REQUEST_URL + "?" + p));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
}
