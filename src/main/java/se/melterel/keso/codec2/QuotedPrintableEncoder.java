package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Quoted-printable (RFC 2045) over the bytes of the charset. Printable ASCII other than '=' is
 * written as it is, and so are space and tab unless they end the text; every other byte, CR and
 * LF included, becomes "=XX". Soft line breaks ("=" CR LF) keep lines within 76 characters.
 */
public class QuotedPrintableEncoder extends AbstractEncoder<QuotedPrintableEncoder> {

	private static final int MAXIMUM_LINE_LENGTH = 76;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public QuotedPrintableEncoder() {
		super();
	}

	public QuotedPrintableEncoder(java.nio.charset.Charset charset) {
		super(charset);
	}

	@Override
	public CharBuffer encodeAsCharacters(byte[] in) throws IOException {
		StringBuilder sb = new StringBuilder(in.length * 3 / 2 + 8);
		int column = 0;
		for (int i = 0; i < in.length; i++) {
			int b = in[i] & 0xff;
			boolean plain = (b >= 33 && b <= 126 && b != '=')
					|| ((b == ' ' || b == '\t') && i < in.length - 1);
			int width = plain ? 1 : 3;
			// The last line needs no room for the soft break's '='.
			int room = (i == in.length - 1) ? MAXIMUM_LINE_LENGTH : MAXIMUM_LINE_LENGTH - 1;
			if (column + width > room) {
				sb.append("=\r\n");
				column = 0;
			}
			if (plain) {
				sb.append((char) b);
			} else {
				sb.append('=').append(HEX[b >> 4]).append(HEX[b & 0x0f]);
			}
			column += width;
		}
		return CharBuffer.wrap(sb);
	}
}
