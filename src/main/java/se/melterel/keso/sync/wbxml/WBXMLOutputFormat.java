package se.melterel.keso.sync.wbxml;

/**
 * What a WBXMLWriter writes: WBXML 1.2, UTF-8 and the tags of a code space.
 */
public class WBXMLOutputFormat {

	private CodeSpace codeSpace;

	public CodeSpace getCodeSpace() {
		return codeSpace;
	}

	public void setCodeSpace(CodeSpace codeSpace) {
		this.codeSpace = codeSpace;
	}

	public int getVersion() {
		return 0x02;
	}

	public String getCharset() {
		return "utf-8";
	}
}
