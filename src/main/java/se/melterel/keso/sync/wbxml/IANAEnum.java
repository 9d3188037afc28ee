package se.melterel.keso.sync.wbxml;

/**
 * 
 * Helpers to decode / encode static literals according
 * to IANA charset registry.
 * 
 */
public class IANAEnum {
	/**
	 * MIBENUM and CHARSET are parallel arrays: entry i of one belongs to entry i of the other, so
	 * both must keep the same order and length.
	 */
	private static final int[] MIBENUM = new int[] {
		3,		// US-ASCII
		4,		// ISO 8859-1
		5,		// ISO 8859-2
		6,		// ISO 8859-3
		7,		// ISO 8859-4
		8,		// ISO 8859-5
		9,		// ISO 8859-6
		10,		// ISO 8859-7
		11,		// ISO 8859-8
		12,		// ISO 8859-9
		17,		// Shift_JIS
		106,	// UTF-8
		1000,	// ISO 10646-UCS-2
		1001,	// ISO 10646-UCS-4
		1012,	// UTF-7
		1015,	// UTF-16
		1017,	// UTF-32
		2026	// BIG5
	};
	
	private static final String[] CHARSET = new String[] {
		"us-ascii",
		"iso-8859-1",
		"iso-8859-2",
		"iso-8859-3",
		"iso-8859-4",		
		"iso-8859-5",		
		"iso-8859-6",
		"iso-8859-7",
		"iso-8859-8",
		"iso-8859-9",
		"shift_JIS",
		"utf-8",
		"iso-10646-ucs-2",
		"iso-10646-ucs-4",
		"utf-7",
		"utf-16",
		"utf-32",
		"big5"
	};

	/**
	 * Get character set associated with the given MIBENUM key
	 */
	public static String getCharset(int mibenum) {
		for(int i = 0; i < MIBENUM.length; i++) {
			if (MIBENUM[i] == mibenum)
				return CHARSET[i];
		}
		// An unlisted MIBenum gives null.
		return null;
	}
	
	/**
	 * Get the MIBENUM associated with a given character set
	 */
	public static int getMIB(String charset) {
		for(int i=0; i<CHARSET.length; i++) {
			// Names are matched ignoring case. A null charset never matches, so it ends with 0.
			if (CHARSET[i].equalsIgnoreCase(charset))
				return MIBENUM[i];
		}
		// 0 means not found, because no listed MIBenum is 0.
		return 0;
	}	
}
