package sync.service.rpc;

/**
 * Error codes reported by the sync filter.
 * The error codes have the following structure:
 * <ul>
 * <li> Bits 28-30 indicate super class of the error.
 * <li> Bit 24 is used for only two purposes:
 *      <ul>
 *      <li> It flags whether a transport error ({@link #FLAG_TRANSPORT_ERROR}) was
 *           caused by a HTTP error.
 *      <li> And whether a session or data store error was caused by a
 *           SyncML status code.
 *      </ul>
 * <li> The low bits contain the error itself
 * </ul>
 * Class specific functions allow you to extract this error information.
 */

public class ErrorCodes {
    /**
     * Holds only static constants and helpers. The protected constructor stops code outside this
     * package and its subclasses from creating instances.
     */
    protected ErrorCodes() {
    }

    /** Bit flag to indicate that a transport errors was caused
     * by an HTTP error. See {@link #TRANSPORT_HTTP_BAD_REQUEST}
     * for more information.
     */
    public static final int FLAG_TRANSPORT_IS_HTTP_ERROR = 1 << 24;

    /** Bitmask to indicate that it was caused by a data store error.
     * @see #DATA_STORE_FAILED.
     */
    public static final int FLAG_DATA_STORE_ERROR        = 1 << 30;

    /** Bitmask to indicate that it was caused by a session error.
     * @see #SESSION_FAILED.
     */
    public static final int FLAG_SESSION_ERROR           = 1 << 29;

    /** Bitmask to indicate that it was caused by a transport error.
     * @see #TRANSPORT_FAILED.
     */
    public static final int FLAG_TRANSPORT_ERROR         = 1 << 28;

    /** Bit flag to indicate that a data store or session error was caused
     * by a SyncML error.
     */
    public static final int FLAG_IS_SYNCML_ERROR         = 1 << 24;

    /** Base of the session errors caused by a SyncML status code */
    private static final int F_SESSION_SYNCML       = FLAG_SESSION_ERROR |
                                                      FLAG_IS_SYNCML_ERROR;

    /**
     * Indicates that the transport cannot be used because the phone is not
     * connection to a network.
     */
    public static final int TRANSPORT_NO_NETWORK             = FLAG_TRANSPORT_ERROR | 1;

    /**
     * Indicates that the transport cannot be used because roaming is not
     * allowed.
     */
    public static final int TRANSPORT_ROAMING_NOT_ALLOWED    = FLAG_TRANSPORT_ERROR | 2;

    /** Indicates that there was a transport exception */
    public static final int TRANSPORT_FAILED                 = FLAG_TRANSPORT_ERROR | 3;

    /**
     * Communication with the server-side UI agent failed although it was expected
     * to occur.
     */
    public static final int TRANSPORT_BAD_SERVERUI           = FLAG_TRANSPORT_ERROR | 4;

    /**
     * Lookup for the host running the sync server failed.
     */
    public static final int TRANSPORT_UNKNOWN_HOST           = FLAG_TRANSPORT_ERROR | 5;

    /**
     * An error with an secure connection occurred.
     */
    public static final int TRANSPORT_SSL_ERROR              = FLAG_TRANSPORT_ERROR | 6;

    /**
     * Indicates that the connection was redirected.
     */
    public static final int TRANSPORT_REDIRECTED = FLAG_TRANSPORT_ERROR | 7;

    /**
     * Indicates that the sync was not allowed over the T-Mobile wifi.
     */
    public static final int TRANSPORT_TMOBILE_WIFI_NOT_ALLOWED =
            FLAG_TRANSPORT_ERROR | 0x800;

    /**
     * Bad request: The request could not be understood by the server due
     * to malformed syntax. The client SHOULD NOT repeat the request without
     * modifications.
     */
    public static final int TRANSPORT_HTTP_BAD_REQUEST       =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 400;

    /**
     * Unauthorized: The request requires user authentication
     */
    public static final int TRANSPORT_HTTP_UNAUTHORIZED      =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 401;

    /**
     * Forbidden: The server understood the request, but is refusing
     * to fulfill it.
     */
    public static final int TRANSPORT_HTTP_FORBIDDEN         =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 403;

    /**
     * Not found:  The server has not found anything matching the
     * Request-URI. No indication is given of whether the condition is
     * temporary or permanent.
     */
    public static final int TRANSPORT_HTTP_NOT_FOUND         =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 404;

