/*
 * Adapts an IDataSource to the sync engine's Store interface, converting between the engine's Item
 * and the source's IItem in both directions. Outgoing items come through first, resume and next.
 * Unless the source splits large objects itself, each item is fetched whole and handed out in
 * chunks from a TxItemImpl kept across calls, while incoming fragments are collected in an
 * RxItemImpl until the last one arrives. With suspend & resume, items fetched on the buffered path
 * are logged with a CRC, notifyItem marks them received, and a resumed session uses the log to
 * skip items already received and to send deletes for vanished ones. setAnchor must run before
 * getAnchor; commitAnchor and finalNotification persist the outcome through ContentResolver
 * batches.
 */
package zaldero.rpc.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.CRC32;

import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.RxItemImpl;
import se.melterel.keso.sync.store.Store;
import se.melterel.keso.sync.store.StoreException;
import se.melterel.keso.sync.store.TxItemImpl;

import sync.service.log.Log;
import sync.service.provider.Account;
import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

import zaldero.rpc.DbgTool;

/**
 * SyncStore is an implementation of the {@link Store} backed by an {@link IDataSource}.
 * A {@link HashStrategy} is used to keep track of item identifiers exchanged with the server
 * when the data source requires it.
 *
 */
public class SyncStore implements Store<Item> {
	
	/**
	 * A delete is filtered only if a received delete for the same id is logged; a replace only if
	 * a received, non-deleted row has the same id and CRC, so an item whose content changed is
	 * sent again. WHERE_RESUME_REPLACE matches every non-deleted logged row, whether or not it was
	 * received.
	 */
	private static final String WHERE_RESUME_ITEM_DELETE_RECEIVED = "_itemid=? AND _deleted=1 AND _received=1";
	private static final String WHERE_RESUME_ITEM_REPLACE_RECEIVED = "_itemid=? AND _crc=? AND _deleted=0 AND _received=1";
	private static final String WHERE_RESUME_REPLACE = "_deleted=0";
    private static final String TAG = "SyncStore";

	private final IDataSource mDataSource;
	/**
	 * When true, the requested byte count is forwarded to the data source, and items are never
	 * split or assembled here.
	 */
	private boolean mSupportsChunkedTransfers = false;
	private final ContentResolver mContentResolver;
	private final HashStrategy mStrategy;
	private final Uri mDatabaseUri;
	private final Uri mDatabaseUriSelf;
	private final Uri mResumeUri;
	/**
	 * Parsed from the last path segment of the database URI; it keys every resume-log row and
	 * every HashStrategy call.
	 */
	private final long mDatabaseId;

	private boolean mDestroyed;
	private boolean mAnchorSet;
	private String mAnchor;
	private ICTType mCTType;

	/**
	 * The three id flags all need change-log support and a non-null strategy. mUpdateIds is false
	 * whenever mRepeatsModifications is true, and then the strategy is only read in setAnchor and
	 * never marked or committed.
	 */
	private boolean mRequiresSuspendResume;
	private boolean mRequiresIds;
	private boolean mUpdateIds;
	private boolean mRepeatsModifications;
	
	/**
	 * One outgoing item is being chunked and one incoming item assembled at a time; a new fragment
	 * stream always lands in the same mReceived.
	 */
	private TxItemImpl mSending;
	private RxItemImpl mReceived;
	private final CRC32 mCRC32;
	private boolean mResume;
	/**
	 * Ids whose data was checksummed this session. They are compared with the resume log to find
	 * items that vanished while the sync was suspended; mResumeDeleted is filled from that once
	 * and then drained one id per call.
	 */
	private final HashSet<String> mIdentifiers;
	private Queue<String> mResumeDeleted;
	
