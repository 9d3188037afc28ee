package se.melterel.keso.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import se.melterel.keso.codec2.Base64Decoder;
import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.sync.devinf.DevInf;

/**
 * The settings of a client session: identities, credentials, device information, message size
 * and the settings of each database pair. The authentication type and nonce also hold the
 * server's last challenge, so they can be stored for the next session.
 */
public class ClientSettings {

    private String clientId;
    private String serverId;
    private String userId;
    private String password;
    private String authenticationType;
    private byte[] digestNonce;
    private boolean deviceInformationSent;
    private boolean deviceInformationReceived;
    private int maximumMessageSize;
    private DevInf devInf;
    private String sessionId;
    /**
     * Filled from service connections on the main thread while the sync thread waits.
     */
    private final Collection<StoreSettings> storeSettings = Collections.synchronizedList(new ArrayList<StoreSettings>());

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the server's URI, the address of the requests and the SyncHdr Target
     */
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @param nonce the digest nonce in Base64, or null
     */
    public void setServerCredentials(String userId, String password, String nonce) throws IOException {
        this.userId = userId;
        this.password = password;
        this.digestNonce = nonce == null ? null : Base64Encoder.toByteArray(new Base64Decoder().decodeAsBytes(nonce));
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return "syncml:auth-basic", "syncml:auth-md5" or null
     */
    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public byte[] getDigestNonce() {
        return digestNonce;
    }

    public void setDigestNonce(byte[] digestNonce) {
        this.digestNonce = digestNonce;
    }

    public String getDigestNonceAsBase64() throws IOException {
        return digestNonce == null ? null : new String(Base64Encoder.toByteArray(new Base64Encoder().encodeAsBytes(digestNonce)), "US-ASCII");
    }

    public boolean isDeviceInformationSent() {
        return deviceInformationSent;
    }

    public void setDeviceInformationSent(boolean sent) {
        this.deviceInformationSent = sent;
    }

    public boolean isDeviceInformationReceived() {
        return deviceInformationReceived;
    }

    public void setDeviceInformationReceived(boolean received) {
        this.deviceInformationReceived = received;
    }

    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    public void setMaximumMessageSize(int maximumMessageSize) {
        this.maximumMessageSize = maximumMessageSize;
    }

    public DevInf getDevInf() {
        return devInf;
    }

    public void setDeviceInformation(DevInf devInf) {
        this.devInf = devInf;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Collection<StoreSettings> getStoreSettings() {
        return storeSettings;
    }

    public void addStoreSettings(StoreSettings settings) {
        storeSettings.add(settings);
    }
}