    /**
     * Method not allowed: The method specified in the Request-Line is
     * not allowed for the resource identified...
     */
    public static final int TRANSPORT_HTTP_NOT_ALLOWED       =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 405;

    /**
     * Unsupported Media Type:  The server is refusing to service the request
     * because the entity of the request is in a format not supported by the
     * requested resource
     */
    public static final int TRANSPORT_HTTP_UNSUPPORTED_MEDIA_TYPE =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 415;

    /**
     * Internal Server Error: The server encountered an unexpected condition
     * which prevented it from fulfilling the request.
     */
    public static final int TRANSPORT_HTTP_INTERNAL_SERVER_ERROR  =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 500;

    /**
     * Service Unavailable: The server is currently unable to handle the
     * request due to a temporary overloading or maintenance of the server.
     */
    public static final int TRANSPORT_HTTP_SERVICE_UNAVAILABLE_ERROR =
            FLAG_TRANSPORT_ERROR | FLAG_TRANSPORT_IS_HTTP_ERROR | 503;

    /**
     * This code is used for a local data store error that is not documented
     * in a SyncML status code.
     */
    public static final int DATA_STORE_FAILED =
            FLAG_DATA_STORE_ERROR | 1;

    /**
     * No data is available.
     */
    public static final int SESSION_NO_DATABASES =
            FLAG_SESSION_ERROR | 1;

    /**
     * No data store is alive anymore.
     */
    public static final int SESSION_NO_DATABASES_ALIVE =
            FLAG_SESSION_ERROR | 2;

    /**
     * Something was wrong with the XML response from the server.
     */
    public static final int SESSION_BAD_RESPONSE =
            FLAG_SESSION_ERROR | 3;

    /**
     * This code is used to signal sqlite problems.
     */
    public static final int SESSION_SQLITE_FAILED =
            FLAG_SESSION_ERROR | 4;

    /**
     * The sqlite database is out of space (SQLITE_FULL).
     */
    public static final int SESSION_SQLITE_FULL =
            FLAG_SESSION_ERROR | 5;

    /**
     * The sqlite database is corrupted.
     */
    public static final int SESSION_SQLITE_CORRUPTED =
            FLAG_SESSION_ERROR | 6;

    /**
     * This code is used for a session error that is not documented in a
     * SyncML status code and has no special error code of its own.
     */
    public static final int SESSION_FAILED =
            FLAG_SESSION_ERROR | 7;

    /** Indicates abort of the sync */
    public static final int SESSION_ABORTED =
            FLAG_SESSION_ERROR | 8;

    /** Sync session has been suspended */
    public static final int SESSION_SUSPENDED =
            FLAG_SESSION_ERROR | 9;

    /** SyncML status code 401 invalid credentials */
    public static final int SESSION_SYNCML_INVALID_CREDENTIALS =
            F_SESSION_SYNCML | 401;

    /** SyncML status code 402 payment necessary */
    public static final int SESSION_SYNCML_PAYMENT_NEEDED =
            F_SESSION_SYNCML | 402;

    /** SyncML status code 403 forbidden */
    public static final int SESSION_SYNCML_FORBIDDEN =
            F_SESSION_SYNCML | 403;

    /** SyncML status code 404 not found */
    public static final int SESSION_SYNCML_NOT_FOUND =
            F_SESSION_SYNCML | 404;

    /** SyncML status code 407 authentication required */
    public static final int SESSION_SYNCML_MISSING_CREDENTIALS =
            F_SESSION_SYNCML | 407;

    /** SyncML status code 101 server busy */
    public static final int SESSION_SYNCML_SERVER_BUSY =
            F_SESSION_SYNCML | 101;

    /** SyncML status code 505 DTD version not supported */
    public static final int SESSION_SYNCML_DTD_VERSION_UNSUPPORTED =
            F_SESSION_SYNCML | 505;

    /** SyncML status code 513 protocol version not supported */
    public static final int SESSION_SYNCML_PROTOCOL_VERSION_UNSUPPORTED =
            F_SESSION_SYNCML | 513;

    /**
     * SyncML status code 514 operation cancelled
     */
    public static final int SESSION_SYNCML_FAILURE_OPERATION_CANCELLED =
            F_SESSION_SYNCML | 514;

