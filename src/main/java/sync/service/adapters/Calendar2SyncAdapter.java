/*
 * Decides, before a sync of the "com.android.calendar" authority, whether the account has enough
 * pending local event changes. It counts the account's events that are dirty or flagged deleted.
 * It proceeds only when that count exceeds the threshold given at construction, which defaults to
 * 0, so one change suffices. For other authorities the decision depends only on whether account
 * ids were supplied.
 */
package sync.service.adapters;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncAdapter;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.log.Log;

import zaldero.rpc.calendar2.Calendar2;

public class Calendar2SyncAdapter<
		ListenerType extends BasicOMADSListener,
		OpType extends BasicSyncOperation<ListenerType>,
		ManagerType extends BasicSyncManager<ListenerType, OpType>
	> extends BasicSyncAdapter<ListenerType, OpType, ManagerType> {
	private static final String TAG = "SYNCML/ADAPTER";
	/**
	 * Matches events owned by the given account name and type that are dirty or marked deleted.
	 */
	private static final String EVENTS_SELECTION =
		"_sync_account=? AND _sync_account_type=? AND (_sync_dirty!=0 OR deleted!=0)";

	/**
	 * Strict lower bound: the change count must be greater than this value.
	 */
	private final int mRequiredNumberOfChanges;

	public Calendar2SyncAdapter(Context context, ManagerType manager) {
		this(context, manager, 0);
	}

	public Calendar2SyncAdapter(Context context, ManagerType manager, int requiredNumberOfChanges) {
		super(context, manager);
		mRequiredNumberOfChanges = requiredNumberOfChanges;
	}

	@Override
	protected boolean onBeforeStartSync(Account account, Bundle extras,
			String authority, Uri sync2Id, long[] accountIds, SyncResult syncResult) {
		// Sync is assumed only when no account ids are given; with ids present, a different
		// authority or an empty array yields false.
		boolean sync = accountIds == null;
		if ("com.android.calendar".equals(authority)) {
			if (accountIds != null && accountIds.length > 0) {
				String[] selectionArgs = { account.name, account.type };
				Cursor cur = getContentResolver().query(Calendar2.Events.CONTENT_URI, new String[] {"_id"},
					EVENTS_SELECTION, selectionArgs, null);
				// A null cursor leaves sync false, since account ids were supplied.
				if (cur != null) {
					try {
						int count = cur.getCount();
						// E.g. with a threshold of 2, a count of 2 skips the sync and a count of 3
						// starts it.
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
