package sync.service.san;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import se.melterel.keso.sync.san.ServerAlertedNotification;

import sync.service.SyncApplication;
import sync.service.SyncResources;
import sync.service.log.Log;

/**
 * Pluggable receiver that receives the server alerted notifications.
 */
public class ServerAlertedNotificationReceiver extends BroadcastReceiver {
    /**
     * Identifiers used when the notification is sent to the broadcast receivers.
     */
    protected static final String INTENT_PARAM_ACCOUNT_NAME = "accountName";
    /**
     * Extra keys shared with the components that receive these intents; renaming one breaks the
     * other side.
     */
    protected static final String INTENT_PARAM_AUTHENTICATED = "authenticated";
    protected static final String INTENT_PARAM_AUTOSTART = "autostart";
    protected static final String INTENT_PARAM_SESSION_ID = "sessionId";
    protected static final String INTENT_PARAM_DATA = "data";
    protected static final String INTENT_PARAM_UI_MODE = "uiMode";
    protected static final String INTENT_PARAM_DB_IDS = "databaseIds";
    protected static final String INTENT_PARAM_MUST_ASK = "mustAsk";
    /**
     * Other constants
     */
    protected static final String TAG = "SYNCML/SAN";
    /**
     * UI modes as sent in the notification header. Only 0 and 1 allow a silent background sync.
     */
    protected static final int UI_MODE_NOT_SPECIFIED = 0;
    protected static final int UI_MODE_BACKGROUND = 1;
    protected static final int UI_MODE_INFORMATIVE = 2;
    protected static final int UI_MODE_USER_INTERACTION = 3;

    /**
     * Handles the Server Alerted Notification by starting a sync either automatically or after user interaction.
     * 
     * @param mContext The Android context within which this method is running.
     * @param mAccountUri The account that has been targeted by the paging trigger.
     * @param mAccountName The name of the account to be synchronized.
     * @param mMustAsk Flag indicating if it is necessary to ask the user for confirmation before starting to
     *                synchronize the account.
     * @param mAuthenticated Flag indicating if the server was authenticated.
     * @param mSynchronizeAll The account and all of its databases need to be synchronized
     * @param mUiMode The UI mode requested by the server.
     */
    protected void onServerAlertedNotification(Context mContext, Uri mAccountUri, String mAccountName,
            boolean mMustAsk, boolean mAuthenticated, boolean mSynchronizeAll, int mUiMode, int mSessionId, long[] mDatabaseIds) {
        // Sync in the background only when no confirmation is needed and the server did not
        // request an informative or interactive UI; every other case goes through the notification
        // path.
        if (!mMustAsk &&
            mUiMode != UI_MODE_INFORMATIVE && 
            mUiMode != UI_MODE_USER_INTERACTION) {
            startBackgroundSync(mContext, mAccountUri, true, mSynchronizeAll, mSessionId, mDatabaseIds);
        } else {
            startInteractiveSync(mContext, mAccountUri, mAccountName, mAuthenticated,
                    mMustAsk, mSynchronizeAll, mUiMode, mSessionId, mDatabaseIds);
        }
    }
    
    /**
     * Only posts a notification and does not start a sync itself. Nothing is shown when the
     * notification id is 0 or the resources return no notification.
     */
    protected void startInteractiveSync(Context mContext, Uri mAccountUri, String mAccountName, boolean mAuthenticated,
            boolean mMustAsk, boolean mSynchronizeAll, int mUiMode, int mSessionId, long[] mDatabaseIds) {
        final SyncResources resources = SyncApplication.getSyncResources(mContext);
        int notificationId = resources.getServerAlertedNotificationId(mAccountUri);
        // A notification id of 0 means no notification is configured for this account
        if (notificationId != 0) {
            Notification notification = resources.getServerAlertedNotification(mAccountUri,
                    mMustAsk, mDatabaseIds, mSessionId);
            if (notification != null) {
                NotificationManager notificationManager = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    protected void startBackgroundSync(Context mContext, Uri mAccountUri, boolean notified,
            boolean mSynchronizeAll, int mSessionId, long[] mDatabaseIds) {
        final SyncResources resources = SyncApplication.getSyncResources(mContext);
        final Intent intent = new Intent(mContext, resources.getSyncService());
        intent.setData(mAccountUri);
        intent.putExtra("notified", notified);
        // The session id is boxed as Long, so it is stored as a long extra and readers must use
        // getLongExtra to get it.
        intent.putExtra(INTENT_PARAM_SESSION_ID, Long.valueOf(mSessionId));
        // Database ids are only attached for a partial sync; no extra means the whole account is
        // synchronized.
        if (!mSynchronizeAll) {
            intent.putExtra(INTENT_PARAM_DB_IDS, mDatabaseIds);
        }
        Log.debug(TAG, "Starting SAN sync service with intent=" + intent);
        mContext.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent lacking either the MIME type or the payload is silently ignored.
        final String type = intent.getType();
        final byte[] notificationData = intent.getByteArrayExtra(INTENT_PARAM_DATA);
        if (type != null && notificationData != null) {
            final ServerAlertedNotification parser = new ServerAlertedNotification();
            final ServerAlertedNotificationListener listener = new ServerAlertedNotificationListener(context, parser);
            parser.setListener(listener);
            parser.setMimeType(type);
            // Keep parsing even if authentication fails; the listener records the failure
            parser.setIgnoreFailedAuthentication(true);
            try {
                parser.parse(notificationData, 0, notificationData.length);
                // A malformed package is rejected before the account is checked, even if an
                // account was already loaded while parsing.
                boolean valid = listener.isValid();
                if (valid) {
                    Uri uri = listener.getAccountUri();
                    if (uri != null) {
                        // All values are read after parse() returns, because the listener only
                        // collects them during parsing.
                        onServerAlertedNotification(context, uri, listener.getAccountName(),
                                listener.mustAsk(), listener.isAuthenticated(), listener.synchronizeAll(),
                                listener.getUiMode(), listener.getSessionId(), listener.getDatabasesToSynchronize());
                    } else {
                        Log.info(TAG, "No account Uri found. Aborting synchronization.");
                    }
                } else {
                    Log.info(TAG, "SAN package was malformed. Aborting synchronization.");
                }
            } catch (NoSuchAlgorithmException nsae) {
                Log.error(TAG, "No MD5 implementation found!", nsae);
            } catch (DigestException e) {
                Log.warn(TAG, "Unable to digest authentication header!", e);
            } catch (IOException e) {
                Log.warn(TAG, "Error reading authentication header!", e);
            }
        }    
    }
}
