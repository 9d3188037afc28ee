package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import se.melterel.keso.codec2.AbstractDecoder;
import se.melterel.keso.codec2.AbstractEncoder;
import se.melterel.keso.codec2.Base64Decoder;
import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.codec2.EscapeDecoder;
import se.melterel.keso.codec2.EscapeEncoder;
import se.melterel.keso.codec2.QuotedPrintableDecoder;
import se.melterel.keso.codec2.QuotedPrintableEncoder;

/**
 * Core class for parsing an input stream into a set of VNode elements.
 */
public class VParser {

	/**
	 * Interface for mechanisms to translate values per their operation.
	 */
	public interface VValueReader {
		
		/**
		 * Determines whether the VParser should switch the buffer to the
		 * value's character set before this operation is performed.
		 * 
		 * @return true if the character set should change; otherwise
		 * false
		 */
		public boolean changeCharset();
		
		/**
		 * Gathers the available information from the provided value.
		 * When the method completes the buffer is expected to be set
		 * to the character following the value or unchanged if no
		 * value was parsed. If needed, it may optionally perform the
		 * conversion from bytes to characters using the given
		 * character set.
		 * 
		 * @param buffer from which to read
		 * @param charset used as a default if the operation uses it
		 * @return newly formed VValue or null
		 * @throws VException if a structural error is encountered
		 * @throws IOException if the underlying data source is unavailable
		 */
		public VValue read(VParserBuffer buffer, Charset charset) throws VException, IOException;

		/**
		 * Determines whether this operation should consider RFC822 folding.
		 * 
		 * @return true if yes; otherwise false
		 */
		public boolean rfc822Folding();
		
	}

	/**
	 * Enumerates the various types of encoding for a value.
	 */
	public enum VEncoding implements VValueReader {

		/**
		 * No translation needed.
		 */
		None {
			@Override
			public boolean changeCharset() {
				// Only None lets readValue switch the buffer to the value's charset before
				// reading.
				return true;
			}
			
			@Override
			public VValue read(VParserBuffer buffer, Charset charset) throws VException, IOException {
				int r;
				StringBuilder value = new StringBuilder();
				// Reads one line. A CR anywhere in it is dropped, and an empty line gives null.
				while ((r = buffer.read()) != -1 && r != 0x0a) {
					if (r != 0x0d) value.append((char)r);
				}

				return asVValue(value,	null, null,	charset);
			}
			
			@Override
			public boolean rfc822Folding() {
				return true;
			}
		},
		
		/**
		 * Handled as {@code None} with the exception that escape sequences are
		 * to be translated to the underlying character representation.
		 */
		V30 {
			@Override
			public boolean changeCharset() {
				return false;
			}
			
			@Override
			public VValue read(VParserBuffer buffer, Charset charset)
					throws VException, IOException {
				// Reads the line as None does, without a charset switch. Escapes stay in the
				// characters and are handled by the attached decoder.
				VValue result = None.read(buffer, charset);
				if (result != null) {
					// Enable the Escape decoder as a secondary decoder. This
					// will normally perform the necessary unescaping reducing
					// data availability to Character only.
					result.setDecoder(new EscapeDecoder(charset));

					// Enable the Escape encoder in case the user wants to
					// modify the character data. This will ensure the data
					// can be serialized correctly.
					result.setEncoder(new EscapeEncoder(charset));

				}
				return result;
			}
			
			@Override
			public boolean rfc822Folding() {
				return true;
			}
		},
		
