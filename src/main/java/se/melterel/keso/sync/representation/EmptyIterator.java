/*
 * An iterator with no elements. One shared instance suffices because it keeps no state.
 */
package se.melterel.keso.sync.representation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 */
/* package private */class EmptyIterator implements Iterator<Object> {

    public static final EmptyIterator INSTANCE = new EmptyIterator();

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        // No element was ever returned, so there is nothing to remove.
        throw new IllegalStateException();
    }
}
