package zaldero.rpc.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import sync.service.SyncApplication;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractDecoder;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;

/**
 * {@link ContactsHandler} implementation that uses Android's {@link ContactsContract} to produce {@link IItem}
 * instances from the raw contacts of a single account, supporting full and delta synchronization and
 * {@link #commit(String)} to commit progress.
 */
public class SingleContactsHandler implements ContactsHandler {

	/**
	 * Log tag
	 */
	protected static final String TAG = SingleContactsHandler.class.getSimpleName();

	/**
	 * Binds a raw contact _ID only. It is used to look up the account of a single row, whatever
	 * account the row belongs to.
	 */
	protected static final String ID_SELECTION = RawContacts._ID + "=?";
	protected static final String ACCOUNT_SELECTION = RawContacts.ACCOUNT_NAME + "=? AND "
			+ RawContacts.ACCOUNT_TYPE + "=?";
	protected static final String ACCOUNT_SELECTION_NOT_DELETED = RawContacts.ACCOUNT_NAME
			+ "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0";
	protected static final String ACCOUNT_SELECTION_DIRTY = RawContacts.ACCOUNT_NAME + "=? AND "
			+ RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DIRTY + "!=0";
	protected static final String ACCOUNT_SELECTION_DIRTY_NOT_DELETED = RawContacts.ACCOUNT_NAME + "=? AND "
			+ RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DIRTY + "!=0 AND " + RawContacts.DELETED + "=0";
	/**
	 * The third argument is the current anchor. Rows marked with that anchor in SYNC2 during the
	 * pre-start step match, as do rows whose SYNC2 is 0.
	 */
	protected static final String ACCOUNT_SELECTION_SYNC2 = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE
			+ "=? AND (" + RawContacts.SYNC2 + "=? OR " + RawContacts.SYNC2 + "=0)";
	protected static final String ACCOUNT_SELECTION_SYNC2_NOT_DELETED = ACCOUNT_SELECTION_SYNC2 + " AND "
			+ RawContacts.DELETED + "=0";
	protected static final String ACCOUNT_SELECTION_DELETED = ACCOUNT_SELECTION + " AND " + RawContacts.DELETED + "!=0";
	protected static final String ACCOUNT_SELECTION_SYNC2_DELETED = ACCOUNT_SELECTION_SYNC2 + " AND " + RawContacts.DELETED + "!=0";
	/**
	 * Change set for delta runs: rows whose DIRTY flag is set, plus rows flagged as deleted.
	 */
	protected static final String ACCOUNT_SELECTION_DIRTY_OR_DELETED = ACCOUNT_SELECTION + " AND (" + RawContacts.DIRTY + "!=0 OR " + RawContacts.DELETED + "!=0)";

	/**
	 * @see RawContacts#_ID
	 */
	private static final String[] ID_PROJECTION = new String[] { RawContacts._ID };

	/**
	 * The {@link Context} to use to fetch contacts data
	 */
	protected final Context mContext;

	/**
	 * The {@link ContentResolver} to use to fetch contacts data
	 */
	protected final ContentResolver mContentResolver;

	/**
	 * The account that will be used to access the {@link ContactsContract#CALLER_IS_SYNCADAPTER} APIs. Only contacts in
	 * this account will be accessed.
	 */
	protected final Account mAccount;

	/**
	 * The owner account
	 */
	private final Account mOwnerAccount;

	/**
	 * The URI to use to access contacts entities
	 */
	protected final Uri mEntityUri;

	/**
	 * ACCOUNT_SELECTION selection arguments derived from {@link #mAccount}
	 */
	protected final String[] mAccountSelectionArgs;

	/**
	 * ACCOUNT_SELECTION_SYNC2 selection arguments derived from {@link #mAccount}; 3rd element is reserved for the
	 * anchor, these can be reused for delete/update calls
	 */
	protected final String[] mAccountSync1SelectionArgs;

	/**
	 * The {@link ICTType} supported by this data source
	 */
	protected final ICTType mCTType;

	/**
	 * Whether the last call was {@link #delta(String)} rather than {@link #all(String)}
	 */
	protected boolean mDelta;

	/**
	 * Should the change log be marked and cleared by this data source
	 */
	private boolean mMarkChangelog;

	/**
	 * The current anchor, set by {@link #all(String)} or {@link #delta(String)}
	 */
	protected String mAnchor;

	/**
	 * Entity iterator currently bound to this data source
	 */
	protected ContactEntityIterator mEntityIterator;

