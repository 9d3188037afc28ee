/*
 * Brings up high-priority mobile data through ConnectivityManager methods reached by reflection,
 * then calls the subclass back once a route to the host exists. connect() starts a background
 * HandlerThread. If Network reports the APN enabled, it queues MSG_REQUEST at once; otherwise it
 * registers a ConnectivityReceiver and starts the feature. The receiver or a delayed MSG_TIMEOUT
 * then drives ConnectivityHandler, which calls request() or fail() on that thread. Both end in
 * disconnect(), which releases the thread, the receiver and the feature under mLock. connect()
 * also calls disconnect() first.
 */
package core.net.connection.legacy;

import static core.net.connection.legacy.ApnConstants.APN_ALREADY_ACTIVE;
import static core.net.connection.legacy.ApnConstants.APN_REQUEST_FAILED;
import static core.net.connection.legacy.ApnConstants.APN_TYPE_NOT_AVAILABLE;
import static core.net.connection.legacy.ApnConstants.ENABLE_HIPRI;
import static core.net.connection.legacy.ApnConstants.TYPE_MOBILE_HIPRI;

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

import core.net.connection.Network;
import core.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import se.melterel.httpclient.HttpHost;
import se.melterel.httpclient.conn.params.ConnRouteParams;

public abstract class ApnRequest {
    protected final static String TAG = "APN/REQUEST";

    // Error codes passed to onFailure()
    public final static int ERROR_TIMEOUT = 1;
    public final static int ERROR_UNAVAILABLE = 2;
    public final static int ERROR_NO_ROUTE_TO_HOST = 3;
    public final static int ERROR_APN_NOT_AVAILABLE = 4;
    public final static int ERROR_REQUEST_FAILED = 5;

    /**
     * MSG_TIMEOUT is posted with a delay and is removed by the receiver once the expected network
     * connects.
     */
    private final static int MSG_TIMEOUT = 1;
    private final static int MSG_REQUEST = 2;

    private final ConnectivityManager mConnectivityManager;
    private final Context mContext;
    private final Network mNetwork;
    private final int mTimeout;
    /**
     * The host address as an int, passed unchanged to requestRouteToHost in request().
     */
    private final int mHost;
    /**
     * Guards connect()'s receiver registration and feature start against disconnect().
     * disconnect() may also run on the handler thread through request() or fail().
     */
    private final Object mLock;
    /**
     * Resolves the name through Network.resolve, so an unknown host throws UnknownHostException
     * before any field is set.
     */
    public ApnRequest(Context context, String host, int timeout) throws UnknownHostException {
        this(context, Network.resolve(host), timeout);
    }

