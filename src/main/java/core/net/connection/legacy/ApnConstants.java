/*
 * Holds the result codes of the platform's startUsingNetworkFeature call, plus the feature name
 * and network type for high-priority mobile data. It also packs a host's IPv4 address into an int.
 */
package core.net.connection.legacy;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class ApnConstants {

  static final int APN_ALREADY_ACTIVE = 0x00000000;
  static final int APN_REQUEST_STARTED = 0x00000001;
  static final int APN_TYPE_NOT_AVAILABLE = 0x00000002;
  static final int APN_REQUEST_FAILED = 0x00000003;
  
  static final String ENABLE_HIPRI = "enableHIPRI";
  static final int TYPE_MOBILE_HIPRI = 5;
  
  
    private ApnConstants() {}

    // Packs the IPv4 address of the host into an int, first octet in the lowest byte
    static int resolve(String host) throws UnknownHostException {
        if (host == null) throw new NullPointerException();
        if (TextUtils.isEmpty(host)) throw new IllegalArgumentException();

        byte[] addr = InetAddress.getByName(host).getAddress();

        return ((addr[3] & 0xFF) << 24)
                | ((addr[2] & 0xFF) << 16)
                | ((addr[1] & 0xFF) << 8)
                | (addr[0] & 0xFF);
    }
}
