package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base64 (RFC 2045 alphabet). Whitespace (CR, LF, space, tab) is skipped when asked, which
 * unfolds folded data. A lenient decoder also takes data without its '=' padding; a strict one
 * wants complete groups of four.
 */
public class Base64Decoder extends AbstractDecoder<Base64Decoder> {

	private static final int[] VALUES = new int[128];

	static {
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < Base64Encoder.ALPHABET.length; i++) VALUES[Base64Encoder.ALPHABET[i]] = i;
	}

	private final boolean skipWhitespace;
	private final boolean lenient;

	/**
	 * A strict decoder that skips whitespace.
	 */
	public Base64Decoder() {
		this(null, true, false);
	}

	public Base64Decoder(Charset charset, boolean skipWhitespace, boolean lenient) {
		super(charset);
		this.skipWhitespace = skipWhitespace;
		this.lenient = lenient;
	}

	@Override
	public ByteBuffer decodeAsBytes(char[] in) throws IOException {
		byte[] out = new byte[in.length / 4 * 3 + 3];
		int length = 0;
		int bits = 0;
		int count = 0;
		int pad = 0;
		for (int i = 0; i < in.length; i++) {
			char c = in[i];
			if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
				if (skipWhitespace) continue;
				throw new IOException("Whitespace in base64 at " + i);
			}
			if (c == '=') {
				// Padding only completes the last group.
				if (count < 2 || count + pad >= 4) throw new IOException("Misplaced base64 padding at " + i);
				pad++;
				continue;
			}
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0 || pad > 0) throw new IOException("Invalid base64 character at " + i);
			bits = (bits << 6) | v;
			if (++count == 4) {
				out[length++] = (byte) (bits >> 16);
				out[length++] = (byte) (bits >> 8);
				out[length++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 1 || (count > 0 && count + pad != 4 && !lenient)) {
			throw new IOException("Incomplete base64 data");
		}
		if (count == 2) {
			out[length++] = (byte) (bits >> 4);
		} else if (count == 3) {
			out[length++] = (byte) (bits >> 10);
			out[length++] = (byte) (bits >> 2);
		}
		return ByteBuffer.wrap(out, 0, length).slice();
	}
}
