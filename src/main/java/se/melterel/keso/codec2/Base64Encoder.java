package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Base64 (RFC 2045 alphabet). By default the output is one unbroken line padded with '='.
 * With a maximum line length, lines of that many characters are separated by the end-of-line
 * delimiter, and with whitespace padding each following line starts with one space, so that
 * the result unfolds (RFC 2425).
 */
public class Base64Encoder extends AbstractEncoder<Base64Encoder> {

	static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private String endOfLine = "\r\n";
	private boolean padWithWhitespace;
	private int maximumLineLength;
	private boolean padding = true;
	private boolean endWithEndOfLine;

	public Base64Encoder() {
		super();
	}

	public void setEndOfLineDelimiter(String endOfLine) {
		this.endOfLine = endOfLine;
	}

	public void setPadWithWhitespace(boolean padWithWhitespace) {
		this.padWithWhitespace = padWithWhitespace;
	}

	/**
	 * @param maximumLineLength characters per line; 0 or less gives a single line
	 */
	public void setMaximumLineLength(int maximumLineLength) {
		this.maximumLineLength = maximumLineLength;
	}

	/**
	 * @param padding whether the last group is completed with '='
	 */
	public void setPadding(boolean padding) {
		this.padding = padding;
	}

	/**
	 * @param endWithEndOfLine whether the end-of-line delimiter also follows the last line
	 */
	public void setEndWithEndOfLine(boolean endWithEndOfLine) {
		this.endWithEndOfLine = endWithEndOfLine;
	}

	@Override
	public CharBuffer encodeAsCharacters(byte[] in) throws IOException {
		StringBuilder sb = new StringBuilder((in.length + 2) / 3 * 4 + 8);
		int column = 0;
		for (int i = 0; i < in.length; i += 3) {
			int n = Math.min(3, in.length - i);
			int bits = (in[i] & 0xff) << 16;
			if (n > 1) bits |= (in[i + 1] & 0xff) << 8;
			if (n > 2) bits |= in[i + 2] & 0xff;
			for (int k = 0; k < 4; k++) {
				char c;
				if (k <= n) c = ALPHABET[(bits >> (18 - 6 * k)) & 0x3f];
				else if (padding) c = '=';
				else break;
				if (maximumLineLength > 0 && column == maximumLineLength) {
					sb.append(endOfLine);
					if (padWithWhitespace) sb.append(' ');
					column = 0;
				}
				sb.append(c);
				column++;
			}
		}
		if (endWithEndOfLine) sb.append(endOfLine);
		return CharBuffer.wrap(sb);
	}
}
