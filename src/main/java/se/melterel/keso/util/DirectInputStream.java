/*
 * Serves bytes from a slice of a caller-supplied array as an InputStream, reading straight from
 * that array without copying it. count is the read position relative to offset, and length is the
 * slice size. setByteArray swaps in a new slice and rewinds, and mark/reset save and restore
 * count.
 */
package se.melterel.keso.util;

import java.io.IOException;
import java.io.InputStream;

public class DirectInputStream extends InputStream {
	private byte[] array;
	private int count;
	private int length;
	private int mark;
	private int offset;

	public DirectInputStream() {
	}

	public DirectInputStream(byte[] array) {
		this(array, 0, array.length);
	}

	public DirectInputStream(byte[] array, int offset, int length) {
		setByteArray(array, offset, length);
	}

	@Override
	public void mark(int readAheadLimit) {
		// readAheadLimit is ignored because the whole slice stays in memory.
		mark = count;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		if (count >= length) return -1;
		return array[offset + count++] & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int actualLength;
		if (count >= this.length) return -1;
		// A zero-length request returns 0 unless the slice is already used up, in which case -1
		// comes first.
		actualLength = Math.min(this.length - count, length);
		System.arraycopy(array, this.offset + count, buffer, offset, actualLength);
		count += actualLength;
		return actualLength;
	}

	@Override
	public void reset() throws IOException {
		// The mark drops back to 0 after use, so a second reset without a new mark rewinds to the
		// start of the slice.
		count = mark;
		mark = 0;
	}

	public void setByteArray(byte[] array) {
		if (array == null) {
			this.array = null;
			length = 0;
			count = 0;
			mark = 0;
		} else {
			setByteArray(array, 0, array.length);
		}
	}

	public void setByteArray(byte[] array, int offset, int length) {
		if (array == null || array.length < offset + length || offset < 0 || length < 0) throw new IndexOutOfBoundsException();
		mark = 0;
		count = 0;
		this.array = array;
		this.offset = offset;
		this.length = length;
	}
}
