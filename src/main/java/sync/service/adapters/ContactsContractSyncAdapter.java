/*
 * Starts a sync of the ContactsContract authority only when enough of the account's raw contacts
 * have local changes. It queries raw contacts matching the account name and type whose dirty or
 * deleted flag is set. The query result's row count must be greater than the threshold passed at
 * construction, which is 0 by default. When no account ids are given, the sync proceeds without a
 * query; otherwise other authorities are declined.
 */
package sync.service.adapters;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncAdapter;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.log.Log;

public class ContactsContractSyncAdapter<
		ListenerType extends BasicOMADSListener,
		OpType extends BasicSyncOperation<ListenerType>,
		ManagerType extends BasicSyncManager<ListenerType, OpType>
	> extends BasicSyncAdapter<ListenerType, OpType, ManagerType> {
	private static final String TAG = "SYNCML/ADAPTER";
	/**
	 * Raw contacts of the given account name and type that are dirty or marked deleted.
	 */
	private static final String RAW_CONTACTS_SELECTION = ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
		+ ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND (" + ContactsContract.RawContacts.DIRTY + "!=0 OR "
		+ ContactsContract.RawContacts.DELETED + "!=0)";

	/**
	 * Strict threshold: a sync needs more changed raw contacts than this.
	 */
	private final int mRequiredNumberOfChanges;

	public ContactsContractSyncAdapter(Context context, ManagerType manager) {
		this(context, manager, 0);
	}

	public ContactsContractSyncAdapter(Context context, ManagerType manager, int requiredNumberOfChanges) {
		super(context, manager);
		mRequiredNumberOfChanges = requiredNumberOfChanges;
	}

	@Override
	protected boolean onBeforeStartSync(Account account, Bundle extras,
			String authority, Uri sync2Id, long[] accountIds, SyncResult syncResult) {
		// True only when no account ids are given; with ids, a non-contacts authority or an empty
		// array gives false.
		boolean sync = accountIds == null;
		if (ContactsContract.AUTHORITY.equals(authority)) {
			if (accountIds != null && accountIds.length > 0) {
				String[] selectionArgs = { account.name, account.type };
				Cursor cur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] {ContactsContract.RawContacts._ID},
					RAW_CONTACTS_SELECTION, selectionArgs, null);
				// No cursor means no sync, because account ids were supplied.
				if (cur != null) {
					try {
						int count = cur.getCount();
						// E.g. a threshold of 5 needs at least 6 changed raw contacts.
						sync = count > mRequiredNumberOfChanges;
						if (sync) {
							Log.debug(TAG, "Found " + count + " modifications to " + authority
								+ ", starting sync");
						} else {
							Log.debug(TAG, "Not enough modifications to " + authority
								+ " to warrant sync, cancelling sync (count=" + count
								+ ", required, > " + mRequiredNumberOfChanges + ")");
						}
					} finally {
						cur.close();
					}
				}
			}
		}
		return sync;
	}
}