		// Quoted-Printable encoding must detect soft-breaks as a termination symbol. 
		QuotedPrintable {
			@Override
			public boolean changeCharset() {
				return false;
			}
			
			@Override
			public VValue read(VParserBuffer buffer, Charset charset) throws VException, IOException {
				boolean quoteEnd = false;
				boolean esc = false;
				boolean cr = false;
				int r;
				StringBuilder value = new StringBuilder();
				// Soft breaks are kept raw for the decoder: "A=\r\nB\r\n" yields "A=\r\nB". An LF
				// with no '=' before it ends the value and drops a CR just before it. A CR or '='
				// still pending at the end of input is kept.
				while (!quoteEnd && (r = buffer.read()) != -1) {
					if (r == '=') {
						// This is either the start of a soft-break or special character.
						esc = true;
					}
					else if (r == 0x0a) {
						// A new-line; it is a soft-break only if we've
						// received an escape character; otherwise it's a
						// termination symbol for the parse operation.
						if (esc) {
							// If we had an escape character then we need to move
							// it back to the matched stream.
							value.append('=');
							
							// We also need to return the pending 0x0d as well.
							if (cr) value.append((char)0x0d);

							value.append((char)r);
							esc = false;
							cr = false;
						}
						else
						{
							quoteEnd = true;
							cr = false;
							continue;
						}
					}
					else if (r == 0x0d) {
						// We don't know whether this is part of the CRLF or just
						// a CR; record it so we can add it later if needed.
						cr = true;
					}
					else {
						// If escape is enabled we need to reset it and output
						// the necessary control/data data - the current character
						// is simply appended.
						if (esc) value.append('=');
						if (cr) value.append((char)0x0d);
						value.append((char)r);
						esc = false;
						cr = false;
					}
				}
				
				// Keep any pending escape or carriage return.
				if (esc) value.append('=');
				if (cr) value.append((char)0x0d);
				return asVValue(value, new QuotedPrintableDecoder(), new QuotedPrintableEncoder(), charset);
			}
			
			@Override
			public boolean rfc822Folding() {
				// Folding is off here so the reader sees each LF and decides itself whether it is
				// a soft break.
				return false;
			}
		},
		
		/**
		 * Appears to be the same encoding as {@code Base64} allowing the user to know the
		 * data needs to be parsed as Base64. 
		 */
		B {
			@Override
			public boolean changeCharset() {
				return false;
			}
			
			@Override
			public VValue read(VParserBuffer buffer, Charset charset) throws VException, IOException {
				VValue result = None.read(buffer, charset);
				if (result != null) {
					result.setDecoder(new Base64Decoder(charset, true, true));
					result.setEncoder(new Base64Encoder());
				}
				return result;
			}
			
			@Override
			public boolean rfc822Folding() {
				return true;
			}
		},
		
		Base64 {
			@Override
			public boolean changeCharset() {
				return false;
			}
			
			@Override
			public VValue read(VParserBuffer buffer, Charset charset) throws VException, IOException {
				StringBuilder value = new StringBuilder();
				int r;
				
				// We'll read until we reach an empty line (a line feed followed,
				// after optional whitespace, by another line feed) or the stream end.
				boolean lineEnd = false;
				// Folding is turned off so line breaks stay in the data, then set back to its
				// previous state.
				boolean used = buffer.isProcessingRfc822Folding();
				buffer.setProcessRfc822Folding(false);
				// Stops at the LF that ends a blank line; that LF is consumed but not kept. CR,
				// tab and space keep a line counted as blank and any other character does not, so
				// "xx\r\n\r\n" yields "xx\r\n\r".
				while ((r = buffer.read()) != -1 && !(r == 0x0a && lineEnd)) {
					value.append((char)r);
					if (r == 0x0a) {
						lineEnd = true;
					}
					else if (r != 0x0d && r != 0x09 && r != 0x20) lineEnd = false;
				}
				buffer.setProcessRfc822Folding(used);
				return asVValue(value, new Base64Decoder(charset, true, true), new Base64Encoder(), charset);
			}
			
			@Override
			public boolean rfc822Folding() {
				return true;
			}
		};
		
