package se.melterel.keso.sync.transport;

/**
 * A request with a settable MIME type.
 */
public abstract class RequestBase implements Request {

	private String mimeType;

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