	/**
	 * Instantiates a new {@link SyncStore} with the given IDataSource.
	 * 
	 * @param dataSource IDataSource providing items and APIs for commit and revert of
	 * potential anchors and/or transactions. The given dataSource will be destroyed.
	 */
	public SyncStore(final IDataSource dataSource,
	        final IDataInformation dataInformation,
			final ContentResolver cr,
			final HashStrategy strategy,
			final Uri databaseUri) {
		// Only the data source is checked here; a null databaseUri fails on the next lines.
		if (dataSource == null)
			throw new IllegalArgumentException();
		mDataSource = dataSource;
		mContentResolver = cr;
		mStrategy = strategy;
		mDatabaseUri = databaseUri;
		// Target for updates to this database's own _suspended and _clientanchor columns.
		mDatabaseUriSelf = mDatabaseUri.buildUpon()
								.appendQueryParameter("self", "true")
								.build();
		mResumeUri = mDatabaseUri.buildUpon()
							.appendPath("sr") // Zaldero Sync Suspend & Resume
							.build();
		mDatabaseId = ContentUris.parseId(mDatabaseUri);
		mCRC32 = new CRC32();
		mIdentifiers = new HashSet<String>();
		// With no data information, every capability flag stays false: no resume log, no id
		// tracking, and chunking done by this class.
		if (dataInformation != null) {
	        mRepeatsModifications = dataInformation.repeatsModifications && dataInformation.supportsChangeLog && strategy != null;
			mUpdateIds = !mRepeatsModifications && dataInformation.requiresIdentifiers && dataInformation.supportsChangeLog && strategy != null;
			mRequiresIds = dataInformation.requiresIdentifiers && dataInformation.supportsChangeLog && strategy != null;
			mSupportsChunkedTransfers = dataInformation.supportsLargeObjectTransfers;
			mRequiresSuspendResume = dataInformation.requiresSuspendResume;
			// Natively chunked items go through the forwarding branch of item, which never writes
			// the resume log, so the two modes are rejected together.
			if (mSupportsChunkedTransfers && mRequiresSuspendResume)
				throw new IllegalArgumentException("Cannot supply suspend-resume functionality when delegating chunked-transfer support");
			if (!mSupportsChunkedTransfers)
                Log.info(TAG, DbgTool.D(dataInformation.uri +
                                " does not support large-object handling, objects will be assembled by the client."));
			if (mRequiresIds)
                Log.info(TAG, DbgTool.D(dataInformation.uri +
                                " requires us to maintain a table of all item identifiers exchanged with the server data source."));
            if (mRepeatsModifications)
                Log.info(TAG, DbgTool.D(dataInformation.uri +
                                " requires us to check all outgoing items to ensure that items are not repeatedly sent."));
		}
	}

	/**
	 * mDestroyed is set only after a successful destroy, so a RemoteException leaves the source to
	 * be destroyed again on a later call.
	 */
	public void destroy() {
		synchronized (this) {
			if (!mDestroyed) {
				try {
					mDataSource.destroy();
					mDestroyed = true;
				} catch (RemoteException e) {
					Log.warn(TAG, "Error destroying data source", e);
				}
			}
		}
	}
	
	public long getDatabaseId() {
		return mDatabaseId;
	}
	
	public Uri getDatabaseUri() {
		return mDatabaseUri;
	}

	/**
	 * first and resume both write _suspended = 1 and fetch the first item; only resume turns on
	 * filtering against the resume log. end writes 2 and finalNotification writes 3.
	 */
	@Override
	public Item first(final int aAvailable, final boolean modifiedSinceLastSave) throws StoreException {
		mResume = false;
		setSuspendedState(1);
		return item(aAvailable, true, modifiedSinceLastSave);
	}
	
	@Override
	public Item resume(final int aAvailable, final boolean modifiedSinceLastSave) throws StoreException {
		mResume = true;
		setSuspendedState(1);
		return item(aAvailable, true, modifiedSinceLastSave);
	}
	
	@Override
	public Item next(final int aAvailable, final boolean modifiedSinceLastSave) throws StoreException {
		return item(aAvailable, false, modifiedSinceLastSave);
	}

	@Override
	public void end(boolean success) throws StoreException {
		setSuspendedState(2);
	}

