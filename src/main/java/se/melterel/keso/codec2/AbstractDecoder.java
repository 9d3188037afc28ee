package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Base of the decoders. A transfer decoder (base64, quoted-printable) turns encoded characters
 * into bytes; a character decoder (escapes) turns them into characters. Bytes and characters are
 * converted with the decoder's charset (UTF-8 when none is set). Every returned buffer is
 * positioned at 0 and holds exactly the result.
 */
public abstract class AbstractDecoder<D extends AbstractDecoder<D>> {

	protected static final Charset UTF8 = Charset.forName("UTF-8");

	protected Charset charset;

	protected AbstractDecoder() {
	}

	protected AbstractDecoder(Charset charset) {
		this.charset = charset;
	}

	protected Charset charset() {
		return charset != null ? charset : UTF8;
	}

	/**
	 * @return true if the decoder yields characters (the bytes are then only the characters in
	 * the charset); false if it yields bytes
	 */
	public boolean isCharacterDecoder() {
		return false;
	}

	public abstract ByteBuffer decodeAsBytes(char[] in) throws IOException;

	public ByteBuffer decodeAsBytes(CharSequence in) throws IOException {
		return decodeAsBytes(in.toString().toCharArray());
	}

	/**
	 * Decodes {@code in} and gives the result as characters in {@link #charset()}.
	 */
	public CharBuffer decodeAsCharacters(char[] in) throws IOException {
		return charset().decode(decodeAsBytes(in));
	}
}
