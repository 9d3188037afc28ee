/*
 * Wraps a store so outgoing items are handed out in chunks of at most maxSize bytes and incoming
 * chunks are reassembled before reaching the wrapped store mStore. first and resume reset the
 * outgoing state and pick which mStore call fetches the next whole item; next keeps slicing the
 * current item until it runs out. insert and update gather fragments in mReceiving until one
 * arrives without more data, then verify the total size and pass the whole item on. Fragments of
 * only one incoming item are held at a time.
 */
package se.melterel.keso.sync.store;

public class ChunkedTransferItemStore extends StoreWrapper<Item> {

	private boolean mFirst;
	private RxItemImpl mReceiving;
	private boolean mResume;
	private TxItemImpl mSending;
	
	public ChunkedTransferItemStore(Store<Item> store) {
		super(store);
	}

	@Override
	public Item first(int maxSize, boolean metaOnly) throws StoreException {
		mFirst = true;
		mResume = false;
		mSending = null;
		return item(maxSize, metaOnly);
	}

	@Override
	public String insert(Item item) throws StoreException.InvalidSizeException,
			StoreException.LargeObjectInterruptedException, StoreException {
		if (mReceiving == null) {
			mReceiving = new RxItemImpl(item);
		}
		try {
			mReceiving.append(item);
		} catch (StoreException e) {
			// Drop the partial item so the next fragment starts a fresh buffer instead of
			// appending to a broken one.
			mReceiving = null;
			throw e;
		}
		if (!item.isMoreData()) {
			mReceiving.verify();
			try {
				return mStore.insert(mReceiving);
			} finally {
				// Cleared in finally so a failing mStore call still leaves the store ready for a
				// new item.
				mReceiving = null;
			}
		}
		// Null signals that more fragments are still expected.
		return null;
	}

	protected Item item(int maxSize, boolean metaOnly) throws StoreException {
		Item result = null;
		if (mSending != null) {
			// Advance past the chunk sent last time; with 250 bytes and maxSize 100 the offsets go
			// 0, 100, 200 (count 50, no more data), then 250 gives count 0 and the next whole item
			// is fetched.
			mSending.setOffset(mSending.getOffset() + mSending.getCount());
			mSending.setAvailable(maxSize);
			mSending.setFirst(false);
			if (mSending.getCount() > 0) {
				result = mSending;
			} else {
				mSending = null;
			}
		}
		if (result == null) {
			// The maxSize limit is applied here by TxItemImpl, not by the wrapped store.
			result = mFirst ? mStore.first(-1, metaOnly) : mResume ? mStore.resume(-1, metaOnly) : mStore.next(-1, metaOnly);
			// Clear both flags so later calls fall through to mStore.next.
			mResume = false;
			mFirst = false;
			if (result != null) {
				if (result.isDeleted()) {
					// Deleted items are passed on as they are, without chunking.
					return result;
				} else {
					mSending = new TxItemImpl(result);
					mSending.setAvailable(maxSize);
					result = mSending;
				}
			}
		}
		return result;
	}

	@Override
	public Item next(int maxSize, boolean metaOnly) throws StoreException {
		return item(maxSize, metaOnly);
	}

	@Override
	public Item resume(int maxSize, boolean metaOnly) throws StoreException {
		mResume = true;
		mFirst = false;
		mSending = null;
		return item(maxSize, metaOnly);
	}

	@Override
	public void update(Item item) throws StoreException.NoSuchItemException, StoreException.InvalidSizeException,
			StoreException.LargeObjectInterruptedException, StoreException {
		if (mReceiving == null) {
			mReceiving = new RxItemImpl(item);
		}
		try {
			mReceiving.append(item);
		} catch (StoreException e) {
			mReceiving = null;
			throw e;
		}
		if (!item.isMoreData()) {
			mReceiving.verify();
			try {
				mStore.update(mReceiving);
			} finally {
				mReceiving = null;
			}
		}
	}

}