	protected final NameSplitter mSplitter;
	protected final ContactsContractEncoder mEncoder;
	protected final ContactsContractDecoder mDecoder;

	/**
	 * Create a new {@link SingleContactsHandler}.
	 * <p>
	 * This method should not instantiate objects that we require clean-up for in case {@link IllegalArgumentException}
	 * is thrown!
	 * 
	 * @see #SingleContactsHandler(Context, Account, ICTType, Uri, Account)
	 */
	public SingleContactsHandler(Context context, Account account, ICTType ctType, Account ownerAccount) {
		this(context, account, ctType, RawContacts.CONTENT_URI, ownerAccount);
	}

	/**
	 * Create a new {@link SingleContactsHandler}.
	 * <p>
	 * This method should not instantiate objects that we require clean-up for in case {@link IllegalArgumentException}
	 * is thrown!
	 * 
	 * @throws IllegalArgumentException
	 *             if any of the required parameters is null or empty, or no encoder/decoder can be produced
	 */
	public SingleContactsHandler(Context context, Account account, ICTType ctType, Uri entityUri, Account ownerAccount) {
		// ctType is null-checked before its fields are read, so the short-circuit order of this
		// condition must stay.
		if (context == null || account == null || ctType == null || TextUtils.isEmpty(ctType.ctType) || TextUtils.isEmpty(ctType.ctVersion) || entityUri == null || ownerAccount == null) {
			throw new IllegalArgumentException();
		}
		mContext = context;
		mContentResolver = context.getContentResolver();
		mAccount = account;
		mOwnerAccount = ownerAccount;
		mEntityUri = entityUri;
		if (mAccount == null) {
			throw new IllegalArgumentException("No such account, uri=" + account);
		}
		// These are shared by every account-scoped query and batch operation below. Each array
		// matches the placeholder count of its selections: two here, three below.
		mAccountSelectionArgs = new String[] { mAccount.name, mAccount.type };
		// The third slot stays null until all(String) or delta(String) stores the anchor in it.
		// commit() binds it to SYNC2=?.
		mAccountSync1SelectionArgs = new String[] { mAccount.name, mAccount.type, null };
		mCTType = ctType;
		// Set mDelta to false by default
		mDelta = false;
		// Only do change-log annotation if we are synchronizing the owner's contact account
		mMarkChangelog = mAccount.equals(mOwnerAccount);
		// Our choice of name splitter / name joiner
		mSplitter = SyncApplication.getSyncResources(context).getNameSplitter();
		// Encoder & Decoder
		mEncoder = getEncoder(ctType);
		// getEncoder and getDecoder are overridable and run from the constructor, so an override
		// sees only the fields assigned above. The decoder needs mSplitter, which is why mSplitter
		// is assigned first.
		mDecoder = getDecoder(ctType);
		if (mEncoder == null || mDecoder == null) {
			throw new IllegalArgumentException("Could not produce an encoder/decoder for " + ctType.ctVersion);
		}
	}

	/**
	 * Get the {@link ContactsContractEncoder} supported by this data source
	 * 
	 * @param ctType
	 *            the requested content-type
	 * @return {@link ContactsContractEncoder}
	 */
	@Override
	public ContactsContractEncoder getEncoder(ICTType ctType) {
		return new ContactsContractVCardEncoder(ctType, mAccount, mContentResolver);
	}

	/**
	 * Get the {@link ContactsContractDecoder} supported by this data source
	 * 
	 * @param ctType
	 *            the requested content-type
	 * @return {@link ContactsContractDecoder}
	 */
	@Override
	public ContactsContractDecoder getDecoder(ICTType ctType) {
		return new ContactsContractVCardDecoder(mContext, mContentResolver, mAccount, mSplitter, false);
	}

