/*
 * Keeps the accounts of one account type in AccountManager, and their per-authority sync settings,
 * in step with the provider's "server" rows and "database_registry" rows. onCreate starts a
 * background HandlerThread and registers account and sync-settings listeners, and both post their
 * work to that thread after a delay. onAccountsUpdated deletes server rows that no account of the
 * type points at through its "_accountid" user data. onAccountsModified adds accounts for server
 * rows that lack one, removes accounts that lack a row, and pushes the stored settings into
 * ContentResolver; onSyncAdaptersUpdated copies auto-sync changes made outside the table back into
 * it.
 */
package sync.service.provider;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import sync.service.SyncConstants;
import sync.service.log.Log;

public class AccountProvider20 extends AccountProvider implements OnAccountsUpdateListener, SyncStatusObserver {

	/**
	 * onCreate registers for this bit alone, and onStatusChanged acts only when its argument
	 * equals it exactly.
	 */
	public static final int SYNC_OBSERVER_TYPE_SETTINGS = 0x0001;
	public static final int SYNC_OBSERVER_TYPE_PENDING = 0x0002;
	public static final int SYNC_OBSERVER_TYPE_ACTIVE = 0x0004;
	public static final int SYNC_OBSERVER_TYPE_STATUS = 0x0008;
	public static final int SYNC_OBSERVER_TYPE_ALL = 0x7fffffff;

	/**
	 * Column order matters, because getServerStates reads these by position: _id at 0 through
	 * _serveruri at 5.
	 */
	private static final String[] SERVER_STATE_PROJECTION = {
		"_id", "_autosync", "_enabled",
		"_valid", "_name", "_serveruri"
	};

	/**
	 * getDatabaseStates reads these by position, so _authority is index 3 and _syncable index 4,
	 * which is not the order ResourceState takes them in.
	 */
	private static final String[] DATABASE_STATE_PROJECTION = {
		"_id", "_autosync", "_enabled",
		"_authority", "_syncable",
	};

	/**
	 * Rows with no authority are excluded; the bind argument is the account id as a decimal
	 * string.
	 */
	private static final String DATABASE_STATE_SELECTION =
			"_authority IS NOT NULL AND _accountid=?";

	/**
	 * Milliseconds before the first account sweep after onCreate.
	 */
	private static final int DELAY_ACCOUNT_UPDATED = 300;
	/**
	 * Milliseconds of quiet needed after the last settings change before onSyncAdaptersUpdated
	 * runs; see onStatusChanged.
	 */
	private static final int DELAY_ON_STATUS_CHANGED = 800;
	private static final int MSG_ON_DELAYED_ACCOUNT_UPDATED = 2;
	protected static final int MSG_ON_STATUS_CHANGED = 1;

	private static final String[] REQUIRED_PERMISSIONS = {
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.READ_PHONE_STATE,
	};

	/**
	 * Bound to mHandlerThread; the delayed messages and the account add and remove callbacks all
	 * run on it.
	 */
	private Handler mHandler;
	private AccountManager mAccountManager;
	private String mAccountType;
	private HandlerThread mHandlerThread;
	private SQLiteBatchHelper mBatchHelper;

	@Override
	public boolean onCreate() {
		boolean result = super.onCreate();

		mBatchHelper = new SQLiteBatchHelper(this, new SQLiteBatchHelper.BatchExecutor() {

			@Override
			public ContentProviderResult[] execute(
					ArrayList<ContentProviderOperation> operations)
					throws OperationApplicationException {
				// Calls the inherited applyBatch, not this class's override, which would hand the
				// batch straight back to mBatchHelper.
				return AccountProvider20.super.applyBatch(operations);
			}

		});

		// Handler work, including provider queries and AccountManager calls, runs on this
		// background-priority thread instead of the caller's.
		mHandlerThread = new HandlerThread("AccountManager", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();

		mHandler = new Handler(mHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_ON_STATUS_CHANGED:
					// A null database makes onSyncAdaptersUpdated read and write through the
					// provider's own query and update.
					onSyncAdaptersUpdated(null);
					break;

				case MSG_ON_DELAYED_ACCOUNT_UPDATED:
					// Accounts of every type are passed; onAccountsUpdated filters by mAccountType
					// itself.
					android.accounts.Account[] accounts = mAccountManager.getAccounts();
					onAccountsUpdated(accounts);
					break;

				default:
					break;
				}
			}

		};

