/*
 * Creates HttpTransport instances that share one set of HTTP parameters and one scheme registry.
 * In thread-safe mode the constructor builds a single pooled connection manager and client, every
 * transport receives them, and each transport is told not to shut the manager down. Otherwise each
 * newInstance call gets a new client on its own single-connection manager, which that transport
 * may shut down. Each call also copies the current user agent and logging flags and rewrites the
 * proxy route on the shared parameters. onDestroy shuts down the pooled manager at most once, on a
 * separate thread.
 */
package sync.service;

import android.content.Context;
import android.net.Proxy;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.client.HttpClient;
import se.melterel.httpclient.conn.ClientConnectionManager;
import se.melterel.httpclient.conn.params.ConnRouteParams;
import se.melterel.httpclient.conn.scheme.PlainSocketFactory;
import se.melterel.httpclient.conn.scheme.Scheme;
import se.melterel.httpclient.conn.scheme.SchemeRegistry;
import se.melterel.httpclient.conn.ssl.SSLSocketFactory;
import se.melterel.httpclient.impl.client.DefaultHttpClient;
import se.melterel.httpclient.impl.conn.SingleClientConnManager;
import se.melterel.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import se.melterel.httpclient.params.BasicHttpParams;
import se.melterel.httpclient.params.HttpConnectionParams;
import se.melterel.httpclient.params.HttpParams;
import se.melterel.keso.sync.transport.HttpTransport;

public class HttpTransportFactory implements TransportFactory<HttpTransport> {

    /**
     * Fixed at construction; it selects the shared pooled client over a new client per transport.
     */
    private final boolean mThreadSafe;
    /**
     * Non-null only in thread-safe mode, where every transport shares this manager and its client.
     */
    private final ClientConnectionManager mThreadSafeConnectionManager;
    private final HttpClient mThreadSafeHttpClient;
    private final SchemeRegistry mSchemeRegistry;
    /**
     * This single parameter object is passed to every client and connection manager, and the proxy
     * route is written into it.
     */
    private final HttpParams mParams;
    private final Context mContext;
    private final Logger mLogger;
    private final Network mNetwork;
    private String mUserAgent;
    /**
     * Makes onDestroy run its shutdown at most once, even if it is called repeatedly.
     */
    private boolean mDestroyed;
    private boolean mLogInput;
    private boolean mLogOutput;

    public HttpTransportFactory(Context context, Logger logger, int connectionTimeout, int socketBufferSize, int soTimeout, boolean threadSafeConnectionAndClient) {
        mContext = context;
        mNetwork = new Network(context);
        mLogger = logger;
        mThreadSafe = threadSafeConnectionAndClient;

        // Create and initialize HTTP parameters
        mParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(mParams, connectionTimeout);
        HttpConnectionParams.setSocketBufferSize(mParams, socketBufferSize);
        HttpConnectionParams.setSoTimeout(mParams, soTimeout);
        HttpConnectionParams.setStaleCheckingEnabled(mParams, false);

        // Create and initialize scheme registry and connection manager
        mSchemeRegistry = new SchemeRegistry();
        // Standard default ports: 80 for plain HTTP and 443 for TLS.
        mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        mSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        if (mThreadSafe) {
            mThreadSafeConnectionManager = new ThreadSafeClientConnManager(mParams, mSchemeRegistry);
            mThreadSafeHttpClient = new DefaultHttpClient(mThreadSafeConnectionManager, mParams);
        }
        else {
            mThreadSafeConnectionManager = null;
            mThreadSafeHttpClient = null;
        }
    }

    /**
     * The first argument sets output logging and the second sets input logging, which is the
     * reverse of the assignment order below; returns this so calls can be chained.
     */
    public HttpTransportFactory setPackageLogging(boolean logOutput, boolean logInput) {
        mLogInput = logInput;
        mLogOutput = logOutput;
        return this;
    }

    @Override
    public HttpTransport newInstance() {
        HttpTransport transport = new HttpTransport(newHttpClient(), mLogger, mayShutDownConnectionManager());
        if (mUserAgent != null) {
            transport.setUserAgent(mUserAgent);
        }
        // Input logging comes first here; each enabled direction logs at FINE, and a disabled one
        // is OFF.
        transport.setLogging(mLogInput ? Level.FINE : Level.OFF, mLogOutput ? Level.FINE : Level.OFF);
        // The proxy is recomputed on every call, so it follows the current system proxy and Wi-Fi
        // state.
        setProxySettings(mParams);
        return transport;
    }

    /**
     * Uses the system proxy unless there is none or Wi-Fi is enabled.
     */
    protected void setProxySettings(HttpParams params) {
        // For example, a system proxy host with Wi-Fi disconnected routes through that host and
        // port, while Wi-Fi scanning or connected clears the proxy to NO_HOST.
        final String host = Proxy.getHost(mContext);
        if (host == null || mNetwork.isWifiEnabled()) {
            ConnRouteParams.setDefaultProxy(params, ConnRouteParams.NO_HOST);
        }
        else {
            ConnRouteParams.setDefaultProxy(params, new HttpHost(host, Proxy.getPort(mContext)));
        }
    }

    protected HttpClient newHttpClient() {
        // In non-thread-safe mode every call builds a new client with its own new connection
        // manager.
        return mThreadSafeHttpClient == null ? new DefaultHttpClient(getConnectionManager(), mParams) : mThreadSafeHttpClient;
    }

    protected ClientConnectionManager getConnectionManager() {
        // A SingleClientConnManager keeps one connection, so each per-transport client reuses at
        // most that one.
        return mThreadSafeConnectionManager == null ? new SingleClientConnManager(mParams, mSchemeRegistry) : mThreadSafeConnectionManager;
    }

    /**
     * The result is passed to every new HttpTransport, and true only in non-thread-safe mode.
     */
    public boolean mayShutDownConnectionManager() {
        // Never shut down the connection manager when using the thread safe approach
        return !mThreadSafe;
    }

    /**
     * Invokes shutdown on the shared connection manager on a background thread.
     */
    public void onDestroy() {
        if (!mDestroyed) {
            mDestroyed = true;
            if (mThreadSafeConnectionManager != null) {
                // The shutdown runs on a new thread, so onDestroy returns without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mThreadSafeConnectionManager.shutdown();
                    }
                }).start();
            }
        }
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Only transports created after this call receive the new value, because newInstance copies it
     * at creation time.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    protected Context getContext() {
        return mContext;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    protected boolean isLoggingInput() {
        return mLogInput;
    }

    protected boolean isLoggingOutput() {
        return mLogOutput;
    }
}
