/*
 * Narrows a node iterator to the nodes whose name equals the given one; include decides for each
 * node.
 */
package se.melterel.keso.sync.representation;

import java.util.Iterator;

import se.melterel.keso.sync.util.FilterIterator;

/**
 * Iterates over the nodes with the given name.
 */
public class DocumentNodeIterator extends FilterIterator<DocumentNode<?>> {

    private final String name;

    public DocumentNodeIterator(String name, Iterator<DocumentNode<?>> nodes) {
        super(nodes);
        this.name = name;
    }

    @Override
    protected boolean include(DocumentNode<?> element) {
        // A node with a null name is never included, while a null filter name throws
        // NullPointerException here.
        return name.equals(element.getName());
    }
}
