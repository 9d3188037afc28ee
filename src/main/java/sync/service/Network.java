/*
 * Answers connectivity questions for sync code: whether the active network is available, roaming
 * or mobile, and whether Wi-Fi is on and scanning, connecting or connected. The connectivity and
 * Wi-Fi services are looked up on first use and cached, while the active network info is queried
 * again on each call. With no active network, all network checks return false.
 */
package sync.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Network {
    private Context mContext;
    /**
     * Filled in lazily by getNetworkInfo on the first query.
     */
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    public Network(Context context) {
        mContext = context;
    }

    public boolean isAvailable() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isAvailable();
    }

    public boolean isRoaming() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isRoaming();
    }

    private NetworkInfo getNetworkInfo() {
        if(mConnectivityManager==null) {
            mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // getActiveNetworkInfo returns null when there is no default network, and callers treat
        // that as false.
        return mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * Indicates whether the active network is an available and connected mobile (or mobile high-priority) connection.
     */
    public boolean isApnEnabled() {
        final NetworkInfo networkInfo = getNetworkInfo();
        if ((networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected()) {
            final int type = networkInfo.getType();
            // Any other connected type, such as Wi-Fi, returns false.
            return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_HIPRI;
        }
        return false;
    }

    /**
     * Checks if Wi-Fi is enabled and connecting or connected, determined by the detailed state of the connection info's
     * supplicant state: Scanning, Connecting, Authenticating, Obtaining IP address, or Connected.
     */
    public boolean isWifiEnabled() {
        if (mWifiManager == null) {
            mWifiManager = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
        }
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            final WifiInfo info = mWifiManager.getConnectionInfo();
            if (info != null) {
                // The supplicant state is mapped to a detailed state; for example, DISCONNECTED or
                // IDLE reaches the default branch and the method returns false.
                switch (WifiInfo.getDetailedStateOf(info.getSupplicantState())) {
                    case SCANNING:
                    case CONNECTING:
                    case AUTHENTICATING:
                    case OBTAINING_IPADDR:
                    case CONNECTED:
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }
}
