package se.melterel.keso.sync.protocol;

import java.util.logging.Logger;

import se.melterel.keso.sync.SyncException;

/**
 * Drives a session: what each request holds and what follows each response.
 */
public interface SyncMLState<T extends SyncMLListener> {

	/**
	 * Writes the commands of the request after its header.
	 *
	 * @return false to end the session
	 */
	boolean onRequestWritten(SyncMLProtocolBase<T> base, SyncMLSession session, Logger log) throws SyncException;

	/**
	 * @return true to send another request
	 */
	boolean onResponseRead(SyncMLProtocolBase<T> base, SyncMLSession session, Logger log) throws SyncException;
}
