/*
 * Runs one sync for the default sync account and keeps account bookkeeping around the base
 * operation. Before a sync that is not manual, it refuses to start if less than the account's
 * minimum sync interval has passed since the last sync. After the sync it records the result and
 * time, counts consecutive failures, delays the next automatic attempt, and shows a failure
 * notification after repeated failures. onError keeps the latest error code so that notification
 * can tell transport errors apart.
 */
package sync.service;

import android.content.Context;
import android.net.Uri;

import app.util.NotificationUtils;

import core.account.AccountManager;
import core.net.mobical.CheckForUpdateTask;
import core.net.mobical.DeviceInfoImpl;
import core.util.Log;

import java.util.Date;
import java.util.logging.Logger;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.transport.Transport;

import sync.service.rpc.ErrorCodes;
import sync.settings.SyncAccount;

public class EverdroidSyncOperation extends BasicSyncOperation<BasicOMADSListener>
                                    implements BasicOMADSListener.OMADSErrorListener {
    private static final String TAG =
        EverdroidSyncOperation.class.getSimpleName();

    private SyncAccount mSyncAccount;

    private Context mContext;

    /**
     * mBlocked marks a sync refused by onBeforeSync so onAfterSync skips failure counting;
     * mTooLittleTime makes it skip recording the last result. onAfterSync resets both.
     */
    private boolean mBlocked;
    private boolean mTooLittleTime;

    private boolean mManual;

    private int mErrorCode;

    public EverdroidSyncOperation(Context context, Transport transport,
                                    BasicOMADSListener callback, Logger logger) {
        super(context, transport, callback, logger);
        init(context, callback);
    }

    private final void init(Context context, BasicOMADSListener callback) {
        this.mContext = context;
        setShowAsNotification(false);
        setNotificationCallback(new BasicNotifiedISyncCallback(
                    context, callback.getUri()));

        // Errors reported through the listener reach onError, which stores them in mErrorCode.
        callback.addErrorListener(this);

        mBlocked = false;
        mManual = false;

        String manual = callback.getUri().getQueryParameter("manual");
        // Only the exact value true marks the sync as manual; a missing parameter or any other
        // value leaves it automatic.
        if (manual != null && manual.equals("true")) {
            mManual = true;
        }

        AccountManager manager = AccountManager.getInstance(context);
        mSyncAccount = manager.getDefaultSyncAccount();
    }

    @Override
    public void onError(Uri uri, int level, int code, long info) {
        // The masked value shows the low 16 bits of the code next to the full value.
        Log.warn(TAG, "onError(): Error code " + code + " (" + (code&0xFFFF) + ")");
        Log.warn(TAG, "onError(): Error level: " + level + ", " + Integer.toHexString(level));
        Log.warn(TAG, "onError(): Error code: " + code + ", " + Integer.toHexString(code));
        mErrorCode = code;

        // Check for an application update in the background.
        Thread upgrader = new Thread(new CheckForUpdateTask(
                mContext,
                new DeviceInfoImpl(
                        SyncApplication.getSyncResources(mContext))));
        // Each error starts a new background thread for the update check, and onError returns
        // without waiting for it.
        upgrader.start();
    }

    @Override
    protected boolean onBeforeSync() {
        if (!mManual) {
            long prev = mSyncAccount.getLastSynchronized();
            long now = System.currentTimeMillis();
            long delta = now - prev;
            Log.debug(TAG, "Last sync was performed " + new Date(prev) +
                    ", which was " + (delta/60000) +
                    " minutes (" + delta + " ms) ago");

            long minToSyncTimeSpan = mSyncAccount.getMinSyncInterval();
            // Example: a last sync 300000 ms ago with a 900000 ms minimum gives delta below the
            // span, so the sync is refused. Manual syncs never reach this check.
            if (delta < minToSyncTimeSpan) {
                Log.debug(TAG, "Too little time (" + delta + " ms) " +
                        "has passed since last sync (" +
                        (minToSyncTimeSpan/60000) + " mins required)," +
                        " ignoring..");
                mBlocked = true;
                mTooLittleTime = true;
                return false;
            }
        }

        return super.onBeforeSync();
    }

    @Override
    protected void onAfterSync(ClientSettings settings, boolean success) {
        super.onAfterSync(settings, success);

        if (!mManual) {
            if (!mTooLittleTime) {
                Log.debug(TAG, "Logging last sync result: " + success);
                // Success is stored as 0 and failure as 1.
                mSyncAccount.setLastSyncResult(success ? 0 : 1);
                mSyncAccount.setLastSynchronized(System.currentTimeMillis());
            } else {
                Log.debug(TAG, "Will not log last sync result since it was " +
                        "caused by sync interval constraints");
                mTooLittleTime = false; // Next time this will be ok, reset
            }
        }

        int nbr;
        // Success resets the counter on the account object, saves the account and returns.
        if(success){
            NotificationUtils.cancelSyncFailed(mContext);

            nbr = 0;
            mSyncAccount.setNbrFailedSyncs(nbr);
            AccountManager.getInstance(mContext).saveSyncAccount(mSyncAccount);
            return;
        } else if(mBlocked) {
            mBlocked = false;
            return;
        } else if(mManual) {

        } else {
            // Reached only for failed automatic syncs that were not refused; a failed manual sync
            // leaves the counter unchanged and goes straight to the save below.
            nbr = mSyncAccount.getNbrFailedSyncs();

            // Example: stored counts 0, 1 and 2 are each raised by one and the next attempt is
            // delayed. When the stored count is already 3, the notification is shown and the
            // counter drops to 0, so the fourth consecutive failure raises it.
            if (nbr > 2) {
                boolean networkProblem = ErrorCodes.isTransportError(mErrorCode);
                NotificationUtils.notifySyncFailed(mContext, networkProblem);
                nbr = 0;
            } else {
                long minToSyncTimeSpan = mSyncAccount.getMinSyncInterval();

                nbr++;

                // For automatic sync attempts, delay the next pending sync
                // until one synchronization interval minimum has passed,
                // plus some extra time.
                final long extra = 1000 * 10;
                // Example: with a 900000 ms interval, the next automatic attempt is held until now
                // plus 910000 ms. The notification branch does not move the repeat start.
                mSyncAccount.setRepeatStart(System.currentTimeMillis() +
                        minToSyncTimeSpan + extra);
            }
            mSyncAccount.setNbrFailedSyncs(nbr);
        }

        AccountManager accountManager = AccountManager.getInstance(mContext);
        // Saves the counter and last-result changes for failed and manual syncs; the success path
        // has already saved and returned.
        accountManager.saveSyncAccount(mSyncAccount);
    }

}
