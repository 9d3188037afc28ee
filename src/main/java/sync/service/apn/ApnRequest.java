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

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.conn.params.ConnRouteParams;

import sync.service.Network;
import sync.service.log.Log;

/**
 * Request wrapper for APN specific requests.
 * <p/>
 * {@code ApnRequest} makes it easy to use APN for a particular request. To make sure a ApnRequest instance works
 * correctly , make sure to invoke {@link #disconnect()} when done with the instance, even if it had previously failed.
 */
public abstract class ApnRequest {

    /**
     * Constant indicating the reason for the failure was a timeout.
     */
    public static final int ERROR_TIMEOUT = 1;

    /**
     * Constant indicating the reason for the failure was that APN is not available.
     */
    public static final int ERROR_UNAVAILABLE = 2;

    /**
     * Constant indicating the reason for the failure was that the host is not routable.
     */
    public static final int ERROR_NO_ROUTE_TO_HOST = 3;

    /**
     * Constant indicating the reason for the failure was that APN is not available.
     */
    public static final int ERROR_APN_NOT_AVAILABLE = 4;

    /**
     * Constant indicating the reason for the failure was that APN failed.
     */
    public static final int ERROR_REQUEST_FAILED = 5;

    /**
     * Constant indicating a APN timeout event.
     */
    private static final int MSG_TIMEOUT = 1;

    /**
     * Constant indicating a APN connected event.
     */
    private static final int MSG_REQUEST = 2;

    /**
     * For debugging.
     */
    protected static final String TAG = "APN/REQUEST";

    /**
     * The host that is requested.
     */
    private final int mHost;

    /**
     * Timeout for the request, in milliseconds.
     */
    private final int mTimeout;

    /**
     * The {@code Context} that created this object.
     */
    private final Context mContext;

    /**
     * The connectivity manager.
     */
    private final ConnectivityManager mConnectivityManager;

    /**
     * Thread to handle the callbacks in.
     */
    private HandlerThread mThread;

    /**
     * Handler for the callbacks.
     */
    private Handler mHandler;

    /**
     * The actual network type that is expected.
     */
    private int mExpectedNetworkType;

    /**
     * Object to synchronize all accesses on.
     */
    private final Object mLock;

    /**
     * Broadcast receiver for changes in the APN.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * {@code true} iff a network feature has been requested and must be released.
     */
    private boolean mUsingNetworkFeature;

    private final Network mNetwork;

    /**
     * Constructor.
     * <p/>
     * Create an APN request to access a specified network host.
     *
     * @param context Context
     * @param host    Access point address
     * @param timeout Timeout, in milliseconds
     */
    public ApnRequest(Context context, String host, int timeout) throws UnknownHostException {
        // The host name is resolved by a DNS lookup inside the constructor. A null name throws
        // NullPointerException and an empty one throws IllegalArgumentException.
        this(context, ApnConstants.resolve(host), timeout);
    }

