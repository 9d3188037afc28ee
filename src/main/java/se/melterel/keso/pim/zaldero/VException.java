package se.melterel.keso.pim.zaldero;

/**
 * A structural or decoding error while parsing or producing V objects (vCard, vCalendar,
 * vMessage).
 */
public class VException extends Exception {

	private static final long serialVersionUID = 1L;

	public VException() {
		super();
	}

	public VException(String message) {
		super(message);
	}

	public VException(Throwable cause) {
		super(cause);
	}

	public VException(String message, Throwable cause) {
		super(message, cause);
	}
}