	/**
	 * A no-op unless suspend & resume is required; the number of updated rows is not checked.
	 */
	protected void setSuspendedState(final int state) {
		if (mRequiresSuspendResume) {
			final ContentValues cv = new ContentValues();
			cv.put("_suspended", Integer.valueOf(state));
			mContentResolver.update(mDatabaseUriSelf, cv, null, null);
		}
	}
	
	/**
	 * Uses the buffered path when the source cannot chunk and a byte count other than -1 is given.
	 * Otherwise the count goes straight to the data source and nothing is logged or kept in
	 * mSending.
	 */
	protected Item item(final int aAvailable,
					    final boolean first,
					    final boolean modifiedSinceLastSave) throws StoreException {
		try {
        	if (!mSupportsChunkedTransfers && aAvailable != -1) {
			    Log.debug(TAG, DbgTool.D("Request for item (available=" + aAvailable + " bytes)"));
				Item retVal = null;
				if (mSending != null) {
					// Fetch next bulk of this item
					mSending.setOffset(mSending.getOffset() + mSending.getCount());
					mSending.setAvailable(aAvailable);
					mSending.setFirst(false); // Never LargeObjectTransfer#TYPE_DATA_FIRST
					// A count of zero means the item is used up; mSending is dropped and the same
					// call goes on to fetch a new item, so the caller never gets an empty chunk.
					if (mSending.getCount() > 0) {
				        Log.debug(TAG, DbgTool.D("Continuing item (id=" + mSending.getId() + "), sending " +
				                " " + mSending.getCount() + " bytes of " + mSending.getTotalSize() + " bytes"));
						retVal = mSending;
					} else {
                        Log.debug(TAG, DbgTool.D("Item sent, discarding item (id=" + mSending.getId() + ")"));
						mSending = null;
					}
				}
				if (retVal == null) {
				    Log.debug(TAG, DbgTool.D("Fetching item from IDataSource"));
					IItem src;
					// -1 asks the source for the whole item, because it is split locally.
					if (first)
						src = mDataSource.first(mCTType, -1, modifiedSinceLastSave);
					else
						src = mDataSource.next(mCTType, -1);
					// The CRC is taken before filtering, and crc also records the id, so filtered
					// items still count as present and are not later mistaken for deletions.
					long crc = crc(src);
					// Each skipped item is replaced by its successor with a fresh CRC until an
					// unfiltered item or the end of the source is reached.
					if (mRequiresSuspendResume && mResume) {
						// Skip items already transmitted in this resumed session
						while (src != null
								&& isFilteredInResumedSession(src, crc)) {
						    Log.debug(TAG, DbgTool.D("Item filtered by Suspend & Resume log (id=" + src.id + ")"));
							// Continue with the next item and get a CRC to log
							src = mDataSource.next(mCTType, -1);
							crc = crc(src);
						}
					}
					// Did we find an item to transmit?
					if (src != null) {
						// Logged with _received = 0 before it is handed out, in fresh and resumed
						// sessions alike; notifyItem later sets it to 1.
						if (mRequiresSuspendResume)
							resumeLog(src, crc);
						retVal = toItem(src);
					}
					if (retVal != null) {
						// Deletes carry no data, so they are returned without becoming mSending.
						if (retVal.isDeleted()) {
					        Log.debug(TAG, DbgTool.D("Item is a delete operation (id=" + retVal.getId() + ")"));
							return retVal;
						}
						// The wrapper is kept so that later next calls continue it through the
						// mSending branch above.
						mSending = new TxItemImpl(retVal);
						mSending.setAvailable(aAvailable);
						retVal = mSending;
		                Log.debug(TAG, DbgTool.D("Item is an update/insert operation (id=" + retVal.getId() + "), " +
	                                "size=" + retVal.getTotalSize() + " bytes, sending " + retVal.getSize() + " bytes"));
					} else if (!modifiedSinceLastSave && mResume) {
						if (mResumeDeleted == null) {
							mResumeDeleted = new LinkedList<String>();
							final Cursor cursor = mContentResolver.query(Account.SuspendResume.CONTENT_URI,
																		 new String[]{ "_itemid" },
																		 WHERE_RESUME_REPLACE + " AND _databaseid=?",
																		 new String[] { String.valueOf(mDatabaseId) }, null);
							try {
								while (cursor.moveToNext()) {
									String id = cursor.getString(0);
									// Logged items not delivered again by the data source in this
									// session (listed in mIdentifiers) have been deleted
									if (!mIdentifiers.contains(id))
										mResumeDeleted.add(id);
								}
							} finally {
								cursor.close();
							}
		                    Log.debug(TAG, DbgTool.D("Found " + mResumeDeleted.size() + " items deleted " +
									"since the suspended slow-sync was resumed (" + mResumeDeleted + ")"));
						}
						retVal = toItem(mResumeDeleted.poll());
					}
				}
				return retVal;
			} else {
		        // This branch also serves a -1 count when the source cannot chunk; the source
		        // answers directly and no state is kept.
		        Log.debug(TAG, DbgTool.D("Request for item (available=" + aAvailable + " bytes, chunked=" + mSupportsChunkedTransfers + ") dispatched to IDataSource"));
				// Large-object support is natively supported by the data source
				return toItem(first ? mDataSource.first(mCTType, aAvailable, modifiedSinceLastSave) :
					  mDataSource.next(mCTType, aAvailable));
			}
		} catch (RemoteException e) {
			// Remote failures reach the engine as StoreException.
			Log.warn(TAG, DbgTool.D("available=" + aAvailable + ", modified=" + modifiedSinceLastSave), e);
			throw new StoreException(e);
		}
	}

