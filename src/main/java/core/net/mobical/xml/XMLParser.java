package core.net.mobical.xml;

import java.util.ArrayList;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.melterel.httpclient.NameValuePair;
import se.melterel.httpclient.message.BasicNameValuePair;

/**
 * Simple implementation of a SAX based XML parser that converts an XML
 * response to an array of name/value pairs. No constraints nor validation
 * are made.
 *
 */

public class XMLParser extends DefaultHandler {
	
	private static final String TAG = "XMLParser";
	/**
	 * One pair is added per characters() callback, so an element's text may arrive as several
	 * pairs.
	 */
	private ArrayList<NameValuePair> mValues;
	/**
	 * Stack of open element names; the last entry is the innermost element.
	 */
	private LinkedList<String> mXMLElements;
	
	/**
	 * Null until startDocument has run.
	 */
	public ArrayList<NameValuePair> getParsedData() {
		return this.mValues;
	}
	
	@Override
	public void startDocument() throws SAXException {
		this.mValues = new ArrayList<NameValuePair>();
		this.mXMLElements = new LinkedList<String>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// localName is empty when the reader does not process namespaces (the JDK's default); then the qualified name holds it
		this.mXMLElements.add(localName.length() > 0 ? localName : name);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Pops only when the closing name matches the top of the stack.
		if(!mXMLElements.isEmpty() && (localName.length() > 0 ? localName : name).equals(mXMLElements.getLast())) mXMLElements.removeLast();
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if(!mXMLElements.isEmpty()) {
			String name = mXMLElements.getLast();
			// Text goes to the innermost open element. This includes whitespace between child
			// tags, which becomes a pair for the parent.
			mValues.add(new BasicNameValuePair(name, new String(ch, start, length)));
		}
	}

}
