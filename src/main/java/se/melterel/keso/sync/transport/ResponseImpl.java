/*
 * Adapts an HTTP response to the transport's Response interface. The body stream may first pass
 * through TransportLog, which reads it fully into memory to log it, and is then wrapped so that
 * closing it also consumes the HTTP entity.
 */
package se.melterel.keso.sync.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.httpclient.Header;
import se.melterel.httpclient.HttpEntity;
import se.melterel.httpclient.HttpResponse;

class ResponseImpl implements Response {
	
	private HttpResponse httpResponse;
	private Level log;
	private Logger logger;
	
	public ResponseImpl(HttpResponse httpResponse, Logger logger, Level log) {
		this.httpResponse = httpResponse;
		this.logger = logger;
		this.log = log;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null) {
			// A response without an entity has no body to read.
			throw new IOException();
		}
		InputStream in = httpEntity.getContent();
		// Logging reads the whole body before returning, so memory use grows with the response
		// size.
		if (log != Level.OFF && logger.isLoggable(log)) {
			in = TransportLog.log(logger, log, in);
		}
		return new ResponseStreamImpl(in, httpEntity);
	}

	@Override
	public String getMimeType() {
		Header header = httpResponse.getFirstHeader("Content-Type");
		return (header != null) ? header.getValue() : null;
	}
	
	static class ResponseStreamImpl extends FilterInputStream {
		private HttpEntity httpEntity;
		public ResponseStreamImpl(InputStream in, HttpEntity httpEntity) {
			super(in);
			this.httpEntity = httpEntity;
		}

		@Override
		public void close() throws IOException {
			try {
				// The entity is consumed first; finally still closes the wrapped stream if that
				// throws.
				httpEntity.consumeContent();
			} finally {
				super.close();
			}
		}
	}

}
