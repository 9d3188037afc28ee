/*
 * Checks the credential nodes that SyncMLAuthentication.serverAuthentication builds. For a basic
 * credential it checks the Data, Type and Format; for MD5 it compares the Data with a digest
 * recomputed here with MessageDigest and java.util.Base64. It also checks the error raised for an
 * unknown type.
 */
package se.melterel.keso.sync.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.ParentNode;

public class SyncMLAuthenticationTest {

    /**
     * Reads the Cred's direct Data child as US-ASCII, since it holds base64 text.
     */
    private static String data(ParentNode cred) throws Exception {
        return new String(DocumentUtil.asBytes(DocumentUtil.getDirectChild(cred, SyncMLAttributes.Data)), "US-ASCII");
    }

    /** basic: B64(user:password); md5: B64(H(B64(H(user:password)):nonce)). */
    @Test
    public void basicAndMd5Credentials() throws Exception {
        SyncMLAuthentication authentication = new SyncMLAuthentication();
        byte[] credentials = "ana:pw".getBytes("UTF-8");
        ParentNode basic = authentication.serverAuthentication("syncml:auth-basic", "b64", credentials, null, null);
        // The base64 of the UTF-8 bytes of ana:pw.
        assertEquals("YW5hOnB3", data(basic));
        assertEquals("syncml:auth-basic", DocumentUtil.findText(basic, SyncMLAttributes.Type));
        assertEquals("b64", DocumentUtil.findText(basic, SyncMLAttributes.Format));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] nonce = {1, 2, 3, (byte) 0xfe};
        // The nonce contains 0xfe, so the digest input is built as bytes: base64 of the credential
        // hash, a colon, then the raw nonce.
        String inner = Base64.getEncoder().encodeToString(md5.digest(credentials)) + ":";
        byte[] digestInput = new byte[inner.length() + nonce.length];
        System.arraycopy(inner.getBytes("US-ASCII"), 0, digestInput, 0, inner.length());
        System.arraycopy(nonce, 0, digestInput, inner.length(), nonce.length);
        ParentNode digest = authentication.serverAuthentication("syncml:auth-md5", "b64", credentials, nonce, null);
        // digest() resets the MessageDigest, so reusing md5 here starts from an empty state.
        assertEquals(Base64.getEncoder().encodeToString(md5.digest(digestInput)), data(digest));

        try {
            authentication.serverAuthentication("syncml:auth-x", "b64", credentials, null, null);
            fail();
        } catch (SyncException e) {
            // An unrecognised type must be reported as AuthenticationUnknown, not as some other
            // SyncException error.
            assertEquals(SyncException.Error.AuthenticationUnknown, e.getError());
        }
    }
}
