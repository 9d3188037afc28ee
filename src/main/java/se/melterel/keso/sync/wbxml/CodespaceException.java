package se.melterel.keso.sync.wbxml;

/**
 * A token, code page or name that the code space does not know.
 */
public class CodespaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodespaceException(String message) {
		super(message);
	}

	public CodespaceException(Throwable cause) {
		super(cause);
	}
}
