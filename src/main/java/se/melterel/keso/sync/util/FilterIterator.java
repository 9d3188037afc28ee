package se.melterel.keso.sync.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of a wrapped iterator for which include returns true. It reads ahead
 * by one element to answer hasNext.
 */
public abstract class FilterIterator <IteratedType> implements Iterator <IteratedType> {
	
	private boolean hasNext;
	
	private IteratedType next;
	
	private Iterator <IteratedType> it;
	
	public FilterIterator(Iterator <IteratedType> it) {
		if (it == null) throw new IllegalArgumentException();
		this.it = it;
	}
	
	/* @see java.util.Iterator#hasNext() */
	public boolean hasNext() {
		// The element found by step is cached, so repeated hasNext calls do not advance the
		// wrapped iterator.
		if (hasNext) return true;
		return step();
	}
	
	/**
	 * Test an element
	 * 
	 * @param element element to test
	 * @return true if element is to be included, false otherwise
	 */
	protected abstract boolean include(IteratedType element);

	/* @see java.util.Iterator#next() */
	public IteratedType next() {
		if (!hasNext) {
			if (!step()) throw new NoSuchElementException();
		}
		
		// Clearing the flag makes the next hasNext or next call step forward again.
		hasNext = false;
		return next;
	}
	
	/* @see java.util.Iterator#remove() */
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Step forward to the next included element
	 * 
	 * @return true if an included element was found
	 */
	protected boolean step() {
		IteratedType item;
		
		hasNext = false;
		
		while (it.hasNext() && !hasNext) {
			item = it.next();
			if (include(item)) {
				hasNext = true;
				next = item;
			}
		}
		
		return hasNext;
	}
}
