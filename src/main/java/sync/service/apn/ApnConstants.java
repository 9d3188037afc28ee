package sync.service.apn;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Internal class. Defines APN/connectivity related constants.
 */
final class ApnConstants {

    /**
     * These values are compared against results of ConnectivityManager.startUsingNetworkFeature in
     * this package.
     */
    @SuppressWarnings("javadoc")
    static final int APN_REQUEST_STARTED = 1;

    @SuppressWarnings("javadoc")
    static final int APN_REQUEST_FAILED = 3;

    @SuppressWarnings("javadoc")
    static final int TYPE_MOBILE_HIPRI = 5;

    @SuppressWarnings("javadoc")
    static final int APN_TYPE_NOT_AVAILABLE = 2;

    @SuppressWarnings("javadoc")
    static final int APN_ALREADY_ACTIVE = 0;

    @SuppressWarnings("javadoc")
    static final String ENABLE_HIPRI = "enableHIPRI";

    /**
     * Private constructor to avoid instances of this class.
     */
    private ApnConstants() {
        // Disabled
    }

    /**
     * Resolve a host name.
     * <p/>
     * Resolve a host name and convert its IP address into an integer.
     *
     * @param host The host name to resolve
     * @return the integer
     */
    static int resolve(String host) throws UnknownHostException {
        // A null host and an empty host are rejected before any DNS lookup is done.
        if (host == null) {
            throw new NullPointerException();
        } else if (TextUtils.isEmpty(host)) {
            throw new IllegalArgumentException();
        }
        final byte[] addr = InetAddress.getByName(host).getAddress();
        int out = (addr[3] & 0xff) << 24;
        out |= (addr[2] & 0xff) << 16;
        out |= (addr[1] & 0xff) << 8;
        return out | (addr[0] & 0xff);
    }

}
