/*
 * Collects the fragments of one incoming item into a byte buffer and presents the result as an
 * Item whose data is a binary node over that buffer. append checks each fragment's id and length
 * against the declared total size, grows the buffer and copies the bytes; verify is called once
 * the last fragment is in to check that exactly totalSize bytes arrived.
 */
package se.melterel.keso.sync.store;

import java.util.Arrays;

import se.melterel.keso.sync.protocol.SyncMLAttributes;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;

public class RxItemImpl implements Item {
	
	private String id;
	private final int totalSize;
	private byte[] buffer;
	private int offset;
	private String mimeType;
	private String parentId;
	private DocumentNode<?> data;
	private boolean moreData;
	private boolean first;
	
	public RxItemImpl(String id, String parentId, String mimeType, int totalSize) {
		this.id = id;
		this.parentId = parentId;
		this.mimeType = mimeType;
		this.totalSize = totalSize;
		buffer = new byte[0];
		offset = 0;
		// The data node wraps the current buffer, so it is rebuilt whenever ensureCapacity
		// replaces the array.
		data = DocumentUtil.newBinary(SyncMLAttributes.Data, buffer);
		moreData = true;
		first = true;
	}

	public RxItemImpl(Item item) {
		this(item.getId(), item.getParentId(), item.getMimeType(), item.getTotalSize());
		setMoreData(item.isMoreData());
		setFirst(item.isFirst());
	}

	public void append(Item fragment) throws StoreException {
		// A null id accepts fragments with any id.
		if (id != null && !id.equals(fragment.getId())) {
			throw new StoreException.LargeObjectInterruptedException("stored id=" + id + "; received id=" + fragment.getId());
		}
		byte[] value = DocumentUtil.asBytes(fragment.getData());
		if (value != null) {
			// Rejects overflow before copying; with totalSize 100 and offset 80, a 30 byte
			// fragment throws since only 20 remain.
			if (value.length > totalSize - offset) {
				throw new StoreException.InvalidSizeException(id + " (offset=" + offset + ", length=" + value.length + "; expected=" + totalSize + ")");
			}
			try {
				ensureCapacity(offset + value.length);
				System.arraycopy(value, 0, buffer, offset, value.length);
				offset += value.length;
				// A fragment that claims to be the last must complete the item.
				if (!fragment.isMoreData() && totalSize > offset) {
					throw new StoreException.InvalidSizeException(id + " (offset=" + offset + ", length=" + value.length + "; expected=" + totalSize + ")");
				}
				setMoreData(fragment.isMoreData());
				setFirst(fragment.isFirst());
			} catch (IndexOutOfBoundsException e) {
				throw new StoreException.InvalidSizeException(id + " (offset=" + offset + ", length=" + value.length + "; expected=" + totalSize + ")");
			}
		}
	}

	private void ensureCapacity(int required) {
		if (required > buffer.length) {
			// Doubles the buffer but never past totalSize, and never below what is needed; with
			// totalSize 100, requests of 40, 70 and 100 give capacities 40, 80 and 100. Since the
			// check above keeps required within totalSize, the buffer ends exactly totalSize long.
			int capacity = Math.max(required, (int) Math.min((long) totalSize, 2L * buffer.length));
			buffer = Arrays.copyOf(buffer, capacity);
			data = DocumentUtil.newBinary(SyncMLAttributes.Data, buffer);
		}
	}

	public int available() {
		return totalSize - offset;
	}

	@Override
	public DocumentNode<?> getData() {
		return data;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public int getSize() {
		return totalSize;
	}

	@Override
	public int getTotalSize() {
		return totalSize;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public boolean isFirst() {
		return first;
	}

	@Override
	public boolean isMoreData() {
		return moreData;
	}
	
	protected void setFirst(boolean value) {
		first = value;
	}

	protected void setMoreData(boolean value) {
		moreData = value;
	}

	public void verify() throws StoreException.InvalidSizeException {
		if (offset != totalSize) {
			throw new StoreException.InvalidSizeException(id);
		}
	}
	
}
