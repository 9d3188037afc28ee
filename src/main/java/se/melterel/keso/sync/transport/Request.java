/*
 * HttpTransport buffers writeTo's output and posts it under getMimeType's type.
 */
package se.melterel.keso.sync.transport;

import java.io.IOException;
import java.io.OutputStream;

import se.melterel.keso.sync.SyncException;

public interface Request {

	String getMimeType();

	void writeTo(OutputStream out) throws IOException, SyncException;
}
