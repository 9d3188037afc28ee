package se.melterel.keso.sync.representation;

/**
 * Receives the parent elements registered under its name while a document is read.
 */
public interface DocumentListener {

    void start(ParentNode node);

    void end(ParentNode node);
}