	/**
	 * This methods deletes all contacts that belong to {@link #mAccount}.
	 */
	@Override
	public boolean clear() throws RemoteException {
		Log.d(TAG, "Clearing all contacts and group information from " + mAccount);
		// When mMarkChangelog is false the URI has no sync-adapter flag, so the provider treats
		// this as a user delete. Returns true whatever the row count.
		mContentResolver.delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI), ACCOUNT_SELECTION, mAccountSelectionArgs);
		return true;
	}

	/**
	 * Commits the change log: contacts read during this sync are marked with the anchor and cleared of their dirty
	 * flag, deleted contacts read during this sync are removed.
	 * 
	 * @param anchor
	 *            the anchor passed to {@link #all(String)} or {@link #delta(String)}
	 * @return <code>false</code> if the batch update failed
	 */
	@Override
	public boolean commit(String anchor) throws RemoteException {
		// Sanity-check the anchor, we don't know if client forgot to set it...
		if (mAnchor == null || !mAnchor.equals(anchor)) {
			// The anchor must equal the one passed to the last all(String) or delta(String).
			// commit() matches rows by the SYNC2 value that call wrote.
			Log.e(TAG, "mAnchor is null, did you forget to call #anchor(String) before calling #commit(int, boolean)?");
			throw new RemoteException();
		}
		Log.d(TAG, "Committing change log for " + mAccount);
		printChangelog();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The list stays empty when mMarkChangelog is false. Then nothing is written and true is
		// returned.
		createCommitOperations(operations);
		boolean result = true;
		if (!operations.isEmpty()) {
			try {
				ContentProviderResult[] providerResults = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
				// Results follow operation order: [0] is the SYNC1 update and [1] is the delete of
				// rows flagged deleted.
				if (providerResults.length >= 2) {
					Log.d(TAG, "Marked " + providerResults[0].count + " rows with sync1=" + mAnchor);
					Log.d(TAG, "Removed " + providerResults[1].count + " deleted rows");
				}
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error performing batch update for commit()", e);
				// A failed batch is reported as false, not thrown.
				result = false;
			}
		}
		printChangelog();
		return result;
	}

	/**
	 * Create the commit operations
	 * 
	 * @param operations
	 *            to put commit operations in
	 */
	public void createCommitOperations(ArrayList<ContentProviderOperation> operations) {
		if(mMarkChangelog) {
			// Mark all contacts not deleted, which have been read, sync1=mAnchor to gracefully handle restarts...
			ContentValues values = new ContentValues();
			// SYNC1 carries the anchor so a restart can tell which rows this sync already handled.
			// Clearing SYNC2 and DIRTY ends their pending state.
			values.put(RawContacts.SYNC1, mAnchor);
			values.putNull(RawContacts.SYNC2);
			values.put(RawContacts.DIRTY, 0);
			operations.add(ContentProviderOperation.newUpdate(
					addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
					.withSelection(ACCOUNT_SELECTION_SYNC2_NOT_DELETED, mAccountSync1SelectionArgs)
					.withValues(values)
					.build());
			// Remove all deleted contacts, which have been read...
			operations.add(ContentProviderOperation.newDelete(
					addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
					.withSelection(ACCOUNT_SELECTION_SYNC2_DELETED, mAccountSync1SelectionArgs)
					.build());
		}
	}

	/**
	 * Closes the entity iterator bound to this data source, if any
	 */
	public void destroy() throws RemoteException {
		Log.d(TAG, "Destroying data source for " + mAccount);
		if (mEntityIterator != null) {
			// Close our entity iterator, if its currently open
			try {
				mEntityIterator.close();
			} finally {
				mEntityIterator = null;
			}
		}
	}

	/**
	 * Get the entity selection for the current mode
	 * 
	 * @param operations
	 *            to put preStart operations in
	 * @return selection
	 */
	public String getEntitySelection(ArrayList<ContentProviderOperation> operations) {
		String selection;
		// Delta selection needs change-log marking. Without it there is no DIRTY/SYNC1 bookkeeping
		// to rely on, so the full selection is used. In delta mode, a deleted row whose SYNC1 is
		// NULL was never committed under any anchor. It is removed before the query instead of
		// being reported. Deleted rows that carry an anchor stay and are iterated.
		if (mDelta && mMarkChangelog) {
			// Iterate over all contacts which are currently dirty/deleted
			selection = ACCOUNT_SELECTION_DIRTY_OR_DELETED;
			// We reset _sync1 of surviving dirty pairs NOT DELETED, so we can use the presence of _sync1 to check for
			// deletion
			operations.add(ContentProviderOperation.newUpdate(
					addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
					.withSelection(ACCOUNT_SELECTION_DIRTY_NOT_DELETED, mAccountSelectionArgs)
					.withValue(RawContacts.SYNC1, 0l).build());
			// We remove all deleted that have not been processed and are now considered deleted indeed...
			operations.add(ContentProviderOperation.newDelete(
					addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
					.withSelection(ACCOUNT_SELECTION_DELETED + " AND " + RawContacts.SYNC1 + " IS NULL", mAccountSelectionArgs)
					.build());
		} else {
			// Iterate only over existing contacts, deletion can only be checked in delta-mode
			selection = ACCOUNT_SELECTION_NOT_DELETED;
			if(mMarkChangelog) {
				// Reset the existing _sync1 value of all contacts, which are not deleted
				operations.add(ContentProviderOperation.newUpdate(
						addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
						.withSelection(ACCOUNT_SELECTION_NOT_DELETED, mAccountSelectionArgs)
						.withValue(RawContacts.SYNC1, 0l).build());
			}
		}
		// commit() later matches on this SYNC2 value. Only rows marked here, or rows with SYNC2 of
		// 0, get the anchor and lose DIRTY.
		if(mMarkChangelog) {
			// Mark all selected contacts with our anchor value in sync2...
			operations.add(ContentProviderOperation.newUpdate(
					addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
					.withSelection(selection, mAccountSelectionArgs)
					.withValue(RawContacts.SYNC2, mAnchor).build());
		}
		return selection;
	}

	/**
	 * Retrieve the raw contact with the given id from this account, encoded as {@link IItem}
	 * 
	 * @return the encoded item, or <code>null</code> if no such raw contact exists
	 */
	@Override
	public IItem get(String uri) throws RemoteException {
		Log.d(TAG, "Retrieving " + IItem.class.getSimpleName() + " containing raw contact from " + mAccount + ", id=" + uri);
		// Long.parseLong throws NumberFormatException for a non-numeric id. ACCOUNT_SELECTION
		// makes an id from another account return null.
		ContactEntityIterator iterator = queryEntities(mContentResolver,
				addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(mEntityUri, Long.parseLong(uri))),
				ACCOUNT_SELECTION, mAccountSelectionArgs, null);
		try {
			return iterator.hasNext() ? mEncoder.encode(iterator.next()) : null;
		} finally {
			iterator.close();
		}
	}

	/**
	 * Insert the given {@link IItem} as raw contact into this account
	 * 
	 * @return the id of the inserted raw contact
	 */
	@Override
	public String insert(IItem item) throws RemoteException {
		Log.d(TAG, "Inserting " + IItem.class.getSimpleName() + " as raw contact into " + mAccount);
		// The decoder updates the raw contact an item's id names; the id of an item to insert is
		// the server's, not a raw contact's.
		item.id = null;
		try {
			ContentProviderResult[] results = mContentResolver.applyBatch(ContactsContract.AUTHORITY, mDecoder.decode(item, mMarkChangelog));
			// The decoder's first operation must be the raw contact insert. Its result URI ends
			// with the new row id, e.g. .../raw_contacts/42 gives "42".
			return results[0].uri.getLastPathSegment();
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error applying batch operation", e);
			throw new RemoteException();
		}
	}

	/**
	 * Update the raw contact described by the given {@link IItem}
	 * 
	 * @return <code>true</code> if exactly one row was updated by the first operation
	 */
	@Override
	public boolean update(IItem item) throws RemoteException {
		Log.d(TAG, "Updating raw contact, id=" + item.id + " in " + mAccount);
		ArrayList<ContentProviderOperation> operations = mDecoder.decode(item, mMarkChangelog);
		try {
			ContentProviderResult[] results = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
			// Only the first operation's count decides the result. The counts of later operations
			// are not checked.
			return results[0].count == 1;
		} catch(RuntimeException e) {
			// Log the operations of the failed batch before rethrowing
			for (ContentProviderOperation operation : operations) {
				Log.e(TAG, "op:" + operation.getUri()
						+ "; read=" + operation.isReadOperation()
						+ "; write=" + operation.isWriteOperation()
						+ "; yield=" + operation.isYieldAllowed());
			}
			throw e;
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error applying batch operation", e);
			throw new RemoteException();
		}
	}

	/**
	 * Delete the raw contact with the given id, if it belongs to this account
	 * 
	 * @return <code>true</code> if a row was deleted
	 */
	@Override
	public boolean delete(String uri) throws RemoteException {
		Log.d(TAG, "Try deleting raw contact, id=" + uri + " from " + mAccount);
		// Only delete raw contacts that belong to this account
		Account rawContactAccount = getAccountForRawContactId(uri);
		int rowsDeleted = 0;
		// The account is checked first so an id from another account is left untouched. The
		// delete's selection repeats that restriction.
		if(rawContactAccount != null && rawContactAccount.equals(mAccount)) {
			rowsDeleted = mContentResolver.delete(
					addCallerIsSyncAdapterParameter(Uri.withAppendedPath(RawContacts.CONTENT_URI, uri)),
					ACCOUNT_SELECTION, mAccountSelectionArgs);
		}
		return rowsDeleted > 0;
	}
	
	/**
	 * Find the account of given raw-contact
	 * 
	 * @param rawContactId
	 *            the raw contact id
	 * @return {@link Account} if one can be found. <code>null</code> otherwise
	 */
	private Account getAccountForRawContactId(String rawContactId) {
	    Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
	                new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE }, ID_SELECTION,
	                new String[] { rawContactId }, null);
	    Account account = null;
	    try {
	        // ID_SELECTION matches at most one row. With no row, null is returned.
	        while (c.moveToNext()) {
	            account = new Account(c.getString(0), c.getString(1));
	        }
	    } finally {
	        c.close();
	    }
	    return account;
	}

	/**
	 * This methods throws a {@link RemoteException} if called. This implementation does not care about gathered
	 * identifiers.
	 */
	public void known(String[] ids) throws RemoteException {
		Log.e(TAG, "#known(..) called, this data source does not care about gathered identifiers!");
		throw new RemoteException();
	}

	/**
	 * Translates a content-URI to the {@link Account} whose "_accountid" user data matches the URI's id, or
	 * <code>null</code>, if no such account exists on this device.
	 * <p>
	 * Note that this method will clear & restore the calling-id for {@link AccountManager} operations.
	 * 
	 * @param contentUri
	 *            Content-URI ending with the account id
	 * @return {@link Account} object, or <code>null</code> if no such account exists
	 */
	protected Account getAccount(Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		// From contentUri to the accountId...
		String accountId = String.valueOf(ContentUris.parseId(contentUri));
		// Access the AccountManager with our own identity
		long callingId = Binder.clearCallingIdentity();
		// Calling identity was cleared just above so the AccountManager calls run as this process,
		// not as a binder caller. The finally block restores it even if a lookup throws.
		try {
			AccountManager am = AccountManager.get(mContext);
			Account[] accounts = am.getAccountsByType("si.meldalio.rokovnik");
			Account account = null;
			// The loop stops at the first account whose _accountid user data equals the id. An
			// account that raises SecurityException is skipped, not fatal.
			for (int i = 0; account == null && i < accounts.length; i++) {
				try {
					// SecurityException if any problem occurs...
					if (accountId.equals(am.getUserData(accounts[i], "_accountid"))) {
						account = accounts[i];
					}
				} catch (SecurityException e) {
					Log.w(TAG, "Error fetching user data, account=" + accounts[i] + ", cid=" + callingId + ", uid=" + Process.myUid(), e);
				}
			}
			return account;
		} finally {
			Binder.restoreCallingIdentity(callingId);
		}
	}

	/**
	 * Log a summary of contacts for this account
	 */
	protected void printChangelog() {
		// This makes four extra queries per call, each reading only _ID. It runs after every
		// pre-start batch and before and after every commit.
		int allRows = count(RawContacts.CONTENT_URI, ACCOUNT_SELECTION, mAccountSelectionArgs);
		int deletedRows = count(RawContacts.CONTENT_URI, ACCOUNT_SELECTION_DELETED, mAccountSelectionArgs);
		int dirtyRows = count(RawContacts.CONTENT_URI, ACCOUNT_SELECTION_DIRTY_NOT_DELETED, mAccountSelectionArgs);
		int changesRows = count(RawContacts.CONTENT_URI, ACCOUNT_SELECTION_DIRTY_OR_DELETED, mAccountSelectionArgs);
		Log.d(TAG, mAccount.name + " contains " + allRows + " rows, " + "# dirty: " + dirtyRows + " rows; "
				+ "# deleted: " + deletedRows + " rows; "
				+ "# changes: " + changesRows);
	}

	/**
	 * @param uri
	 *            The URI; see {@link ContactsContract}
	 * @param selection
	 *            The SQL WHERE clause selecting which rows to count.
	 * @param selectionArgs
	 *            Values to be bound into the SQL WHERE clause.
	 * @return The number of rows that match the selection criteria
	 */
	protected int count(Uri uri, String selection, final String[] selectionArgs) {
	    Cursor c = mContentResolver.query(uri, ID_PROJECTION, selection, selectionArgs, null);
	    try {
	        // A null cursor counts as 0 rows.
	        return c != null ? c.getCount() : 0;
	    } finally {
	        if (c != null) c.close();
	    }
	}

	/**
	 * Add the {@link ContactsContract} 'caller is sync adapter' flag to given {@link Uri}, if the change log is marked.
	 * 
	 * @param uri
	 *            the URI to extend
	 * @return the extended URI, or the given URI if the change log is not marked
	 */
    protected Uri addCallerIsSyncAdapterParameter(Uri uri) {
    	// With this flag the provider treats the caller as a sync adapter: updates do not set
    	// DIRTY, and deletes remove rows instead of flagging them DELETED. Without marking, writes
    	// behave like user edits.
    	if(mMarkChangelog) {
    		// Only apply when marking the change log
            return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    	} else {
    		return uri;
    	}
    }
    
    /**
     * Query the provided content resolver using the provided URI and selection criteria.
     * <p>
     * <strong>IMPORTANT:</strong> The returned {@link ContactEntityIterator} <strong>must</strong> be closed by
     * callers!
     * <p>
     * 
     * @param resolver
     *            The ContentResolver to use for querying the data API.
     * @param queryUri
     *            The content:// style URI for the data API, for example {@link RawContacts#CONTENT_URI}.
     * @param selection
     *            The selection to apply to the resultset.
     * @param selectionArgs
     *            The selection arguments, if the selection uses wildcards.
     * @param sortOrder
     *            How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself), or null.
     * @return {@link ContactEntityIterator}
     * @throws RemoteException
     */
	public static ContactEntityIterator queryEntities(ContentResolver resolver, Uri queryUri, String selection, String[] selectionArgs, String sortOrder) throws RemoteException {
		if (queryUri == null || resolver == null) {
			throw new NullPointerException();
		}
		return new RawContactIterator(resolver, queryUri, selection, selectionArgs, sortOrder);
	}

	/**
	 * Start a full sync with the given anchor
	 */
	@Override
	public ContactEntityIterator all(String anchor) throws RemoteException {
		// Make sure mDelta is false
		mDelta = false;
		// Now forward
		mAnchor = anchor;
		// commit() binds this slot to SYNC2=?, so it must hold the same anchor the pre-start
		// marking used.
		mAccountSync1SelectionArgs[2] = mAnchor;
		return getIterator();
	}

	/**
	 * Start a delta sync with the given anchor
	 */
	@Override
	public ContactEntityIterator delta(String anchor) throws RemoteException {
		// Make sure mDelta is true
		mDelta = true;
		// Now forward
		mAnchor = anchor;
		// Same slot as in all(String). It must be set before getIterator() runs the marking.
		mAccountSync1SelectionArgs[2] = mAnchor;
		return getIterator();
	}
	
	/**
	 * Restart the current iterator
	 * 
	 * @return {@link ContactEntityIterator}
	 */
	private ContactEntityIterator getIterator() throws RemoteException {		
		// Sanity-check the anchor, we don't know if client forgot to set it...
		if (mAnchor == null) {
			Log.e(TAG, "mAnchor is null, did you forget to call #anchor(String) before calling #first(int, boolean)?");
			throw new RemoteException();
		}
		// Start a new query by cleaning up the current query
		if (mDelta) {
			Log.d(TAG, "(DELTA SYNC) Retrieving first modified/deleted " + IItem.class.getSimpleName() + " from " + mAccount + " as " + mCTType.ctType + " (version=" + mCTType.ctVersion + ")");
		} else {
			Log.d(TAG, "(FULL SYNC) Retrieving first " + IItem.class.getSimpleName() + " from " + mAccount + " as " + mCTType.ctType + " (version=" + mCTType.ctVersion + ")");
		}
		// Only one iterator is open at a time. The previous one is dropped even if close() throws.
		if (mEntityIterator != null) {
			// Reset the current iterator
			try {
				Log.d(TAG, "Closing previous entity iterator");
				mEntityIterator.close();
			} finally {
				mEntityIterator = null;
			}
		}
		// Apply pre-start operations
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(2);
		// The marking batch must be applied before the query opens. That way SYNC1/SYNC2 already
		// reflect this run, and rows removed by the batch are not iterated.
		String selection = getEntitySelection(operations);
		if (!operations.isEmpty()) {
			try {
				Log.d(TAG, "Marking " + mAccount.name);
				mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error applying batch operation", e);
				throw new RemoteException();
			}
		}
		printChangelog();
		// Set the selection for querying Entity Cursors
		mEntityIterator = queryEntities(
				mContentResolver, addCallerIsSyncAdapterParameter(mEntityUri),
				selection, mAccountSelectionArgs, null);
		if (mEntityIterator == null) {
			// Illegal state, we don't have an Iterator to work with but need one...
			Log.e(TAG, "No entity iterator returned from content provider!");
			throw new RemoteException();
		} else {
			// Return iterator
			return mEntityIterator;
		}
	}
}
