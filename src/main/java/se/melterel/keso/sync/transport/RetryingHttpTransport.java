package se.melterel.keso.sync.transport;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.HttpEntity;
import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.StatusLine;
import se.melterel.httpclient.client.ClientProtocolException;
import se.melterel.httpclient.client.HttpClient;
import se.melterel.httpclient.client.HttpRequestRetryHandler;
import se.melterel.httpclient.client.methods.HttpPost;
import se.melterel.httpclient.conn.ConnectTimeoutException;
import se.melterel.httpclient.entity.AbstractHttpEntity;
import se.melterel.httpclient.impl.client.AbstractHttpClient;
import se.melterel.httpclient.impl.client.DefaultHttpRequestRetryHandler;

/**
 * HTTP transport that sends a POST again on timeouts and on configured status codes.
 */
public class RetryingHttpTransport extends HttpTransport {
	
	/**
	 * This flag controls the debug logging.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * The default number of retries. Can be overridden by using {@link
	 * #setMaximumNumberOfRetries(int)}.
	 */
	public static final int DEFAULT_RETRIES = 5;

	private final HashSet<Integer> mHttpRetryErrors = new HashSet<Integer>(); 
	private HttpRequestRetryHandler mRetryHandler = new DefaultHttpRequestRetryHandler(DEFAULT_RETRIES, true);
	private int mMaxRetries = DEFAULT_RETRIES;
	private boolean mRetryIOErrors;
	
	/**
	 * Creates an HTTP transport that enables retrying of failed HTTP POST requests.
	 * 
	 * @param httpClient The HTTP client to use when posting data.
	 * @param logger The logger used for transport logging.
	 * @param logHttpBody Passed on to {@link HttpTransport}.
	 */
	public RetryingHttpTransport(HttpClient httpClient, Logger logger, boolean logHttpBody) {
		super(httpClient, logger, logHttpBody);
		mRetryIOErrors = true; // Default to retrying I/O errors.
	}
	
	/**
	 * Adds an HTTP status code to the list of errors that should "trigger" retrying
	 * HTTP POST requests.
	 * 
	 * @param status The status code to add.
	 */
	public void addHttpError(int status) {
		mHttpRetryErrors.add(status);
	}
	
	/**
	 * Adds a collection of HTTP status codes to the list of errors that should "trigger"
	 * retrying HTTP POST requests.
	 * 
	 * @param statusCodes The collection of status codes to add.
	 */
	public void addHttpErrors(Collection<Integer> statusCodes) {
		if (statusCodes != null) mHttpRetryErrors.addAll(statusCodes);
	}
	
	/**
	 * Adds an array of HTTP status codes to the list of errors that should "trigger"
	 * retrying HTTP POST requests.
	 * 
	 * @param statusCodes The array of status codes to add.
	 */
	public void addHttpErrors(int[] statusCodes) {
		if (statusCodes != null) {
			for (int i = 0, last = statusCodes.length; i < last; i++)
				mHttpRetryErrors.add(statusCodes[i]);
		}
	}
	
	/**
	 * Returns the list of HTTP status codes that should "trigger" retrying HTTP POST
	 * requests.
	 * 
	 * @return An unmodifiable {@link Set} containing all status codes that have been
	 *         added to the list.
	 */
	public Set<Integer> getHttpErrors() {
		return Collections.unmodifiableSet(mHttpRetryErrors);
	}
	
	/**
	 * Returns the maximum number of retries to try before giving up. The default value
	 * is {@link #DEFAULT_RETRIES} (which by default is five).
	 * 
	 * @return The maximum number of retries.
	 */
	public int getMaximumNumberOfRetries() {
		return mMaxRetries;
	}
	
	/**
	 * Checks whether I/O errors should "trigger" retrying or not. The default value
	 * is true, i.e. I/O errors will trigger retries.
	 * 
	 * @return True if I/O errors will trigger retries, false otherwise.
	 */
	public boolean isRetryingIOExceptions() {
		return mRetryIOErrors;
	}
	
