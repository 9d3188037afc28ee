/*
 * SAX handler that turns parser events into a tree of DeferredParentNode, TextNode and BinaryNode,
 * deciding what kind of node an element is only when the next event arrives. startElement records
 * the name; a following startElement makes it a parent, characters or opaque bytes make it a text
 * or binary leaf, and a matching endElement with nothing in between makes it an empty parent. For
 * names registered in the listener map, the listener's start runs when the first such child parent
 * is attached, or at close if there is none, and end runs when the element closes. The first
 * element becomes the root on the stack.
 */
package se.melterel.keso.sync.representation;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.melterel.keso.sync.wbxml.OpaqueHandler;

/* package private */class DocumentHandler extends DefaultHandler implements OpaqueHandler {

    /**
     * Listeners keyed by element name; parent() marks a node by whether its name is a key here.
     */
    private final Map<String, DocumentListener> mListeners;
    /**
     * Open parents with the innermost on top; leaves are never pushed.
     */
    private final Stack<DeferredParentNode>     mElementStack = new Stack<DeferredParentNode>();
    /**
     * Current binary leaf; every bytes() call for the same element appends to it until endElement
     * clears it.
     */
    private BinaryNode                          mBinary;

    /**
     * Name of the most recently started element whose kind is not yet decided.
     */
    private String                              mDeferredName;
    private DeferredParentNode                  mDocument;

    private TextNode                            mText;

    public DocumentHandler(final Map<String, DocumentListener> listeners) {
        mListeners = listeners;
    }

    private void attachLeaf(DocumentNode<?> currentLeaf) {
        // A leaf that arrives while the stack is empty is not attached anywhere.
        if (!mElementStack.isEmpty()) {
            mElementStack.peek().append(currentLeaf);
        }
    }

    /**
     * Starts the enclosing parent's listener before appending a child that can trigger, so start
     * sees the parent before its nested content; started() keeps start from running twice. The new
     * parent is pushed either way.
     */
    private void attachParent(DeferredParentNode newParent) {
        if (!mElementStack.isEmpty()) {
            DeferredParentNode parent = mElementStack.peek();

            if (newParent.canTrigger() && parent.canTrigger() && !parent.isStarted()) {
                DocumentListener listener = mListeners.get(parent.getName());
                listener.start(parent);
                parent.started();
            }

            parent.append(newParent);
        }
        mElementStack.push(newParent);
    }

    private DeferredParentNode parent(String name) {
        return new DeferredParentNode(name, mListeners.containsKey(name));
    }

    @Override
    public void bytes(byte[] buffer, int offset, int len, String charset) throws SAXException {
        // The first chunk of opaque data turns the deferred name into a binary leaf, and later
        // chunks are appended to it.
        if (mBinary == null) {
            mBinary = new BinaryNode(mDeferredName);
            attachLeaf(mBinary);
            mDeferredName = null;
        }
        mBinary.append(buffer, offset, len);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Consecutive character runs for one element are collected into a single TextNode.
        if (mText == null) {
            mText = new TextNode(mDeferredName);
            attachLeaf(mText);
            mDeferredName = null;
        }
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Element closed with no content: a different name means start and end do not nest;
        // otherwise it becomes an empty parent, which lets its listener fire just below.
        if (mDeferredName != null) {
            if (!name.equals(mDeferredName)) {
                throw new SAXException(mDeferredName + "!=" + name);
            }
            attachParent(parent(mDeferredName));
        }
        // Only parents are popped; after a leaf the top is the enclosing parent, which is popped
        // only if it has the same name.
        if (!mElementStack.isEmpty() && name.equals(mElementStack.peek().getName())) {
            DeferredParentNode document = mElementStack.pop();
            if (document.canTrigger()) {
                DocumentListener listener = mListeners.get(document.getName());
                // A node with no triggering child is started here, so its listener's start still
                // runs before end.
                if (!document.isStarted()) {
                    listener.start(document);
                    document.started();
                }
                listener.end(document);
            }
        }
        // Clears per-element state so the next content opens a new leaf.
        mDeferredName = null;
        mBinary = null;
        mText = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The root is pushed at once instead of being deferred, so it is always a parent.
        if (mDocument == null) {
            mDocument = parent(name);
            mElementStack.push(mDocument);
        } else {
            if (mDeferredName != null) {
                attachParent(parent(mDeferredName));
            }
            mDeferredName = name;
        }
    }
}
