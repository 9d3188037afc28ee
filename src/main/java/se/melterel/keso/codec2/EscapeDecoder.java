package se.melterel.keso.codec2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import se.melterel.keso.sync.util.BackslashString;

/**
 * Undoes {@link EscapeEncoder}: "\n" and "\N" give LF, and '\' before any other character gives
 * that character ("\\", "\;", "\,"), apart from the other Java escapes such as "\t".
 */
public class EscapeDecoder extends AbstractDecoder<EscapeDecoder> {

	public EscapeDecoder(Charset charset) {
		super(charset);
	}

	@Override
	public boolean isCharacterDecoder() {
		return true;
	}

	@Override
	public CharBuffer decodeAsCharacters(char[] in) throws IOException {
		return CharBuffer.wrap(BackslashString.decode(new String(in), "\n", "N"));
	}

	@Override
	public ByteBuffer decodeAsBytes(char[] in) throws IOException {
		return charset().encode(decodeAsCharacters(in));
	}
}
