package se.melterel.keso.codec2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Quoted-printable (RFC 2045). "=XX" gives the byte XX; a soft line break ('=' followed by
 * optional spaces or tabs and CR LF or LF) is removed. An '=' that starts neither is kept as it
 * is. Characters beyond ASCII are taken as bytes in the decoder's charset.
 */
public class QuotedPrintableDecoder extends AbstractDecoder<QuotedPrintableDecoder> {

	public QuotedPrintableDecoder() {
		super();
	}

	@Override
	public ByteBuffer decodeAsBytes(char[] in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++) {
			char c = in[i];
			if (c == '=') {
				int h = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
				int l = h >= 0 ? Character.digit(in[i + 2], 16) : -1;
				if (l >= 0) {
					out.write(h << 4 | l);
					i += 2;
					continue;
				}
				int j = i + 1;
				while (j < in.length && (in[j] == ' ' || in[j] == '\t')) j++;
				if (j < in.length && in[j] == '\r' && j + 1 < in.length && in[j + 1] == '\n') j++;
				if (j < in.length && in[j] == '\n') {
					i = j;
					continue;
				}
				out.write(c);
			} else if (c < 0x80) {
				out.write(c);
			} else {
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < in.length) end++;
				out.write(AbstractEncoder.toByteArray(charset().encode(java.nio.CharBuffer.wrap(in, i, end - i))));
				i = end - 1;
			}
		}
		return ByteBuffer.wrap(out.toByteArray());
	}
}
