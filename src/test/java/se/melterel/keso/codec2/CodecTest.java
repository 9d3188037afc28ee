/*
 * Runs the codec2 encoders and decoders on fixed inputs and checks exact output and round trips
 * for quoted-printable, Base64 and backslash escaping, including line folding and lenient and
 * strict decoding.
 */
package se.melterel.keso.codec2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.Charset;

import org.junit.Test;

public class CodecTest {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Decoders and byte encoders return a ByteBuffer; this turns it into a byte array for
	 * comparison.
	 */
	private static byte[] bytes(java.nio.ByteBuffer b) {
		return AbstractEncoder.toByteArray(b);
	}

	@Test
	public void quotedPrintableSoftBreaksAndNonAscii() throws IOException {
		QuotedPrintableEncoder encoder = new QuotedPrintableEncoder();
		encoder.setCharset(UTF8);
		assertEquals("J=C3=B6rg a=3Db=0D=0Ac=20", encoder.encodeAsCharacters("Jörg a=b\r\nc ").toString());

		StringBuilder text = new StringBuilder();
		// Each repeat encodes to "=C3=A4 x", 8 characters, so 40 repeats give 320 characters, more
		// than four 76-character lines.
		for (int i = 0; i < 40; i++) text.append("ä x");
		String encoded = encoder.encodeAsCharacters(text).toString();
		String[] lines = encoded.split("\r\n");
		assertTrue(lines.length > 2);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i].length() <= 76);
			// Every line but the last ends in a soft break, which never splits an "=XX".
			assertEquals(i < lines.length - 1, lines[i].endsWith("="));
			assertTrue(!lines[i].matches(".*=[0-9A-F]?=$"));
		}
		QuotedPrintableDecoder decoder = new QuotedPrintableDecoder();
		assertEquals(text.toString(), new String(bytes(decoder.decodeAsBytes(encoded)), UTF8));
		// LF-only soft breaks, blanks before a soft break, and a stray '='
		assertEquals("Jörg x=y", new String(bytes(decoder.decodeAsBytes("J=C3=\n=B6rg= \r\n x=y")), UTF8));
	}

	@Test
	public void base64PaddingAndFolding() throws IOException {
		Base64Encoder encoder = new Base64Encoder();
		byte[] data = "any carnal pleas".getBytes(UTF8);
		// 16 bytes leave one byte after five full groups of three, hence two padding characters
		// after 22 data characters.
		assertEquals("YW55IGNhcm5hbCBwbGVhcw==", encoder.encodeAsCharacters(data).toString());
		assertEquals("YW55IGNhcm5hbCBwbGVhcw==", new String(bytes(encoder.encodeAsBytes(data)), UTF8));
		encoder.setPadding(false);
		assertEquals("YW55IGNhcm5hbCBwbGVhcw", encoder.encodeAsCharacters(data).toString());
		encoder.setPadding(true);
		encoder.setMaximumLineLength(8);
		encoder.setEndOfLineDelimiter("\n");
		encoder.setPadWithWhitespace(true);
		// The limit counts Base64 characters; whitespace padding starts each continuation line
		// with a space.
		assertEquals("YW55IGNh\n cm5hbCBw\n bGVhcw==", encoder.encodeAsCharacters(data).toString());

		Base64Decoder lenient = new Base64Decoder(UTF8, true, true);
		assertArrayEquals(data, bytes(lenient.decodeAsBytes("YW55IGNh\r\n cm5hbCBw\n\tbGVhcw==\r\n")));
		assertArrayEquals(data, bytes(lenient.decodeAsBytes("YW55IGNhcm5hbCBwbGVhcw")));
		// Three unpadded characters carry two bytes.
		assertArrayEquals("ab".getBytes(UTF8), bytes(lenient.decodeAsBytes("YWI")));
		Base64Decoder strict = new Base64Decoder();
		// Missing padding, padding in mid-stream and a character outside the alphabet must each
		// throw IOException; fail names any input that did not.
		for (String bad : new String[] {"YW55IGNhcm5hbCBwbGVhcw", "YQ==YQ==", "YW5*"}) {
			try {
				strict.decodeAsBytes(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void escapeRoundTrip() throws IOException {
		String text = "C:\\new; a,b\r\nc\rd\ne";
		String escaped = new EscapeEncoder(UTF8).encodeAsCharacters(text).toString();
		// CR, CRLF and LF all become "\n", and the decoder also accepts "\N".
		assertEquals("C:\\\\new\\; a\\,b\\nc\\nd\\ne", escaped);
		EscapeDecoder decoder = new EscapeDecoder(UTF8);
		assertEquals("C:\\new; a,b\nc\nd\ne", decoder.decodeAsCharacters(escaped.toCharArray()).toString());
		assertEquals("a\nb\\", decoder.decodeAsCharacters("a\\Nb\\\\".toCharArray()).toString());
	}
}
