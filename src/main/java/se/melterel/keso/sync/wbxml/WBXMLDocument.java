package se.melterel.keso.sync.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The whole stream is read into memory at construction, and all later reads and peeks work on that
 * copy.
 */
class WBXMLDocument  {

	private byte[] document;
	
	private InputStream input;
	
	private int index = 0;

	public WBXMLDocument(InputStream input) throws IOException {
		this.input = input;
		
		// The stream is read to its end but not closed here, so closing it is left to the caller.
		cache();
	}
	
	/**
	 * Read the whole input stream into memory
	 * 
	 * @throws IOException error reading document
	 */
	private void cache() throws IOException {
		byte[] buffer = new byte[255];
		int read;
		ByteArrayOutputStream cache = new ByteArrayOutputStream();

		// read returns -1 only at end of stream. A zero-length read just loops again.
		while ((read = input.read(buffer)) >= 0) {
			cache.write(buffer, 0, read);
		}
		
		document = cache.toByteArray();
	}
	
	/**
	 * Read the next unprocessed byte from the buffer
	 * @return next unprocessed byte from the buffer, or -1 at the end of the buffer
	 * @throws IOException error reading from buffer
	 */
	private int readByte() throws IOException {
		if (index >= document.length)
			return -1;
		// Masks the signed Java byte to 0..255, so a stored 0xC3 gives 195 rather than -61.
		return document[index++] & 0xFF;
	}
	
	/**
	 * Get a variable length integer value, MBUINT32.
	 * 
	 * @return the next MBUINT32 in the document
	 * @throws IOException format or buffer error
	 */
	public int getMBUINT32() throws IOException {
		int value,
			cont = 0;
		
		// Each byte adds 7 bits and a set high bit means more bytes follow. For example, 0x81 0x20
		// gives (1 << 7) | 0x20 = 160. Bits beyond 32 are shifted out silently, and running out of
		// bytes mid-value throws IOException.
		do {
			value = getUINT8();
			cont = (cont << 7) | (value & 0x7F);
		} while ((value & 0x80) > 0);
		
		return cont;

	}

	/**
	 * Consume the next document byte, asserting that it is the given token. If the
	 * next byte is not the given token an error is thrown.
	 * 
	 * @param token token to check for
	 * @throws IOException error reading from buffer
	 * @throws SAXException next token does not match the requested token 
	 */
	public void getToken(int token) throws IOException, SAXException {
		// The byte is consumed only on a match. The exception carries no locator.
		if (!isToken(token))
			throw new SAXParseException("Failed to assert token, " + token, null);
		
		getUINT8();
	}

	/**
	 * Return an unsigned 8-bit value
	 * 
	 * @return an unsigned 8-bit value
	 * @throws IOException error reading octet from document
	 */
	public int getUINT8() throws IOException {
		int octet = readByte();
		
		// Running past the end is reported as IOException, unlike readByte and peek, which return
		// -1.
		if (octet == -1)
			throw new IOException("EOB reached while reading unsigned 8-bit " +
					"integer value from buffer");
		
		return octet;
	}
	
	/**
	 * Test if the next entry in the document is an attribute value
	 * 
	 * @return true if next entry is an attribute value
	 * @throws IOException error reading document
	 */
	public boolean isAttrValue() throws IOException {
		if (isToken(WBXML.SWITCH_PAGE))
			return false;

		return (peek(0) & 0x80) != 0 || isString() || isExtension() || 
			isToken(WBXML.ENTITY) || isToken(WBXML.OPAQUE);
	}
	
	/**
	 * Test if the next value in the document holds an extension 
	 * 
	 * @return true if the next value in the document holds an extension 
	 * @throws IOException error reading the document buffer
	 */
	public boolean isExtension() throws IOException {
		int peek = peek(0);
		return peek == WBXML.EXT_T_0 || peek == WBXML.EXT_T_1 || peek == WBXML.EXT_T_2 ||
			peek == WBXML.EXT_0 || peek == WBXML.EXT_1 || peek == WBXML.EXT_2;
	}
	
	/**
	 * Test if the next value in the document references a literal token
	 * 
	 * @return true if the next value in the document references a literal token 
	 * @throws IOException error reading the document buffer
	 */
	public boolean isLiteral() throws IOException {
		int peek = peek(0);
		return peek == WBXML.LITERAL || peek == WBXML.LITERAL_A || peek == WBXML.LITERAL_AC ||
			peek == WBXML.LITERAL_C;		
	}
	
	/**
	 * Tests if the next entry in the document is a string
	 * 
	 * @return true if the next entry in the document is a string
	 * @throws IOException error reading the buffer
	 */
	public boolean isString() throws IOException {
		int peek = peek(0);
		return peek == WBXML.STR_I || peek == WBXML.STR_T;
	}
	
	/**
	 * Test if the next token in the document equals a symbol
	 * @param symbol token to compare with
	 * @return true if the next token equals the symbol
	 * @throws IOException error reading the buffer
	 */
	public boolean isToken(int symbol) throws IOException {
		return peek(0) == symbol;
	}

	/**
	 * Get an entry from the document without consuming it
	 * @param step offset to the current document position index
	 * @return the unsigned byte at the offset, or -1 past the end of the document
	 * @throws IOException error reading the buffer
	 */
	public int peek(int step) throws IOException {
		// Past the end this returns -1, which equals no token, so isToken, isString, isExtension
		// and isLiteral are false there.
		if (index + step >= document.length)
			return -1;
		
		return document[index+step] & 0xFF;
	}
}