	/**
	 * Inserts a new row on every call, keyed by database and item id; deletes and items without
	 * data are stored with CRC 0.
	 */
	protected void resumeLog(final IItem item, final long crc) {
		if (mRequiresSuspendResume &&
			item != null) {
			final ContentValues cv = new ContentValues();
			cv.put("_databaseid", Long.valueOf(mDatabaseId));
			cv.put("_itemid", item.id);
			cv.put("_deleted", Long.valueOf(item.delete ? 1 : 0));
			cv.put("_received", Integer.valueOf(0));
			cv.put("_crc", Long.valueOf(crc));
		    Log.debug(TAG, DbgTool.D("Logged item in resume log, uri=" + mContentResolver.insert(Account.SuspendResume.CONTENT_URI, cv)));
		}
	}
	
	/**
	 * Retrives the CRC32 for the contents of the provided item, provided
	 * suspend & resume is required and the item has data; otherwise 0.
	 * The item identifier is also recorded locally for processing to determine
	 * which items have been removed during suspended slow-synchronizations.
	 * @param item The item to calculate a CRC for
	 * @return crc The CRC32 calculation.
	 */
	protected long crc(final IItem item) {
		// Stays 0 when suspend & resume is off or the item has no data; the shared CRC32 is reset
		// first so earlier items do not leak into the value.
		long crc = 0;
		if (mRequiresSuspendResume &&
			item != null &&
			item.data != null) {
			mCRC32.reset();
			mCRC32.update(item.data);
			crc = mCRC32.getValue();
			// Used to find which items that are deleted since the resume of a suspended slow-sync
			mIdentifiers.add(item.id);
		}
		return crc;
	}
	
