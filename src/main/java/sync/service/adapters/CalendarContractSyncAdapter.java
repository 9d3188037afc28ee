/*
 * Gates syncs of the CalendarContract authority on how many of the account's events have local
 * changes pending. Before a sync, it counts the account's events flagged dirty or deleted through
 * the platform calendar provider. It lets the sync proceed only when that count is above a
 * threshold fixed at construction, where the default 0 means at least one change. With no account
 * ids the sync is assumed wanted; other authorities with ids present are declined.
 */
package sync.service.adapters;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncAdapter;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.log.Log;

public class CalendarContractSyncAdapter<
		ListenerType extends BasicOMADSListener,
		OpType extends BasicSyncOperation<ListenerType>,
		ManagerType extends BasicSyncManager<ListenerType, OpType>
	> extends BasicSyncAdapter<ListenerType, OpType, ManagerType> {
	private static final String TAG = "SYNCML/ADAPTER";
	/**
	 * Built from CalendarContract column names: rows of the given account name and type whose
	 * dirty or deleted flag is nonzero.
	 */
	private static final String EVENTS_SELECTION = CalendarContract.Events.ACCOUNT_NAME + "=? AND "
		+ CalendarContract.Events.ACCOUNT_TYPE + "=? AND (" + CalendarContract.Events.DIRTY + "!=0 OR "
		+ CalendarContract.Events.DELETED + "!=0)";

	/**
	 * The count must strictly exceed this for a sync to start.
	 */
	private final int mRequiredNumberOfChanges;

	public CalendarContractSyncAdapter(Context context, ManagerType manager) {
		this(context, manager, 0);
	}

	public CalendarContractSyncAdapter(Context context, ManagerType manager, int requiredNumberOfChanges) {
		super(context, manager);
		mRequiredNumberOfChanges = requiredNumberOfChanges;
	}

	@Override
	protected boolean onBeforeStartSync(Account account, Bundle extras,
			String authority, Uri sync2Id, long[] accountIds, SyncResult syncResult) {
		// Default: sync only when no account ids were passed; a mismatched authority or an empty
		// id array then leaves this false.
		boolean sync = accountIds == null;
		if (CalendarContract.AUTHORITY.equals(authority)) {
			if (accountIds != null && accountIds.length > 0) {
				String[] selectionArgs = { account.name, account.type };
				Cursor cur = getContentResolver().query(CalendarContract.Events.CONTENT_URI,
					new String[] {CalendarContract.Events._ID},
					EVENTS_SELECTION, selectionArgs, null);
				// If the provider returns no cursor, sync stays false.
				if (cur != null) {
					try {
						int count = cur.getCount();
						// E.g. a threshold of 0 with a count of 1 starts the sync, while a count
						// of 0 cancels it.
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
