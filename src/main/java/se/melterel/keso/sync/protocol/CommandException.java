package se.melterel.keso.sync.protocol;

/**
 * A received command failed; the code is the status to answer it with.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SyncMLErrorCodes code;

	public CommandException(SyncMLErrorCodes code) {
		super(String.valueOf(code));
		this.code = code;
	}

	/**
	 * @throws IllegalArgumentException for a status code without a SyncMLErrorCodes constant
	 */
	public CommandException(int code) {
		this(SyncMLErrorCodes.valueOf(code));
	}

	public CommandException(SyncMLErrorCodes code, Throwable cause) {
		super(String.valueOf(code), cause);
		this.code = code;
	}

	public CommandException(SyncMLErrorCodes code, String message, Throwable cause) {
		super(code + ": " + message, cause);
		this.code = code;
	}

	public SyncMLErrorCodes getCode() {
		return code;
	}
}