    /** Translates the exception ID into a human-readable string */
    public static String getErrorAsString(int exceptionID) {
        // Each case matches only the exact full value, flags included. A code with an extra bit
        // set, or with an unlisted low value, falls to "UNKNOWN_ERROR". A new constant needs its
        // own case here. Case labels must be distinct, and they are, because every constant
        // differs in its class bits, bit 24 or its low bits.
        switch(exceptionID) {
            case TRANSPORT_NO_NETWORK:
                return "TRANSPORT_NO_NETWORK";
            case TRANSPORT_ROAMING_NOT_ALLOWED:
                return "TRANSPORT_ROAMING_NOT_ALLOWED";
            case TRANSPORT_FAILED:
                return "TRANSPORT_FAILED";
            case TRANSPORT_BAD_SERVERUI:
                return "TRANSPORT_BAD_SERVERUI";
            case TRANSPORT_UNKNOWN_HOST:
                return "TRANSPORT_UNKNOWN_HOST";
            case TRANSPORT_SSL_ERROR:
                return "TRANSPORT_SSL_ERROR";
            case TRANSPORT_REDIRECTED:
                return "TRANSPORT_REDIRECTED";
            case TRANSPORT_TMOBILE_WIFI_NOT_ALLOWED:
                return "TRANSPORT_TMOBILE_WIFI_NOT_ALLOWED";
            case 
                TRANSPORT_HTTP_BAD_REQUEST:
                return "TRANSPORT_HTTP_BAD_REQUEST";
            case 
                TRANSPORT_HTTP_UNAUTHORIZED:
                return "TRANSPORT_HTTP_UNAUTHORIZED";
            case
                TRANSPORT_HTTP_FORBIDDEN:
                return "TRANSPORT_HTTP_FORBIDDEN";
            case
                TRANSPORT_HTTP_NOT_FOUND:
                return "TRANSPORT_HTTP_NOT_FOUND";
            case
                TRANSPORT_HTTP_NOT_ALLOWED:
                return "TRANSPORT_HTTP_NOT_ALLOWED";
            case 
                TRANSPORT_HTTP_UNSUPPORTED_MEDIA_TYPE:
                return "TRANSPORT_HTTP_UNSUPPORTED_MEDIA_TYPE";
            case 
                TRANSPORT_HTTP_INTERNAL_SERVER_ERROR:
                return "TRANSPORT_HTTP_INTERNAL_SERVER_ERROR";
            case 
                TRANSPORT_HTTP_SERVICE_UNAVAILABLE_ERROR:
                return "TRANSPORT_HTTP_SERVICE_UNAVAILABLE_ERROR";
            case DATA_STORE_FAILED:
                return "DATA_STORE_FAILED";
            case SESSION_NO_DATABASES:
                return "SESSION_NO_DATABASES";
            case SESSION_NO_DATABASES_ALIVE:
                return "SESSION_NO_DATABASES_ALIVE";
            case SESSION_BAD_RESPONSE:
                return "SESSION_BAD_RESPONSE";
            case SESSION_SQLITE_FAILED:
                return "SESSION_SQLITE_FAILED";
            case SESSION_SQLITE_FULL:
                return "SESSION_SQLITE_FULL";
            case SESSION_SQLITE_CORRUPTED:
                return "SESSION_SQLITE_CORRUPTED";
            case SESSION_FAILED:
                return "SESSION_FAILED";
            case SESSION_ABORTED:
                return "SESSION_ABORTED";
            case SESSION_SUSPENDED:
                return "SESSION_SUSPENDED";
            case
                SESSION_SYNCML_INVALID_CREDENTIALS:
                return "SESSION_SYNCML_INVALID_CREDENTIALS";
            case
                SESSION_SYNCML_PAYMENT_NEEDED:
                return "SESSION_SYNCML_PAYMENT_NEEDED";
            case SESSION_SYNCML_FORBIDDEN:
                return "SESSION_SYNCML_FORBIDDEN";
            case SESSION_SYNCML_NOT_FOUND:
                return "SESSION_SYNCML_NOT_FOUND";
            case SESSION_SYNCML_MISSING_CREDENTIALS:
                return "SESSION_SYNCML_MISSING_CREDENTIALS";
            case SESSION_SYNCML_SERVER_BUSY:
                return "SESSION_SYNCML_SERVER_BUSY";
            case 
                SESSION_SYNCML_DTD_VERSION_UNSUPPORTED:
                return "SESSION_SYNCML_DTD_VERSION_UNSUPPORTED";
            case 
                SESSION_SYNCML_PROTOCOL_VERSION_UNSUPPORTED:
                return "SESSION_SYNCML_PROTOCOL_VERSION_UNSUPPORTED";
            case 
                SESSION_SYNCML_FAILURE_OPERATION_CANCELLED:
                return "SESSION_SYNCML_FAILURE_OPERATION_CANCELLED";
            // The bare SyncML session base, which carries a status of 0, gets its own name instead
            // of falling to the default.
            case F_SESSION_SYNCML:
                return "F_SESSION_SYNCML";
            default:
                return "UNKNOWN_ERROR";
        }
    }

