package se.melterel.keso.sync.wbxml;

/**
 * WBXML token constants
 * 
 */
public class WBXML {

	/**
	 * Code page switch token.
	 */
	public static final int SWITCH_PAGE = 0;
	
	/**
	 * End token.
	 */
	public static final int END = 1;
			
	/**
	 * Character entity token.
	 */
	public static final int ENTITY = 2;
	
	/**
	 * Inline string token. 
	 */
	public static final int STR_I = 3;
	
	/**
	 * WBXML literal token
	 */
	public static final int LITERAL = 4;
		
	/**
	 * Inline string extension token.
	 */
	public static final int EXT_I_0 = 64; // EXT_I with constant 0
	
	/**
	 * Inline string extension token.
	 */
	public static final int EXT_I_1 = 65; // EXT_I with constant 1
	
	/**
	 * Inline string extension token.
	 */
	public static final int EXT_I_2 = 66; // EXT_I with constant 2
	
	/**
	 * Processing instruction token.
	 */
	public static final int PI = 67;
	
	/**
	 * Literal tag with content.
	 */
	public static final int LITERAL_C = 68;
	
	/**
	 * Mask for the tag identity bits of a tag token.
	 */
	public static final int WBXML_TAG = 63;
	
	/**
	 * Flag bit marking a tag with content.
	 */
	public static final int WBXML_TAG_WITH_CONTENT = 64;
	
	/**
	 * Flag bit marking a tag with attributes.
	 */
	public static final int WBXML_TAG_WITH_ATTRS = 128;
	
	/**
	 * Extension token followed by a variable length integer. 
	 */
	public static final int EXT_T_0 = 128;
	
	/**
	 * Extension token followed by a variable length integer. 
	 */
	public static final int EXT_T_1 = 129;
	
	/**
	 * Extension token followed by a variable length integer. 
	 */
	public static final int EXT_T_2 = 130;
	
	/**
	 * Pointer into the string table. The marker is a variable length integer 
	 * starting on octet following the token.
	 */
	public static final int STR_T = 131;
		
	/**
	 * Literal tag with attributes.
	 */
	public static final int LITERAL_A = 132;
	
	/**
	 * Single byte extension token. 
	 */
	public static final int EXT_0 = 192;
	
	/**
	 * Single byte extension token. 
	 */
	public static final int EXT_1 = 193;
	
	/**
	 * Single byte extension token. 
	 */
	public static final int EXT_2 = 194;
	
	/**
	 * Inline binary object.
	 */
	public static final int OPAQUE = 195;
	
	/**
	 * Literal tag with attributes and content.
	 */
	public static final int LITERAL_AC = 196;
	
	/**
	 * WBXML document protocol version
	 */
	public static final int WBXML_VERSION = 1;

	/**
	 * Hidden default constructor
	 */
	protected WBXML() {
		
	}
	
	/**
	 * Return true if the token references an attribute.
	 * 
	 * @param token token to test
	 * @return true if the token references an attribute
	 */
	public static final boolean isAttribute(int token) {
		// True only for token values 1 to 127. SWITCH_PAGE (0) and anything with the
		// WBXML_TAG_WITH_ATTRS bit set (128 and above) are excluded. The test is on the plain
		// number, so END, ENTITY, STR_I, LITERAL and the EXT_I tokens also pass.
		return token < WBXML_TAG_WITH_ATTRS && token > SWITCH_PAGE;
	}
}
