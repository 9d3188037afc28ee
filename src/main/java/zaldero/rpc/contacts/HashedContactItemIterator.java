package zaldero.rpc.contacts;

import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;
import zaldero.rpc.contacts.ContactsContractDataSource.REntity;

/**
 * Implementation of the delta algorithm using a selectable {@link HashStrategy}
 * 
 */
public class HashedContactItemIterator implements ContactEntityIterator {

	protected final String TAG = this.getClass().getSimpleName();

	protected final ContactsHandler handler;
	protected final HashStrategy strategy;
	protected final long databaseId;
	protected final String subDatabaseId;
	protected final boolean delta, repeatsModifications;

	protected ICTType mCTType;

	protected ContactsContractDataSource.REntity next, stored;
	private final ContactEntityIterator iterator;

	private ContactsContractDataSource.ContactsContractEncoder mEncoder;

	protected Cursor hashes;
	protected boolean hashesOk;

	public HashedContactItemIterator(ContactsHandler handler,
			HashStrategy strategy, 
			ContactEntityIterator iterator, boolean delta,
			boolean repeatsModifications, long databaseId,
			String subDatabaseId, ContactsContractEncoder encoder) {

		if (handler == null || strategy == null)
			throw new NullPointerException();

		this.handler = handler;
		this.strategy = strategy;

		this.delta = delta;
		this.repeatsModifications = repeatsModifications;

		this.databaseId = databaseId;
		this.subDatabaseId = subDatabaseId;

		this.iterator = iterator;

		this.mEncoder = encoder;
		// initialize if we are in delta mode and
		// wrapped may not repeated scheduled modification reporting
		if (delta && !repeatsModifications) {
			hashes = strategy.list(databaseId, subDatabaseId);
			hashesOk = hashes.moveToFirst();
		}

	}

	public void close() {
		Log.d(TAG, "Closing Cursors and HashStrategy");
		// clean up cursor and strategy
		if (hashes != null)
			hashes.close();

		strategy.close();

		return;
	}

	public boolean commit() {
		throw new UnsupportedOperationException();
	}

	public boolean commit(String arg0) {
		Log.d(TAG, "Committing hashed changelog for " + databaseId);
		// store all hashes if not changes are repeated
		// or we are not in delta mode
		strategy.commit(databaseId, !repeatsModifications || !delta,
				subDatabaseId);

		try {
			return handler.commit(arg0);
		} catch (RemoteException e) {
			Log.w(TAG, "Error committing wrapped DataSource", e);
			return false;
		}
	}

	public void type(ICTType type) {
		this.mCTType = type;
	}

	/**
	 * partial() reports the end by throwing NoSuchElementException. Catching it here turns that
	 * into false, while next() lets it propagate.
	 */
	public boolean hasNext() {
		if (next == null)
			try {
				next = fill();
			} catch (NoSuchElementException e) {
			}

		return next != null;
	}

