package se.melterel.keso.sync.representation;

/**
 * A document node holding character content.
 */
public class TextNode extends DocumentNode<String> {

    public TextNode(String name) {
        super(name, null);
    }

    public TextNode(String name, String value) {
        super(name, value);
    }

    /**
     * Adds characters to the value; SAX may deliver the text of one element in several chunks.
     */
    public void append(char[] ch, int start, int length) {
        String text = new String(ch, start, length);
        setValue(getValue() == null ? text : getValue() + text);
    }

    @Override
    public String toString() {
        return '<' + getName() + '>' + getValue() + "</" + getName() + '>';
    }
}
