package se.melterel.keso.sync.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.HttpEntity;
import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.client.HttpClient;
import se.melterel.httpclient.client.methods.HttpPost;
import se.melterel.httpclient.entity.AbstractHttpEntity;
import se.melterel.httpclient.entity.ByteArrayEntity;
import se.melterel.httpclient.impl.client.DefaultHttpClient;
import se.melterel.keso.sync.SyncException;

/**
 * Posts each request to the server's URL over HTTP; only a 200 answer is a response.
 */
public class HttpTransport implements Transport {

	private final HttpClient mHttpClient;
	private final Logger mLogger;
	private final boolean mShutDownConnectionManagerOnRelease;
	private String mUrl;
	private URI mUri;
	private String mUserAgent;
	private Level mLogIn = Level.OFF;
	private Level mLogOut = Level.OFF;

	public HttpTransport(Logger logger) {
		this(new DefaultHttpClient(), logger, true);
	}

	/**
	 * @param shutDownConnectionManagerOnRelease true to shut the client's connection manager down
	 *        in release()
	 */
	public HttpTransport(HttpClient httpClient, Logger logger, boolean shutDownConnectionManagerOnRelease) {
		mHttpClient = httpClient;
		mLogger = logger;
		mShutDownConnectionManagerOnRelease = shutDownConnectionManagerOnRelease;
	}

	@Override
	public void initialize(String url) throws IOException {
		try {
			if (url == null) {
				throw new MalformedURLException("No URL");
			}
			URI uri = new URI(url);
			if (uri.getHost() == null) {
				throw new MalformedURLException(url);
			}
			mUri = uri;
			mUrl = url;
		} catch (URISyntaxException e) {
			MalformedURLException m = new MalformedURLException(url);
			m.initCause(e);
			throw m;
		}
	}

	@Override
	public Response execute(Request request) throws IOException, SyncException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		request.writeTo(body);
		byte[] bytes = body.toByteArray();
		if (mLogOut != Level.OFF && mLogger.isLoggable(mLogOut)) {
			TransportLog.log(mLogger, mLogOut, bytes, 0, bytes.length);
		}
		ByteArrayEntity entity = new ByteArrayEntity(bytes);
		entity.setContentType(request.getMimeType());
		HttpPost post = new HttpPost(mUri);
		post.setHeader("Accept", request.getMimeType());
		if (mUserAgent != null) {
			post.setHeader("User-Agent", mUserAgent);
		}
		return new ResponseImpl(post(mHttpClient, null, post, entity), mLogger, mLogIn);
	}

	/**
	 * Posts data; an answer other than 200 is consumed and thrown as a TransportException.
	 *
	 * @param target the host, or null to take it from the request's URI
	 */
	protected HttpResponse post(HttpClient httpClient, HttpHost target, HttpPost post, AbstractHttpEntity data)
			throws IOException, TransportException {
		post.setEntity(data);
		HttpResponse response = target != null ? httpClient.execute(target, post) : httpClient.execute(post);
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			throw new TransportException(status, response.getStatusLine().toString());
		}
		return response;
	}

	/**
	 * Shuts the connection manager down if the transport was made to.
	 */
	public void release() {
		if (mShutDownConnectionManagerOnRelease) {
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * @param in level of the logged responses, Level.OFF for none
	 * @param out level of the logged requests, Level.OFF for none
	 */
	public void setLogging(Level in, Level out) {
		mLogIn = in;
		mLogOut = out;
	}

	public String getUrl() {
		return mUrl;
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	protected Logger getLogger() {
		return mLogger;
	}
}
