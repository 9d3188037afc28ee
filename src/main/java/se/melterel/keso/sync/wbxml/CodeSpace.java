package se.melterel.keso.sync.wbxml;

/**
 * The tag tables of one WBXML document type. Tag tokens start at 0x05 on every code page. An
 * instance keeps the current code page, so a reader uses one instance per document.
 */
public abstract class CodeSpace {

	private static final int FIRST_TOKEN = 0x05;

	private final int publicId;
	private final String publicIdString;
	private final String[][] tags;
	private int codePage;

	/**
	 * @param tags tag names per code page, index 0 holding token 0x05; null marks an unused token
	 */
	protected CodeSpace(int publicId, String publicIdString, String[][] tags) {
		this.publicId = publicId;
		this.publicIdString = publicIdString;
		this.tags = tags;
	}

	public int getPublicId() {
		return publicId;
	}

	public String getPublicIdString() {
		return publicIdString;
	}

	public void switchCodePage(int page) throws CodespaceException {
		if (page < 0 || page >= tags.length) {
			throw new CodespaceException("No code page " + page);
		}
		codePage = page;
	}

	/**
	 * @param token tag token without the attribute and content bits
	 */
	public String byteToQualifiedName(int token) throws CodespaceException {
		String[] page = tags[codePage];
		int index = token - FIRST_TOKEN;
		if (index < 0 || index >= page.length || page[index] == null) {
			throw new CodespaceException("Unknown tag 0x" + Integer.toHexString(token) + " on page " + codePage);
		}
		return page[index];
	}

	/**
	 * The tables have no attributes.
	 */
	public String byteToQualifiedAttrName(int token, StringBuffer value) throws CodespaceException {
		throw new CodespaceException("No attributes in " + publicIdString);
	}

	public String byteToAttrValue(int token) throws CodespaceException {
		throw new CodespaceException("No attributes in " + publicIdString);
	}

	public String extensionTokenToName(int extension, int value) throws CodespaceException {
		throw new CodespaceException("No extensions in " + publicIdString);
	}

	/**
	 * @return the code page in the high byte and the tag token in the low byte, or -1 for an
	 *         unknown name
	 */
	public int qualifiedNameToToken(String name) {
		for (int page = 0; page < tags.length; page++) {
			for (int i = 0; i < tags[page].length; i++) {
				if (name.equals(tags[page][i])) {
					return page << 8 | (i + FIRST_TOKEN);
				}
			}
		}
		return -1;
	}
}
