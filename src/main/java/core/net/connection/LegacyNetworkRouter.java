/*
 * Routes traffic over the mobile data network below API 23, where NetworkRouterFactory picks it,
 * by switching WiFi off and relying on ApnRequest's connect and routeToHost. Results come back
 * through the onFailure and onRoutedRequest callbacks, which call the listener directly, so
 * registerListener must run before routeToMobileNetwork. WiFi that this class turned off is turned
 * back on after a failure, or after the awaitMode latch is released.
 */
package core.net.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import core.net.connection.legacy.ApnRequest;
import core.util.Log;

import java.util.concurrent.CountDownLatch;

public class LegacyNetworkRouter extends ApnRequest implements NetworkRouter {

	public static final int ERROR_CHANGE_MANUALLY = 10;
	public static final int ERROR_UNRESOLVED_HOST = 11;
	
	private NetworkRouter.NetworkRouterListener mApnListener;
	private boolean mWifiForcedClose;
	private Context mContext;
	private CountDownLatch mReleaseSignal;
	private Uri mUri;
	
	public LegacyNetworkRouter(Context context, int ip, int timeout, String url) {
		super(context, ip, timeout);
		mContext = context;
		mUri = Uri.parse(url);
	}

	@Override
	public void registerListener(NetworkRouterListener listener) {
		mApnListener = listener;
	}

	@Override
	public void unregisterListener() {
		mApnListener = null;
	}

	@Override
	public void routeToMobileNetwork() {
		// check android versions
		if (Build.VERSION.SDK_INT < 5) {
			// will not work
			onFailure(mContext, 10);
		} else {
			// try force close
			mWifiForcedClose = false;

			// The flag is reset on each attempt, so only WiFi that this call disabled is
			// re-enabled later.
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				mWifiForcedClose = true;
			}

			if (Build.VERSION.SDK_INT < 8) {
				// can see if we successfully forced close
				// sometimes takes a few seconds though
				setExpectedNetworkType(ConnectivityManager.TYPE_MOBILE);
			}
			connect();
		}	
	}

	@Override
	public void onFailure(Context context, int error) {
		Log.debug("APN/REQUEST", "failed to connect through mobile network");
        Log.debug("APN/REQUEST", "Errorcode is = " + error);
		
        mApnListener.onRouteToMobileNetworkFailed();
        
        if (mWifiForcedClose) {
        	((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        }
	}

	@Override
	public void onRoutedRequest(Context context) {
	 	Log.debug("APN/REQUEST", "onRoutedRequest");
        String hostname = mUri.getHost();

        // The host comes from the URL given at construction; the listener hears of readiness only
        // after routeToHost returns.
        routeToHost(hostname);
        mApnListener.onMobileNetworkReady();
        
		if (mReleaseSignal != null) {
			try {
				Log.debug("APN/REQUEST", "Waiting for release signal...");
				// Blocks this callback's thread until the caller counts the latch down; without
				// awaitMode both the wait and the WiFi restore are skipped.
				mReleaseSignal.await();
				Log.debug("APN/REQUEST", "Got release signal...");
				
				if (mWifiForcedClose) {
					((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	        	}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void awaitMode(CountDownLatch releaseSignal) {
		mReleaseSignal = releaseSignal;
	}
}
