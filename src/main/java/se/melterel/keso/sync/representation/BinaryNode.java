/*
 * Holds binary element content as a window of offset and count over a byte array, so a node can
 * describe part of a larger buffer. Readers copy just the window out through asBytes. append grows
 * the content by allocating a fresh array that starts at offset 0.
 */
package se.melterel.keso.sync.representation;

import java.io.UnsupportedEncodingException;

/**
 * Represents a binary document node containing binary content.
 * 
 * This class is not intended to be subclassed.
 */
public class BinaryNode extends DocumentNode<byte[]> {

    protected static final byte[] ZERO = new byte[0];

    /**
     * Start of this node's bytes inside the value array; append resets it to 0.
     */
    private int                    offset;
    /**
     * Number of bytes in the window, which can be less than the array length.
     */
    private int                    count;

    
    /**
     * No argument constructor for parser libraries (SAX).
     */
    public BinaryNode() {
    }
    
    public BinaryNode(Enum<?> name) {
        this(name.name());
    }

    public BinaryNode(Enum<?> name, BinaryNode value) {
        this(name.toString(), value);
    }

    public BinaryNode(Enum<?> name, byte[] data) {
        this(name.toString(), data);
    }

    public BinaryNode(Enum<?> name, byte[] value, int offset, int count) {
        this(name.toString(), value, offset, count);
    }

    public BinaryNode(final String name) {
        super(name, null);
    }

    public BinaryNode(final String name, final BinaryNode value) {
        // Takes over the other node's array, offset and count, so its window is kept rather than
        // widened to the whole array; value must not be null.
        this(name, value.value, value.offset, value.count);
    }

    public BinaryNode(final String name, final byte[] data) {
        // A null array gives count 0.
        this(name, data, 0, data != null ? data.length : 0);
    }

    public BinaryNode(final String name, final byte[] data, final int offset, final int count) {
        super(name, data);
        this.offset = offset;
        this.count = count;
    }


    /**
     * Copies just the window: for an array of 10, offset 4 and count 6, it returns the 6 bytes
     * from index 4, and the length is clipped to what lies after offset. When count exceeds the
     * array length, the backing array itself is returned uncopied; a null node or array gives
     * null.
     */
    protected static byte[] asBytes(BinaryNode binary) {
        byte[] bytes = null;
        if (null != binary && null != (bytes = binary.getValue()) && binary.count <= bytes.length) {
            final int count = Math.min(binary.count, bytes.length - binary.offset);
            final byte[] copy = new byte[count];
            System.arraycopy(bytes, binary.offset, copy, 0, count);
            return copy;
        }
        return bytes;
    }

    /**
     * Allocates old count plus count bytes, copies the old window to the start and the new bytes
     * after it, then resets offset to 0. For example, a window at offset 2 with count 3 plus 4
     * appended bytes gives a 7-byte array with count 7. A zero or negative count, or null data,
     * changes nothing.
     */
    public void append(final byte[] data, final int offset, final int count) {
        if (count > 0 && data != null) {
            byte[] old = getValue();
            final byte[] tmp;
            int targetOffset;
            if (old == null) {
                targetOffset = 0;
                tmp = new byte[count];
            } else {
                targetOffset = this.count;
                tmp = new byte[this.count + count];
                System.arraycopy(old, this.offset, tmp, 0, this.count);
            }
            this.offset = 0;
            this.count += count;
            System.arraycopy(data, offset, tmp, targetOffset, count);
            setValue(tmp);
        }
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder().append("<").append(getName());
        if (getValue() != null) {
            sb.append(">");
            try {
                // Decodes only the window, not the whole backing array.
                sb.append(new String(asBytes(this), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
            }
            sb.append("</").append(getName()).append(">");
        } else {
            sb.append("/>");
        }
        return sb.toString();
    }
}
