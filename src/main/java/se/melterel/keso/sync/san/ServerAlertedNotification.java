package se.melterel.keso.sync.san;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.melterel.keso.codec2.Base64Decoder;
import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.util.BitBuffer;
import se.melterel.keso.util.DirectOutputStream;

/**
 * Server alerted notification parser.
 */
public class ServerAlertedNotification{
    /**
     * Single colon character.
     */
    protected static final byte COLON = ':';

    /**
     * Default charset.
     */
    protected static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Digest length.
     */
    protected static final int DIGEST_LENGTH = 16;

    /**
     * Device management MIME token.
     */
    public static final int DM_MIME_TOKEN = 0x44;

    /**
     * Device management notification MIME type.
     */
    public static final String DM_MIME_TYPE = "application/vnd.syncml.notification";

    /**
     * Data synchronization MIME token.
     */
    public static final int DS_MIME_TOKEN = 0x4e;

    /**
     * Data synchronization notification MIME type.
     */
    public static final String DS_MIME_TYPE = "application/vnd.syncml.ds.notification";

    /**
     * DS notification number of content type bits.
     */
    protected static final int DS_CONTENT_TYPE_BITS = 24;

    /**
     * DS notification number of server URI length bits.
     */
    protected static final int DS_SERVER_URI_BITS = 8;

    /**
     * DS notification number of synchronization type bits.
     */
    protected static final int DS_SYNC_TYPE_BITS = 4;

    /**
     * DS notification number of future use bits.
     */
    protected static final int DS_FUTURE_USE_BITS = 4;

    /**
     * DS notification number of number of syncs bits.
     */
    protected static final int DS_NUM_SYNCS_BITS = 4;

    /**
     * Header future use bits.
     */
    protected static final int HDR_FUTURE_USE_BITS = 27;

    /**
     * Header initiator bits.
     */
    protected static final int HDR_INITIATOR_BITS = 1;

    /**
     * Header server identifier length bits.
     */
    protected static final int HDR_SERVER_IDENTIFIER_BITS = 8;

    /**
     * Header session identifier bits.
     */
    protected static final int HDR_SESSION_ID_BITS = 16;

    /**
     * Header UI mode bits.
     */
    protected static final int HDR_UI_MODE_BITS = 2;

    /**
     * Header version bits.
     */
    protected static final int HDR_VERSION_BITS = 10;

    /**
     * Notification header length in bytes.
     */
    protected static final int HEADER_LENGTH = 8;

    /**
     * Minimum notification length in bytes.
     */
    protected static final int MIN_SAN_LENGTH = HEADER_LENGTH + DIGEST_LENGTH;

    /**
     * If false, the current notification was not successfully authenticated.
     * The body of such a notification must <b>not</b> be parsed.
     */
    private boolean authenticated;

    /**
     * If true, failed authentication is ignored.
     */
    private boolean ignore;

    /**
     * Initiator of the notification. {@code 0=server}, {@code 1=user}.
     */
    private int initiator;

    /**
     * The current listener.
     */
    private Listener listener;

    /**
     * Session identifier.
     */
    private int sessionId;

    /**
     * Body MIME token.
     */
    private int token;

    /**
     * UI mode of the server notification message. {@code 0=no user input}, {@code 1=information}, {@code 2=confirmation}.
     */
    private int uiMode;

    /**
     * Protocol version.
     */
    private int version;

    /**
     * Server identifier.
     */
    private String serverIdentifier;

    /**
     * Authentication secret.
     */
    private String password;

    /**
     * Authentication nonce.
     */
    private byte[] nonce;

    /**
     * Create a default server alerted notification parser.
     */
    public ServerAlertedNotification(){
        this(null, null, null);
    }

    /**
     * Create a server alerted notification parser.
     * @param authenticator1 Server identifier.
     * @param authenticator2 Authentication secret.
     * @param nonce Authentication nonce.
     */
    public ServerAlertedNotification(String authenticator1, String authenticator2, byte[] nonce){
        this.serverIdentifier = authenticator1;
        this.password = authenticator2;
        this.nonce = nonce;
    }

    /**
     * Parse the notification body.
     *
     * @param data Input data.
     * @param offset Begin offset.
     * @param length Segment length.
     * @return Parsed length or -1 if the notification is invalid/corrupt.
     */
    protected int body(byte[] data, int offset, int length){
        switch(this.token){
        case DM_MIME_TOKEN:
            throw new UnsupportedOperationException("Not supported yet");

        case DS_MIME_TOKEN:
            return ds_body(data, offset, length);

        default:
            throw new IllegalArgumentException("Invalid token, 0x" + Integer.toHexString(this.token) + ", did you forget to call #setMimeType(String) or #setMimeToken(int)?");
        }
    }

