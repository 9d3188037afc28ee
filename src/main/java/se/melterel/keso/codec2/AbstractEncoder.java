package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Base of the encoders. An encoder turns bytes or characters into encoded characters; characters
 * are taken as bytes in the encoder's charset (UTF-8 when none is set). Every returned buffer is
 * positioned at 0 and holds exactly the result.
 */
public abstract class AbstractEncoder<E extends AbstractEncoder<E>> implements Cloneable {

	protected static final Charset UTF8 = Charset.forName("UTF-8");

	protected Charset charset;

	protected AbstractEncoder() {
	}

	protected AbstractEncoder(Charset charset) {
		this.charset = charset;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 * The charset that turns characters into bytes and back: the one set, else UTF-8.
	 */
	protected Charset charset() {
		return charset != null ? charset : UTF8;
	}

	/**
	 * Encodes the given bytes.
	 */
	public abstract CharBuffer encodeAsCharacters(byte[] in) throws IOException;

	/**
	 * Encodes the given characters, taken as bytes in {@link #charset()}.
	 */
	public CharBuffer encodeAsCharacters(char[] in) throws IOException {
		return encodeAsCharacters(toByteArray(charset().encode(CharBuffer.wrap(in))));
	}

	public CharBuffer encodeAsCharacters(CharSequence in) throws IOException {
		return encodeAsCharacters(in.toString().toCharArray());
	}

	/**
	 * Encodes the given bytes and gives the encoded characters as bytes in {@link #charset()}.
	 */
	public ByteBuffer encodeAsBytes(byte[] in) throws IOException {
		return charset().encode(encodeAsCharacters(in));
	}

	/**
	 * Copies the remaining bytes of {@code buffer}, leaving its position as it is.
	 */
	public static byte[] toByteArray(ByteBuffer buffer) {
		byte[] result = new byte[buffer.remaining()];
		buffer.duplicate().get(result);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E clone() {
		try {
			return (E) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