    /** Whether this is an HTTP error */
    public static boolean isHttpError(int exceptionID) {
        // Bit 24 means HTTP only for transport errors, because the same bit marks SyncML session
        // and data store errors. Checking the class first keeps SESSION_SYNCML_FORBIDDEN, for
        // example, from counting as an HTTP error even though it has bit 24 set.
        return isTransportError(exceptionID) &&
               (exceptionID & FLAG_TRANSPORT_IS_HTTP_ERROR) != 0;
    }

    /**
     * Whether this is a SyncML error, i.e. a session or data store error
     * flagged with {@link #FLAG_IS_SYNCML_ERROR}.
     */
    public static boolean isSyncMLError(int exceptionID) {
        // This mirrors isHttpError: bit 24 alone is not enough, since transport codes use it for
        // HTTP. A transport code with bit 24 set returns false here.
        return (isSessionError(exceptionID) || isDataStoreError(exceptionID)) &&
               (exceptionID & FLAG_IS_SYNCML_ERROR) != 0;
    }

    /**
     * Returns the value <code>exceptionID</code> or a default
     * value if the exception ID is not a HTTP error.
     *
     * @return HTTP code (1xx to 5xx) or default if not an HTTP error
     */
    public static int getHttpError(int exceptionID, int defaultValue) {
        // The mask 511 (0x1FF) keeps the low nine bits and drops the class bits and bit 24.
        // Example: TRANSPORT_HTTP_NOT_FOUND = 0x10000000 | 0x01000000 | 404 yields 404. A value
        // above 511 would not survive the mask; the defined HTTP codes, 400 to 503, all fit.
        return isHttpError(exceptionID) ? (exceptionID & 511)
                                        : defaultValue;
    }

    /**
     * Returns the value stored in <code>exceptionID</code> or a default
     * value if the exception ID is not a SyncML error.
     *
     * @return SyncML status code or default if not a SyncML error
     */
    public static int getSyncMLError(int exceptionID, int defaultValue) {
        // The mask 1023 (0x3FF) keeps the low ten bits. Example:
        // SESSION_SYNCML_FAILURE_OPERATION_CANCELLED = 0x20000000 | 0x01000000 | 514 yields 514.
        // Statuses up to 1023 fit, and all defined ones (101 to 514) do.
        return isSyncMLError(exceptionID) ? (exceptionID & 1023)
                                          : defaultValue;
    }

    /**
     * Whether this is an data store error or not.
     */
    public static boolean isDataStoreError(int exceptionID) {
        // A code is a data store error only if bit 30 is set and bits 28 and 29 are clear. A code
        // with two class bits, or with none (such as 0), belongs to no class, and all three class
        // checks return false for it.
        return (exceptionID & FLAG_DATA_STORE_ERROR) != 0 &&
                (exceptionID & (FLAG_SESSION_ERROR | FLAG_TRANSPORT_ERROR)) == 0;
    }

    /**
     * Whether this is an session error or not.
     */
    public static boolean isSessionError(int exceptionID) {
        // The same exclusivity rule as isDataStoreError applies: bit 29 must be the only class bit
        // set.
        return (exceptionID & FLAG_SESSION_ERROR) != 0 &&
                (exceptionID & (FLAG_DATA_STORE_ERROR | FLAG_TRANSPORT_ERROR)) == 0;
    }

    /**
     * Whether this is an transport error or not.
     */
    public static boolean isTransportError(int exceptionID) {
        // The same rule applies: bit 28 must be the only class bit, otherwise neither isHttpError
        // nor getHttpError treats the code as a transport error.
        return (exceptionID & FLAG_TRANSPORT_ERROR) != 0 &&
                (exceptionID & (FLAG_DATA_STORE_ERROR | FLAG_SESSION_ERROR)) == 0;
    }
}