	@Override
	protected HttpResponse post(HttpClient httpClient, HttpHost target, HttpPost post,
			AbstractHttpEntity data) throws IOException, TransportException {
		// Connection-level I/O retries are left to the client's retry handler. It can be set only
		// on an AbstractHttpClient.
		if (isRetryingIOExceptions() && httpClient instanceof AbstractHttpClient) 
			((AbstractHttpClient) httpClient).setHttpRequestRetryHandler(mRetryHandler);
		// With zero retries, do one plain post with no status check.
		if (mMaxRetries < 1) return super.post(httpClient, target, post, data);
		// Else try HTTP POST until either max number of retries has been reached or
		// until we get a proper response
		HttpResponse httpResponse = null;
		TransportException te = null;
		// At most mMaxRetries retries are made after the first try.
		for (int i = 0; httpResponse == null && i <= mMaxRetries; i++) {
			// The entity is set again on every attempt.
			post.setEntity(data);
			try {
				httpResponse = (target != null) ?
						httpClient.execute(target, post) : httpClient.execute(post);
			} catch (NullPointerException e) {
				if (DEBUG) getLogger().log(Level.SEVERE, "Got NullPointerException, thread has been interrupted...retry");
			} catch (SocketTimeoutException e) {
				if (DEBUG) getLogger().log(Level.SEVERE, "Got SocketTimeoutException, retry...");
			} catch (ConnectTimeoutException e) {
				if (DEBUG) getLogger().log(Level.SEVERE, "Got ConnectTimeoutException, retry...");
			}
			if (httpResponse == null) {
				// Something went wrong, retry...
				continue;
			}
			StatusLine statusLine = httpResponse.getStatusLine();
			// A response without a status line is not retried.
			if (statusLine == null) {
				// No status line, give up
				throw new ClientProtocolException("Malformed HTTP response, no status line received!");
			}
			int status = statusLine.getStatusCode();
			// Only 200 counts as success, so other 2xx codes are treated as errors.
			if (status == 200) {
				// We got a reply...
				break;
			} else {
				// Got an error of some kind...
				if (DEBUG) getLogger().log(Level.SEVERE, "Expected HTTP 200, got " + status);
				// Something went wrong, discard any data that has been sent by server
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
				// Set a TransportException instance to be thrown if none of the
				// retries succeeds
				te = new TransportException(status, String.valueOf(status));
				httpResponse = null;
				// A status not in the retry set ends the loop at once, and te holds that status.
				if (!mHttpRetryErrors.contains(status)) {
					// Not a status code that should "trigger" retrying the POST
					break;
				}
			}
		}
		// te stays null when every try ended without a response (timeouts).
		if (httpResponse == null) throw te != null ? te : new IOException("No response after " + (mMaxRetries + 1) + " tries");
		return httpResponse;
	}

	/**
	 * Removes an HTTP status code from the list of errors that should "trigger" retrying
	 * HTTP POST requests.
	 * 
	 * @param status The status code to remove.
	 */
	public void removeHttpError(int status) {
		mHttpRetryErrors.remove(status);
	}
	
	/**
	 * Sets the maximum number of retries that will be tried before giving up.
	 * 
	 * @param maxRetries The maximum number of retries to try before giving up, if maxRetries
	 *        is less than one, then HTTP POST requests will not be retried.
	 */
	public void setMaximumNumberOfRetries(int maxRetries) {
		// Negative values are treated as zero.
		maxRetries = Math.max(0, maxRetries);
		// Re-create retry handler if it is different from old one
		if (maxRetries != mMaxRetries) { 
			// The handler gets the same count. true also allows retrying requests that were
			// already sent.
			mRetryHandler = new DefaultHttpRequestRetryHandler(maxRetries, true);
			mMaxRetries = maxRetries;
		}
	}
	
	/**
	 * Sets whether HTTP POST requests will be retried if they fail because of I/O
	 * errors such as connection problems.
	 * 
	 * @param retryIO If true, failed HTTP POST due to I/O errors e.g. connection problems
	 *        will be retried, otherwise they will not.
	 */
	public void setRetryIOExceptions(boolean retryIO) {
		mRetryIOErrors = retryIO;
	}
	
}
