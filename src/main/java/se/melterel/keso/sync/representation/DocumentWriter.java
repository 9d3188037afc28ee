package se.melterel.keso.sync.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import se.melterel.keso.sync.wbxml.WBXMLWriter;

/**
 * Writes document nodes through a WBXMLWriter into a RewindableOutputStream. A write stays
 * pending until commit(); the next write or reset() drops whatever was not committed, so a
 * caller can try an element, check the returned document size and keep or forget it.
 */
public class DocumentWriter {

    private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

    private final WBXMLWriter handler;

    private final RewindableOutputStream out;

    private final ReentrantLock lock = new ReentrantLock();

    public DocumentWriter(WBXMLWriter handler, OutputStream out) {
        this.handler = handler;
        this.out = new RewindableOutputStream(out);
        handler.setOutputStream(this.out);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Writes and commits the document header.
     */
    public void startDocument() throws SAXException {
        reset();
        handler.startDocument();
        commit();
    }

    /**
     * Ends the document after what was written last, committed or not; commit() keeps it.
     */
    public void endDocument() throws SAXException {
        handler.endDocument();
    }

    /**
     * @return the document size including this element
     */
    public int writeElement(DocumentNode<?> node) throws SAXException {
        reset();
        write(node);
        return out.size();
    }

    /**
     * Writes the start tag and the current children of node and leaves the element open.
     *
     * @return the document size including what was written
     */
    public int startElement(ParentNode node) throws SAXException {
        reset();
        open(node);
        return out.size();
    }

    /**
     * @return the document size including the end tag
     */
    public int endElement(ParentNode node) throws SAXException {
        reset();
        close(node);
        return out.size();
    }

    /**
     * @return the committed size of the document
     */
    public int commit() throws SAXException {
        try {
            out.commit();
        } catch (IOException e) {
            throw new SAXException(e);
        }
        handler.mark();
        return out.size();
    }

    /**
     * Drops what was written since the last commit.
     */
    public void reset() {
        out.rewind();
        handler.reset();
    }

    protected void write(DocumentNode<?> node) throws SAXException {
        if (node instanceof ParentNode) {
            open((ParentNode) node);
            close((ParentNode) node);
        } else if (node != null) {
            handler.startElement("", node.getName(), node.getName(), NO_ATTRIBUTES);
            if (node instanceof BinaryNode) {
                BinaryNode binary = (BinaryNode) node;
                if (binary.getValue() != null) {
                    handler.bytes(binary.getValue(), binary.getOffset(), binary.getCount(), "utf-8");
                }
            } else if (node.getValue() != null) {
                String text = node.getValue().toString();
                handler.characters(text.toCharArray(), 0, text.length());
            }
            handler.endElement("", node.getName(), node.getName());
        }
    }

    protected void open(ParentNode node) throws SAXException {
        handler.startElement("", node.getName(), node.getName(), NO_ATTRIBUTES);
        for (DocumentNode<?> child : node.getValue()) {
            write(child);
        }
    }

    protected void close(ParentNode node) throws SAXException {
        handler.endElement("", node.getName(), node.getName());
    }
}
