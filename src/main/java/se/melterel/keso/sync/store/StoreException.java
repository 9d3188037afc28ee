package se.melterel.keso.sync.store;

import se.melterel.keso.sync.SyncException;

/**
 * A store failed.
 */
public class StoreException extends SyncException {

	private static final long serialVersionUID = 1L;

	/**
	 * The item to update does not exist.
	 */
	public static class NoSuchItemException extends StoreException {

		private static final long serialVersionUID = 1L;

		public NoSuchItemException(String message) {
			super(message);
		}
	}

	/**
	 * The chunks of an item do not add up to its announced size.
	 */
	public static class InvalidSizeException extends StoreException {

		private static final long serialVersionUID = 1L;

		public InvalidSizeException(String message) {
			super(Error.StoreMalformedItemReceived, message, null);
		}
	}

	/**
	 * A chunk of another item arrived before the last chunk of a large object.
	 */
	public static class LargeObjectInterruptedException extends StoreException {

		private static final long serialVersionUID = 1L;

		public LargeObjectInterruptedException(String message) {
			super(Error.StoreMalformedItemReceived, message, null);
		}
	}

	public StoreException() {
		super(Error.StoreError);
	}

	public StoreException(String message) {
		super(Error.StoreError, message);
	}

	public StoreException(Throwable cause) {
		super(Error.StoreError, cause);
	}

	public StoreException(String message, Throwable cause) {
		super(Error.StoreError, message, cause);
	}

	protected StoreException(Error error, String message, Throwable cause) {
		super(error, message, cause);
	}
}