    /**
     * Constructor.
     * <p/>
     * Create an APN request to access a specified network host.
     *
     * @param context Context
     * @param host    Access point address
     * @param timeout Timeout, in milliseconds
     */
    public ApnRequest(Context context, int host, int timeout) {
        mContext = context;
        mHost = host;
        mTimeout = timeout;
        mExpectedNetworkType = ConnectivityManager.TYPE_MOBILE_HIPRI;
        mLock = new Object();
        mNetwork = new Network(mContext);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return If this request is currently using HIPRI data
     */
    protected boolean isUsingHighPriorityData() {
        return mUsingNetworkFeature;
    }

    /**
     * @return Current network state
     */
    protected Network getNetwork() {
        return mNetwork;
    }

    /**
     * Connect to APN.
     * <p/>
     * <strong>Note</strong> Must be invoked before {@link #request()}
     */
    public void connect() {
        Log.debug(TAG, "connect()");
        // Releasing first lets connect() be called again. A previous thread, receiver or network
        // feature is freed before new ones are made.
        disconnect();
        mThread = new HandlerThread("ApnRequest", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new ConnectivityHandler(this, mThread.getLooper());
        // When APN is enabled no feature is started and mUsingNetworkFeature stays false, so
        // request() calls onRoutedRequest without requesting any route.
        if (mNetwork.isApnEnabled()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST));
        } else {
            synchronized (mLock) {
                mBroadcastReceiver = new ConnectivityReceiver(this, mHandler);
                final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver is registered before the feature is started, so a connectivity
                // broadcast sent once the network comes up can be received.
                mContext.registerReceiver(mBroadcastReceiver, filter, null, mHandler);
                int result = mConnectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ApnConstants.ENABLE_HIPRI);
                if (result == -1) {
                    // In these failure paths onFailure runs on the thread that called connect(),
                    // while mLock is held. The re-entry into mLock from disconnect() is allowed
                    // because Java monitors are reentrant.
                    fail(ERROR_UNAVAILABLE);
                } else if (result == ApnConstants.APN_TYPE_NOT_AVAILABLE) {
                    fail(ERROR_APN_NOT_AVAILABLE);
                } else if (result == ApnConstants.APN_REQUEST_FAILED) {
                    fail(ERROR_REQUEST_FAILED);
                } else if (result == ApnConstants.APN_ALREADY_ACTIVE) {
                    // The feature is registered for this caller as well, so disconnect() must
                    // release it and request() routes the host.
                    mUsingNetworkFeature = true;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST));
                } else {
                    // Setting this makes disconnect() release the feature.
                    mUsingNetworkFeature = true;
                    // A timeout of -1 disables the timeout, and the request then waits for a
                    // broadcast indefinitely.
                    if (mTimeout != -1) {
                        Log.debug(TAG, "Timeout in " + mTimeout + " ms");
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMEOUT), mTimeout);
                    }
                }
            }
        }
    }

    /**
     * Disconnect from APN.
     * <p/>
     * <strong>Note</strong> Must be invoked after {@link #connect()} before another call can be made to connect().
     */
    public void disconnect() {
        Log.debug(TAG, "disconnect()");
        // Every step is guarded and clears its field, so repeated calls are harmless. Quitting the
        // thread discards pending timeout and request messages. When called from the handler
        // thread, the quit takes effect after the current message.
        synchronized (mLock) {
            if (mThread != null) {
                mThread.quit();
                mThread = null;
            }
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
            if (mUsingNetworkFeature) {
                mConnectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ApnConstants.ENABLE_HIPRI);
                mUsingNetworkFeature = false;
            }
        }
    }

    /**
     * Indicate that a request has failed.
     * <p/>
     * This is equivalent of calling {@link #onFailure(Context, int)} and then {@link #disconnect()} in a finally block.
     *
     * @param errorCode Error code describing the reason for the failure
     */
    protected void fail(int errorCode) {
        Log.debug(TAG, "fail(" + errorCode + ")");
        // disconnect() runs even if onFailure throws.
        try {
            onFailure(mContext, errorCode);
        } finally {
            disconnect();
        }
    }

    /**
     * Initiate the actual request.
     */
    protected void request() {
        Log.debug(TAG, "request()");
        // No routes are requested when no feature is in use (APN enabled) or
        // when plain mobile data is expected.
        if (!mUsingNetworkFeature || mExpectedNetworkType == ConnectivityManager.TYPE_MOBILE) {
            onRoutedRequest(mContext);
            disconnect();
        } else if (mConnectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, mHost)) {
            try {
                final String proxyHost = Proxy.getHost(mContext);
                if (proxyHost != null) {
                    // The proxy host is routed as well, so requests sent through the proxy can
                    // reach it over HIPRI. The result of this route is not checked.
                    routeToHost(proxyHost);
                }
                onRoutedRequest(mContext);
            } finally {
                disconnect();
            }
        } else {
            fail(ERROR_NO_ROUTE_TO_HOST);
        }
    }

    /**
     * Get a {@code HttpHost} object describing the proxy host.
     * <p/>
     * The underlying null pointer is {@link ConnRouteParams#NO_HOST}.
     *
     * @return a {@code HttpHost} object
     */
    protected HttpHost getProxyHost() {
        // When no proxy is configured, ConnRouteParams.NO_HOST is returned instead of null.
        HttpHost host = ConnRouteParams.NO_HOST;

        final String proxyHost = Proxy.getHost(mContext);
        if (proxyHost != null) {
            host = new HttpHost(proxyHost, Proxy.getPort(mContext));
        }

        return host;
    }

    /**
     * Make sure a domain can be routed to over APN.
     *
     * @param url URL describing the domain
     * @return {@code true} iff the domain is available over APN
     */
    protected boolean routeToURI(String url) {
        boolean result = false;
        try {
            // An unparsable URL, or one without a host, gives false.
            final String host = new URI(url).getHost();
            if (host != null) {
                result = routeToHost(host);
            }
        } catch (IllegalArgumentException e) {
            // No routing can be made
        } catch (NullPointerException e) {
            // No routing can be made
        } catch (URISyntaxException e) {
            // No routing can be made
        }
        return result;
    }

    /**
     * Make sure a host is routable over APN.
     *
     * @param host Host to check against
     * @return {@code true} iff the host is available over APN
     */
    protected boolean routeToHost(String host) {
        // Without a network feature in use the result is true, because no route needs to be
        // requested. An unresolvable host leaves the result false.
        boolean result = !mUsingNetworkFeature;
        if (mUsingNetworkFeature && mExpectedNetworkType != ConnectivityManager.TYPE_MOBILE) {
            try {
                result = mConnectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, ApnConstants.resolve(host));
            } catch (UnknownHostException e) {
                // No routing can be made to unknown hosts
            }
        }
        return result;
    }

    /**
     * Make sure that a request is not executed without the expected APN available.
     * <p/>
     * By default this is {@link ConnectivityManager#TYPE_MOBILE_HIPRI}. The request is triggered when a network of
     * this type becomes connected. If {@link ConnectivityManager#TYPE_MOBILE} is passed to this method, no routes to
     * hosts are requested before {@link #onRoutedRequest(Context)} is invoked.
     * <p/>
     * The expected network type must be a constant from {@link ConnectivityManager}.
     *
     * @param networkType The network type that is expected
     */
    public void setExpectedNetworkType(int networkType) {
        // This is read by request(), routeToHost() and the receiver each time they run.
        mExpectedNetworkType = networkType;
    }

    /**
     * Invoked when the request has been routed, i.e. it is available on the APN point.
     * <p/>
     * This method is invoked with the {@code Context} supplied in the constructor. This method is executed on a
     * separate thread, which means any manipulation of the UI must be done on the main thread.
     *
     * @param context The {@code Context} specified in the constructor
     */
    public abstract void onRoutedRequest(Context context);

    /**
     * Invoked when the request failed.
     * <p/>
     * This method is invoked with the {@code Context} supplied in the constructor. This method is executed on a
     * separate thread, which means any manipulation of the UI must be done on the main thread.
     * <p/>
     * The error code will be one of {@link #ERROR_APN_NOT_AVAILABLE}, {@link #ERROR_NO_ROUTE_TO_HOST},
     * {@link #ERROR_REQUEST_FAILED}, {@link #ERROR_TIMEOUT}, {@link #ERROR_UNAVAILABLE}
     *
     * @param context   The {@code Context} specified in the constructor
     * @param errorCode Error code that indicates what exactly failed, one of the listed constants
     */
    public abstract void onFailure(Context context, int errorCode);

    /**
     * An implementation of Handler which invokes a method on the request when a message is received.
     */
    static class ConnectivityHandler extends Handler {

        /**
         * This is a strong reference, so pending messages keep the request reachable until the
         * thread quits.
         */
        private ApnRequest mRequest;

        /**
         * Constructor.
         *
         * @param request The {@code ApnRequest} instance
         * @param looper  The {@code Looper} object
         */
        public ConnectivityHandler(ApnRequest request, Looper looper) {
            super(looper);
            mRequest = request;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_TIMEOUT:
                    Log.warn(TAG, "handleMessage(msg.what=MSG_TIMEOUT");
                    mRequest.fail(ApnRequest.ERROR_TIMEOUT);
                    break;
                case MSG_REQUEST:
                    Log.debug(TAG, "handleMessage(msg.what=MSG_REQUEST");
                    mRequest.request();
                    break;
            }
        }
    }

    /**
     * A broadcast receiver which posts a message to a Handler instance when available.
     */
    static class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Weak references keep a still-registered receiver from holding the request and handler
         * alive. Once either one is collected, broadcasts are ignored.
         */
        private final WeakReference<ApnRequest> mRequest;

        private final WeakReference<Handler> mHandler;

        /**
         * Constructor.
         *
         * @param request The {@code ApnRequest} instance
         * @param handler The {@code Handler} object
         */
        public ConnectivityReceiver(ApnRequest request, Handler handler) {
            mRequest = new WeakReference<ApnRequest>(request);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(TAG, "onReceive(..," + intent + ")");

            ApnRequest request = mRequest.get();
            Handler handler = mHandler.get();
            NetworkInfo info = null;
            if (request != null && handler != null) {
                if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                    info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                }
                // Only a connect of the expected type triggers the request. The timeout is removed
                // first so it cannot fail a request that is being routed. Later MSG_REQUEST
                // messages are dropped once request() has disconnected and quit the thread.
                if (info != null && info.getType() == request.mExpectedNetworkType && info.isConnected()) {
                    handler.removeMessages(ApnRequest.MSG_TIMEOUT);
                    handler.sendMessage(handler.obtainMessage(ApnRequest.MSG_REQUEST));
                }
            }
        }

    }

}