    /**
     * Only sets up state; nothing connects until connect(). A timeout of -1 means no MSG_TIMEOUT
     * is ever posted.
     */
    public ApnRequest(Context context, int host, int timeout) {
        mContext = context;
        mHost = host;
        mTimeout = timeout;
        mExpectedNetworkType = TYPE_MOBILE_HIPRI;
        mLock = new Object();
        mNetwork = new Network(mContext);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True from a started or already-active feature until the next disconnect().
     */
    protected boolean isUsingHighPriorityData() {
        return mUsingNetworkFeature;
    }

    protected Network getNetwork() {
        return mNetwork;
    }

    public void connect() {
        Log.debug(TAG, "connect()");
        // Releases any earlier thread, receiver and feature, so repeated connect() calls do not
        // leave them behind.
        disconnect();

        mThread = new HandlerThread(ApnRequest.class.getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();

        // The handler is bound to the new thread, so request() and fail() triggered by messages
        // run off the caller's thread.
        mHandler = new ConnectivityHandler(this, mThread.getLooper());

        // Here no receiver or feature is used and mUsingNetworkFeature stays false, so request()
        // skips routing and calls onRoutedRequest() directly.
        if (mNetwork.isApnEnabled()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST));
            return;
        }

        synchronized (mLock) {
            mBroadcastReceiver = new ConnectivityReceiver(this, mHandler);

            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered before the feature is started so the following connectivity broadcast can
            // be seen. Broadcasts are delivered on the handler thread.
            mContext.registerReceiver(mBroadcastReceiver, filter, null, mHandler);

            // Stays -1 if reflection throws, which maps to ERROR_UNAVAILABLE below.
            int result = -1;

            // Called through reflection
            try {
                @SuppressWarnings("unchecked")
                Method method = mConnectivityManager.getClass().getMethod("startUsingNetworkFeature", int.class, String.class);
                if (method != null) result = (Integer) method.invoke(mConnectivityManager, ConnectivityManager.TYPE_MOBILE, ENABLE_HIPRI);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }


            // These fail() calls run on the caller's thread inside mLock. The disconnect() they
            // trigger takes the same lock again, which Java's reentrant monitors allow.
            if (result == -1) {
                fail(ERROR_UNAVAILABLE);
            } else if (result == APN_TYPE_NOT_AVAILABLE) {
                fail(ERROR_APN_NOT_AVAILABLE);
            } else if (result == APN_REQUEST_FAILED) {
                fail(ERROR_REQUEST_FAILED);
            } else if (result == APN_ALREADY_ACTIVE) {
                // The feature is registered for this caller as well, so disconnect() must release
                // it and request() routes the host.
                mUsingNetworkFeature = true;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST));
            }
            else	// APN_REQUEST_STARTED
            {
                // Setting this makes disconnect() stop the feature. MSG_TIMEOUT races with the
                // receiver, which removes it once the network connects.
                mUsingNetworkFeature = true;
                // With -1 the request waits for the broadcast until disconnect() is called.
                if (mTimeout != -1) {
                    Log.debug(TAG, "Timeout in " + mTimeout + " ms");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMEOUT), mTimeout);
                }
            }
        }
    }

    public void disconnect() {
        Log.debug(TAG, "disconnect()");

        synchronized (mLock) {
            // Stop the handler thread
            if (mThread != null) {
                // quit() discards pending messages, including a queued MSG_TIMEOUT, so no stale
                // callback arrives after teardown.
                mThread.quit();
                mThread = null;
            }

            // Unregister the broadcast receiver
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            // Only a feature this object started or joined is stopped.
            if (mUsingNetworkFeature) {
                try {
                    // Called through reflection
                    @SuppressWarnings("unchecked")
                    Method method = mConnectivityManager.getClass().getMethod(
                            "stopUsingNetworkFeature", int.class, String.class);
                    if (method != null) method.invoke(mConnectivityManager,
                            ConnectivityManager.TYPE_MOBILE, ENABLE_HIPRI);

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally, so a failing stop call is not retried by later
                    // disconnect() calls.
                    mUsingNetworkFeature = false;
                }
            }
        }
    }

    /**
     * onFailure() runs while the feature is still held. The finally tears everything down even if
     * the callback throws.
     */
    protected void fail(int error) {
        Log.debug(TAG, "fail(" + error + ")");
        try {
            onFailure(mContext, error);
        } finally {
            disconnect();
        }
    }

    protected void request() {
        Log.debug(TAG, "request()");

        // Nothing to route when the feature was never started or when the plain mobile network is
        // expected.
        if (!mUsingNetworkFeature || mExpectedNetworkType == ConnectivityManager.TYPE_MOBILE) {
            onRoutedRequest(mContext);
            disconnect();
            return;
        }

        // Stays false if reflection throws, which leads to ERROR_NO_ROUTE_TO_HOST.
        boolean result = false;

        try {
            @SuppressWarnings("unchecked")
            final Method method = mConnectivityManager.getClass().getMethod("requestRouteToHost", int.class, int.class);
            if (method != null)	result = (Boolean) method.invoke(mConnectivityManager, TYPE_MOBILE_HIPRI, mHost);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (result) {
            try {
                final String httpProxy;
                // Traffic through a configured HTTP proxy goes to the proxy host, so it gets a
                // route too; that routing result is ignored.
                if ((httpProxy = Proxy.getHost(mContext)) != null) {
                    routeToHost(httpProxy);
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
     * Gives ConnRouteParams.NO_HOST when no proxy is set, otherwise the proxy's host and port.
     */
    protected HttpHost getProxyHost() {
        HttpHost host = ConnRouteParams.NO_HOST;
        String proxy = Proxy.getHost(mContext);
        if (proxy != null) host = new HttpHost(proxy, Proxy.getPort(mContext));
        return host; 
    }

    protected boolean routeToURI(String uriString) {
        boolean success = false;
        try {
            final URI uri = new URI(uriString);
            final String host = uri.getHost();
            if (host != null) {
                success = routeToHost(host);
            }
        } catch (IllegalArgumentException e) {
            // not routed
        } catch (NullPointerException e) {
            // not routed
        } catch (URISyntaxException e) {
            // not routed
        }
        return success;
    }

    protected boolean routeToHost(String host) {
        // Without the feature, routing is unneeded and reports true. With the feature but
        // TYPE_MOBILE expected, it returns false without a call. Otherwise only requestRouteToHost
        // returning true makes it true.
        boolean result = !mUsingNetworkFeature;

        if (!mUsingNetworkFeature || mExpectedNetworkType == ConnectivityManager.TYPE_MOBILE) {
            return result;
        }

        try {
            @SuppressWarnings("unchecked")
            final Method method = mConnectivityManager.getClass().getMethod("requestRouteToHost", int.class, int.class);
            if (method != null) result = (Boolean) method.invoke(mConnectivityManager, TYPE_MOBILE_HIPRI, Network.resolve(host));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the request and handler weakly and does nothing once either has been collected.
     */
    static class ConnectivityReceiver extends BroadcastReceiver {
        private final WeakReference<ApnRequest> mRequest;
        private final WeakReference<Handler> mHandler;

        public ConnectivityReceiver(ApnRequest request, Handler handler) {
            mRequest = new WeakReference<ApnRequest>(request);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(TAG, "onReceive(..," + intent + ")");

            final ApnRequest request = mRequest.get();
            final Handler handler = mHandler.get();

            if (request == null || handler == null) return;

            // Get the network info from the Intent and see if the APN is ready
            NetworkInfo networkInfo = null;
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            // Only a connected network of the expected type counts; other connectivity broadcasts
            // are ignored.
            if (networkInfo != null &&
                    networkInfo.getType() == request.mExpectedNetworkType && networkInfo.isConnected()) {

                // APN is ready, clean up and do request
                handler.removeMessages(MSG_TIMEOUT);
                handler.sendMessage(handler.obtainMessage(MSG_REQUEST));
            }
        }
    }

    /**
     * Holds the request strongly; message codes other than the two known ones are ignored.
     */
    static class ConnectivityHandler extends Handler {
        private ApnRequest mRequest;

        public ConnectivityHandler(ApnRequest request, Looper looper) {
            super(looper);
            mRequest = request;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    Log.warn(TAG, "handleMessage(msg.what=MSG_TIMEOUT");
                    mRequest.fail(ERROR_TIMEOUT);
                    break;

                case MSG_REQUEST:
                    Log.debug(TAG, "handleMessage(msg.what=MSG_REQUEST");
                    mRequest.request();
                    break;
            }
        }
    }

    // By default we are expecting the High priority data APN
    private int mExpectedNetworkType;

    // Keep this so we are able to 'disconnect'
    private boolean mUsingNetworkFeature;

    /**
     * Recreated by each connect(). disconnect() clears mThread, but mHandler keeps the last
     * instance.
     */
    private HandlerThread mThread;
    private Handler mHandler;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * onFailure gets an ERROR_ code. Both callbacks are followed by disconnect() and may run on
     * the handler thread.
     */
    public abstract void onFailure(Context context, int error);
    public abstract void onRoutedRequest(Context context);

    /**
     * Must be set before connect(): the receiver, request() and routeToHost() all read it, and
     * TYPE_MOBILE skips route requests.
     */
    public void setExpectedNetworkType(int expectedNetworkType) {
        mExpectedNetworkType = expectedNetworkType;
    }

}
