package se.melterel.keso.sync.protocol;

import java.io.IOException;

import se.melterel.keso.sync.SyncException;

/**
 * Hears how a SyncML session goes.
 */
public interface SyncMLListener {

	void onSessionStarted();

	void onSessionEnded(boolean successful);

	void onSessionError(SyncException error);

	/**
	 * @param statusCode the HTTP status, 0 when there was none
	 */
	void onTransportError(IOException exception, int statusCode);

	void onInternalError(Throwable throwable);
}
