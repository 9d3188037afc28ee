package se.melterel.keso.codec2;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import se.melterel.keso.sync.util.BackslashString;

/**
 * Escapes text values (RFC 2426): '\' gives "\\", ';' gives "\;", ',' gives "\," and each line
 * break (CR LF, CR or LF) gives "\n".
 */
public class EscapeEncoder extends CharacterToCharacterEncoder {

	public EscapeEncoder(Charset charset) {
		super(charset);
	}

	@Override
	protected void doEncoding(CharBuffer in, CharBuffer buffer, Writer out) throws IOException {
		String text = in.toString().replace("\r\n", "\n").replace('\r', '\n');
		out.write(BackslashString.encode(text, "\\;,\n", "\\;,n"));
	}
}