    /**
     * Compare the computed digest against the specified digest.
     *
     * @param data Buffer holding both the digest and the data to compute the digest for.
     * @param digestOffset Digest offset.
     * @param digestLength Digest length, should be {@code 16}.
     * @param offset Segment offset.
     * @param length Segment length.
     * @return Number of bytes parsed.
     */
    protected int digest(byte[] data, int digestOffset, int digestLength, int offset, int length) throws NoSuchAlgorithmException, DigestException, IOException{
        if(digestLength != DIGEST_LENGTH){
            throw new IllegalArgumentException("Invalid length, " + digestLength + " bytes, a digest is " + DIGEST_LENGTH + " bytes long.");
        }

        byte[] digest1 = getDigest(data, offset, length);

        int difference = 0;

        // Compare the received digest with the computed one.
        for(int i = 0; i < digestLength; i++){
            difference |= data[digestOffset + i] ^ digest1[i];
        }

        this.authenticated = digestLength > 0 && difference == 0;

        return DIGEST_LENGTH;
    }

    /**
     * Parse the body of a data synchronization notification.
     *
     * @param data Input data.
     * @param offset Begin offset.
     * @param length Segment length.
     * @return Number of bytes parsed or -1 if the notification is malformed.
     */
    protected int ds_body(byte[] data, int offset, int length){
        BitBuffer bitBuffer = new BitBuffer(data, offset, length);

        int numSyncs = bitBuffer.read(DS_NUM_SYNCS_BITS);

        // Skip the future use bits.
        bitBuffer.read(DS_FUTURE_USE_BITS);

        if(numSyncs > 0){
            if(this.listener != null){
                this.listener.onSynchronize(this.serverIdentifier, numSyncs);
            }

            while(numSyncs > 0){
                int syncType = bitBuffer.read(DS_SYNC_TYPE_BITS);
                int future = bitBuffer.read(DS_FUTURE_USE_BITS);
                int contentType = bitBuffer.read(DS_CONTENT_TYPE_BITS);
                int serverLength = bitBuffer.read(DS_SERVER_URI_BITS);

                if(syncType == -1 || future == -1 || contentType == -1 || serverLength == -1 || bitBuffer.getPosition() + serverLength > length){
                    if(this.listener != null){
                        this.listener.onMalformedNotification();
                    }

                    // Return -1 to indicate malformed notification.
                    return -1;
                }

                String serverUri = new String(bitBuffer.getBytes(), bitBuffer.getOffset() + bitBuffer.getPosition(), serverLength);

                // Skip over the server URI.
                bitBuffer.skipBytes(serverLength);

                if(this.listener != null){
                    this.listener.onAccount(syncType, contentType, serverUri);
                }

                numSyncs--;
            }
        }else if(this.listener != null){
            this.listener.onSynchronizeAll(this.serverIdentifier);
        }

        // Return body length.
        return bitBuffer.getPosition();
    }

    /**
     * Generate the digest for the specified data.
     *
     * @param data Data to compute digest for.
     * @param offset Offset in buffer.
     * @param length Number of bytes to digest.
     * @return MD5-digest of the authentication string.
     */
    protected byte[] getDigest(byte[] data, int offset, int length) throws IOException, NoSuchAlgorithmException, DigestException{
        Base64Encoder encoder = new Base64Encoder();
        MessageDigest messageDigest = MessageDigest.getInstance("md5");
        DirectOutputStream buffer = new DirectOutputStream(128);

        // Generate password portion.
        if(this.serverIdentifier != null){
            buffer.write(this.serverIdentifier.getBytes(DEFAULT_CHARSET));
        }

        buffer.write(COLON);

        if(this.password != null){
            buffer.write(this.password.getBytes(DEFAULT_CHARSET));
        }

        // Compute MD5 over password portion and encode as base64.
        messageDigest.update(buffer.getByteArray(), buffer.getOffset(), buffer.getLength());

        buffer.reset();
        buffer.write(encoder.encodeAsBytes(messageDigest.digest()));
        messageDigest.reset();

        buffer.write(COLON);

        if(this.nonce != null){
            buffer.write(this.nonce);
        }

        buffer.write(COLON);

        messageDigest.update(data, offset, length);

        // Write the base64 encoded MD5 digest.
        buffer.write(encoder.encodeAsBytes(messageDigest.digest()));

        // Encode the authentication portion as MD5, but do not wrap that digest with base64.
        messageDigest.reset();
        messageDigest.update(buffer.getByteArray(), buffer.getOffset(), buffer.getLength());

        return messageDigest.digest();
    }

