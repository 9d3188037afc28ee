package se.melterel.keso.sync.transport;

import java.io.IOException;

import se.melterel.keso.sync.SyncException;

/**
 * Carries requests to a server and returns its responses.
 */
public interface Transport {

	/**
	 * Sets the address of the following requests.
	 */
	void initialize(String url) throws IOException;

	Response execute(Request request) throws IOException, SyncException;
}