		/**
		 * Wrapper to isolate the {@link VValue} creation logic. Will
		 * also set the appropriate Charset and Decoder, if needed.
		 * Will return {@code null} if the value is empty.
		 * 
		 * @param value to represent as a VValue
		 * @param decoder to attach to the newly created VValue
		 * @param encoder to attach to the newly created VValue
		 * @param charset to apply to the newly created VValue
		 * @return newly formed VValue or null
		 */
		private static VValue asVValue(StringBuilder value, AbstractDecoder<?> decoder, AbstractEncoder<?> encoder, Charset charset) {
			VValue v = null;
			// Empty input gives null, so a node with no value text gets a null VValue.
			if (value.length() > 0) {
				v = new VValue();
				
				final char[] contents = new char[value.length()];
				value.getChars(0, value.length(), contents, 0);
				v.setValue(contents, decoder, encoder, charset);
			}
			return v;
		}
		
	}

	protected static final char CR = 0x0d;
	protected static final char LF = 0x0a;
	
	private Charset  charset;
	private VParserBuffer buffer;
	private VConsumer<?> consumer;
	private boolean usesWSFolding = true;

	/**
	 * Reads from the provided {@code raw} stream decoding using the
	 * designated {@code charsetName} and forms VNode elements by
	 * passing them to the registered VConsumer.
	 * 
	 * <br><br>
	 * This method parses nodes until no further name can be read.
	 * At that point the registered VConsumer is sent the {@code close}
	 * indication and this method returns.
	 * 
	 * @param raw input stream to parse
	 * @param charsetName to be used to parse the {@code raw} stream
	 * 
	 * @throws UnsupportedEncodingException if no character set is
	 * supplied
	 * @throws VException if the VConsumer was not set for this
	 * VParser; it also will occur if the {@code raw} content does
	 * not conform to the acceptable syntax
	 * @throws IOException if an I/O error occurs during the
	 * parsing process
	 */
	public void parse(InputStream raw, String charsetName) throws VException, IOException {
		if (this.consumer == null) {
			throw new VException("No VConsumer set");
		}
		if (charsetName == null) {
			throw new UnsupportedEncodingException("No character set defined");
		}
		this.charset = Charset.forName(charsetName);
		// Modifiable so readValue can switch the charset for each value.
		buffer = new VParserBuffer(this.charset, true);
		buffer.setProcessRfc822Folding(usesWSFolding);
		buffer.setInputStream(raw);

		// Start processing and let the consumer know when we are done.
		consumer.open(this);
		// close is sent only if readV returns; an exception skips it.
		readV();
		consumer.close(this);
	}

	/**
	 * Reads all available bytes from the underlying {@code raw} stream
	 * until {@code ;} (semi-colon) or {@code :} (colon) is encountered.
	 * Returns the name containing of all but the control character.
	 * A returned value of {@code null} signals a successful termination
	 * of the parsing process.
	 * 
	 * @return parsed name without the control code or {@code null}
	 * if the entire document has been read
	 * 
	 * @throws VException if a structural error occurs
	 * @throws IOException if the {@code raw} stream becomes unusable
	 */
	protected String readName() throws VException, IOException {
		// Eliminate any of the available WS|LS to get to the start of the value.
		readWSLS();

		// Process until a POTENTIAL termination is noted.
		StringBuilder value = new StringBuilder();
		int r;
		while ((r = buffer.read()) != -1 && r != ';' && r != ':') {
			value.append((char)r);
		}
		
		// Push back the terminating character.
		buffer.unread();

		return (value.length() > 0) ? value.toString() : null;
	}

