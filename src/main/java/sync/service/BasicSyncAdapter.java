package sync.service;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import sync.service.log.Log;
import sync.service.provider.Account;

/**
 * Provides a skeletal SyncAdapter implementation for the SyncML sync manager.
 * 
 */
public class BasicSyncAdapter<ListenerType extends BasicOMADSListener, OpType extends BasicSyncOperation<ListenerType>, ManagerType extends BasicSyncManager<ListenerType, OpType>>
		extends AbstractSyncAdapter<ListenerType, OpType, ManagerType> {
	
	/** The selection used with {@link #DATABASE_REGISTRY_PROJECTION}. */
	private static final String DATABASE_REGISTRY_SELECTION = "_authority=? AND _accountid=?";
	
	/** The projection used to retrieve database identifiers. */
	private static final String[] DATABASE_REGISTRY_PROJECTION = new String[] { "_id" };
	
	private static final String TAG = "SYNCML/BASICSYNCADAPTER";
	
	/** The current ContentResolver. */
	private final ContentResolver mContentResolver;
	
	/** The AccountManager. */
	private final AccountManager mAccountManager;
	
	/**
	 * Creates a new instance of this class using the provided context.
	 * 
	 * @param context the context
	 * @param manager the {@link BasicSyncManager} instance associated with this instance
	 * @throws NullPointerException if {@code context} is null
	 */
	public BasicSyncAdapter(Context context, ManagerType manager) {
		super(context, manager);
		mContentResolver = context.getContentResolver();
		mAccountManager = AccountManager.get(context);
	}
	
	@Override
	protected long[] getDatabaseId(Uri authorityUri, String authority) {
		// Databases are matched by authority and by the account id taken from the last path
		// segment of the URI.
		Uri uri = Account.DatabaseRegistryView.getUriForAccount(authorityUri);
		long[] result = null;
		Cursor cursor = mContentResolver.query(uri, DATABASE_REGISTRY_PROJECTION, DATABASE_REGISTRY_SELECTION, new String[] { authority,
				authorityUri.getLastPathSegment() }, null);
		if (cursor != null) {
			try {
				int count = cursor.getCount();
				// Returns null, not an empty array, when there is no cursor or no matching row.
				if (count > 0 && cursor.moveToFirst()) {
					result = new long[count];
					// The index and the cursor advance together, and the loop is bounded by the
					// row count read up front.
					for (int i = 0; i < count; i++, cursor.moveToNext()) {
						result[i] = cursor.getLong(0);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	public AccountManager getAccountManager() {
		return mAccountManager;
	}
	
	public ContentResolver getContentResolver() {
		return mContentResolver;
	}
	
	@Override
	protected Uri getUri(android.accounts.Account account) {
		try {
			String accountId = mAccountManager.getUserData(account, "_accountid");
			// Returns null when the account has no "_accountid" user data. Otherwise the id is
			// appended to the server content URI.
			return TextUtils.isEmpty(accountId) ? null : Uri.withAppendedPath(Account.Server.CONTENT_URI, accountId);
		} catch (SecurityException ex) {
			Log.error(TAG,
					"Error retrieving URI for " + account + " (adapter = " + getClass().getName() + " running in package = " + getContext().getPackageName()
							+ ")", ex);
			// The failure is logged with the adapter class and package name to aid diagnosis, then
			// rethrown unchanged.
			throw ex;
		}
	}
	
}
