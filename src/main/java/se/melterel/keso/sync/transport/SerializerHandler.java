/*
 * Turns SAX events from a WBXML parse back into XML text through an XmlSerializer. Opaque bytes
 * inside a Data element that lies within Put or Results are buffered and, at the next end tag,
 * decoded as nested WBXML by TransportLog.bytesToXml and written as a CDATA section. Other opaque
 * bytes are written as text when they can be decoded. The data and devInfCmd flags follow the
 * element names, and attributes are not carried over.
 */
package se.melterel.keso.sync.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import se.melterel.keso.sync.wbxml.OpaqueHandler;

class SerializerHandler extends DefaultHandler implements OpaqueHandler {

	private boolean data;
	private ByteArrayOutputStream devInf;
	private boolean devInfCmd;
	private XmlSerializer serializer;
	
	public SerializerHandler(XmlSerializer serializer) {
		this.serializer = serializer;
	}
	
	@Override
	public void bytes(byte[] bytes, int offset, int length, String contentEncoding) throws SAXException {
		if (data && devInfCmd) {
			if (devInf == null) {
				devInf = new ByteArrayOutputStream();
			}
			devInf.write(bytes, offset, length);
			return;
		}
		// Any zero byte marks the data as not plain text in contentEncoding.
		boolean noBinary = true;
		for (int i = 0; i < length && noBinary; i++) {
			noBinary = bytes[offset + i] != 0;
		}
		if (noBinary) {
			try {
				// An unknown encoding throws UnsupportedEncodingException, an IOException, which
				// leads to the UTF-16LE attempt.
				String s = new String(bytes, offset, length, contentEncoding);
				serializer.text(s);
			} catch (IOException e) {
				noBinary = false;
			}
		}
		if (!noBinary) {
			try {
				// If this also fails the bytes are left out of the output.
				String s = new String(bytes, offset, length, "UTF-16LE");
				serializer.text(s);
			} catch (IOException e) {
				// obviously not text
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			serializer.text(ch, start, length);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (data && devInfCmd && devInf != null) {
				try {
					serializer.cdsect(TransportLog.bytesToXml(devInf.toByteArray(), 0, devInf.size()));
				} catch (Exception e) {
					// Any decode failure writes a marker instead, so the rest of the document
					// still comes out.
					serializer.text("BAD DEVINF!");
				}
				// Reset so the next Data element starts with an empty buffer.
				devInf = null;
			}
			if ("Data".equals(qName)) {
				data = false;
			}
			if ("Put".equals(qName) || "Results".equals(qName)) {
				devInfCmd = false;
			}
			serializer.endTag(null, qName);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// Written with no namespace, and the attributes are not passed on.
			serializer.startTag(null, qName);
			if ("Data".equals(qName)) {
				data = true;
			}
			if ("Put".equals(qName) || "Results".equals(qName)) {
				devInfCmd = true;
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

}
