/*
 * Runs an APN request for one URI and reports the outcome to a single registered ApnListener.
 * useAPN() turns wifi off if it is on, picks the expected network type by platform level and calls
 * connect(). onRoutedRequest() routes the URI's host and signals apnReady(), and onFailure()
 * passes the error code on. disconnect() also turns wifi back on when useAPN() switched it off.
 */
package core.net.mobical;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import core.util.Log;

import sync.service.apn.ApnRequest;

public class ApnRequester extends ApnRequest {

    /**
     * ERROR_CHANGE_MANUALLY is reported straight away on platforms older than Eclair.
     */
    public final static int ERROR_CHANGE_MANUALLY = 10;
    public final static int ERROR_UNRESOLVED_HOST = 11;

    private Context mContext;
    private Uri mUri;
    private ApnListener mApnListener;
    private boolean mWifiForcedClose;


    public ApnRequester(Context context, int host, int timeout, String uri) {
        super(context, host, timeout);
        mContext = context;
        mUri = Uri.parse(uri);
    }

    public void registerListener(ApnListener apnListener) {
        mApnListener = apnListener;
    }

    public void unregisterListener() {
        mApnListener = null;
    }

    public void useAPN() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            onFailure(mContext, ERROR_CHANGE_MANUALLY);
            return;
        }

        // Keep track of whether or not we closed our own wifi connection
        mWifiForcedClose = false;

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            // Switching wifi off lets the mobile network carry traffic, and the flag lets
            // disconnect() undo it.
            wm.setWifiEnabled(false);
            mWifiForcedClose = true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Older versions: expect the plain mobile network
            setExpectedNetworkType(ConnectivityManager.TYPE_MOBILE);
        }

        connect();
    }

    @Override
    public void onFailure(Context context, int error) {
        Log.debug(TAG, "failed to connect through mobile network");
        Log.debug(TAG, "Errorcode is = " + error);
        // A listener must be registered; unregisterListener() leaves it null.
        mApnListener.failure(context, error);
    }

    @Override
    public void onRoutedRequest(Context context) {
        Log.debug(TAG, "onRoutedRequest");
        // The routing result is ignored, and apnReady() is signalled either way.
        routeToHost(mUri.getHost());
        mApnListener.apnReady();
    }

    // Also turns wifi back on if useAPN() turned it off
    @Override
    public void disconnect() {
        super.disconnect();
        // The flag is not cleared here, so later disconnect() calls turn wifi on again until
        // useAPN() resets it.
        if (mWifiForcedClose) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
        }
    }
}
