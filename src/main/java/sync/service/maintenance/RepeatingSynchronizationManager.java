package sync.service.maintenance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import sync.service.SyncApplication;
import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.provider.Account.Server;

/**
 * Utility class for managing automatic repeating synchronizations.
 *
 * @see AlarmManager
 */
public class RepeatingSynchronizationManager {
    private static final String TAG = "SYNCML/MAINTENANCE";

    //
    // Repeat alarms
    //
    private static final String[] ALARMS_PROJECTION = {
        "_id",
        "_repeatenabled",
        "_repeatstart",
        "_repeattype"
    };
    /**
     * These indexes must follow the order of ALARMS_PROJECTION. ID_IDX also fits ID_PROJECTION.
     */
    private static final int ID_IDX            = 0;
    private static final int REPEAT_ENABLED_IDX= 1;
    private static final int REPEAT_START_IDX  = 2;
    private static final int REPEAT_TYPE_IDX   = 3;
    private static final String[] ID_PROJECTION = { "_id" };

    /**
     * Rows with _repeatenabled set to 0 also match here. The enabled check happens per row.
     */
    private static final String ALARMS_SELECTION = "_repeatenabled IS NOT NULL";

    //
    // Data members
    //

    /** Context to run in */
    private final Context    mContext;

    /** Repeatable synchronization intervals */
    private final int[]      mIntervalTimes;

    /** Global alarm manager */
    private final AlarmManager mAlarmManager;

    /* Intent action we launch off when an alarm expires*/
    private final String mISyncServiceAction;

    private boolean mNotified;

    /**
     * Create a new RepeatingSynchronizationManager
     *
     * @see #rescheduleAll()
     */
    public RepeatingSynchronizationManager(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        mContext = context;

        mISyncServiceAction = SyncConstants.ACTION_ISYNCSERVICE;

        mIntervalTimes = SyncApplication.getSyncResources(context).getRepeatingSyncIntervals();

        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Notifications default to on until setNotified changes them.
        mNotified = true;
    }

    public boolean isNotified() {
        return mNotified;
    }

