/*
 * Parses a WBXML or XML stream with SAX into a DocumentHandler built with the listeners registered
 * by name. readDocument picks the format from the MIME type or else from the first byte. WBXML
 * events go straight to the handler, while XML events pass through LeafTextFilter, which strips
 * prefixes and keeps only leaf text.
 */
package se.melterel.keso.sync.representation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import se.melterel.keso.sync.wbxml.WBXMLReader;
import se.melterel.keso.sync.wbxml.cp.SyncML12Codespace;
import se.melterel.keso.sync.wbxml.cp.SyncMLDevInf12Codespace;

/**
 * Reads a WBXML or XML document into document nodes and hands the parent elements registered
 * by name to their listeners.
 */
public class DocumentReader {

    static {
        // Runs once when the class loads, so both code spaces are registered before any document
        // is read.
        WBXMLReader.registerCodeSpace(new SyncML12Codespace());
        WBXMLReader.registerCodeSpace(new SyncMLDevInf12Codespace());
    }

    /**
     * Keyed by the enum's toString, so adding a second listener for the same name replaces the
     * first.
     */
    private final Map<String, DocumentListener> listeners = new HashMap<String, DocumentListener>();

    public void addDocumentListener(Enum<?> name, DocumentListener listener) {
        listeners.put(name.toString(), listener);
    }

    public void addDocumentListener(Collection<? extends Enum<?>> names, DocumentListener listener) {
        for (Enum<?> name : names) {
            addDocumentListener(name, listener);
        }
    }

    /**
     * Reads WBXML when the MIME type names it, XML when it names XML, else whichever the first
     * byte shows. The stream is closed at the end; a null stream reads nothing.
     */
    public void readDocument(InputStream in, String mimeType) throws IOException, SAXException {
        if (in == null) {
            return;
        }
        try {
            DocumentHandler handler = new DocumentHandler(listeners);
            // Keeps the media type only: "application/vnd.syncml+wbxml; charset=UTF-8" becomes
            // "application/vnd.syncml+wbxml". wbxml is tested first because it also contains xml.
            String type = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase();
            boolean wbxml = type.contains("wbxml");
            if (!wbxml && !type.contains("xml")) {
                in = new BufferedInputStream(in);
                // Peeks at one byte and resets, so the parser still sees it. An empty stream gives
                // -1 and is read as XML.
                in.mark(1);
                int first = in.read();
                in.reset();
                // a WBXML document starts with its version, 0 to 3
                wbxml = first >= 0 && first <= 3;
            }
            if (wbxml) {
                WBXMLReader reader = new WBXMLReader();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(in));
            } else {
                // A default JAXP factory is not namespace aware, so localName may be empty and
                // LeafTextFilter falls back to qName.
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                LeafTextFilter filter = new LeafTextFilter(handler);
                reader.setContentHandler(filter);
                reader.setEntityResolver(filter);
                reader.parse(new InputSource(in));
            }
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            // Closes the buffered wrapper when one was made, which also closes the caller's
            // stream, and this happens after a failure too.
            in.close();
        }
    }

    /**
     * Passes local names on and delivers text only for elements without child elements, so the
     * whitespace between tags of indented XML is dropped. External DTDs are not fetched.
     */
    private static class LeafTextFilter extends DefaultHandler {

        private final DocumentHandler handler;

        private final StringBuilder text = new StringBuilder();

        /**
         * True between a start tag and the next end tag, so only elements without child elements
         * deliver text: for <A> <B>x</B> </A> just x is passed on.
         */
        private boolean leaf;

        LeafTextFilter(DocumentHandler handler) {
            this.handler = handler;
        }

        private static String name(String localName, String qName) {
            String name = localName == null || localName.length() == 0 ? qName : localName;
            // Strips a prefix, so "s:Sync" gives "Sync". Without a colon, indexOf gives -1 and the
            // whole name stays.
            return name.substring(name.indexOf(':') + 1);
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Answers any external entity or DTD with no bytes, so parsing never fetches it.
            return new InputSource(new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String name = name(localName, qName);
            handler.startElement(uri, name, name, attributes);
            text.setLength(0);
            leaf = true;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String name = name(localName, qName);
            // Whitespace-only leaf text such as <B> </B> is still delivered, while an empty
            // element delivers no characters.
            if (leaf && text.length() > 0) {
                handler.characters(text.toString().toCharArray(), 0, text.length());
            }
            text.setLength(0);
            leaf = false;
            handler.endElement(uri, name, name);
        }
    }
}
