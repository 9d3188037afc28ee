package se.melterel.keso.sync.wbxml;

import org.xml.sax.SAXException;

/**
 * Receives the content of WBXML OPAQUE tokens, which SAX has no event for.
 */
public interface OpaqueHandler {

	void bytes(byte[] buffer, int offset, int length, String charset) throws SAXException;
}
