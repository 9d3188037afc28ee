/*
 * Checks that the notification parser accepts a header digest only when it matches the server id,
 * the password, the nonce and the bytes after the digest. The test builds the notification by hand
 * and parses it with a listener that appends one word per event. It then flips one digest bit and
 * expects only the failure event.
 */
package se.melterel.keso.sync.san;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class ServerAlertedNotificationTest {

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/**
	 * Joins the arrays in argument order; ByteArrayOutputStream.write(byte[], int, int) declares
	 * no IOException, so none is handled here.
	 */
	private static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** Digest = H(B64(H(server:password)):nonce:B64(H(notification))), the nonce given as base64. */
	@Test
	public void digestAuthenticatesNotification() throws Exception {
		byte[] server = "srv".getBytes("UTF-8");
		byte[] nonce = {1, 2, 3, (byte) 0xfe};
		// version 12, ui mode 0, initiator 0, session 0x1234, identifier "srv"; body: no syncs
		byte[] rest = concat(new byte[] {0x03, 0, 0, 0, 0, 0x12, 0x34, 3}, server, new byte[] {0});
		Base64.Encoder b64 = Base64.getEncoder();
		// Each inner MD5 is base64-encoded before it goes into the outer hash. The nonce goes in
		// as raw bytes here, while parse receives it base64-encoded.
		byte[] digest = md5(concat(b64.encode(md5("srv:secret".getBytes("UTF-8"))), ":".getBytes(),
				nonce, ":".getBytes(), b64.encode(md5(rest))));

		// The success event comes first; the body lists no syncs and is still expected to raise
		// the sync-all event.
		assertEquals("ok all ", parse(concat(digest, rest), b64.encodeToString(nonce)));
		// XOR with 1 changes only the lowest bit of the first byte, so everything but the digest
		// stays as it was.
		digest[0] ^= 1;
		assertEquals("failed ", parse(concat(digest, rest), b64.encodeToString(nonce)));
	}

	private static String parse(byte[] notification, String nonce) throws Exception {
		final StringBuilder events = new StringBuilder();
		ServerAlertedNotification san = new ServerAlertedNotification("srv", "secret", null);
		san.setNonceAsBase64(nonce);
		san.setMimeType(ServerAlertedNotification.DS_MIME_TYPE);
		san.setListener(new ServerAlertedNotification.Listener.Adapter() {
			@Override public void onAuthenticationSuccessful(String s) { events.append("ok "); }
			@Override public void onAuthenticationFailed(String s) { events.append("failed "); }
			@Override public void onSynchronizeAll(String s) { events.append("all "); }
		});
		san.parse(notification, 0, notification.length);
		return events.toString();
	}
}
