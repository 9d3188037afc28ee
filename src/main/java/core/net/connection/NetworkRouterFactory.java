/*
 * Picks a NetworkRouter by API level: NetworkRouter23 from API 23 on, otherwise
 * LegacyNetworkRouter built with the backend user URL and its host resolved to a packed IPv4
 * address.
 */
package core.net.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.net.UnknownHostException;

import si.meldalio.rokovnik.R;

public class NetworkRouterFactory {
	
	private NetworkRouterFactory() {
		
	}
	
	public static NetworkRouter getNetworkRouter(Context context, int timeout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new NetworkRouter23(context, timeout);
		}
		String url = context.getString(R.string.restURL) + "user/";
		int ip = -1;
		Uri uri = Uri.parse(url);
		try {
			// If the lookup fails, ip stays -1 and the legacy router is still built.
			ip = Network.resolve(uri.getHost());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return new LegacyNetworkRouter(context, ip, timeout, url);
	}

}
