/*
 * Reads values of up to 31 bits, most significant bit first, from a byte range of a caller-owned
 * array without copying it. Whole bytes are shifted into an int accumulator whose low bitCount
 * bits are still unread, and read() takes bits from the top of those. position counts bytes pulled
 * into the accumulator, not bits returned. reset() rewinds to the first byte and drops pending
 * bits, while skipBytes() only moves the byte position.
 */
package se.melterel.keso.util;

public class BitBuffer {
	private int bitBuffer;
	private int bitCount;
	private byte[] bytes;
	private int offset;
	private int length;
	private int position;

	public BitBuffer(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	public BitBuffer(byte[] bytes, int offset, int length) {
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
		position = 0;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getLength() {
		return length;
	}

	public int getOffset() {
		return offset;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Reads the next bitCnt bits (0 to 31), or returns -1 if the data runs out.
	 */
	public int read(int bitCnt) {
		// Capping at 31 bits keeps every result non-negative, so the -1 end marker cannot clash
		// with real data.
		if (bitCnt < 0 || bitCnt > 31) throw new IllegalArgumentException();
		// Example with bytes 0xAB 0xCD: read(4) loads 0xAB and returns 0xA with 4 bits left;
		// read(8) then loads 0xCD into 0xABCD and returns 0xBC.
		if (bitCnt <= 25) {
			while (bitCount < bitCnt) {
				if (position >= length) return -1;
				bitCount += 8;
				bitBuffer <<= 8;
				bitBuffer |= bytes[offset + position++] & 0xFF;
			}
			bitCount -= bitCnt;
			return bitBuffer >> bitCount & ~(-1 << bitCnt);
		} else {
			while (bitCount < 25) {
				if (position >= length) return -1;
				bitCount += 8;
				bitBuffer <<= 8;
				bitBuffer |= bytes[offset + position++] & 0xFF;
			}
			// Up to 32 bits may be held now, so when still short the remaining bits become the
			// high part of the result and the low part comes from one more byte.
			if (bitCnt < bitCount) {
				bitCount -= bitCnt;
				return bitBuffer >> bitCount & ~(-1 << bitCnt);
			} else if (bitCnt == bitCount) {
				bitCount = 0;
				return bitBuffer & ~(-1 << bitCnt);
			} else {
				int first4 = bitBuffer & ~(-1 << bitCount);
				int last3;
				if (position >= length) return -1;
				bitBuffer <<= 8;
				bitBuffer |= bytes[offset + position++] & 0xFF;
				last3 = bitCnt - bitCount;
				bitCount = 8 - last3;
				return bitBuffer >> bitCount & ~(-1 << last3) | first4 << last3;
			}
		}
	}

	public void reset() {
		position = 0;
		bitBuffer = 0;
		bitCount = 0;
	}

	public void skipBytes(int byteCount) {
		position += byteCount;
	}
}
