package zaldero.rpc;

import java.util.Iterator;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

/**
 * Yields the items of a data source one by one, for a full or a delta enumeration.
 */
public interface IItemIterator extends Iterator<IItem> {

	/** Releases the cursors or other resources the iterator holds. */
	void close();

	/** Makes the enumeration's changes permanent (e.g. stores the new hashes); false on failure. */
	boolean commit();

	/** Sets the content type the following items are encoded as. */
	void type(ICTType ctType);
}
