/*
 * Static helpers for reading and building document trees of ParentNode, TextNode and BinaryNode.
 * The readers turn a leaf into bytes, a string or a stream, with TextNode values encoded as UTF-8,
 * and they find children by name either among direct children or depth-first through a whole
 * subtree. The builders return null instead of a node whenever a name or value is missing or
 * empty. newParent skips null entries, so callers can pass optional elements unconditionally and
 * those elements simply disappear.
 */
package se.melterel.keso.sync.representation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility methods for handling document nodes.
 * 
 * Utility methods must be extremely self contained and free from modifiable
 * state.
 */
public class DocumentUtil {

    public static BinaryNode asBinaryNode(DocumentNode<?> node) {
        // Binary nodes come back as is; any other node is wrapped in a new BinaryNode of its
        // bytes, which are null for a parent.
        return node != null ? node instanceof BinaryNode ? (BinaryNode) node : new BinaryNode(node.getName(), asBytes(node)) : null;
    }

    public static byte[] asBytes(DocumentNode<?> node) {
        // A binary node gives a copy of its window and a text node its UTF-8 bytes; parent nodes
        // and null give null.
        byte[] bytes = null;
        if (node instanceof BinaryNode) {
            bytes = BinaryNode.asBytes((BinaryNode) node);
        } else if (node instanceof TextNode) {
            String string = ((TextNode) node).getValue();
            if (null != string) {
                try {
                    bytes = string.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return bytes;
    }

    public static InputStream asStream(DocumentNode<?> node) {
        byte[] bytes = asBytes(node);
        // Returns null when the node has no byte form, such as a parent.
        if (null != bytes) {
            return new ByteArrayInputStream(bytes);
        }
        return null;
    }

    public static String asString(DocumentNode<?> node) {
        // Text nodes return their stored string as is; parent nodes and null give null.
        if (node instanceof BinaryNode) {
            try {
                // Decodes only the node's window as UTF-8.
                byte[] bytes = asBytes(node);
                return bytes != null ? new String(bytes, "UTF-8") : null;
            } catch (UnsupportedEncodingException e) {
            }
        } else if (node instanceof TextNode) {
            return (String) node.getValue();
        }
        return null;
    }

    public static final String findText(DocumentNode<?> node, Enum<?> name) {
        return findText(node, name.toString());
    }

    private static final String findText(DocumentNode<?> node, String name) {
        // Depth-first, so the first match anywhere below node is read, not only among direct
        // children.
        DocumentNode<?> text = getFirstChild(node, name);
        return asString(text);
    }

    public static DocumentNode<?> getDirectChild(DocumentNode<?> parent, Enum<?> name) {
        return getDirectChild(parent, name.toString());
    }

    private static DocumentNode<?> getDirectChild(DocumentNode<?> parent, String name) {
        // Stops at the first direct child with that name and does not descend further; input that
        // is not a parent gives null.
        DocumentNode<?> node = null;
        if (parent instanceof ParentNode && name != null) {
            Iterator<?> i = ((Collection<?>) ((ParentNode) parent).getValue()).iterator();
            while (i.hasNext() && node == null) {
                @SuppressWarnings("unchecked")
                DocumentNode<Object> next = (DocumentNode<Object>) i.next();
                if (name.equals(next.getName())) {
                    node = next;
                }
            }
        }
        return node;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Iterator<DocumentNode<?>> getDirectChildren(ParentNode parent, Enum<?> name) {
        Iterator iterator = EmptyIterator.INSTANCE;
        // Filters lazily on name(); a null parent or name yields the shared empty iterator.
        if (parent != null && name != null) {
            iterator = new DocumentNodeIterator(name.name(), ((Collection) parent.getValue()).iterator());
        }
        return iterator;
    }

    public static DocumentNode<?> getFirstChild(DocumentNode<?> parent, Enum<?> name) {
        return getFirstChild(parent, name.toString());
    }

    private static DocumentNode<?> getFirstChild(DocumentNode<?> parent, String name) {
        // Preorder search: a non-matching child parent is searched completely before its later
        // siblings, so in an Item holding Meta/Type followed by a direct Type, the Type inside
        // Meta is found.
        DocumentNode<?> node = null;
        if (parent instanceof ParentNode && name != null) {
            Iterator<?> i = ((Collection<?>) ((ParentNode) parent).getValue()).iterator();
            while (node == null && i.hasNext()) {
                @SuppressWarnings("unchecked")
                DocumentNode<?> next = (DocumentNode<?>) i.next();
                if (name.equals(next.getName())) {
                    node = next;
                } else if (next instanceof ParentNode) {
                    // try deep search
                    node = getFirstChild((ParentNode) next, name);
                }
            }
        }
        return node;
    }

    public static final Integer getInteger(DocumentNode<?> node, Enum<?> name) {
        return getInteger(node, name.toString());
    }

    private static final Integer getInteger(DocumentNode<?> node, String name) {
        // Returns null both when the child is absent and when its text is not a decimal int, such
        // as "12a".
        String text = getText(node, name);
        if (text != null) {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int getNumberOfDirectChildren(ParentNode parent, Enum<?> name) {
        // Counts direct children whose name equals name(); a missing child list gives 0.
        int nr = 0;
        if (parent != null && parent.getValue() != null && name != null) {
            final String lookup = name.name();
            for (DocumentNode<?> item : (Collection<DocumentNode<?>>) (Collection) parent.getValue()) {
                if (lookup.equals(item.getName())) {
                    ++nr;
                }
            }
        }
        return nr;
    }

    public static int getSizeInBytes(DocumentNode<?> node) {
        // Binary size is the window count and text is measured in UTF-8, so "é" counts 2 bytes;
        // parents and null give 0.
        int size = 0;
        if (node instanceof BinaryNode) {
            size = ((BinaryNode) node).getCount();
        } else if (node instanceof TextNode) {
            String string = ((TextNode) node).getValue();
            if (null == string) {
                size = 0;
            } else {
                try {
                    size = string.getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return size;
    }

    public static final String getText(DocumentNode<?> parent, Enum<?> name) {
        return getText(parent, name.toString());
    }

    private static final String getText(DocumentNode<?> parent, String name) {
        String result = null;
        // For a parent, reads its direct child called name; for a leaf, reads the leaf itself only
        // if its own name matches.
        if (parent instanceof ParentNode) {
            parent = getDirectChild((ParentNode) parent, name);
        } else if (parent == null || !parent.getName().equals(name)) {
            parent = null;
        }
        if (parent != null) {
            result = asString(parent);
        }
        return result;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static BinaryNode newBinary(Enum<?> name, BinaryNode value) {
        return new BinaryNode(name, value);
    }

    public static BinaryNode newBinary(final Enum<?> name, final byte[] value) {
        return newBinary(name.toString(), value);
    }

    private static BinaryNode newBinary(final String name, final byte[] value) {
        BinaryNode node = null;
        // A null or zero-length array yields null, so an empty Data element is left out.
        if (name != null && value != null && value.length > 0) {
            node = new BinaryNode(name, value);
        }
        return node;
    }

    public static ParentNode newFlag(Enum<?> name, boolean value) {
        return newFlag(name.toString(), value);
    }

    private static ParentNode newFlag(String name, boolean value) {
        ParentNode node = null;
        // A flag is an element with no children that exists only when value is true; false returns
        // null, which newParent drops.
        if (name != null && value) {
            node = new ParentNode(name);
        }
        return node;
    }

    public static ParentNode newParent(Enum<?> name, Object... content) {
        return newParent(name.toString(), content);
    }

    /**
     * content is read as a sequence: a String or Enum name followed by a String or Number becomes
     * a text child, a DocumentNode is appended as is, and anything else, including null, is
     * skipped. A name followed by null or another type is skipped together with that value, so
     * (Last, null, Next, "5") gives only Next=5. Empty content returns null.
     */
    private static ParentNode newParent(String name, Object... content) {
        ParentNode node = null;
        if (content != null && content.length > 0) {
            node = new ParentNode(name);
            int i = 0;
            while (i < content.length && node != null) {
                if (content[i] instanceof String || content[i] instanceof Enum) {
                    String childName = content[i++].toString();
                    String value = null;
                    if (content[i] instanceof String) {
                        value = (String) content[i++];
                    } else if (content[i] instanceof Number) {
                        value = String.valueOf(content[i++]);
                    } else {
                        ++i;
                        continue;
                    }
                    node.append(newText(childName, value));
                } else if (content[i] instanceof DocumentNode) {
                    node.append((DocumentNode<?>) content[i++]);
                } else {
                    ++i;
                }
            }
        }
        return node;
    }

    public static TextNode newText(Enum<?> name, String value) {
        return newText(name.toString(), value);
    }

    private static TextNode newText(String name, String value) {
        TextNode node = null;
        // A null name or value gives null, which newParent leaves out.
        if (name != null && value != null) {
            node = new TextNode(name, value);
        }
        return node;
    }
}