    /**
     * Parse the header.
     *
     * @param data Input data.
     * @param offset Begin offset.
     * @param length Segment length.
     * @return Number of bytes parsed or -1 if the notification is malformed.
     */
    protected int header(byte[] data, int offset, int length){
        BitBuffer bitBuffer = new BitBuffer(data, offset, length);

        this.version = bitBuffer.read(HDR_VERSION_BITS);

        this.uiMode = bitBuffer.read(HDR_UI_MODE_BITS);
        this.initiator = bitBuffer.read(HDR_INITIATOR_BITS);

        // Skip the future use bits to reach the session identifier.
        bitBuffer.read(HDR_FUTURE_USE_BITS);

        this.sessionId = bitBuffer.read(HDR_SESSION_ID_BITS);

        int serverLength = bitBuffer.read(HDR_SERVER_IDENTIFIER_BITS);

        int bodyOffset;

        // The server identifier must fit within the segment.
        if(serverLength < length - HEADER_LENGTH){
            this.serverIdentifier = new String(data, offset + HEADER_LENGTH, serverLength);

            bodyOffset = HEADER_LENGTH + serverLength;

            if(this.listener != null){
                this.listener.onHeader(this.serverIdentifier, this.version, this.uiMode, this.initiator, this.sessionId);
            }
        }else{
            bodyOffset = -1;

            if(this.listener != null){
                this.listener.onMalformedNotification();
            }
        }        

        return bodyOffset;
    }

    /**
     * @return True if failed authentication is ignored.
     */
    public boolean isIgnoringFailedAuthentication(){
        return this.ignore;
    }

    /**
     * Parse the notification.
     * @param data Input data.
     * @param offset Begin offset.
     * @param length Segment length.
     * @throws IllegalArgumentException If the length is less than {@value #MIN_SAN_LENGTH} bytes, the segment
     * exceeds notification size or any numeric argument is a negative value.
     */
    public void parse(byte[] data, int offset, int length) throws IOException, NoSuchAlgorithmException, DigestException{
        if(data == null){
            throw new NullPointerException("notification must not be null");
        }

        if(offset < 0 || length < 0 || offset + length > data.length){
            throw new IllegalArgumentException();
        }

        if(length < MIN_SAN_LENGTH){
            throw new IllegalArgumentException("illegal notification length, " + length + " bytes, minimum length is " + MIN_SAN_LENGTH + " bytes");
        }

        int headerLength;

        // Parse header, then verify authentication, unless otherwise specified.
        if(this.serverIdentifier != null){
            int digestLength = digest(data, offset, DIGEST_LENGTH, offset + DIGEST_LENGTH, length - DIGEST_LENGTH);

            offset += digestLength;
            length -= digestLength;

            headerLength = header(data, offset, length);

            // Malformed notification.
            if(headerLength == -1){
                return;
            }
        }else{

            // Parse the header first, since it supplies the server identifier needed by the digest.
            int headerOffset = offset + DIGEST_LENGTH;

            int segmentLength = length - DIGEST_LENGTH;

            int bodyOffset = header(data, headerOffset, segmentLength);

            // Malformed notification.
            if(bodyOffset == -1){
                return;
            }

            headerLength = bodyOffset + digest(data, offset, DIGEST_LENGTH, headerOffset, segmentLength);
        }

        offset += headerLength;
        length -= headerLength;

        if(this.authenticated || this.ignore){
            if(this.listener != null){
                if(!this.authenticated){
                    this.listener.onAuthenticationFailed(this.serverIdentifier);
                }

                this.listener.onAuthenticationSuccessful(this.serverIdentifier);
            }

            int bodyOffset = body(data, offset, length);

            // Malformed, abort.
            if(bodyOffset == -1){
                return;
            }

            offset += bodyOffset;
            length -= bodyOffset;

            if(length > 0){
                if(this.listener != null){
                    this.listener.onVendorSpecific(data, offset, length);
                }
            }
        }else if(this.listener != null){
            this.listener.onAuthenticationFailed(this.serverIdentifier);
        }
    }

    /**
     * Set if failed authentication requests should be ignored.
     * @param ignore True to ignore failed authentication, otherwise false.
     */
    public void setIgnoreFailedAuthentication(boolean ignore){
        this.ignore = ignore;
    }

    /**
     * Set the notification listener.
     * @param listener Notification listener.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Set the expected body MIME token, which should be {@link #DM_MIME_TOKEN}
     * or {@link #DS_MIME_TOKEN}.
     *
     * @param token MIME token.
     */
    public void setMimeToken(int token){
        if(token != DM_MIME_TOKEN && token != DS_MIME_TOKEN){
            throw new IllegalArgumentException("Unknown MIME token");
        }

        this.token = token;
    }