		mAccountType = SyncConstants.ACCOUNT_TYPE;
		mAccountManager = AccountManager.get(getContext());
		// With a null handler AccountManager delivers updates on the main thread, and
		// updateImmediately false means no initial callback, so the delayed message below does the
		// first sweep on the background thread.
		mAccountManager.addOnAccountsUpdatedListener(this, null, false);

		int settingsMask = AccountProvider20.SYNC_OBSERVER_TYPE_SETTINGS;
		ContentResolver.addStatusChangeListener(settingsMask, this);
		mHandler.sendEmptyMessageDelayed(MSG_ON_DELAYED_ACCOUNT_UPDATED, DELAY_ACCOUNT_UPDATED);

		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Every batch, including the delete built in onAccountsUpdated, goes through the helper,
		// which runs it through the executor set up in onCreate.
		return mBatchHelper.applyBatch(operations);
	}

	@Override
	public void onStatusChanged(int which) {

		if (which == ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) {

			// The message is obtained before removeMessages and is not queued yet, so it survives
			// while earlier pending ones are dropped. A burst of changes 100 ms apart therefore
			// yields one run, 800 ms after the last change.
			Message msg = mHandler.obtainMessage(MSG_ON_STATUS_CHANGED);
			mHandler.removeMessages(MSG_ON_STATUS_CHANGED);
			mHandler.sendMessageDelayed(msg, DELAY_ON_STATUS_CHANGED);
		}
	}

	/**
	 * Copies from system to table: for each account, an auto-sync flag changed in system settings
	 * is written into the matching database row, and authorities disabled in the table get
	 * auto-sync turned off instead. database is null for provider access, or the open database
	 * during an upgrade.
	 */
	protected void onSyncAdaptersUpdated(SQLiteDatabase database) {

		android.accounts.Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
		HashSet<String> supportedAuthorities = getSupportedAuthorities();
		ArrayList<ResourceState> serverStates = getServerStates(database);

		if (accounts == null) return;

		int length = accounts.length;

		if (length <= 0) return;

		ContentValues autosyncValues = new ContentValues();

		for (int i = 0; i < length; ++i) {

			android.accounts.Account account = accounts[i];

			try {

				// A missing or a non-numeric "_accountid" throws NumberFormatException, which is
				// caught below so that account is skipped.
				long accountId =
						Long.parseLong(mAccountManager.getUserData(account, "_accountid"));
				ResourceState serverState = null;
				Iterator<ResourceState> iter = serverStates.iterator();

				// A linear search where the first server state with a matching id wins; accounts
				// with no server row are left unchanged.
				while (serverState == null && iter.hasNext()) {
					ResourceState state = iter.next();
					if (state.mId == accountId) serverState = state;
				}

				if (serverState != null) {

					ArrayList<ResourceState> databaseStates =
							getDatabaseStates(database, accountId, new HashSet<String>(supportedAuthorities));

					for (ResourceState state : databaseStates) {

						boolean autoSync = ContentResolver.getSyncAutomatically(account, state.mName);

						// Placeholder states from getDatabaseStates are never enabled, so they
						// only reach the branch that switches auto-sync off.
						if (state.mEnabled) {

							if (autoSync != state.mAutoSync) {

								// Stored as 2 or 0, and readers test > 0 or != 0, so 2 reads back
								// as on. The one ContentValues is reused across rows, which works
								// because it only ever holds this key.
								autosyncValues.put("_autosync", autoSync ? 2 : 0);

								if (database == null) {
									Uri uri = ContentUris.withAppendedId(Account.Database.CONTENT_URI, state.mId);
									update(self(uri), autosyncValues, null, null);
								} else {
									// Applies the same row update directly on the given database,
									// keyed by _id.
									database.update("database", autosyncValues,
											"_id=?", new String[] { String.valueOf(state.mId) });
								}
							}

						} else if (autoSync) {
							// Authorities disabled in the table may not auto-sync, even if it was
							// switched on in system settings.
							ContentResolver.setSyncAutomatically(account, state.mName, false);
						}
					}
				}

			} catch (NumberFormatException e) {
				continue;
			}
		}
	}

	@Override
	public void onAccountsUpdated(android.accounts.Account[] accounts) {

		Log.debug("SYNCML/PROVIDER",
				"onAccountsUpdated(" + Arrays.toString(accounts) + ")");

		ArrayList<ContentProviderOperation> operations =
				new ArrayList<ContentProviderOperation>();
		// The delete goes through the protected URI and is narrowed below to server rows whose _id
		// belongs to no remaining account of this type.
		ContentProviderOperation.Builder builder =
				ContentProviderOperation.newDelete(
						self(Account.Server.PROTECTED_CONTENT_URI));

		if (accounts != null) {

			int length = accounts.length;

			if (length > 0) {

				ArrayList<String> bindValues = new ArrayList<String>(length);
				StringBuilder selection = new StringBuilder();

				selection.append("NOT (");

				// Example: two accounts of this type with ids 3 and 7 give "NOT (_id=? OR _id=?)"
				// with args [3, 7], so every other server row is deleted. Accounts of other types
				// add nothing.
				for (int i = 0; i < length; ++i) {

					android.accounts.Account account = accounts[i];

					if (mAccountType.equals(account.type)) {

						String id = mAccountManager.getUserData(account, "_accountid");

						if (!bindValues.isEmpty()) {
							selection.append(" OR ");
						}

						selection.append("_id");
						selection.append("=?");
						bindValues.add(id);
					}
				}

				selection.append(")");

				// If no account of the type was found, or accounts is null or empty, the delete is
				// built with no selection instead of the empty "NOT ()" text.
				if (!bindValues.isEmpty()) {
					String[] args = new String[bindValues.size()];
					args = bindValues.toArray(args);
					builder.withSelection(selection.toString(), args);
				}
			}
		}

		operations.add(builder.build());

		try {
			// Failures are logged and swallowed, because this listener callback has no caller to
			// report them to.
			applyBatch(operations);
		} catch (OperationApplicationException e) {
			Log.warn("SYNCML/PROVIDER", "Error performing account maintenance", e);
		}
	}

	@Override
	public void onAccountsModified(SQLiteDatabase database) {
		// Full reconciliation, in which accounts may be created and removed.
		onAccountsModified(database, true);
	}

	@Override
	public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only an upgrade from version 16 resyncs, and it uses the database being upgraded instead
		// of provider queries.
		if (oldVersion == 16) {
			onSyncAdaptersUpdated(db);
		}
	}

	/**
	 * Copies from table to system, with accounts keyed by their "_accountid" user data. Each
	 * server row either has its sync settings pushed to its account or, when sync is true, gets a
	 * new account. With sync false, only existing accounts are reconfigured and nothing is added
	 * or removed.
	 */
	protected void onAccountsModified(SQLiteDatabase database, boolean sync) {
		Log.debug("SYNCML/PROVIDER", "onAccountsModified(.., "+sync+")");
		android.accounts.Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
		int length = accounts.length;
		ArrayList<android.accounts.Account> invalid = new ArrayList<android.accounts.Account>();
		HashMap<Long, android.accounts.Account> valid = new HashMap<Long, android.accounts.Account>();

		for (int i = 0; i < length; ++i) {

			android.accounts.Account account = accounts[i];

			try {
				// A missing or non-numeric id throws and marks the account invalid. If two
				// accounts share an id, the later one replaces the earlier in the map, and the
				// earlier one is neither configured nor removed.
				valid.put(Long.valueOf(mAccountManager.getUserData(account, "_accountid")), account);
			} catch (NumberFormatException e) {
				invalid.add(account);
			}
		}

		// Each AddAccountCallback and DeleteAccountCallback counts this latch up when built and
		// down when its request finishes.
		CountUpDownLatch latch = startAsyncRequest();
		HashSet<String> supportedAuthorities = getSupportedAuthorities();
		ArrayList<ResourceState> serverStates = getServerStates(database);

		for (ResourceState serverState : serverStates) {

			// Removing matches here leaves in valid only the accounts whose id has no server row;
			// those are deleted after the loop.
			android.accounts.Account account = valid.remove(serverState.mId);
			ArrayList<ResourceState> databaseStates =
					getDatabaseStates(database, serverState.mId, new HashSet<String>(supportedAuthorities));

			if (account == null) {

				// A row whose name and fallback server URI are both empty gets no account.
				if (!sync || TextUtils.isEmpty(serverState.mName)) {
					continue;
				}

				Bundle options = new Bundle();
				options.putString("_accountid", String.valueOf(serverState.mId));
				options.putString("_name", serverState.mName);
				// The callback runs on mHandler and applies the sync settings once the account
				// exists.
				mAccountManager.addAccount(mAccountType, null, null, options, null,
						new AddAccountCallback(serverState, databaseStates, latch), mHandler);

			} else {

				onConfigureSyncAdapters(account, serverState, databaseStates);
			}
		}

		if (!sync) return;

		// Accounts with an unmatched id and accounts with an unparsable id are removed alike.
		invalid.addAll(valid.values());

		for (android.accounts.Account account : invalid) {
			Log.debug("SYNCML/PROVIDER", "Calling AccountManager to remove "+account);
			mAccountManager.removeAccount(account, new DeleteAccountCallback(account, latch), mHandler);
		}
	}

	/**
	 * serverState.mEnabled here is _enabled AND _valid, as combined in getServerStates.
	 */
	protected void onConfigureSyncAdapters(android.accounts.Account account, ResourceState serverState,
			ArrayList<ResourceState> databaseStates) {

		if (serverState.mEnabled) {

			for (ResourceState state : databaseStates) {

				int syncable = ContentResolver.getIsSyncable(account, state.mName);
				boolean autoSync = ContentResolver.getSyncAutomatically(account, state.mName);

				Log.debug("SYNCML/PROVIDER",
						"onConfigureSyncAdapters("+account+",..): authority="+state.mName+"; " +
						"mEnabled="+state.mEnabled+"; mAutoSync="+state.mAutoSync+"; " +
						"mSyncable="+state.mSyncable+"; syncable="+syncable+"; autoSync="+autoSync);

				// This parses as mEnabled != (syncable > 0). A reset happens when the system value
				// disagrees with either flag or is unknown (-1). Example: both flags true and
				// system 0 sets 1; mSyncable false and system 1 sets 0.
				if (state.mEnabled != syncable > 0
						|| state.mSyncable != syncable > 0
						|| syncable == -1) {
					ContentResolver.setIsSyncable(account, state.mName, state.mEnabled && state.mSyncable ? 1 : 0);
				}

				if (state.mAutoSync != autoSync) {
					// The table value wins here, the opposite direction from
					// onSyncAdaptersUpdated.
					ContentResolver.setSyncAutomatically(account, state.mName, state.mAutoSync);
				}
			}

		} else {

			// When the server row is disabled or invalid, every authority is switched off, writing
			// only where it is currently on.
			for (ResourceState state : databaseStates) {
				int syncable = ContentResolver.getIsSyncable(account, state.mName);
				boolean autoSync = ContentResolver.getSyncAutomatically(account, state.mName);

				Log.debug("SYNCML/PROVIDER",
						"onConfigureSyncAdapters("+account+",..): authority="+state.mName+"; " +
						"resetting, server disabled; ; syncable="+syncable+"; autoSync="+autoSync);

				if (syncable > 0) {
					ContentResolver.setIsSyncable(account, state.mName, 0);
				}
				if (autoSync) {
					ContentResolver.setSyncAutomatically(account, state.mName, false);
				}
			}
		}
	}

	@Override
	public void onDatabasesModified(SQLiteDatabase database) {
		onAccountsModified(database, false);
	}

	/**
	 * Returns the URI with self=true appended; this class uses it for the update and delete it
	 * issues against its own provider.
	 */
	protected Uri self(Uri original) {
		return original.buildUpon().appendQueryParameter("self", "true").build();
	}

	/**
	 * A null database queries through the provider, otherwise the "server" table directly; a null
	 * cursor yields an empty list.
	 */
	private ArrayList<ResourceState> getServerStates(SQLiteDatabase database) {

		Cursor cursor;
		ArrayList<ResourceState> states = new ArrayList<ResourceState>();

		if (database == null) {
			cursor = query(Account.Server.CONTENT_URI, SERVER_STATE_PROJECTION, null, null, null);
		} else {
			cursor = database.query("server", SERVER_STATE_PROJECTION, null, null, null, null, null);
		}

		if (cursor == null) return states;

		try {

			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {

				// Offsets count back from the projection length of six, so they are indices 0 to 5
				// in projection order.
				long id = cursor.getLong(SERVER_STATE_PROJECTION.length - 6);
				// A NULL column reads as false.
				boolean autoSync = !cursor.isNull(SERVER_STATE_PROJECTION.length - 5) && (cursor.getInt(SERVER_STATE_PROJECTION.length - 5) != 0);
				boolean syncable = !cursor.isNull(SERVER_STATE_PROJECTION.length - 4) && (cursor.getInt(SERVER_STATE_PROJECTION.length - 4) != 0);
				boolean valid = !cursor.isNull(SERVER_STATE_PROJECTION.length - 3) && (cursor.getInt(SERVER_STATE_PROJECTION.length - 3) != 0);
				// A server counts as enabled only when it is also valid; the constructor below
				// stores this as mEnabled and stores valid as mSyncable.
				syncable &= valid;
				String name = cursor.getString(SERVER_STATE_PROJECTION.length - 2);

				if (TextUtils.isEmpty(name)) {
					// Falls back to the server URI when the name is empty.
					name = cursor.getString(SERVER_STATE_PROJECTION.length - 1);
				}

				states.add(new ResourceState(id, autoSync, syncable, valid, name));
			}

		} finally {
			cursor.close();
		}

		return states;
	}

	/**
	 * The authorities argument is changed: each authority found is removed from it, so callers
	 * pass a copy.
	 */
	protected ArrayList<ResourceState> getDatabaseStates(SQLiteDatabase database, long accountId, HashSet<String> authorities) {

		Cursor cursor;
		ArrayList<ResourceState> states = new ArrayList<ResourceState>();
		String[] args = { String.valueOf(accountId) };

		if (database == null) {
			cursor = query(Account.DatabaseRegistryView.CONTENT_URI,
					DATABASE_STATE_PROJECTION, DATABASE_STATE_SELECTION, args, null);
		} else {
			cursor = database.query("database_registry",
					DATABASE_STATE_PROJECTION, DATABASE_STATE_SELECTION, args, null, null, null);
		}

		if (cursor == null) return states;

		try {

			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {

				long id = cursor.getLong(0);
				boolean autoSync = !cursor.isNull(1) && cursor.getInt(1) > 0;
				boolean enabled = !cursor.isNull(2) && cursor.getInt(2) > 0;
				boolean syncable = !cursor.isNull(4) && cursor.getInt(4) > 0;
				String authority = cursor.getString(3);

				states.add(new ResourceState(id, autoSync, enabled, syncable, authority));
				authorities.remove(authority);
			}

		} finally {
			cursor.close();
		}

		// Supported authorities without a database entry get a disabled placeholder state
		for (String authority : authorities) {
			states.add(new ResourceState(-1, false, false, false, authority));
		}

		return states;
	}

	/**
	 * Returns the authorities of sync adapters registered for mAccountType, or an empty set if
	 * there are none or getSyncAdapterTypes returns null.
	 */
	private HashSet<String> getSupportedAuthorities() {

		HashSet<String> authorities = new HashSet<String>();
		SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();

		for (int i = 0; adapters != null && i < adapters.length; ++i) {

			if (mAccountType.equals(adapters[i].accountType)) {
				authorities.add(adapters[i].authority);
			}
		}

		return authorities;
	}

	/**
	 * Applies the sync settings to an account once addAccount has created it.
	 */
	private class AddAccountCallback implements AccountManagerCallback<Bundle> {

		private final ResourceState mServerState;
		private final ArrayList<ResourceState> mDatabaseStates;
		private final CountUpDownLatch mLatch;

		public AddAccountCallback(ResourceState serverState,
				ArrayList<ResourceState> databaseStates, CountUpDownLatch latch) {

			mServerState = serverState;
			mDatabaseStates = databaseStates;
			mLatch = latch;

			// Counting up in the constructor, before addAccount is called, keeps the latch from
			// reaching zero while the request is pending.
			latch.countUp();
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {

			try {

				Bundle result = future.getResult();

				// A result without both keys applies no settings but still counts down.
				if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)
						&& result.containsKey(AccountManager.KEY_ACCOUNT_TYPE)) {

					android.accounts.Account account = new android.accounts.Account(
							result.getString(AccountManager.KEY_ACCOUNT_NAME),
							result.getString(AccountManager.KEY_ACCOUNT_TYPE));

					onConfigureSyncAdapters(account, mServerState, mDatabaseStates);
				}

			} catch (OperationCanceledException e) {
				Log.warn("SYNCML/PROVIDER", "Exception caught creating account", e);
			} catch (AuthenticatorException e) {
				Log.warn("SYNCML/PROVIDER", "Exception caught creating account", e);
			} catch (IOException e) {
				Log.warn("SYNCML/PROVIDER", "Exception caught creating account", e);
			} finally {
				// Every outcome, exceptions included, releases the latch.
				mLatch.countDown();
			}
		}

	}

	/**
	 * Logs a failed removal; the boolean result is ignored.
	 */
	private static class DeleteAccountCallback implements AccountManagerCallback<Boolean> {

		private final android.accounts.Account mAccount;
		private final CountUpDownLatch mLatch;

		public DeleteAccountCallback(android.accounts.Account account, CountUpDownLatch latch) {
			mAccount = account;
			mLatch = latch;
			mLatch.countUp();
		}

		@Override
		public void run(AccountManagerFuture<Boolean> result) {

			try {
				result.getResult();
			} catch (OperationCanceledException e) {
				Log.warn("SYNCML/PROVIDER", "Error removing "+mAccount, e);
			} catch (AuthenticatorException e) {
				Log.warn("SYNCML/PROVIDER", "Error removing "+mAccount, e);
			} catch (IOException e) {
				Log.warn("SYNCML/PROVIDER", "Error removing "+mAccount, e);
			} finally {
				mLatch.countDown();
			}
		}
	}

	/**
	 * Used for server and database rows with different meanings. For a server row, mEnabled is
	 * _enabled and _valid, mSyncable is _valid, and mName is the name or server URI. For a
	 * database row, mName is the authority, and mId is -1 for placeholders.
	 */
	private static final class ResourceState {

		public final long mId;
		public final boolean mAutoSync;
		public final boolean mEnabled;
		public final boolean mSyncable;
		public final String mName;

		public ResourceState(long id, boolean autoSync, boolean enabled, boolean syncable, String name) {

			mId = id;
			mAutoSync = autoSync;
			mEnabled = enabled;
			mSyncable = syncable;
			mName = name;
		}
	}
}