	/**
	 * Reads all available bytes from the underlying {@code raw} stream
	 * until {@code :} (colon) is encountered, adding each parameter
	 * to the given node.
	 * 
	 * @param v node to receive the parameters
	 * 
	 * @throws VException if a structural error occurs
	 * @throws IOException if the {@code raw} stream becomes unusable
	 */
	protected void readParameters(VNode v) throws VException, IOException {
		// Eliminate any of the available WS|LS to get to the start of the value.
		readWSLS();

		// Process until the terminal condition has been met.
		StringBuilder p = new StringBuilder();
		int r = -1;
		// Empty segments such as ";;" add nothing, so ";TYPE=HOME;PREF:" adds "TYPE=HOME" and
		// "PREF". The input must reach ':' before it ends.
		while ((r = buffer.read()) != -1) {
			if (r == ';' || r == ':') {
				// This is a potential end-of-parameter operation.
				// Add it to the list of parameters and reset.
				if (p.length() > 0) {
					v.addParameter(p.toString());
					p.setLength(0);
				}

				// Finalize the parsing if needed.
				if (r == ':') break;
			}
			else if (Character.isISOControl(r)) {
				// Control characters not already processed are illegal.
				throw new VException("Unexpected control character in node = " + v + ", 0x" + Integer.toHexString(r));
			}
			else {
				p.append((char)r);
			}
		}

		if (r == -1) {
			throw new VException("Unexpected end of buffer while parsing node = " + v);
		}

	}

	/**
	 * Reads all available nodes from the underlying {@code raw} stream
	 * until no further name can be read.
	 * 
	 * @throws VException if a structural error occurs
	 * @throws IOException if the {@code raw} stream becomes unusable
	 */
	protected void readV() throws VException, IOException {
		readWSLS();
		while (true) {
			String name = readName();

			// readName gives null when no name characters remain, which is the only normal way out
			// of this loop.
			if (name == null) {
				// A 'null' name is returned at the EOF; stop here.
				break;
			}
			
			// Just form the node and have the parser assign the name.
			String[] splitName = name.split("\\.");
			// The last dot-separated part is the name and the first is the group; middle parts are
			// dropped, so "a.b.TEL" gives name "TEL" and group "a".
			VNode v = new VNode(splitName[splitName.length-1], (splitName.length > 1) ? splitName[0] : null);

			// Load the parameters for the current node before the value.
			readParameters(v);

			// Let the customized reader process the node.
			v.setValue(readValue(v));

			// Post it to the consumer.
			consumer.node(v);
		}
		readWSLS();
	}

	protected VValue readValue(VNode v) throws VException, IOException {
		// Determine what type of encoding was used to write the current node's value.
		VValueReader reader = consumer.encoding(v);
		Charset charset = consumer.charset(v, this.charset);

		VValue value = null;
		// With no reader from the consumer, the value is read as plain text.
		if (reader == null) reader = VEncoding.None;

		boolean processingRfc822Folding = buffer.isProcessingRfc822Folding();
		try {
			// Change the character set of the buffer if needed. If we change
			// it here, it will be changed using the 'finally' condition below.
			if (charset != null && reader.changeCharset()) {
				buffer.setCharacterSet(charset);
			}

			// If needed, adjust if this logic is executed.
			buffer.setProcessRfc822Folding(reader.rfc822Folding());
			
			// Read the value assuming its all there is a single VValue.
			value = reader.read(buffer, charset);
		} finally {
			// Verify that we change the rfc 822 processing value in case
			// somebody later wants to skip processing.
			buffer.setProcessRfc822Folding(processingRfc822Folding);

			// Restore the character set for the buffer; this may be redundant
			// but could be protection if a change could be performed.
			buffer.setCharacterSet(this.charset);
		}
		
		return value;
	}
	
	/**
	 * Skips whitespace, including line breaks, and returns how many characters were skipped. The
	 * first other character is pushed back.
	 */
	protected int readWSLS() throws VException, IOException {
		int r;
		int found = 0;
		while ((r = buffer.read()) != -1 && Character.isWhitespace(r)) {
			found++;
		}
		
		// Push back the first non-whitespace character.
		buffer.unread();
		
		return found;
	}

	/**
	 * Sets the consumer to receive the parsed VNodes. This value must not be
	 * null when the {@link #parse(InputStream, String)} method is invoked;
	 * otherwise, a VException will occur.
	 * 
	 * @param consumer to receive VNodes
	 */
	public void setConsumer(VConsumer<?> consumer) {
		this.consumer = consumer;
	}
	
}
