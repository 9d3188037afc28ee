package core.net.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class, provides some static methods and acts as a wrapper for android
 * connectivity manager.
 */
public class Network {

	private final Context mContext;
	
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	
	public Network(Context context) {
		mContext = context;
	}

	/**
	 * Checks the active network of any type, not only mobile.
	 */
	public boolean isAvailable() {
		NetworkInfo mobileNetwork = getNetworkInfo();

		if (mobileNetwork != null && mobileNetwork.isAvailable()) {
			return true;
		}
		return false;
	}

	public boolean isRoaming() {
		NetworkInfo mobileNetwork = getNetworkInfo();
		if (mobileNetwork != null && mobileNetwork.isRoaming()) {
			return true;
		}
		return false;
	}

	/**
	 * The ConnectivityManager is looked up once, then cached. Null means no service or no active
	 * network.
	 */
	private NetworkInfo getNetworkInfo() {
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		return mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
	}

	/**
	 * @return true if the active network is connected and of mobile type (0 or 5)
	 */
	public boolean isApnEnabled() {
		NetworkInfo activeNetwork = getNetworkInfo();

		if (activeNetwork != null 
				&& activeNetwork.isAvailable()
				&& activeNetwork.isConnected()) {

			// Only type 0 (TYPE_MOBILE) and type 5 count. Wi-Fi and other types return false.
			int network = activeNetwork.getType();

			//needs to be a mobile network type.
			return network == android.net.ConnectivityManager.TYPE_MOBILE 
					|| network == 5
			;
		} 

		return false;
	}

	public boolean isWifiEnabled() {
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}

		if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
			WifiInfo connectionInfo = mWifiManager.getConnectionInfo();

			if (connectionInfo != null) {
				DetailedState detailedState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
				// Scanning and connecting states also count as enabled, not only CONNECTED.
				switch (detailedState) {
					case CONNECTED:
					case SCANNING:
					case CONNECTING:
					case AUTHENTICATING:
					case OBTAINING_IPADDR:
						return true;
					default:
						return false;
				}
			}
		}

		return false;
	}

	// this network stuff could be in other class
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True whenever an active network exists, even if it is not yet connected.
		return conMgr.getActiveNetworkInfo() != null;
	}

	/**
	 * Resolves the host to an IPv4 address packed into an int, first byte lowest.
	 * @param host
	 * @return the packed address
	 * @throws NullPointerException if host is <code>null</code>.
	 * @throws IllegalArgumentException if host is empty.
	 * @throws UnknownHostException
	 */
	public static int resolve(String host) throws UnknownHostException {
		if (host == null) {
			throw new NullPointerException();
		}

		if (TextUtils.isEmpty(host)) {
			throw new IllegalArgumentException();
		}

		InetAddress ia = null;
		for (InetAddress candidate : InetAddress.getAllByName(host)) {
			if (candidate instanceof Inet4Address) {
				ia = candidate;
				break;
			}
		}
		if (ia == null) {
			throw new UnknownHostException(host);
		}

		byte[] address = ia.getAddress();
		int lOff = 3;
		int addr = ((address[lOff] & 0xff) << 24) | ((address[lOff - 1] & 0xff) << 16) | ((address[lOff - 2] & 0xff) << 8) | (address[lOff - 3] & 0xff);

		return addr;
	}

}
