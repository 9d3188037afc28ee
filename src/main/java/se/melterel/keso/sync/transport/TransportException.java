package se.melterel.keso.sync.transport;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than 200.
 */
public class TransportException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TransportException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
