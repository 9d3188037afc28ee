package sync.service;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import se.melterel.keso.sync.protocol.OMADSListener;

import sync.service.log.Log;
import sync.service.provider.Account;

/**
 * Runs a blocking sync through the manager for the account's URI. The flags below decide whether a
 * sync requested by the system actually runs.
 */
public abstract class AbstractSyncAdapter<ListenerType extends OMADSListener,
                                          OpType extends AbstractSyncOperation<ListenerType>,
                                          ManagerType extends AbstractSyncManager<ListenerType,
                                                                                  OpType>>
    extends AbstractThreadedSyncAdapter {
    /**
     * Constant for {@link #setSyncOnInitialization(int)} that causes the sync
     * adapter to not perform a sync when the {@link ContentResolver#SYNC_EXTRAS_INITIALIZE}
     * flag is set.
     */
    public static final int INIT_NEVER_SYNC = 0;

    /**
     * Constant for {@link #setSyncOnInitialization(int)} that causes the sync
     * adapter to always perform a sync when the {@link ContentResolver#SYNC_EXTRAS_INITIALIZE}
     * flag is set.
     */
    public static final int INIT_ALWAYS_SYNC = 1;

    /**
     * Constant for {@link #setSyncOnInitialization(int)} that causes the sync
     * adapter to perform a sync when the {@link ContentResolver#SYNC_EXTRAS_INITIALIZE}
     * flag is set only if automatic synchronization is enable using the account manager.
     * This is the default setting for the field.
     */
    public static final int INIT_FOLLOW_MASTER_SYNC = 2;

    private static final String MAX_TIME_PER_SYNC = "sync.max_time_per_sync";
    private static final String SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties";
    private static final String GET_METHOD = "get";
    private static final String TAG = "SYNCML/SYNCADAPTER";

    private final ManagerType mSyncManager;
    private boolean mShowAsNotification;
    private boolean mSyncAll;
    private boolean mAlwaysAllowManualSync;
    private int mSyncOnInitialize;
    private boolean mCheckEnabled;

    private long mTimeoutLimit;

    public AbstractSyncAdapter(final Context context, final ManagerType manager) {
        // autoInitialize is false, so initialization requests reach onPerformSync. They are then
        // handled by mSyncOnInitialize.
        super(context, false);
        mSyncManager = manager;
        mShowAsNotification = false;
        mSyncAll = false;
        mAlwaysAllowManualSync = true;
        mSyncOnInitialize = INIT_FOLLOW_MASTER_SYNC;
        mCheckEnabled = false;
        // The limit is read once, when the adapter is constructed.
        mTimeoutLimit = initTimeoutLimit();
    }

    public boolean isShownAsNotification() {
        return mShowAsNotification;
    }

    public void setShowAsNotification(final boolean show) {
        mShowAsNotification = show;
    }

    /**
     * If this is set then the adapter will verify, when a non-manual
     * synchronization starts for exactly one database, that automatic
     * synchronization is enabled for the authority in the account
     * manager. If it is not enabled, the synchronization is cancelled.
     */
    public boolean isCheckingAdapterEnabled() {
        return mCheckEnabled;
    }

    public void setCheckAdapterEnabled(final boolean check) {
        mCheckEnabled = check;
    }

    public boolean isSyncingAllDatabases() {
        return mSyncAll;
    }

    public void setSyncAllDatabases(final boolean syncAll) {
        mSyncAll = syncAll;
    }

    public boolean isAlwaysAllowingManualSync() {
        return mAlwaysAllowManualSync;
    }

    public void setAlwaysAllowManualSync(final boolean alwaysAllow) {
        mAlwaysAllowManualSync = alwaysAllow;
    }

    public int getSyncOnInitialization() {
        return mSyncOnInitialize;
    }

    public void setSyncOnInitialization(final int syncOnInitialize) {
        // Only the three INIT_ constants are accepted.
        if ((syncOnInitialize != INIT_ALWAYS_SYNC)
                && (syncOnInitialize != INIT_FOLLOW_MASTER_SYNC)
                && (syncOnInitialize != INIT_NEVER_SYNC)) {
            throw new IllegalArgumentException();
        }

        mSyncOnInitialize = syncOnInitialize;
    }

    public void setTimeoutLimit(final long timeoutLimit) {
        mTimeoutLimit = timeoutLimit;
    }

    public long getTimeoutLimit() {
        return mTimeoutLimit;
    }

    protected ManagerType getSyncManager() {
        return mSyncManager;
    }

    /**
     * Returns true only when the first matching enabled database with a server URI has an empty
     * client anchor. A null cursor or no matching row gives false. With ids {3, 5}, the selection
     * ends "AND (_id=? OR _id=?) AND _accountid=? AND _authority=?" with args ["3", "5",
     * accountId, authority]. A null or empty ids array adds no id filter.
     */
    private boolean isFirstTimeSync(final String authority, final Uri uri, final long ids[]) {
        boolean first;
        final StringBuilder selection = new StringBuilder();
        final String[] selectionArgs;
        final Cursor cursor;
        final ContentResolver resolver;

        selection.append("_enabled").append('!').append("=0")
                .append(" AND ").append("_serveruri").append(" IS NOT NULL ");

        if ((ids == null) || (ids.length <= 0)) {
            selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri)), authority};
        } else {
            int i;

            // Ids come first, then the account id, then the authority, matching the order of the
            // placeholders.
            selectionArgs = new String[ids.length + 2];

            selection.append(" AND (");

            for (i = 0; i < ids.length; i += 1) {
                if (i > 0) {
                    selection.append(" OR ");
                }

                selection.append("_id").append("=?");
                selectionArgs[i] = String.valueOf(ids[i]);
            }

            selection.append(") ");

            selectionArgs[ids.length] = String.valueOf(ContentUris.parseId(uri));
            selectionArgs[ids.length + 1] = authority;
        }

        selection.append(" AND ").append("_accountid").append("=?")
                .append(" AND ").append("_authority").append("=?");

        Log.debug(TAG, "Querying databases, selection=" + selection + ", args=" + Arrays.toString(selectionArgs));

        resolver = getContext().getContentResolver();
        cursor = resolver.query(Account.DatabaseRegistryView.getUriForAccount(uri), new String[] {"_clientanchor"}, selection.toString(), selectionArgs, null);

        if (cursor == null) {
            first = false;
        } else {
            try {
                // Only the first row is inspected.
                if ((cursor.getCount() <= 0) || (cursor.moveToFirst() == false)) {
                    first = false;
                } else {
                    first = TextUtils.isEmpty(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        return first;
    }

    @Override
    public void onPerformSync(android.accounts.Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult result) {
        final Uri uri;
        final long ids[];

        // Requests carrying "dummyInterval" return at once without syncing.
        if (extras.getBoolean("dummyInterval", false)) {
            Log.debug(TAG, "onPerformSync, dummy interval sync");
            return;
        }

        if (SyncConstants.ACCOUNT_TYPE.equals(account.type) == false) {
            Log.warn(TAG, "Unexpected account type = " + account.type
                    + " received for authority = " + authority + ", expected type = "
                    + SyncConstants.ACCOUNT_TYPE + "; call received by package = " + getContext().getPackageName() + ", component = " + getClass().getName());
            return;
        }

        // On an initialization request, INIT_NEVER_SYNC always stops here. INIT_FOLLOW_MASTER_SYNC
        // stops only while the master auto-sync switch is off, and INIT_ALWAYS_SYNC continues.
        if ((extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false) != false)
                && ((mSyncOnInitialize == INIT_NEVER_SYNC)
                        || ((mSyncOnInitialize == INIT_FOLLOW_MASTER_SYNC)
                                && (ContentResolver.getMasterSyncAutomatically() == false)))) {
            Log.debug(TAG, "ContentResolver#SYNC_EXTRAS_INITIALIZE set, sync-on-initialize behavior does not require a sync");
            return;
        }

        final boolean forced = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);

        try {
            uri = getUri(account);

            if (uri != null) {
                // When syncing all databases, ids stays null and no database lookup is made.
                // Otherwise a null lookup result skips the sync.
                if (mSyncAll == true) {
                    ids = null;
                } else {
                    ids = getDatabaseId(uri, authority);
                }

                if ((mSyncAll == true) || (ids != null)) {
                    // Since && binds tighter than ||, this reads (alwaysAllow && forced) ||
                    // ((forced || onCheckEnabled) && (onBeforeStartSync || isFirstTimeSync)). An
                    // allowed manual sync skips both checks. onCheckEnabled is not called for a
                    // forced sync. The first-time query runs only when onBeforeStartSync returns
                    // false.
                    if (((mAlwaysAllowManualSync == true) && (forced == true))
                            || ((forced == true)
                                    || (onCheckEnabled(account, extras, authority, uri, ids, result) == true))
                            && ((onBeforeStartSync(account, extras, authority, uri, ids, result) == true)
                                    || (isFirstTimeSync(authority, uri, ids) == true))) {
                        Log.debug(TAG, "Starting blocking sync of " + authority + " against uri=" + uri + " for " + account + ", time-out limit=" + mTimeoutLimit);

                        if (mSyncManager.onBlockingSync(uri, 0L, ids, isShownAsNotification(), mTimeoutLimit) == true) {
                            Log.debug(TAG, "Blocking sync against uri=" + uri + " for " + account + " completed");
                        } else {
                            Log.warn(TAG, "Blocking sync against uri=" + uri + " for " + account + " failed (running=" + mSyncManager.isRunning() + ")");
                        }
                    } else {
                        Log.debug(TAG, "Sync of " + authority + " against uri=" + uri + " for " + account + " cancelled");
                    }
                } else {
                    Log.warn(TAG, "Unable to find a database suitable for synchronization for the authority=" + authority + ", account=" + uri);
                }
            } else {
                Log.warn(TAG, "Cannot find an account matching " + account);
            }
        } catch (final InterruptedException caught) {
            Log.warn(TAG, "Sync operation interrupted", caught);
        }
    }

    /**
     * When a sync is about to start, the adapter is first validated
     * by a call to this method and if it returns <code>false</code>,
     * the synchronization is cancelled.
     *
     * @param account Account that was passed to onPerformSync()
     * @param extras bundle that was passed to onPerformSync()
     * @param authority authority that was passed to onPerformSync()
     * @param uri URI of the account being synchronized
     * @param ids identifiers of the databases to synchronize, or <code>null</code>
     * @param result SyncResult that wa passed to onPerformSync()
     * @return <code>true</code> if validation succeeds or false if
     * the synchronization should be canceled
     */
    protected boolean onCheckEnabled(final android.accounts.Account account, final Bundle extras, final String authority,
            final Uri uri, final long ids[], final SyncResult result) {
        boolean valid;

        valid = true;

        // Only non-forced requests for exactly one database are checked. getIsSyncable returns 0
        // for not syncable and a negative value for unknown, and both pass. Only a syncable
        // authority with automatic sync turned off is rejected.
        if ((mCheckEnabled != false) && ((ids != null) && (ids.length == 1))) {
            if (ContentResolver.getIsSyncable(account, authority) <= 0) {
                valid = true;
            } else {
                valid = ContentResolver.getSyncAutomatically(account, authority);
            }

            if (valid == false) {
                Log.warn(TAG, "Adapter is not enabled for automatic sync of " + authority + ", using account=" + account);
            }
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * The SDK does not provide access to the value of the <code>sync.max_time_per_sync</code>.
     * To avoid being killed, this class tries to perform synchronizations within a time
     * limit obtained using reflection and digging in
     * {@code android.os.SystemProperties}.
     *
     * @return a value that is 60 seconds less than the system's time limit,
     *         or 4 minutes if the limit cannot be read
     */
    private long initTimeoutLimit() {
        // Treats the property as milliseconds and keeps a 60 second margin. "300000" gives 240000,
        // and anything under 60000 is clamped to 0. An empty or non-numeric value fails to parse
        // and leaves the 4 minute default.
        long limit;
        final Method method;
        final Class<?> caller;
        String value;
        final Object[] arguments = new Object[1];

        value = null;

        try {
            caller = Class.forName(SYSTEM_PROPERTIES_CLASS);
            method = caller.getMethod(GET_METHOD, new Class[] {String.class});
            arguments[0] = MAX_TIME_PER_SYNC;
            value = String.valueOf(method.invoke(null, arguments));
        } catch (ClassNotFoundException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        } catch (SecurityException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        } catch (NoSuchMethodException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        } catch (IllegalArgumentException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        } catch (IllegalAccessException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        } catch (InvocationTargetException caught) {
            Log.error(TAG, "Error calling android.os.SystemProperties#get", caught);
        }

        limit = 4 * 60 * 1000;

        if (value != null) {
            try {
                limit = Long.parseLong(value);
                limit = Math.max(0, limit - 60 * 1000);
            } catch (NumberFormatException caught) {
                // keep the default of 4 minutes
            }
        }

        return limit;
    }

    /**
     * Hook for subclasses. Returning false lets the sync run only when isFirstTimeSync finds a
     * first-time database.
     */
    protected boolean onBeforeStartSync(final android.accounts.Account account, final Bundle extras, final String authority,
            final Uri uri, final long ids[], final SyncResult result) {
        return true;
    }

    /**
     * A null URI makes onPerformSync log a warning and return without syncing.
     */
    protected abstract Uri getUri(final android.accounts.Account account);
    /**
     * Null means no suitable database, which skips the sync unless all databases are synced.
     */
    protected abstract long[] getDatabaseId(final Uri account, final String authority);
}
