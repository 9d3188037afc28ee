package core.net.util;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helper class for easier handling of IPs represented as an integer. 
 *
 */
public class InetAddressHelper {

	/**
	 * Resolves a host name to an int.
	 * 
	 * @param domain The domain name to resolve
	 * @return An integer representing an IP address, with the first
	 * address byte in the lowest bits.
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 * @throws UnknownHostException
	 */
	public static int resolve(String domain) throws UnknownHostException {
		// null and "" are rejected before any lookup is made.
		if (domain == null) throw new java.lang.NullPointerException();
		if (TextUtils.isEmpty(domain)) throw new java.lang.IllegalArgumentException();

		InetAddress addr = InetAddress.getByName(domain);
		byte[] byteAddr = addr.getAddress();

		int ip = (byteAddr[3] & 0xff) << 24 | (byteAddr[2] & 0xff) << 16 | (byteAddr[1] & 0xff) << 8 | byteAddr[0] & 0xff;
		return ip;
	}
}