    public void setNotified(boolean notified) {
        // Reschedules only on a real change, since the new value reaches alarms only when they are
        // rebuilt.
        if (notified != mNotified) {
            mNotified = notified;

            // Update the scheduling with the new notified settings.
            rescheduleAll();
        }
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Schedule synchronizations for all accounts
     *
     * @see #descheduleAll(boolean)
     * @see #rescheduleAccount(Uri, String, String[])
     */
    public void rescheduleAll() {
        // With no configured intervals, nothing is scheduled at all.
        if (mIntervalTimes == null || mIntervalTimes.length <= 0) {
            return;
        }

        Log.debug(TAG, "Rescheduling all repeating synchronizations");

        rescheduleAccount(Server.CONTENT_URI, ALARMS_SELECTION, null);
    }

    public void reschedule(Uri uri) {
        if (mIntervalTimes == null || mIntervalTimes.length <= 0) {
            return;
        }

        final String self = uri.getQueryParameter("self");
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, or no
        // parameter, proceeds.
        final boolean selfValue = self == null ? false : Boolean.valueOf(self);
        if (selfValue) {
            // If the "self" flag is set, this is an indicator that we caused the change
            // ourselves (see disableAccount), so nothing is rescheduled.
            return;
        }

        Log.debug(TAG, "Rescheduling repeating synchronization for " +uri);
        rescheduleAccount(uri, ALARMS_SELECTION, null);
    }

    /**
     * Deschedule all synchronizations
     *
     * @param permanently TRUE if this should also disable repeating
     * synchronization settings
     *
     * @see #rescheduleAll()
     */
    public void descheduleAll(boolean permanently) {
        Log.debug(TAG, "De-scheduling all repeating synchronizations (permanently="
            + permanently + ")");

        Cursor cursor = query(Server.CONTENT_URI, ID_PROJECTION, ALARMS_SELECTION, null);
        if (cursor != null) {
            try {
                for (boolean more = cursor.moveToFirst();
                     more;
                     more = cursor.moveToNext()) {

                    Uri uri = ContentUris.withAppendedId(Server.CONTENT_URI, cursor.getLong(ID_IDX));
                    deschedule(uri, false);
                }
            } finally {
                cursor.close();
            }
        }

        disableAccount(Server.CONTENT_URI, ALARMS_SELECTION, null);
    }

    /**
     * Deschedule a specific account
     *
     * @param uri URI to the account to de-schedule
     * @param permanently TRUE if this should also disable its
     * repeating synchronization settings.
     *
     * @see #descheduleAccount(Uri, boolean)
     */
    public void deschedule(Uri uri, boolean permanently) {
        Log.debug(TAG, "De-scheduling repeating synchronization for " + uri
            + " (permanently=" + permanently + ")");

        descheduleAccount(uri, permanently);
    }

    protected void rescheduleAccount(Uri base, String selection, String[] selectionArgs) {
        Cursor cursor = query(base, ALARMS_PROJECTION, selection, selectionArgs);
        if (cursor != null) {
            try {
                for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                    final Uri accountUri = ContentUris.withAppendedId(Server.CONTENT_URI, cursor.getLong(ID_IDX));
                    // Any missing column makes the account count as having no settings, so its
                    // repeat settings are also cleared.
                    if (cursor.isNull(REPEAT_ENABLED_IDX) || cursor.isNull(REPEAT_START_IDX) || cursor.isNull(REPEAT_TYPE_IDX)) {
                        // Eww, no settings...
                        // Deschedule even if it was already... just to be safe.
                        deschedule(accountUri, true);
                    } else {
                        // Any non-zero stored value means enabled.
                        rescheduleAccount(accountUri,
                                0l != cursor.getLong(REPEAT_ENABLED_IDX),
                                cursor.getLong(REPEAT_START_IDX),
                                cursor.getInt(REPEAT_TYPE_IDX));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Schedule synchronization for a single account
     *
     * @param uri URI to account to schedule synchronization for
     * @param enabled TRUE if repeating synchronization is enabled for
     * the account
     * @param start Start of the next synchronization
     * @param type Synchronization type
     *
     * @see #descheduleAccount(Uri, boolean)
     */
    protected void rescheduleAccount(Uri uri, boolean enabled, long start, int type) {
        //
        // If repeating is disabled or the repeating synchronization
        // type is out of range, simply remove any scheduling.
        //
        if (!enabled || type <= 0 || type >= mIntervalTimes.length) {
            // Only types 1 through length - 1 are scheduled, so index 0 of the interval array is
            // never used as an interval.
            descheduleAccount(uri, false);
        } else {
            Intent intent = new Intent(mISyncServiceAction);
            intent.setData(uri);
            // A service intent must name its component (API 21+).
            intent.setClass(mContext, SyncApplication.getSyncResources(mContext).getSyncService());
            // This value is copied into the pending intent, which is why a change to mNotified has
            // to reschedule every account.
            intent.putExtra("notified", mNotified);

            // If the start is already in the past, move it forward
            // to the next interval boundary after now.
            final long now = new Date().getTime();
            long diff = (now - start);
            if (diff > 0) {
                // Moves a past start to the first interval boundary strictly after now. For
                // example, with start=1000, now=3500 and an interval of 1000, diff is 2500, so
                // start grows by (2 + 1) * 1000 to 4000. When diff is an exact multiple, now
                // itself is skipped. A future start is left unchanged.
                start += ((diff / mIntervalTimes[type]) + 1) * mIntervalTimes[type];
            }

            Log.debug(TAG, "Resetting alarm for " + intent + "; start=" + new Date(start) + "; type="
                + type);

            // Android matches PendingIntents by action and data, not extras, so each account URI
            // gets its own alarm under request code 0. FLAG_UPDATE_CURRENT swaps in the current
            // "notified" extra; from API 31 on a mutability flag is required.
            PendingIntent operation = PendingIntent.getService(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Cancel the active alarm for target
            mAlarmManager.cancel(operation);

           // Set the new repeating alarm
            mAlarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    start,
                    mIntervalTimes[type],
                    operation);
        }
    }

    /**
     * Deschedule a specific account
     *
     * @param uri URI to the account to de-schedule
     * @param permanently TRUE if this should also disable its
     * repeating synchronization settings.
     *
     * @see #disableAccount(Uri, String, String[])
     */
    protected void descheduleAccount(Uri uri, boolean permanently) {
        Intent intent = new Intent(mISyncServiceAction);
        intent.setData(uri);
        intent.setClass(mContext, SyncApplication.getSyncResources(mContext).getSyncService());
        Log.debug(TAG, "Cancelling alarm and PendingIntent for " + intent);

        // This must build the same action and data as rescheduleAccount, or the cancel will not
        // match the scheduled alarm.
        PendingIntent operation = PendingIntent.getService(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mAlarmManager.cancel(operation);
        // Cancels the PendingIntent itself as well as the alarm that uses it.
        operation.cancel();

        if (permanently) {
            disableAccount(uri, null, null);
        }
    }

    protected void disableAccount(Uri base, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        // _repeatenabled stays non-null as 0, so the row still matches ALARMS_SELECTION. The null
        // start and type make rescheduleAccount treat it as unset.
        values.put("_repeatenabled", 0);
        values.putNull("_repeattype");
        values.putNull("_repeatstart");

        // The self flag makes reschedule(Uri) ignore the change notification caused by this write,
        // so disabling does not trigger a reschedule.
        base = base.buildUpon().appendQueryParameter("self", "true").build();
        Log.debug(TAG, "Disabling repeat settings for " + base);
        update(base, values);
    }

    protected Cursor query(Uri base, String[] projection, String selection, String[] selectionArgs) {
        return mContext.getContentResolver().query(base, projection, selection, selectionArgs, null);
    }

    protected void update(Uri base, ContentValues values) {
        mContext.getContentResolver().update(base, values, null, null);
    }
}
