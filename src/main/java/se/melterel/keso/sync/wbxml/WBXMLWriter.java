package se.melterel.keso.sync.wbxml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes SAX events as WBXML. A start tag is held back until the next event shows whether the
 * element has content. Text is written inline (STR_I), bytes as OPAQUE. mark() and reset() save
 * and restore the code page and the held-back tag, so a caller that rewinds the stream can
 * rewind the writer with it.
 */
public class WBXMLWriter implements OpaqueHandler {

	private WBXMLOutputFormat format;
	private OutputStream out;
	private int page;
	private int pending = -1;
	private int markedPage;
	private int markedPending = -1;

	public void setOutputFormat(WBXMLOutputFormat format) {
		this.format = format;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void mark() {
		markedPage = page;
		markedPending = pending;
	}

	public void reset() {
		page = markedPage;
		pending = markedPending;
	}

	private void writeInt(int value) throws IOException {
		// mb_u_int32: 7 bits per byte, most significant first, high bit set on all but the last
		int shift = 28;
		while (shift > 0 && (value >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | ((value >>> shift) & 0x7f));
		}
		out.write(value & 0x7f);
	}

	private void writeTag(int token, boolean content) throws IOException {
		int tagPage = token >> 8;
		if (tagPage != page) {
			out.write(WBXML.SWITCH_PAGE);
			out.write(tagPage);
			page = tagPage;
		}
		out.write((token & WBXML.WBXML_TAG) | (content ? WBXML.WBXML_TAG_WITH_CONTENT : 0));
	}

	private void flushPending() throws IOException {
		if (pending != -1) {
			writeTag(pending, true);
			pending = -1;
		}
	}

	public void startDocument() throws SAXException {
		try {
			byte[] publicId = format.getCodeSpace().getPublicIdString().getBytes("UTF-8");
			out.write(format.getVersion());
			// the public id is a literal: 0 followed by its index in the string table
			out.write(0);
			writeInt(0);
			writeInt(IANAEnum.getMIB(format.getCharset()));
			writeInt(publicId.length + 1);
			out.write(publicId);
			out.write(0);
			page = 0;
			pending = -1;
			mark();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void endDocument() throws SAXException {
		try {
			if (pending != -1) {
				writeTag(pending, false);
				pending = -1;
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String name = qName == null || qName.length() == 0 ? localName : qName;
		int token = format.getCodeSpace().qualifiedNameToToken(name);
		if (token == -1) {
			throw new SAXException("No token for " + name);
		}
		try {
			flushPending();
		} catch (IOException e) {
			throw new SAXException(e);
		}
		pending = token;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (pending != -1) {
				writeTag(pending, false);
				pending = -1;
			} else {
				out.write(WBXML.END);
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			flushPending();
			out.write(WBXML.STR_I);
			out.write(new String(ch, start, length).getBytes("UTF-8"));
			out.write(0);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void bytes(byte[] buffer, int offset, int length, String charset) throws SAXException {
		try {
			flushPending();
			out.write(WBXML.OPAQUE);
			writeInt(length);
			out.write(buffer, offset, length);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
