/*
 * Serves chars from a slice of a caller-supplied char array as a Reader without copying that
 * array; the String constructor reads from the new array that toCharArray returns. count is the
 * read position relative to offset. setCharArray swaps in a new slice and rewinds, and mark/reset
 * save and restore count.
 */
package se.melterel.keso.util;

import java.io.IOException;
import java.io.Reader;

public class DirectReader extends Reader {

	private char[] array;
	private int count;
	private int length;
	private int mark;
	private int offset;

	public DirectReader() {
		this(new char[0]);
	}

	public DirectReader(String string) {
		this(string.toCharArray());
	}

	public DirectReader(char[] array) {
		this(array, 0, array.length);
	}

	public DirectReader(char[] array, int offset, int length) {
		setCharArray(array, offset, length);
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public synchronized void mark(int readAheadLimit) {
		// readAheadLimit is ignored because all chars stay in memory.
		mark = count;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		if (count >= length) return -1;
		return array[offset + count++];
	}

	@Override
	public int read(char[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		int actualLength;
		if (count >= this.length) return -1;
		// A zero-length request returns 0 unless the slice is used up, in which case -1 comes
		// first.
		actualLength = Math.min(this.length - count, length);
		System.arraycopy(array, this.offset + count, buffer, offset, actualLength);
		count += actualLength;
		return actualLength;
	}

	@Override
	public void reset() throws IOException {
		// The mark drops back to 0 after use, so repeated resets without a new mark rewind to the
		// start.
		count = mark;
		mark = 0;
	}

	public void setCharArray(char[] array) {
		if (array == null) {
			this.array = null;
			length = 0;
			count = 0;
			mark = 0;
		} else {
			setCharArray(array, 0, array.length);
		}
	}

	/**
	 * Replaces the current array with the specified one.
	 */
	public void setCharArray(char[] array, int offset, int length) {
		if (array == null || array.length < offset + length || offset < 0 || length < 0) throw new IndexOutOfBoundsException();
		mark = 0;
		count = 0;
		this.array = array;
		this.offset = offset;
		this.length = length;
	}
}
