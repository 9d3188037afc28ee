package se.melterel.keso.codec2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.CharBuffer;

/**
 * Base of the encoders that turn characters into characters. {@link #encodeAsCharacters(char[])}
 * calls {@link #startEncoding(Writer)}, {@link #doEncoding(CharBuffer, CharBuffer, Writer)} and
 * {@link #endEncoding(CharBuffer, Writer)} in turn; the result is what they wrote. Bytes are
 * first decoded with the encoder's charset.
 */
public abstract class CharacterToCharacterEncoder extends AbstractEncoder<CharacterToCharacterEncoder> {

	protected CharacterToCharacterEncoder() {
		super();
	}

	protected CharacterToCharacterEncoder(java.nio.charset.Charset charset) {
		super(charset);
	}

	/**
	 * Called first; writes nothing by default.
	 */
	protected void startEncoding(Writer out) throws IOException {
	}

	/**
	 * Encodes all of {@code in}, either straight to {@code out} or into {@code buffer} (which
	 * holds as many characters as {@code in}), whose content {@link #endEncoding(CharBuffer, Writer)}
	 * writes.
	 */
	protected abstract void doEncoding(CharBuffer in, CharBuffer buffer, Writer out) throws IOException;

	/**
	 * Called last; by default writes what {@code buffer} holds.
	 */
	protected void endEncoding(CharBuffer buffer, Writer out) throws IOException {
		buffer.flip();
		out.append(buffer);
		buffer.clear();
	}

	@Override
	public CharBuffer encodeAsCharacters(char[] in) throws IOException {
		StringWriter out = new StringWriter(in.length + 16);
		CharBuffer buffer = CharBuffer.allocate(in.length);
		startEncoding(out);
		doEncoding(CharBuffer.wrap(in), buffer, out);
		endEncoding(buffer, out);
		return CharBuffer.wrap(out.getBuffer());
	}

	@Override
	public CharBuffer encodeAsCharacters(byte[] in) throws IOException {
		CharBuffer chars = charset().decode(java.nio.ByteBuffer.wrap(in));
		char[] array = new char[chars.remaining()];
		chars.get(array);
		return encodeAsCharacters(array);
	}
}