    /**
     * Set the expected body MIME type, which should be {@value #DM_MIME_TYPE}
     * or {@value #DS_MIME_TYPE}.
     *
     * @param type MIME type.
     */
    public void setMimeType(String type){
        int newToken;

        if(DM_MIME_TYPE.equals(type)){
            newToken = DM_MIME_TOKEN;
        }else if(DS_MIME_TYPE.equals(type)){
            newToken = DS_MIME_TOKEN;
        }else{
            throw new IllegalArgumentException("Unknown MIME-type, " + type);
        }

        setMimeToken(newToken);
    }

    /**
     * Set the nonce to be used in authentication.
     * @param nonce Authentication nonce.
     */
    public void setNonce(byte[] nonce){
        this.nonce = nonce;
    }

    /**
     * Set the nonce to be used in authentication, which populates
     * the nonce field as a decoded base64 nonce.
     * @param nonce Base64 encoded nonce.
     * @throws IOException If base64 decoding fails.
     */
    public void setNonceAsBase64(String nonce) throws IOException{
        if(nonce != null){
            ByteBuffer decodedBase64 = new Base64Decoder().decodeAsBytes(nonce);
            byte[] nonceBytes = new byte[decodedBase64.remaining()];

            decodedBase64.get(nonceBytes);

            setNonce(nonceBytes);
        }else{
            setNonce(null);
        }
    }

    /**
     * Set the authentication secret.
     * @param password Authentication secret.
     */
    public void setPassword(String password){
        this.password = password;
    }

    /**
     * Set the server identifier.
     * @param serverIdentifier Server identifier.
     */
    public void setServerIdentifier(String serverIdentifier){
        this.serverIdentifier = serverIdentifier;
    }

    /**
     * Notification listener.
     */
    public static interface Listener{
        /**
         * Parsed notification header.
         * @param serverIdentifier Server identifier.
         * @param version Protocol version.
         * @param uiMode User interaction mode, {@code 0=no user input}, {@code 1=information}, {@code 2=confirmation}.
         * @param initiator Initiator, {@code 0=server}, {@code 1=user}.
         * @param sessionId Session identifier.
         */
        public void onHeader(String serverIdentifier, int version, int uiMode, int initiator, int sessionId);

        /**
         * Notification failed to be authenticated.
         * @param serverIdentifier Server identifier.
         */
        public void onAuthenticationFailed(String serverIdentifier);

        /**
         * Parsed synchronization target.
         *
         * @param syncType Synchronization type.
         * @param contentType Content type.
         * @param serverUri Server URI.
         */
        public void onAccount(int syncType, int contentType, String serverUri);

        /**
         * The notification is malformed.
         */
        public void onMalformedNotification();

        /**
         * Synchronize with the specified servers.
         * @param serverIdentifier Server identifier.
         * @param numSyncs Number of servers to synchronize with.
         */
        public void onSynchronize(String serverIdentifier, int numSyncs);

        /**
         * Synchronize against all servers supported by the agent.
         * @param serverIdentifier Server identifier.
         */
        public void onSynchronizeAll(String serverIdentifier);

        /**
         * Authentication of this server alerted notification passed, or failed
         * authentication is ignored.
         * @param serverIdentifier Server identifier.
         */
        public void onAuthenticationSuccessful(String serverIdentifier);

        /**
         * Vendor specific data remaining after the notification body.
         *
         * @param data Input data.
         * @param offset Begin offset.
         * @param length Segment length.
         */
        public void onVendorSpecific(byte[] data, int offset, int length);

        /**
         * Notification adapter to make a notification handler easier to override,
         * i.e. instead of overriding all/any methods, only override the ones used.
         */
        public class Adapter implements Listener{
            @Override
            public void onAccount(int syncType, int contentType, String serverUri){
            }

            @Override
            public void onAuthenticationFailed(String serverIdentifier){
            }

            @Override
            public void onAuthenticationSuccessful(String serverIdentifier){
            }

            @Override
            public void onHeader(String serverIdentifier, int version, int uiMode, int initiator, int sessionId){
            }

            @Override
            public void onMalformedNotification(){
            }

            @Override
            public void onSynchronize(String serverIdentifier, int numSyncs){
            }

            @Override
            public void onSynchronizeAll(String serverIdentifier){
            }

            @Override
            public void onVendorSpecific(byte[] data, int offset, int length){
            }
        }
    }
}
