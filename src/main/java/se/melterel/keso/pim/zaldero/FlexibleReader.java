package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A reader whose charset may change between any two characters. It holds the whole input,
 * decodes one character at a time and marks byte positions, so a character read ahead is decoded
 * again in the charset in force after {@link #reset()}. The mark has no read-ahead limit.
 */
class FlexibleReader extends Reader {

	private final InputStream in;
	private final ByteBuffer bytes;
	private final CharBuffer one = CharBuffer.allocate(1);
	private final CharBuffer two = CharBuffer.allocate(2);
	private CharsetDecoder decoder;

	/** The low surrogate of a pair whose high surrogate was read, or -1. */
	private int pending = -1;
	private int markPosition;
	private int markPending = -1;

	FlexibleReader(InputStream in, Charset charset) throws IOException {
		this.in = in;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		bytes = ByteBuffer.wrap(out.toByteArray());
		setCharacterSet(charset);
	}

	void setCharacterSet(Charset charset) {
		decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public int read() throws IOException {
		if (pending != -1) {
			int c = pending;
			pending = -1;
			return c;
		}
		if (!bytes.hasRemaining()) return -1;
		decoder.reset();
		one.clear();
		int start = bytes.position();
		CoderResult result = decoder.decode(bytes, one, true);
		if (one.position() == 1) return one.get(0);
		// Nothing fitted in one character: a surrogate pair.
		bytes.position(start);
		decoder.reset();
		two.clear();
		result = decoder.decode(bytes, two, true);
		if (two.position() == 0) {
			if (result.isError()) result.throwException();
			return -1;
		}
		if (two.position() == 2) pending = two.get(1);
		return two.get(0);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int c = read();
			if (c == -1) break;
			cbuf[off + n++] = (char) c;
		}
		return n == 0 && len > 0 ? -1 : n;
	}

	@Override
	public void mark(int readAheadLimit) {
		markPosition = bytes.position();
		markPending = pending;
	}

	@Override
	public void reset() {
		bytes.position(markPosition);
		pending = markPending;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
