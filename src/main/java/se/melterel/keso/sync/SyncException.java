package se.melterel.keso.sync;

/**
 * A synchronization session failed. The error tells why; errors that stand for a SyncML status
 * carry its code.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Error {
        Aborted,
        Suspended,
        AuthenticationFailed(401),
        AuthenticationRequired(407),
        AuthenticationUnknown,
        RepresentationError,
        ServerBusy(101),
        ServerErrorUnsupportedProtocol(513),
        ServerErrorUnsupportedVersion(505),
        TransportError,
        TransportRedirect,
        TransportURIMalformed,
        StoreError,
        StoreFailed,
        StoreMalformedItemReceived,
        StoreRequired,
        ClientError,
        ServerError(500),
        Forbidden(403),
        NotFound(404),
        ServiceUnavailable(503),
        ProcessingError(506),
        DataStoreFailure(510),
        ServerFailure(511),
        SynchronizationFailed(512),
        Unspecified;

        private final int code;

        Error() {
            this(0);
        }

        Error(int code) {
            this.code = code;
        }

        /**
         * @return the SyncML status code, 0 for errors that stand for none
         */
        public int getCode() {
            return code;
        }

        /**
         * @return the error standing for a SyncML status: the one with that code, else
         *         ClientError for 4xx, ServerError for 5xx and Unspecified for the rest
         */
        public static Error getGenericError(int syncmlStatus) {
            for (Error error : values()) {
                if (error.code == syncmlStatus) {
                    return error;
                }
            }
            if (syncmlStatus >= 400 && syncmlStatus < 500) {
                return ClientError;
            }
            if (syncmlStatus >= 500 && syncmlStatus < 600) {
                return ServerError;
            }
            return Unspecified;
        }
    }

    private final Error error;

    public SyncException(Error error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public SyncException(Error error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }

    public SyncException(Error error, String message) {
        super(error + ": " + message);
        this.error = error;
    }

    public SyncException(Error error, String message, Throwable cause) {
        super(error + ": " + message, cause);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