	/**
	 * Verifies if the provided item is filtered, i.e. found in the Suspend & Resume log
	 * as received. The item may either be deleted in some form or have the same CRC. If this method
	 * returns false and the item has been processed it must be stored in the client's suspend & resume
	 * log to prevent resending.
	 * @param item The item to verify
	 * @param crc The CRC value of record content
	 * @return wasReceived <code>true</code> if the item should be filtered, <code>false</code> otherwise.
	 */
	protected boolean isFilteredInResumedSession(final IItem item, final long crc) {
		// Always false during first(), so a fresh session logs but never filters. This queries the
		// database's sr path, while the deleted-items scan in item queries the account-wide table
		// filtered by _databaseid.
		boolean exists = false;
		if (mResume) {
			String[] selectionArgs;
			String selection;
			if (item.delete) {
				selectionArgs = new String[] { item.id };
				selection = WHERE_RESUME_ITEM_DELETE_RECEIVED;
			} else {
				selectionArgs = new String[] { item.id,
											   String.valueOf(crc) };
				selection = WHERE_RESUME_ITEM_REPLACE_RECEIVED;
			}
			final Cursor cursor = mContentResolver.query(mResumeUri,
													     new String[] { "_id" },
													     selection,
													     selectionArgs, null);
			try {
				exists = cursor.moveToNext();
			} finally {
				cursor.close();
			}
		}
		return exists;
	}
	
	@Override
	public <ResultType> ResultType forEach(final StoreCallback<Item, ResultType> callback) throws StoreException {
		// Not supported
        Log.error(TAG, DbgTool.D(null));
		throw new StoreException("Not supported");
	}

	@Override
	public String getAnchor() throws StoreException {
		// A null anchor from the data source is reported as "0".
		if (!mAnchorSet) {
			Log.error(TAG, DbgTool.D("anchor not set!"));
			throw new StoreException("You must call #setAnchor(String) before calling this method");
		}
		return mAnchor == null ? "0" : mAnchor;
	}
	
	@Override
	public void setAnchor(final String clientAnchor) throws StoreException {
		try {
			mAnchorSet = true;
			// Known identifiers are passed before anchor() is called, so the data source already
			// has them when it answers.
			if (mRequiresIds) {
				// Tell data source which items we do already know (as identified by local ids)
				mDataSource.known(mStrategy.identifiers(mDatabaseId));
			}
			mAnchor = mDataSource.anchor(clientAnchor);
		} catch (RemoteException e) {
			Log.warn(TAG, DbgTool.D("anchor=" + clientAnchor), e);
			throw new StoreException(clientAnchor, e);
		}
	}
	
	@Override
	public void finalNotification(final boolean successCode) throws StoreException {
		// Sets _suspended to 3 and removes this database's whole resume log. After a failed
		// session it also nulls _clientanchor, which forces a new anchor next time.
		if (mRequiresSuspendResume) {
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			final ContentValues cv = new ContentValues();
			// Update suspended state
			cv.put("_suspended", Integer.valueOf(3));
			// withExpectedCount(1) makes applyBatch throw OperationApplicationException unless
			// exactly one database row is updated.
			operations.add(ContentProviderOperation.newUpdate(mDatabaseUriSelf)
					  .withValues(cv)
					  .withExpectedCount(1)
					  .build());
			// Delete resumption log
			operations.add(ContentProviderOperation.newDelete(mDatabaseUri.buildUpon().appendPath("sr").build())
					  .build());
			if (successCode == false) {
				// If the session has not finished successfully, clear the client anchor
				Log.warn(TAG, "Unsuccessful final notification, clearing client anchor");
				cv.clear();
				cv.putNull("_clientanchor");
				operations.add(ContentProviderOperation.newUpdate(mDatabaseUriSelf)
								   .withValues(cv)
								   .withExpectedCount(1)
								   .build());
			}
			try {
				mContentResolver.applyBatch(Account.AUTHORITY, operations);
			} catch (OperationApplicationException e) {
                Log.warn(TAG, DbgTool.D("Error storing updated value for _clientanchor for database " +
							"(id=" + mDatabaseUri + ")"), e);
                throw new StoreException(e);
			} catch (final RemoteException e) {
                Log.warn(TAG, DbgTool.D(null), e);
				throw new StoreException(e);
			}
		}
	}

