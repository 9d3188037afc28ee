/*
 * Collects written bytes in a byte array that is either a fixed slice of a caller-supplied array
 * or an array this stream owns and enlarges. count is the number of bytes written after offset.
 * Every write path checks free space and calls grow(), which throws for a fixed buffer and
 * otherwise copies the written bytes into a larger array starting at offset 0. The result can be
 * copied out, written to another stream, or read back through a DirectInputStream over the same
 * array.
 */
package se.melterel.keso.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DirectOutputStream extends OutputStream {
	protected static final int MIN_GROWABLE_SIZE_BYTES = 512;

	private boolean growable;
	private byte[] array;
	private int offset;
	private int length;
	private int count;

	public DirectOutputStream(int initialSize) {
		this(new byte[initialSize]);
		// Only this constructor makes the buffer growable; a size of 0 works because grow() always
		// adds at least the bytes needed.
		growable = true;
	}

	public DirectOutputStream(byte[] array) {
		this(array, 0, array != null ? array.length : 0);
	}

	public DirectOutputStream(byte[] array, int offset, int length) {
		if (array == null || length < 0 || offset < 0 || array.length < offset + length) throw new IllegalArgumentException();
		this.array = array;
		this.offset = offset;
		this.length = length;
		count = 0;
		growable = false;
	}

	private static byte[] copyOf(byte[] original, int offset, int length, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, offset, copy, 0, Math.min(length, newLength));
		return copy;
	}

	private void grow(int needed) throws IOException {
		if (!growable) throw new IOException("cannot write " + needed + " more bytes, only " + (length - 1) + " available");
		// The new size is the larger of one and a half times the old size and the old size plus
		// what is needed: 512 needing 10 more becomes 768, and 0 needing 1 becomes 1.
		length = Math.max(length * 3 / 2, length + needed);
		array = copyOf(array, offset, count, length);
		offset = 0;
	}

	public InputStream asInputStream() throws IOException {
		// The returned stream shares the backing array, so a reset() followed by new writes
		// changes what it reads.
		return new DirectInputStream(array, offset, count);
	}

	/**
	 * This is the live backing array and may be longer than the data; getOffset and getLength
	 * locate the written bytes.
	 */
	public byte[] getByteArray() {
		return array;
	}

	public int getLength() {
		return count;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isGrowable() {
		return growable;
	}

	/**
	 * Reads the stream until its end, appending everything to this buffer.
	 */
	public void readFrom(InputStream inputStream) throws IOException {
		if (inputStream == null) throw new NullPointerException();
		// Keeping at least one free byte makes each read ask for a positive length, so the loop
		// ends only on -1; a fixed buffer that fills up throws from grow() instead.
		if (length - count < 1) grow(1);
		while (true) {
			 int read = inputStream.read(array, offset + count, length - count);
			 if (read == -1) break;
			 count += read;
			 if (length - count < 1) grow(1);
		}
	}

	public void reset() {
		// Only the write count is cleared; the array and its capacity are kept for reuse.
		count = 0;
	}

	public byte[] toByteArray() {
		byte[] copy = new byte[count];
		System.arraycopy(array, offset, copy, 0, count);
		return copy;
	}

	@Override
	public void write(int value) throws IOException {
		if (count >= length) grow(1);
		array[offset + count++] = (byte)value;
	}

	/**
	 * Write the remaining bytes from the specified buffer.
	 */
	public void write(ByteBuffer buffer) throws IOException {
		int remaining;
		if (buffer == null) throw new NullPointerException();
		remaining = buffer.remaining();
		if (remaining > 0) {
			if (buffer.hasArray()) {
				// The backing array is read directly, and because that does not move the buffer,
				// its position is advanced here by hand.
				write(buffer.array(), buffer.arrayOffset() + buffer.position(), remaining);
				buffer.position(buffer.position() + remaining);
			} else {
				byte[] array = new byte[remaining];
				buffer.get(array);
				write(array);
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// The offset + length < 0 test catches int overflow of the sum.
		if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0) throw new IndexOutOfBoundsException();
		if (length != 0) {
			if (count + length > this.length) {
				grow(length);
			}
			System.arraycopy(buffer, offset, array, this.offset + count, length);
			count += length;
		}
	}

	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(getByteArray(), getOffset(), getLength());
	}
}
