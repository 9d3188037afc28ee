/*
 * Creates HTTP transports that bring up the mobile HIPRI network feature before a request whenever
 * the Network helper reports APN as not enabled. A background HandlerThread receives connectivity
 * broadcasts and the timeout and failure messages. ConnectivityHandler turns each of these into a
 * call to state() or connected(), which reaches every live transport. A transport's execute()
 * blocks on its state monitor until it is woken by one of these calls. Transports are held by weak
 * reference, and onDestroy() releases the network feature, fails waiting requests, quits the
 * thread and unregisters the receiver.
 */
package sync.service.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.client.HttpClient;
import se.melterel.httpclient.conn.params.ConnRouteParams;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.transport.HttpTransport;
import se.melterel.keso.sync.transport.Request;
import se.melterel.keso.sync.transport.Response;

import sync.service.HttpTransportFactory;
import sync.service.Network;

/**
 * An implementation of HttpTransportFactory that knows about APN requests.
 *
 * @see ApnHttpTransport
 */
public class ApnHttpTransportFactory extends HttpTransportFactory {

    /**
     * Message codes for ConnectivityHandler; requestMobileData() posts MSG_TIMEOUT delayed, and
     * MSG_FAIL or MSG_CONNECTED remove it so a late timeout cannot overwrite a connected state.
     */
    static final int MSG_TIMEOUT = 1;

    static final int MSG_CONNECTED = 2;

    static final int MSG_DISCONNECTED = 3;

    static final int MSG_FAIL = 4;

    /**
     * Delay in milliseconds passed to sendMessageDelayed for MSG_TIMEOUT.
     */
    private final int mMobileDataTimeout;

    /**
     * Weak references let transports the caller has dropped be collected; the list is also the
     * monitor for every iteration and change.
     */
    private final ArrayList<WeakReference<ApnHttpTransport>> mTransports;

    private final Network mNetwork;

    private final ConnectivityManager mConnectivityManager;

    private final Handler mHandler;

    /**
     * Set once startUsingNetworkFeature succeeded or was already active, so that onDestroy() knows
     * the feature must be released.
     */
    private boolean mNetworkFeatureRequested;

    /**
     * Null after onDestroy(), which is how a second onDestroy() skips failing and quitting again.
     */
    private HandlerThread mThread;

    private BroadcastReceiver mReceiver;

    public ApnHttpTransportFactory(Context context, Logger logger, int connectTimeout, int socketTimeout,
                                   int max, int mobileDataTimeout) {
        super(context, logger, connectTimeout, socketTimeout, max, false);
        mMobileDataTimeout = mobileDataTimeout;
        mTransports = new ArrayList<WeakReference<ApnHttpTransport>>();
        mNetwork = new Network(context);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mThread = new HandlerThread("ApnHttpTransportFactory", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new ConnectivityHandler(this, mThread.getLooper());
        mReceiver = new ConnectivityReceiver(mHandler);
        // Passing mHandler makes onReceive run on the handler thread, so broadcasts and timeout
        // messages are handled in order on one thread.
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, mHandler);
    }

    @Override
    public HttpTransport newInstance() {
        final HttpClient client = newHttpClient();
        final ApnHttpTransport transport = new ApnHttpTransport(this, client, getLogger(), mayShutDownConnectionManager());
        if (getUserAgent() != null) {
            transport.setUserAgent(getUserAgent());
        }
        transport.setLogging(isLoggingInput() ? Level.FINE : Level.OFF, isLoggingOutput() ? Level.FINE : Level.OFF);
        setProxySettings(client.getParams());
        synchronized (mTransports) {
            // Cleared references are pruned before each add, so the list grows only with
            // transports that are still reachable.
            for (Iterator<WeakReference<ApnHttpTransport>> it = mTransports.iterator(); it.hasNext();) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            mTransports.add(new WeakReference<ApnHttpTransport>(transport));
        }
        return transport;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this release the HIPRI feature would stay requested after the factory is gone.
        if (mNetworkFeatureRequested) {
            mConnectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ApnConstants.ENABLE_HIPRI);
            mNetworkFeatureRequested = false;
        }
        if (mThread != null) {
            // Waiting requests are failed first, as no timeout can reach them once the thread quits.
            synchronized (mTransports) {
                for (WeakReference<ApnHttpTransport> w : mTransports) {
                    ApnHttpTransport transport = w.get();
                    if (transport != null) {
                        transport.failWaiting();
                    }
                }
            }
            // After quit() no queued or delayed message is delivered, so any request still waiting
            // could only be woken by failWaiting() above.
            mThread.quit();
            mThread = null;
        }
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    Network getNetwork() {
        return mNetwork;
    }

    /**
     * Broadcasts a state to every live transport; each transport decides whether to wake its
     * waiting request.
     */
    void state(int state) {
        synchronized (mTransports) {
            for (WeakReference<ApnHttpTransport> w : mTransports) {
                ApnHttpTransport transport = w.get();
                if (transport != null) {
                    transport.state(state);
                }
            }
        }
    }

