package se.melterel.keso.sync.store;

import se.melterel.keso.sync.protocol.SyncMLAttributes;
import se.melterel.keso.sync.representation.BinaryNode;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;

/**
 * An item backed by a byte array, i.e., a byte array is retrieved from the source item and
 * the item is presented using a wrapper around this data.
 */
public class TxItemImpl implements Item {
	
	private boolean moreData;		// true when an item contains more data. Set by #setAvailable(int).						
	private String parentId;		// parent id
	private String id;
	private boolean first;
	private boolean deleted;
	private byte[] buffer;
	private String mimeType;
	private int offset;
	private int count;

	/**
	 * Creates a deletion marker with no data. An id is required.
	 */
	public TxItemImpl(String id) {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		this.id = id;
		first = true;
		deleted = true;
	}
	
	public TxItemImpl(String id, String type, byte[] data) {
		setId(id);
		first = true;
		buffer = data;
		mimeType = type;
		offset = 0;
		count = (buffer != null) ? buffer.length : 0;
		deleted = false;
	}

	/**
	 * Create a TX item from a source item, e.g., from a Store#first/next/resume.
	 */
	public TxItemImpl(Item item) {
		this(item.getId(), item.getMimeType(), DocumentUtil.asBytes(item.getData()));
		setParentId(item.getParentId());
		setFirst(item.isFirst());
		setDeleted(item.isDeleted());
	}

	public int getCount() {
		return count;
	}
	
	@Override
	public DocumentNode<?> getData() {
		// Returns only the current chunk [offset, offset + count) of the full buffer.
		return new BinaryNode(SyncMLAttributes.Data, buffer, offset, count);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public int getOffset() {
		return offset;
	}
	
	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public int getSize() {
		// The size of the current chunk. getTotalSize gives the whole length.
		return count;
	}

	@Override
	public int getTotalSize() {
		return (buffer != null) ? buffer.length : 0;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public boolean isFirst() {
		return first;
	}

	@Override
	public boolean isMoreData() {
		return moreData;
	}
	
	/**
	 * Make available up to maxSize number of bytes for transport.
	 * 
	 * @param maxSize The number of bytes that should be made available.
	 * 
	 * @throws IllegalArgumentException If maxSize is less than one (1).
	 */
	public void setAvailable(int maxSize) {
		if (maxSize < 1) {
			throw new IllegalArgumentException("#setAvailable(" + maxSize + "), available < 1");
		}
		// With a total of 1000, offset 600 and maxSize 300, count is 300 and moreData is true. At
		// offset 900, count is 100 and moreData is false.
		int available = getTotalSize() - offset;
		count = Math.min(maxSize, available);
		moreData = count < available;		
	}

	public void setDeleted(boolean value) {
		deleted = value;
	}

	public void setFirst(boolean value) {
		first = value;
	}

	public void setId(String value) {
		id = value;
	}

	public void setOffset(int value) {
		// An offset equal to the total length is allowed. setAvailable then gives count 0, which
		// ends the item in the chunking store.
		if (value > getTotalSize() || value < 0) {
			throw new IllegalArgumentException();
		}
		offset = value;
	}
	
	public void setParentId(String value) {
		parentId = value;
	}

}
