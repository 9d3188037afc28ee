package sync.service;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.client.HttpClient;
import se.melterel.keso.sync.transport.HttpTransport;
import se.melterel.keso.sync.transport.RetryingHttpTransport;

/**
 * 
 * This is an extension of the {@link HttpTransportFactory}. This extension creates {@link HttpTransport}s that have the ability to retry calls
 * on user defined http errors.
 * 
 */
public class RetryingHttpTransportFactory extends HttpTransportFactory {

	/**
	 * A set, so adding a code twice has no effect.
	 */
	private final HashSet<Integer> mHttpErrorCodes = new HashSet<Integer>();

	/**
	 * Creates a new factory with the specified settings.
	 * 
	 * @param context
	 * @param logger
	 * @param connectionTimeoutMillis
	 * @param connectionPoolTimeoutMillis
	 * @param socketTimeoutMillis
	 * @param mayShutDownConnectionManager
	 */
	public RetryingHttpTransportFactory(Context context, Logger logger, int connectionTimeoutMillis, int connectionPoolTimeoutMillis, int socketTimeoutMillis, boolean mayShutDownConnectionManager) {
		super(context, logger, connectionTimeoutMillis, connectionPoolTimeoutMillis, socketTimeoutMillis, mayShutDownConnectionManager);
	}

	public void addHttpError(int httpErrorCode) {
		mHttpErrorCodes.add(httpErrorCode);
	}

	/**
	 * A null array is ignored, as is a null collection below.
	 */
	public void addHttpErrors(int[] httpErrorCodes) {
		if (httpErrorCodes != null) {
			for (int i = 0, n = httpErrorCodes.length; i < n; i++)
				mHttpErrorCodes.add(httpErrorCodes[i]);
		}
	}

	public void addHttpErrors(Collection<Integer> httpErrorCodes) {
		if (httpErrorCodes != null)
			mHttpErrorCodes.addAll(httpErrorCodes);
	}

	/**
	 * Returns the live set, not a copy. Changes made through it affect transports created
	 * afterwards.
	 */
	public HashSet<Integer> getHttpErrors() {
		return mHttpErrorCodes;
	}

	@Override
	public HttpTransport newInstance() {

		final HttpClient client = newHttpClient();
		
		final RetryingHttpTransport transport = new RetryingHttpTransport(client, getLogger(), mayShutDownConnectionManager());
		// Each transport retries at most five times on the configured codes.
		transport.setMaximumNumberOfRetries(5);
		transport.addHttpErrors(mHttpErrorCodes);
		
		if (getUserAgent() != null)
			transport.setUserAgent(getUserAgent());

		// Each logging level is FINE when its flag is on and OFF otherwise.
		final Level log = isLoggingInput() ? Level.FINE : Level.OFF, logbody = isLoggingOutput() ? Level.FINE : Level.OFF;
		transport.setLogging(log, logbody);

		// Proxy settings are applied to the client's parameters after the transport already holds
		// that client.
		setProxySettings(client.getParams());
		
		return transport;
	}
}