    /**
     * Sets the system proxy as the default route proxy on each client, then passes the proxy to
     * transport.connected(). That call sets it again only if the transport was waiting.
     */
    void connected(int type) {
        synchronized (mTransports) {
            for (WeakReference<ApnHttpTransport> w : mTransports) {
                ApnHttpTransport transport = w.get();
                if (transport != null) {
                    final Context context = getContext();
                    final String proxyHost = Proxy.getHost(context);
                    if (proxyHost != null) {
                        HttpHost host = new HttpHost(proxyHost, Proxy.getPort(context));
                        ConnRouteParams.setDefaultProxy(transport.getHttpClient().getParams(), host);
                    }
                    transport.connected(type, Proxy.getHost(context), Proxy.getPort(context));
                }
            }
        }
    }

    void requestMobileData() {
        // Runs on the requesting thread while it holds the transport's state monitor. The posted
        // messages are handled on the handler thread after the waiter releases that monitor in
        // wait(). For example, a result of APN_REQUEST_STARTED arms a timeout of
        // mMobileDataTimeout ms. APN_ALREADY_ACTIVE connects at once with TYPE_MOBILE_HIPRI as
        // arg1.
        final int result = mConnectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ApnConstants.ENABLE_HIPRI);
        // A result of -1 is treated like the platform failure codes.
        if (result == ApnConstants.APN_REQUEST_FAILED || result == ApnConstants.APN_TYPE_NOT_AVAILABLE
                || result == -1) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FAIL));
        } else {
            if (result == ApnConstants.APN_ALREADY_ACTIVE) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, ConnectivityManager.TYPE_MOBILE_HIPRI, 0));
            } else {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMEOUT), mMobileDataTimeout);
            }
            mNetworkFeatureRequested = true;
        }
    }

    void requestRouteForUrl(String url) throws IOException {
        try {
            String host = new URI(url).getHost();
            if (TextUtils.isEmpty(host)) {
                throw new MalformedURLException(url);
            } else {
                requestRouteForHost(host);
            }
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException(url);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(url);
        }
    }

    /**
     * Takes a host name and resolves it to the int address form requestRouteToHost expects. An
     * unresolvable name surfaces as UnknownHostException, and a refused route as IOException.
     */
    void requestRouteForHost(String url) throws IOException {
        if (!mConnectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI,
                ApnConstants.resolve(url))) {
            throw new IOException("no route to host");
        }
    }

    /**
     * An implementation of Handler that uses an ApnHttpTransportFactory to invoke a method on all existing HTTP
     * transports when the connectivity has changed.
     */
    static class ConnectivityHandler extends Handler {
        private final ApnHttpTransportFactory mFactory;

        public ConnectivityHandler(ApnHttpTransportFactory factory, Looper looper) {
            super(looper);
            mFactory = factory;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            switch (msg.what) {
                case MSG_TIMEOUT:
                    // A timeout leaves the feature requested; only onDestroy() releases it.
                    mFactory.state(ApnHttpTransport.STATE_TIMEOUT);
                    break;
                case MSG_FAIL:
                    removeMessages(MSG_TIMEOUT);
                    mFactory.state(ApnHttpTransport.STATE_FAILED);
                    break;
                case MSG_CONNECTED:
                    removeMessages(MSG_TIMEOUT);
                    // arg1 carries the network type, either TYPE_MOBILE or TYPE_MOBILE_HIPRI,
                    // which decides whether the transport requests routes.
                    mFactory.connected(msg.arg1);
                    break;
                case MSG_DISCONNECTED:
                    mFactory.state(ApnHttpTransport.STATE_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * An implementation of BroadcastReceiver that listens for changes in the connectivity and uses the specified
     * handler to post messages.
     */
    static class ConnectivityReceiver extends BroadcastReceiver {

        private final Handler mHandler;

        /**
         * Constructor.
         *
         * @param handler The handler to use to post messages.
         */
        public ConnectivityReceiver(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only mobile and HIPRI networks matter here; changes on other network types post
            // nothing.
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                final NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                final int type = info.getType();
                if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    if (info.isConnected()) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, type, 0));
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_DISCONNECTED, type, 0));
                    }
                }
            }
        }
    }

    /**
     * The implementation of HttpTransport that uses APN data to establish a connection.
     */
    static class ApnHttpTransport extends HttpTransport {
        /**
         * STATE_DISCONNECTED is negative so it never equals a waiting or connected state; a
         * waiting request treats it as "keep waiting".
         */
        static final int STATE_NONE = 0;
        static final int STATE_WAITING_FOR_MOBILE_DATA = 1;
        static final int STATE_MOBILE_DATA_CONNECTED = 2;
        static final int STATE_MOBILE_HIPRI_DATA_CONNECTED = 3;
        static final int STATE_TIMEOUT = 4;
        static final int STATE_FAILED = 5;
        static final int STATE_DISCONNECTED = -1;
        private final ApnHttpTransportFactory mFactory;
        private final Network mNetwork;
        /**
         * Holds the state value and also serves as the monitor that waiting requests block on and
         * that connected() and state() notify.
         */
        private final AtomicInteger mState;
        private final Object mRequestLock = new Object();

        /**
         * Constructor.
         *
         * @param factory                 The factory that created this transport.
         * @param client                  The underlying {@code HttpClient} object.
         * @param logger                  The logger to use
         * @param shutDownConnectionPools {@code true} if the underlying connection pool should be shut down when this
         *                                transport is released.
         */
        public ApnHttpTransport(ApnHttpTransportFactory factory, HttpClient client, Logger logger, boolean shutDownConnectionPools) {
            super(client, logger, shutDownConnectionPools);
            mFactory = factory;
            mNetwork = mFactory.getNetwork();
            mState = new AtomicInteger(STATE_NONE);
        }

        @Override
        public Response execute(Request request) throws IOException, SyncException {
            // The request lock is held for the whole call, so requests on one transport run one at
            // a time. The state monitor is held only while mobile data is set up, so connected()
            // and state() never wait for a running request.
            synchronized (mRequestLock) {
                // A transport is taken as connected when APN is enabled or its state is one of the
                // two connected values.
                synchronized (mState) {
                    if (isNotConnected()) {
                        mFactory.requestMobileData();
                        try {
                            mState.set(STATE_WAITING_FOR_MOBILE_DATA);
                            // The loop covers spurious wakeups. A disconnect seen while waiting is
                            // turned back into waiting, so only connected, timeout or failure end
                            // the wait.
                            while (mState.get() == STATE_WAITING_FOR_MOBILE_DATA) {
                                mState.wait();
                                mState.compareAndSet(STATE_DISCONNECTED, STATE_WAITING_FOR_MOBILE_DATA);
                            }
                            // Both timeout and failure are reported as the same IOException.
                            if (mState.get() == STATE_TIMEOUT || mState.get() == STATE_FAILED) {
                                throw new IOException("timeout");
                            }
                        } catch (InterruptedException e) {
                            // Interruption during wait() is reported as an I/O error so callers
                            // see one exception type.
                            throw new InterruptedIOException();
                        }
                        // Only HIPRI needs explicit host routes; plain mobile data carries the
                        // default route.
                        if (mState.get() == STATE_MOBILE_HIPRI_DATA_CONNECTED) {
                            mFactory.requestRouteForUrl(getUrl());
                            // The proxy was set on the client params by connected(), and it needs
                            // its own route as well.
                            final HttpHost host = ConnRouteParams.getDefaultProxy(getHttpClient().getParams());
                            if (host != null) {
                                mFactory.requestRouteForHost(host.getHostName());
                            }
                        }
                    }
                }
                // Runs outside the state monitor, so connectivity events are processed while the
                // request is in flight.
                return super.execute(request);
            }
        }

        /**
         * Check if the phone is currently not connected to APN.
         *
         * @return {@code true} iff the phone is not connected to APN
         */
        boolean isNotConnected() {
            // For example, after a disconnect broadcast the state is -1. The next execute() then
            // requests mobile data again unless APN is enabled.
            return !mNetwork.isApnEnabled() && mState.get() != STATE_MOBILE_DATA_CONNECTED
                    && mState.get() != STATE_MOBILE_HIPRI_DATA_CONNECTED;
        }

        /**
         * Invoked when the mobile data has been established.
         *
         * @param type The type of data. Must be either {@link ConnectivityManager#TYPE_MOBILE} or
         *             {@link ConnectivityManager#TYPE_MOBILE_HIPRI}.
         */
        void connected(int type, String host, int port) {
            synchronized (mState) {
                // The connected state is always recorded. The proxy is set and waiters are woken
                // only when a request was waiting, so an idle transport still skips setup on its
                // next request.
                if (mState.getAndSet(type == ConnectivityManager.TYPE_MOBILE ? STATE_MOBILE_DATA_CONNECTED
                        : STATE_MOBILE_HIPRI_DATA_CONNECTED) == STATE_WAITING_FOR_MOBILE_DATA) {
                    if (host != null) {
                        HttpHost host2 = new HttpHost(host, port);
                        ConnRouteParams.setDefaultProxy(getHttpClient().getParams(), host2);
                    }
                    mState.notifyAll();
                }
            }
        }

        /**
         * Fails a request that waits for mobile data; a connected transport keeps its state.
         */
        void failWaiting() {
            synchronized (mState) {
                // Used only by onDestroy(). A waiting request wakes with STATE_FAILED and throws,
                // while idle transports also move to failed and will request data again.
                if (mState.get() != STATE_MOBILE_DATA_CONNECTED && mState.get() != STATE_MOBILE_HIPRI_DATA_CONNECTED) {
                    state(STATE_FAILED);
                }
            }
        }

        /**
         * Invoked to change the state of the transport.
         *
         * @param state The new state of the transport.
         */
        void state(int state) {
            synchronized (mState) {
                // The new state is stored on every call. For example, MSG_DISCONNECTED marks idle
                // transports as -1, but only a waiting transport is notified.
                if (mState.getAndSet(state) == STATE_WAITING_FOR_MOBILE_DATA) {
                    mState.notifyAll();
                }
            }
        }

    }

}
