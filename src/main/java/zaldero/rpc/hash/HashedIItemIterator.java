/*
 * Walks the items of a wrapped IDataSource in one of three modes. A full read returns every item.
 * A partial delta, for sources that repeat modifications, drops items the strategy reports
 * unchanged and marks reported deletions. A complete delta merges the source's items against a
 * cursor of stored hashes sorted by id, creating deletion items for hashes that no longer have a
 * matching item. Every non-deleted item handed out by next() is hashed, and commit() commits the
 * strategy before the wrapped source.
 */
package zaldero.rpc.hash;

import android.database.Cursor;
import android.os.RemoteException;

import sync.service.log.Log;
import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

import zaldero.rpc.IItemIterator;
import zaldero.rpc.contacts.PathComparator;

public class HashedIItemIterator implements IItemIterator {
	
	protected final String TAG = getClass().getSimpleName();
	
	protected final IDataSource dataSource;
	protected final HashStrategy strategy;
	protected final boolean delta;
	protected final boolean repeatsModifications;
	protected final long databaseId;

	/**
	 * An item already read from the source but held back while a created deletion is returned; the
	 * next fill() uses it instead of reading again.
	 */
	protected IItem stored;
	protected IItem next;
	/**
	 * False until the wrapped source's first() has been called; every later read uses next().
	 */
	protected boolean first;
	/**
	 * Opened only for a complete delta; columns 2 and 3 hold the item id and the stored hash.
	 */
	protected Cursor hashes;
	/**
	 * Whether hashes currently points at a row; it becomes false when no hashes are stored or once
	 * the cursor passes its end.
	 */
	protected boolean hashesOk;
	protected ICTType mCTType;

	public HashedIItemIterator(IDataSource dataSource, HashStrategy strategy, boolean delta,
			boolean repeatsModifications, long databaseId) {
		if (dataSource == null || strategy == null) {
			throw new NullPointerException();
		}
		this.dataSource = dataSource;
		this.strategy = strategy;
		this.delta = delta;
		this.repeatsModifications = repeatsModifications;
		this.databaseId = databaseId;
		if (delta && !repeatsModifications) {
			hashes = strategy.list(databaseId);
			hashesOk = hashes.moveToFirst();
		}
	}

	@Override
	public void close() {
		Log.debug(TAG, "Closing Cursors and HashStrategy");
		if (hashes != null) {
			hashes.close();
		}
		strategy.close();
	}

	@Override
	public boolean commit() {
		Log.debug(TAG, "Committing hashed changelog for " + databaseId);
		// The second argument is false only for a partial delta.
		strategy.commit(databaseId, !repeatsModifications || !delta);
		try {
			// A RemoteException yields false even though the strategy commit above has already
			// been made.
			return dataSource.commit();
		} catch (RemoteException e) {
			Log.warn(TAG, "Error committing wrapped DataSource", e);
		}
		return false;
	}

	@Override
	public void type(ICTType c) {
		mCTType = c;
	}
	
	@Override
	public boolean hasNext() {
		if (next == null) {
			next = fill();
		}
		return next != null;
	}