	@Override
	public void commitAnchor() throws StoreException {
		try { 
			// Steps run in order: data source commit, then the stored client anchor, then the
			// strategy commit; a failure at any step stops the later ones.
			if (!mDataSource.commit())
				throw new StoreException("IDataSource#commit() failed");
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Store the client anchor
			final ContentValues cv = new ContentValues();
			// Unlike getAnchor, a null anchor is stored here as null, not "0".
			cv.put("_clientanchor", mAnchor);
			operations.add(ContentProviderOperation.newUpdate(mDatabaseUriSelf)
						   .withValues(cv)
						   .withExpectedCount(1)
						   .build());
			try {
				mContentResolver.applyBatch(Account.AUTHORITY, operations);
			} catch (OperationApplicationException e) {
                Log.warn(TAG, DbgTool.D("Error storing updated value for _clientanchor for database " +
						"(id=" + mDatabaseUri + ")"), e);
				throw new StoreException(e);
			}
			if (mUpdateIds)
				mStrategy.commit(mDatabaseId, false);
		} catch (RemoteException e) {
            Log.warn(TAG, DbgTool.D(null), e);
			throw new StoreException(e);
		}
	}

	@Override
	public int getNumberOfItems() throws StoreException {
		// Always throws, like forEach.
		Log.warn(TAG, DbgTool.D(null));
		throw new StoreException("Not supported");
	}

	@Override
	public String insert(final Item item) throws StoreException.InvalidSizeException, 
												 StoreException.LargeObjectInterruptedException, 
												 StoreException {
		String id = null;
		// && binds tighter than ||: items go straight to the source when it chunks natively or
		// when a single fragment holds the whole object.
		if (mSupportsChunkedTransfers || item.isFirst() && !item.isMoreData()) {
			try {
				id = mDataSource.insert(toIItem(item));
			} catch (RemoteException e) {
                Log.warn(TAG, DbgTool.D(null), e);
				throw new StoreException(e);
			}
		} else {
			// A negative total size is rejected on the first fragment, before anything is
			// buffered.
			if (item.isFirst() && item.getTotalSize() < 0) {
				Log.warn(TAG, DbgTool.D("cannot insert first item with negative size, size=" + item.getTotalSize()));
				throw new StoreException();
			}
			// The buffer is created from whichever fragment arrives while it is empty, then that
			// fragment is appended as well.
			if (mReceived == null)
				mReceived = new RxItemImpl(item);
			try {
				mReceived.append(item);
				if (!item.isMoreData()) {
					// If large-object mode is active and this is the last fragment
					// the assembled item is passed to the data source.
					mReceived.verify();
					try {
						id = mDataSource.insert(toIItem(mReceived));
					} catch (RemoteException e) {
		                Log.warn(TAG, DbgTool.D(null), e);
						throw new StoreException(e);
					} finally {
						// Cleared whether or not the insert succeeds, so the next object starts
						// fresh.
						mReceived = null;
					}
				}
			} catch (StoreException e) {
				// Any StoreException from append, verify or the insert discards the partial object
				// before it is rethrown.
				Log.warn(TAG, DbgTool.D("large-object transfer broken"), e);
				mReceived = null;
				throw e;
			}
		}
		// The id returned by the data source is the one recorded in the strategy.
		if (id != null && mUpdateIds)
			mStrategy.mark(mDatabaseId, id);
		return id;
	}

	@Override
	public void update(final Item item) throws StoreException.NoSuchItemException, 
											   StoreException.InvalidSizeException, 
											   StoreException.LargeObjectInterruptedException, StoreException {
		// Same split as insert, but a false result from the source is reported as
		// NoSuchItemException.
		if (mSupportsChunkedTransfers || item.isFirst() && !item.isMoreData()) {
			try {
				if (!mDataSource.update(toIItem(item))) {
					Log.warn(TAG, DbgTool.D("no such item, id=" + item.getId()));
					throw new StoreException.NoSuchItemException(item.getId());
				}
				if (item.getId() != null && mUpdateIds)
					mStrategy.mark(mDatabaseId, item.getId());
			} catch (RemoteException e) {
				throw new StoreException(e);
			}
		} else {
			if (mReceived == null)
				mReceived = new RxItemImpl(item);
			try {
				mReceived.append(item);
				if (!item.isMoreData()) {
					mReceived.verify();
					try {
						if (!mDataSource.update(toIItem(mReceived))) {
							Log.warn(TAG, DbgTool.D("no such item, id=" + mReceived.getId()));
							throw new StoreException.NoSuchItemException(mReceived.getId());
						}
						// The id recorded is taken from the final fragment, not from the assembled
						// item.
						if (item.getId() != null && mUpdateIds)
							mStrategy.mark(mDatabaseId, item.getId());
					} catch (RemoteException e) {
						Log.warn(TAG, DbgTool.D(null), e);
						throw new StoreException(e);
					} finally {
						mReceived = null;
					}
				}
			} catch (StoreException e) {
				Log.warn(TAG, DbgTool.D("large-object transfer broken"), e);
				mReceived = null;
				throw e;
			}
		}
	}

