/*
 * Binds the process to a cellular network with internet capability on API 23 and later, using
 * ConnectivityManager.requestNetwork. routeToMobileNetwork starts a background HandlerThread that
 * carries a timeout message. The first onAvailable cancels that message and tells the listener the
 * network is ready; if the timeout fires instead, the listener hears of failure. Both paths end in
 * cleanup, which unbinds the process, unregisters the callback and quits the thread. When
 * awaitMode has set a latch, the binding lasts until the latch is counted down, and the listener
 * must be registered before routing starts.
 */
package core.net.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import core.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.M)
public class NetworkRouter23 implements NetworkRouter {
	private static final String TAG = "NetworkRouter23";
	
	/**
	 * Message code for the timeout, the only what value ConnectivityHandler acts on.
	 */
	private static final int CONNECTION_TIMEOUT   = 1;
	
    private HandlerThread mHandlerThread;
    
    private Handler mHandler;
	private ConnectivityManager mConnectivityManager;
	private ConnectivityManagerCallback mConnectivityManagerCallback;
	private CountDownLatch mReleaseSignal;
	
	private NetworkRouterListener mListener;
	
	private int mTimeout;
	
	public NetworkRouter23(Context context, int timeout) {
		 mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 mConnectivityManagerCallback = new ConnectivityManagerCallback();
		 mTimeout = timeout;
	}
	
	@Override
	public void routeToMobileNetwork() {
		Log.debug(TAG, "routeToMobileNetwork()");
		NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.build();

		mHandlerThread = new HandlerThread("NetworkRouter", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mHandler = new ConnectivityHandler(mHandlerThread.getLooper());
		// mTimeout is in milliseconds, so 30000 fails the attempt 30 seconds later unless
		// onAvailable removes this message first; the timer is armed before requestNetwork, so no
		// callback can arrive ahead of it.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(CONNECTION_TIMEOUT), mTimeout);
		mConnectivityManager.requestNetwork(request, mConnectivityManagerCallback);
	}
	
	private class ConnectivityManagerCallback extends ConnectivityManager.NetworkCallback {
		/**
		 * Set once and never cleared, so only the first onAvailable in this object's life binds
		 * the process and notifies the listener.
		 */
		private final AtomicBoolean mAvailable = new AtomicBoolean();
		
		@Override
		public void onAvailable(android.net.Network network) {
			if (mAvailable.compareAndSet(false, true)) {
				if (mHandler != null) {
					mHandler.removeMessages(CONNECTION_TIMEOUT);
				}
				// Binding sends the process's new sockets over the cellular network until cleanup
				// unbinds it.
				mConnectivityManager.bindProcessToNetwork(network);
	            mListener.onMobileNetworkReady();
	            
	            // Blocks the thread that delivered the callback until release, keeping the binding
	            // in place while the caller works.
	            waitToComplete();
			}
		}
	}
	
	@Override
	public void awaitMode(CountDownLatch releaseSignal) {
		mReleaseSignal = releaseSignal;
	}
	
	private void waitToComplete() {
		if (mReleaseSignal != null) {
			try {
				Log.debug(TAG, "Waiting for release signal...");
				mReleaseSignal.await();
				Log.debug(TAG, "Got release signal...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}				
		}
		cleanup();
	}
	
	@Override
	public void registerListener(NetworkRouterListener listener) {
		mListener = listener;
	}

	@Override
	public void unregisterListener() {
		mListener = null;
	}
	
	private void cleanup() {
		mConnectivityManager.bindProcessToNetwork(null);
		if (mConnectivityManagerCallback != null) {
			mConnectivityManager.unregisterNetworkCallback(mConnectivityManagerCallback);
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}
	
	private class ConnectivityHandler extends Handler {
        public ConnectivityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTION_TIMEOUT:
                    // Runs on the router's own HandlerThread; cleanup then quits that same
                    // thread's looper.
                    mListener.onRouteToMobileNetworkFailed();
                    cleanup();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

}
