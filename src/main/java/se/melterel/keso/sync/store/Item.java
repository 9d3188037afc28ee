package se.melterel.keso.sync.store;

import se.melterel.keso.sync.representation.DocumentNode;

/**
 * An item sent to or received from a server, possibly one chunk of a large object.
 */
public interface Item {

	DocumentNode<?> getData();

	String getId();

	String getMimeType();

	String getParentId();

	/**
	 * @return the size of the data of this chunk
	 */
	int getSize();

	/**
	 * @return the size of the whole item
	 */
	int getTotalSize();

	boolean isDeleted();

	boolean isFirst();

	boolean isMoreData();
}
