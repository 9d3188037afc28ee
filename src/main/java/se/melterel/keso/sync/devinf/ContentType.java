package se.melterel.keso.sync.devinf;

/**
 * A content type and its version, as in CTType and VerCT.
 */
public class ContentType {

    private final String mimeType;

    private final String version;

    public ContentType(String mimeType, String version) {
        this.mimeType = mimeType;
        this.version = version;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getVersion() {
        return version;
    }
}
