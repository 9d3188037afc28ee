package se.melterel.keso.pim.zaldero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A wrapper to perform several functions for a parser:
 * - RFC 822 Folding
 * - Changing the character set while reading
 */
public class VParserBuffer {

	protected Reader    reader;
	protected Reader    fixedReader;
	protected FlexibleReader modifiableReader;
	
	protected Charset   charset;
	protected final boolean modifiable;
	
	private boolean rfc822;
	
	/**
	 * Creates a buffer for the named character set.
	 * 
	 * @param charset name of the character set this buffer will be using
	 * @param modifiable whether the character set may be changed later
	 */
	public VParserBuffer(String charset, boolean modifiable) {
		this(Charset.forName(charset), modifiable);
	}

	/**
	 * Creates a buffer for the given character set.
	 * 
	 * @param charset the character set this buffer will be using.
	 * @param modifiable whether the character set may be changed later
	 */
	public VParserBuffer(Charset charset, boolean modifiable) {
		if (charset == null) throw new NullPointerException();	
		this.charset  = charset;
		this.modifiable = modifiable;
	}
	
	/**
	 * Unfolds lines: an LF or CRLF followed by a space or tab is dropped together with that blank,
	 * and the next character is returned, so "AB\r\n CD" reads as A, B, C, D. A lone CR, or an LF
	 * without a following blank, is returned as is.
	 */
	private final int rfc822() throws IOException {
		int result = reader.read();

		if (result == 0x0a) {
			// Reads one character ahead; reset() puts it back when it is not a blank.
			reader.mark(1);		// Position the stream ahead for the following character.
			int next = reader.read();
			if (next == 0x20 || next == 0x09) result = reader.read();
			else reader.reset(); // Didn't find extra TAB or Space; keep the line feed.
		}
		else if (result == 0x0d) {
			// Leaves room to look ahead two characters: the LF and the blank after it.
			reader.mark(2);		// We'll read the next two characters. 
			if (reader.read() == 0x0a) {
				int next = reader.read();
				if (next == 0x20 || next == 0x09) result = reader.read();
				else reader.reset();
			}
			else {
				reader.reset();
			}
		}

		return result;
	}

	/**
	 * Only closes the {@code raw} stream source that was previously
	 * set with {@link #setInputStream(InputStream)}; it does nothing
	 * for a parser buffer not using a {@code raw} source.
	 */
	public void close() throws IOException {
		if (modifiableReader != null) modifiableReader.close();
		if (fixedReader != null) fixedReader.close();
	}
	
	/**
	 * Determines whether RFC822 folding is currently being enforced by
	 * the stream.
	 * 
	 * @return true if folding is being performed; otherwise false
	 */
	public boolean isProcessingRfc822Folding() {
		return this.rfc822;
	}
	
	/**
	 * Retrieves the next character or byte from the decoded stream.
	 * 
	 * @return the next available character or byte
	 * @throws IOException
	 */
	public int read() throws IOException {
		int r;
		// unread() resets to the latest mark. That is this one unless rfc822() sets its own while
		// looking ahead.
		reader.mark(1);
		if (rfc822) {
			return rfc822();
		}
		else {
			r = reader.read();
		}
			
		return r;
	}
	
	/**
	 * See {@link #setCharacterSet(Charset)}.
	 */
	public void setCharacterSet(String charset) throws IOException {
		setCharacterSet(Charset.forName(charset));
	}	
	
	/**
	 * Changes the character set used by this buffer if it was created as
	 * modifiable; if not an unmodifiable, a UnsupportedOperationException
	 * will occur. If a new character set is used with a modifiable buffer,
	 * the change will take effect immediately.
	 * 
	 * @param charset to use; may not be null
	 * 
	 * @throws NullPointerException if {@code charset} is null
	 * @throws UnsupportedOperationException if this buffer is not flexible
	 * @throws IOException
	 */
	public void setCharacterSet(Charset charset) throws IOException {
		// Setting the current charset again does nothing, even on an unmodifiable buffer. A null
		// charset throws NullPointerException here.
		if (!charset.equals(this.charset)) {
			if (!modifiable) {
				throw new UnsupportedOperationException("cannot change charset to " + charset.toString());
			}
			this.charset  = charset;
			// Before setInputStream the new charset is only stored; it is used when the reader is
			// created.
			if (modifiableReader != null) modifiableReader.setCharacterSet(charset);
		}

	}
	/**
	 * Provides the {@code raw} stream and character set to aid with the
	 * reading of the {@code raw} stream. Depending on how the parser buffer
	 * was created, a buffered character reader may be instantiated wrapping
	 * the provided {@code raw} stream.
	 * 
	 * @param raw stream to use for processing
	 * @throws NullPointerException if {@code raw} is {@code null}
	 * @throws IOException
	 */
	public void setInputStream(InputStream raw) throws IOException {
		if (raw == null) throw new NullPointerException();
		
		// read() and unread() need the reader created here, so this must be called first.
		if (modifiable) {
			modifiableReader = new FlexibleReader(raw, charset);
			reader = modifiableReader;
		}
		else {
			fixedReader = new BufferedReader(new InputStreamReader(raw, charset), 255);
			reader = fixedReader;
		}
	}

	/**
	 * Establishes whether folding is to be handled by this parser buffer.
	 * 
	 * @param rfc822 true if folding is to be performed; otherwise false
	 */
	public void setProcessRfc822Folding(boolean rfc822) {
		this.rfc822 = rfc822;
	}
	
	/**
	 * Pushes back to the position marked before the last read.
	 * 
	 * @throws IOException if the underlying reader cannot be reset
	 */
	public void unread() throws IOException {
		reader.reset();
	}

}
