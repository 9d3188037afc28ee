package se.melterel.keso.pim.zaldero;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import se.melterel.keso.codec2.AbstractDecoder;
import se.melterel.keso.codec2.AbstractEncoder;

/**
 * A property value as characters or bytes, with the charset they belong to. The decoder reads
 * the stored form (a parsed value keeps its encoded text, such as quoted-printable or escaped
 * characters); the encoder writes it (see {@link VEncoder}). A parsed value that is to be
 * written again should get its decoded text through {@link #setValue(String)}, which drops the
 * decoder and keeps the encoder.
 */
public class VValue {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private char[] characters;
	private byte[] bytes;
	private AbstractDecoder<?> decoder;
	private AbstractEncoder<?> encoder;
	private Charset charset;

	public VValue() {
	}

	/**
	 * @param value plain text; may be null
	 */
	public VValue(String value) {
		setValue(value);
	}

	public void setValue(char[] value, AbstractDecoder<?> decoder, AbstractEncoder<?> encoder, Charset charset) {
		this.characters = value;
		this.bytes = null;
		this.decoder = decoder;
		this.encoder = encoder;
		this.charset = charset;
	}

	public void setValue(byte[] value, AbstractDecoder<?> decoder, AbstractEncoder<?> encoder, Charset charset) {
		this.characters = null;
		this.bytes = value;
		this.decoder = decoder;
		this.encoder = encoder;
		this.charset = charset;
	}

	/**
	 * Sets plain text (null clears the value). The decoder is dropped; encoder and charset stay.
	 */
	public void setValue(String value) {
		this.characters = value == null ? null : value.toCharArray();
		this.bytes = null;
		this.decoder = null;
	}

	public void setDecoder(AbstractDecoder<?> decoder) {
		this.decoder = decoder;
	}

	public void setEncoder(AbstractEncoder<?> encoder) {
		this.encoder = encoder;
	}

	public AbstractEncoder<?> getEncoder() {
		return encoder;
	}

	public Charset getCharset() {
		return charset;
	}

	public char[] getCharacters() {
		return characters;
	}

	public byte[] getBytes() {
		return bytes;
	}

	private Charset charset() {
		return charset != null ? charset : UTF8;
	}

	/**
	 * The stored form as characters: the characters, or the bytes in the charset.
	 */
	private char[] raw() {
		if (characters != null || bytes == null) return characters;
		CharBuffer cb = charset().decode(ByteBuffer.wrap(bytes));
		char[] result = new char[cb.remaining()];
		cb.get(result);
		return result;
	}

	/**
	 * @return the decoded text, or null if there is no value
	 */
	public String decodeCharacters() throws IOException {
		if (characters == null && bytes == null) return null;
		if (decoder == null) {
			return characters != null ? new String(characters) : charset().decode(ByteBuffer.wrap(bytes)).toString();
		}
		if (decoder.isCharacterDecoder()) {
			return decoder.decodeAsCharacters(raw()).toString();
		}
		return charset().decode(decoder.decodeAsBytes(raw())).toString();
	}

	/**
	 * Splits a compound value at each ';' not escaped by '\', keeping empty parts, so "a;;b;"
	 * gives "a", "", "b", "". With a character decoder each part is decoded after the split;
	 * otherwise the value is decoded first and "\;" becomes ';'.
	 * 
	 * @return the parts, or null if there is no value
	 */
	public String[] decodeArray() throws IOException {
		ArrayList<String> parts = new ArrayList<String>();
		boolean escaped = decoder != null && decoder.isCharacterDecoder();
		char[] text = escaped ? raw() : null;
		if (!escaped) {
			String s = decodeCharacters();
			if (s != null) text = s.toCharArray();
		}
		if (text == null) return null;
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < text.length; i++) {
			char c = text[i];
			if (c == '\\' && i + 1 < text.length) {
				char next = text[++i];
				// The decoder undoes escapes itself; else only "\;" is an escape.
				if (escaped || next != ';') part.append(c);
				part.append(next);
			} else if (c == ';') {
				parts.add(part(part, escaped));
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part(part, escaped));
		return parts.toArray(new String[parts.size()]);
	}

	private String part(StringBuilder part, boolean escaped) throws IOException {
		if (!escaped) return part.toString();
		char[] chars = new char[part.length()];
		part.getChars(0, chars.length, chars, 0);
		return decoder.decodeAsCharacters(chars).toString();
	}

	/**
	 * @return the decoded bytes (text is given in the charset); empty if there is no value
	 */
	public InputStream decodeBinary() throws IOException {
		byte[] result;
		if (decoder != null && !decoder.isCharacterDecoder()) {
			result = AbstractEncoder.toByteArray(decoder.decodeAsBytes(raw()));
		} else if (decoder == null && bytes != null) {
			result = bytes;
		} else {
			String s = decodeCharacters();
			result = s == null ? new byte[0] : AbstractEncoder.toByteArray(charset().encode(s));
		}
		return new ByteArrayInputStream(result);
	}

	@Override
	public String toString() {
		if (characters != null) return new String(characters);
		return bytes != null ? "[" + bytes.length + " bytes]" : null;
	}
}