	@Override
	public IItem next() {
		if (next == null) {
			next = fill();
		}
		IItem n = next;
		next = null;
		// Deletions are not hashed. Any other item counts as hashed as soon as it is handed out
		// here.
		if (n != null && !n.delete) {
			strategy.hash(databaseId, n.id, n.data);
		}
		return n;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * RemoteException is wrapped in IllegalStateException because the Iterator methods cannot
	 * throw checked exceptions; HashedDataSource turns it back into a RemoteException.
	 */
	protected IItem fill() {
		IItem item = null;
		try {
			if (delta) {
				if (repeatsModifications) {
					item = partial();
				} else {
					item = complete();
				}
			} else {
				Log.debug(TAG, "Reading item from wrapped DataSource");
				if (first) { // not using next.first
					item = dataSource.next(mCTType, -1);
				} else {
					item = dataSource.first(mCTType, -1, delta);
				}
				// TODO remove somehow!
				first = true;
			}
		} catch (RemoteException e) {
			Log.warn(TAG, "Error loading next IItem", e);
			throw new IllegalStateException("Error loading next IItem", e);
		}
		return item;
	}

	protected IItem partial() throws RemoteException {
		IItem item = null;
		if (stored == null) {
			if (first) {
				item = dataSource.next(mCTType, -1);
			} else {
				item = dataSource.first(mCTType, -1, delta);
			}
		} else {
			item = stored;
		}
		first = true;
		stored = null;

		// Items for which markIfUnchanged reports true are skipped, and each skip reads one more
		// item. Deletions from the source stop the loop.
		while (item != null && !item.delete
				&& strategy.markIfUnchanged(databaseId, item.id, item.data)) {
			Log.debug(TAG, "[P] Item, id=" + item.id
					+ ", unchanged since last synchronization");
			item = dataSource.next(mCTType, -1);
		}
		if (item != null && item.delete) {
			Log.debug(TAG, "[P] " + item.id
					+ " is deleted since last synchronization");
			strategy.markDeleted(databaseId, item.id);
		}
		return item;
	}

	protected IItem complete() throws RemoteException {
		IItem item = null;
		IItem returned = null;
		if (stored == null) {
			if (first) {
				item = dataSource.next(mCTType, -1);
			} else {
				item = dataSource.first(mCTType, -1, delta);
			}
		} else {
			item = stored;
		}
		first = true;
		stored = null;
		// With no hashes left, or none stored, every remaining item counts as new.
		if (!hashesOk) {
			if (item != null) {
				Log.debug(TAG, "[C] No more hashes stored, item " + item.id
						+ " is new since last hash");
			} else {
				Log.debug(TAG,
						"[C] No more hashes stored, no more items available, delta completed");
			}
			return item;
		} else {
			// Merge of two lists that must both be sorted by id in PathComparator's order, SQLite's
			// for _path and _id (hash id in column 2). Example: hashes a,b,d and items a,c,d give b
			// deleted, c new, and a, d skipped if unchanged.
			while (hashesOk) {
				Log.debug(
						TAG,
						"[C] Processing changelog ("
								+ (item == null ? "DataSource exhausted)"
										: "IItem available)"));
				String id = hashes.getString(2);
				if (item != null) {
					int comparison = PathComparator.INSTANCE.compare(id, item.id);
					Log.debug(TAG, "[C] Comparison between hash.path=" + id
							+ " and item.id=" + item.id + " is " + comparison);
					// When the hash matches, the next item is read and the loop advances the hash
					// at its end. When it differs, the hash is advanced here, and the break then
					// skips the second advance.
					if (comparison == 0) {
						String hash = hashes.getString(3);
						if (!strategy.markIfUnchanged(hash, item.data,
								databaseId, item.id)) {
							Log.debug(
									TAG,
									"[C] Hashes for item " + id
											+ " mismatch, item changed (hash="
											+ hash + ")");
							returned = item;
							hashesOk = hashes.moveToNext();
						} else {
							Log.debug(TAG, "[C] Hashes for item " + id
									+ " matches, item not changed (hash=" + hash
									+ ")");
							item = dataSource.next(mCTType, -1);
						}
					} else if (comparison < 0) {
						Log.debug(TAG, "[C] Hash for item " + id + " (hash="
								+ hashes.getString(3)
								+ ") missing, item was deleted since last hash");
						returned = deleted(id);
						hashesOk = hashes.moveToNext();

						// instead of querying the dataSource twice, store the
						// item so it can be returned later on
						Log.debug(TAG,
								"[C] Storing item " + item.id
										+ " until next call to #fill()");

						stored = item;
					} else if (comparison > 0) {
						Log.debug(TAG, "[C] Item " + item.id
								+ " not found in hash, item is new since last hash");
						returned = item;
					}
				} else {
					Log.debug(TAG, "[C] No more items, item " + id + " was deleted since last hash");
					returned = deleted(id);
					hashesOk = hashes.moveToNext();
				}
				if (returned != null) {
					break;
				}
				hashesOk = hashes.moveToNext();
			}
			// Reached when the last hashes all matched unchanged items and the cursor ran out; the
			// item read after them is new.
			if (returned == null && !hashesOk && item != null) {
				Log.debug(TAG, "[C] Hashes exhausted, item " + item.id
						+ " is new");
				returned = item;
			}
		}
		return returned;
	}

	/**
	 * The created deletion carries only the id and flags; its data is left unset.
	 */
	protected IItem deleted(String id) {
		IItem item = new IItem();
		item.moreData = false;
		item.first = true;
		item.delete = true;
		item.id = id;
		return item;
	}

}
