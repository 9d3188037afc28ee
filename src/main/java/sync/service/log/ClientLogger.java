package sync.service.log;

/**
 * Receives every message {@link Log} writes, whatever the Logcat levels, once set with
 * {@link Log#setClientLogger(ClientLogger)}.
 */
public interface ClientLogger {

	/**
	 * @return whether messages are wanted now; Log forwards only while this is true
	 */
	boolean isStarted();

	/**
	 * @param tag the tag the message was logged with
	 * @param msg the message, without Log's Logcat prefix
	 */
	void addMessage(String tag, String msg);
}
