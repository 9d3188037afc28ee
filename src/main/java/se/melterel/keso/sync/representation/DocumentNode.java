package se.melterel.keso.sync.representation;

/**
 * A named node of a document tree. The value is a String for text, a byte array for binary
 * content and the list of children for a parent.
 */
public abstract class DocumentNode<T> {

    protected String name;

    protected T value;

    /**
     * No argument constructor for parser libraries (SAX).
     */
    public DocumentNode() {
    }

    public DocumentNode(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