	public REntity next() {
		if (next == null)
			next = fill();

		ContactsContractDataSource.REntity item = next;

		next = null;

		// calculate Hash for new next element
		IItem itemFromContact = null;
		// If encoding fails, the entity is still returned but not hashed. Deleted items are never
		// hashed.
		if (item != null) {
			try {
				itemFromContact = mEncoder.encode(item);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (itemFromContact != null && !itemFromContact.delete)
			strategy.hash(databaseId, itemFromContact.id, itemFromContact.data,
					subDatabaseId);

		return item;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	protected REntity fill() throws NoSuchElementException {
		ContactsContractDataSource.REntity n = null;

		try {
			if (delta) {
				if (repeatsModifications)
					n = partial();
				else
					n = complete();
			} else {
				Log.d(TAG, "Reading item from wrapped DataSource");
				if (iterator.hasNext()) {
					n = iterator.next();
				}
			}
		} catch (RemoteException e) {
			// Returning null ends the iteration.
			Log.w(TAG, "Error loading next IItem", e);
		}

		return n;
	}

	/**
	 * The end of the wrapped data is signalled only by NoSuchElementException from
	 * iterator.next(). Items flagged delete are always returned, and their hashes are marked
	 * deleted.
	 */
	protected REntity partial() throws RemoteException, NoSuchElementException {
		ContactsContractDataSource.REntity e;

		// use the stored entity if there is one
		if (stored == null)
			e = iterator.next();
		else
			e = stored;
		stored = null;
		// build iitem to check hashes
		IItem item = mEncoder.encode(e);

		// go until it is time to actually send another item
		// or all items were sent (items with delete flag are always send)
		while (item != null && !item.delete
				&& strategy.markIfUnchanged(databaseId, item.id, item.data,
						subDatabaseId)) {
			Log.d(TAG, "[P] Item, id=" + item.id + ", unchanged since last synchronization");
			// fetch next Entity from wrapped
			e = iterator.next();
			// build next IITem
			item = mEncoder.encode(e);
		}

		if (item != null && item.delete) {
			Log.d(TAG, "[P] " + item.id
					+ " is deleted since last synchronization");
			// item was deleted since last sync

			strategy.markDeleted(databaseId, item.id);
		}

		return e;
	}

	protected REntity complete() throws RemoteException,
			NoSuchElementException {
		// try to read from wrapped DataSource
		ContactsContractDataSource.REntity e;
		IItem item;
		if (stored == null && iterator.hasNext()) {
			e = iterator.next();
			item = mEncoder.encode(e);
		} else if (stored != null) {
			e = stored;
			item = mEncoder.encode(e);
		} else {
			e = null;
			item = null;
		}
		stored = null;

		// check if hashes are available
		if (hashesOk) {
			boolean deletedMarker = false;
			// item to report for this call
			IItem next = null;

			while (hashesOk) {

				Log.d(TAG,
						"[C] Processing changelog ("
								+ (item == null ? "DataSource exhausted)"
										: "IItem available)"));

				// The hash cursor and the wrapped items are merged like two sorted lists, so both
				// must come in PathComparator's order, SQLite's for _path. Column 2 holds the item
				// id and column 3 its stored hash. Example: hashes [a, c] and items [a unchanged, b].
				// Call one skips a and returns b as new, and c stays. Call two has no item left
				// and returns c as deleted. Call three finds hashes done and returns null.
				String itemId = hashes.getString(2);

				// check string format of the first delta item
				// and the path of the hash
				if (item != null) {

					// default scenario
					int comparison = PathComparator.INSTANCE.compare(itemId, item.id);
					Log.d(TAG, "[C] Comparison between hash.path=" + itemId
							+ " and item.id=" + item.id + " is " + comparison);
					if (comparison == 0) {

						// compare hashes
						String hash = hashes.getString(3);
						// mark hash is still valid
						if (strategy.markIfUnchanged(hash, item.data,
								databaseId, item.id, subDatabaseId)) {
							Log.d(TAG, "[C] Hashes for item " + itemId
									+ " matches, item not changed (hash="
									+ hash + ")");
							// first item and hash agree, we need to read
							// another
							// item from wrapped DataSource
							if (iterator.hasNext()) {
								e = iterator.next();
								item = mEncoder.encode(e);
							} else {
								item = null;
								e = null;
							}

							// and proceed with the next hash
							hashesOk = hashes.moveToNext();
							continue;
						} else {
							Log.d(TAG, "[C] Hashes for item " + itemId
									+ " mismatch, item changed (hash=" + hash
									+ ")");
							next = item;
							// hash does not match change will be sent
							// we have to consume element which was not changed
							hashesOk = hashes.moveToNext();
							break;
						}
					} else if (comparison < 0) {
						Log.d(TAG, "[C] Hash for item " + itemId + " (hash="
								+ hashes.getString(3)
								+ ") missing, item was deleted since last hash");
						next = deleted(itemId);
						// read out; we have valid data, but not valid item
						deletedMarker = true;
						// read next hash
						hashesOk = hashes.moveToNext();
						// we have some hashes to read, I store the e for
						// the next fill() call
						Log.d(TAG, "[C] Storing item " + item.id
								+ " until next call to #fill()");
						stored = e;

						break;
					} else if (comparison > 0) {
						Log.d(TAG, "[C] Item " + item.id + " not found in hash, item is new since last hash");
						// the item is new, the hash stays for the next call
						next = item;
						break;
					}

				} else {
					Log.d(TAG, "[C] No more items, item " + itemId + " was deleted since last hash");
					// we have valid hashes, but no items left to read
					deletedMarker = true;
					next = deleted(itemId);
					// we set the cursor to the next element
					hashesOk = hashes.moveToNext();
					// finally stop and return
					break;
				}
			}
			// let us see if we have exhausted the hashes?
			if (!hashesOk && item != null && !deletedMarker) {
				// we have to add any other item and mark it as different
				next = item;
				Log.d(TAG, "[C] Hashes exhausted, item " + item.id + " is new");
			}

			if (deletedMarker) {
				// return a dummy entity carrying the delete marker
				REntityItem dummy = new REntityItem();
				dummy.setParam("_id", next.id);
				dummy.setParam("deleted", 1);
				e = dummy;
			}

		} else {
			// everything is done, no more hashes and elements in data left
			Log.d(TAG, "[C] No more hashes stored, no more items available, delta completed");
		}

		return e;
	}

	protected IItem deleted(String path) {
		IItem x = new IItem();
		x.moreData = false;
		x.first = true;
		x.delete = true;
		x.id = path;
		return x;
	}

	/**
	 * This closes the cursor and the strategy and does not rewind. The iterator cannot be used
	 * afterwards.
	 */
	public void reset() throws RemoteException {
		close();

	}

	public int getType() {
		return iterator.getType();
	}

}