	@Override
	public boolean delete(final String itemId) throws StoreException {
		final boolean deleted;
		try {
			deleted = mDataSource.delete(itemId);
			// The strategy entry is removed only when the source confirms the delete.
			if (deleted && itemId != null && mUpdateIds) {
				mStrategy.delete(mDatabaseId, itemId);
			}
		} catch (RemoteException e) {
            Log.warn(TAG, DbgTool.D("id=" + itemId), e);
			throw new StoreException(e);
		}
		return deleted;
	}

	@Override
	public void deleteAll() throws StoreException {
		try {
			// When clear fails, the strategy is left untouched.
			if (!mDataSource.clear()) {
				Log.warn(TAG, DbgTool.D("IDataSource#clear() returns false"));
				throw new StoreException();
			}
			if (mUpdateIds)
				mStrategy.deleteAll(mDatabaseId);
		} catch (RemoteException e) {
			Log.warn(TAG, DbgTool.D(null), e);
			throw new StoreException(e);
		}
	}

	@Override
	public void notifyItem(final String itemId, final int status, final boolean deleted) {
		// Marks the logged row received and records the deleted flag. status appears only in the
		// warning, and any row count other than one is logged but not thrown.
		if (mRequiresSuspendResume) {
			final ContentValues cv = new ContentValues();
			cv.put("_received", Integer.valueOf(1));
			cv.put("_deleted", Integer.valueOf(deleted ? 1 : 0));
			if (mContentResolver.update(mResumeUri, cv,
										"_itemid=?",
										new String[] { itemId }) != 1)
				Log.warn(TAG, "Error updating suspend & resume log for item, id=" + itemId +
								   "; data=" + status + "; deleted=" + deleted);
		}
	}

	/**
	 * Updates and inserts carry data, content type and parent id, and their id is marked in the
	 * strategy as soon as the item is handed out; deletes carry only the id.
	 */
	protected Item toItem(final IItem item) {
		Item retVal = null;
		if (item != null) {
			if (!item.delete) {
				retVal = new TxItemImpl(item.id, item.contentType, item.data);
				((TxItemImpl) retVal).setParentId(item.parentId);
				if (mUpdateIds)
					mStrategy.mark(mDatabaseId, item.id);
			} else {
				retVal = new TxItemImpl(item.id);
			}
		}
		return retVal;
	}
	
	/**
	 * A null id yields null, which ends the stream of resume deletes.
	 */
	protected Item toItem(final String id) {
		return id == null ? null : new TxItemImpl(id);
	}

	/**
	 * Copies every field and flag, so fragment and size information reaches the data source
	 * unchanged; data is converted to bytes by DocumentUtil.
	 */
	protected IItem toIItem(final Item item) {
		final IItem retVal = new IItem();
		retVal.id = item.getId();
		retVal.parentId = item.getParentId();
		retVal.contentType = item.getMimeType();
		retVal.delete = item.isDeleted();
		retVal.moreData = item.isMoreData();
		retVal.first = item.isFirst();
		retVal.size = item.getTotalSize();
		retVal.data = DocumentUtil.asBytes(item.getData());
		return retVal;
	}
	
}
