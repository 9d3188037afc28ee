package se.melterel.keso.sync.util;

/**
 * Escapes strings with a <emph>backslash</emph> encoding of characters.
 * 
 * This implementation supports double mode encoding and decoding.
 * The backslashed characters are twofold, one for decoding and one for encoding.
 *   
 */
public class BackslashString {

	static { 
		// Set default characters representing Java escapes
		DEFAULT = "\b\t\n\f\r\"'\\".toCharArray();
	}

	/**
	 * Characters produced by the standard Java escapes.
	 */
	protected static final char[] DEFAULT;

	/**
	 * Escape letters matching the characters in {@link #DEFAULT} by position.
	 * These are checked before any caller supplied encoding.
	 */
	protected static final char[] TRANSLATION= "btnfr\"'\\".toCharArray();
	
	/**
	 * Decode a string with backslash escapes.
	 * 
	 * @param input String to decode for backslash escapes
	 * @return decoded string
	 */
	public static String decode(String input) {
		// Same as decode(input, null, null): only the Java escape letters are recognised, and any
		// other escaped character is kept as it is.
		return decode(input, null, null);
	}
	
	/**
	 * Decodes string by taking argument encoding into account.
	 * @param input 
	 * @param encoding list of characters that have been escaped (using back-slashes) 
	 * @return decoded input
	 */
	public static String decode(String input, String encoding) {
		// With no header, the character after the backslash is the decoded character itself, so
		// encoding "," turns "\," back into ",".
		return decode(input, encoding, null);
	}

	/**
	 * Decodes string by taking into account an encoding and header character set.
	 * 
	 * Decodes back-slashed (" \ " marked) strings using encoding to get the real
	 * character.
	 * 
	 * @param input string to decode
	 * @param encoding escaped characters
	 * @param header the character symbols used after the backslash, in the same order
	 * as the encoding. This argument is optional 
	 * @return decoded string
	 */
	public static String decode(String input, String encoding, String header) {
		
		// A null input is returned as null without decoding.
		if (input != null) {
			StringBuffer output = new StringBuffer();
			char[] buffer = input.toCharArray(), encode, representation;
			
			if (encoding != null)
				encode = encoding.toCharArray();
			else
				encode = new char[0];

			// Without a header the letters after the backslash are the encoded characters
			// themselves.
			if (header != null)
				representation = header.toCharArray();
			else 
				representation = encode;

			boolean escape = false;
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] == '\\') {
					if (escape)
						output.append('\\');
					escape = !escape;
				} else if (escape) {
					char c[] = null;
					// First check the standard Java escapes
					for(int j = 0; j < TRANSLATION.length; j++) {
						// Java escape letters are checked first, so a header letter such as 'n'
						// always decodes to a newline and never to the caller's character.
						if (TRANSLATION[j] == buffer[i]) {
							c = new char[1];
							c[0] = DEFAULT[j];
							break;
						}
					}
					
					if (c == null) {
						// Use the caller supplied encoding
						for (int k = 0; k < representation.length; k++) {
							if (representation[k] == buffer[i]) {
								c = new char[1];
								// A header longer than the encoding decodes its extra letters to
								// themselves.
								if (k < encode.length)
									c[0] = encode[k];
								else
									// Fallback to header
									c[0] = representation[k];
								break;
							} 
						}
					}
					
					// For an unknown escape the backslash is dropped and the letter kept, so "\q"
					// becomes "q".
					if (c == null) {
						// Unknown escape, keep the character as it is
						c = new char[1];
						c[0] = buffer[i];
					}
					
					output.append(c);
					// If the input ends with a single backslash, that backslash is dropped,
					// because the loop ends while escape is still set.
					escape = false;
				} else
					output.append(buffer[i]);
			}
			
			input = output.toString();
		} 
		return input;
	}
	
	/**
	 * Encodes string by backslashing input, escaping it.
	 *  
	 * @param input
	 * @return encoded input
	 */
	public static String encode(String input) {
		// Only the caller's encoding is escaped, so with no encoding the input is returned
		// unchanged and newlines or backslashes are not escaped.
		return encode(input, null, null);
	}

	/**
	 * Encodes string by backslashing input, escaping input. The encoding is defined
	 * by the escape characters.
	 *  
	 * @param input
	 * @param encoding escape characters
	 * @return encoded input
	 */
	public static String encode(String input, String encoding) {
		return encode(input, encoding, null);
	}
	
	/**
	 * Encodes string by backslashing input, escaping input. The encoding is defined
	 * by the escape characters.
	 *  
	 * @param input
	 * @param encoding escape characters
	 * @param header the character symbols used after the backslash, in the same order
	 * as the encoding. This argument is optional
	 * @return encoded input
	 */
	public static String encode(String input, String encoding, String header) {

		if (input != null) {
			StringBuffer output = new StringBuffer();
			char[] buffer = input.toCharArray(), encode, representation;
			if (encoding != null)
				encode = encoding.toCharArray();
			else
				encode = new char[0];
			if (header != null)
				representation = header.toCharArray();
			else
				representation = encode;
				
			for (int i = 0; i < buffer.length; i++) {
				char[] c = null;
				
				// If a character appears twice in the encoding, the first position wins.
				for (int j = 0; j < encode.length; j++) {
					if (encode[j] == buffer[i]) { 
						c = new char[2];
						c[0] = '\\';
						// A header shorter than the encoding makes the remaining characters escape
						// as themselves. For example, encoding ";," with header "s" gives ";" ->
						// "\s" and "," -> "\,".
						if (j < representation.length)
							c[1] = representation[j];
						else
							c[1] = encode[j];
						break;
					}
				}
				
				if (c == null) {
					c = new char[1];
					c[0] = buffer[i];
				}
				
				output.append(c);
			}
			
			input = output.toString();
		}
		return input;
	}
}
