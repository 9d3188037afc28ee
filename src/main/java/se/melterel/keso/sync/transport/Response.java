/*
 * The server's answer as a body stream with its MIME type.
 */
package se.melterel.keso.sync.transport;

import java.io.IOException;
import java.io.InputStream;

public interface Response {

	InputStream getInputStream() throws IOException;

	String getMimeType();
}
