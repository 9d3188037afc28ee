package sync.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.controller.AccountScreensTest;
import app.controller.MainActivity;

import java.net.BindException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import si.meldalio.rokovnik.R;
import stubs.server.StandInServers;
import sync.service.provider.Account;
import sync.service.rpc.ISyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's notifications (app.util.NotificationUtils) as the sync service posts them: the sync
 * failing again and again, an update the account server requires, and missing permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Same polling as in AutomaticSyncTest but limited to 20 seconds; it never fails by itself.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** The notices shown, by title; each opens its screen through an immutable PendingIntent (targetSdk 31+). */
    private static Map<String, Notification> shown() {
        // Keyed by title: notices with the same title collapse into the last one listed.
        Map<String, Notification> shown = new HashMap<String, Notification>();
        for (Notification n : notifications().getAllNotifications()) {
            if (n.contentIntent != null) {
                // The immutability check is applied only to notifications that have a content
                // intent.
                assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
            }
            shown.put(text(n, Notification.EXTRA_TITLE), n);
        }
        return shown;
    }

    /** The fourth automatic sync in a row fails; its error also asks the account server for the version. */
    @Test
    public void repeatedSyncFailureAndRequiredUpdate() throws Exception {
        StandInServers servers = null;
        // Retries the bind once a second: the attempt with i == 60 rethrows, so there are 61 tries
        // in all before giving up.
        for (int i = 0; servers == null; i++) {
            try { // the app's restURL names this port; another run may hold it for a while
                servers = StandInServers.start(StandInServers.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 60) throw e;
                Thread.sleep(1000);
            }
        }
        try {
            servers.accounts.upgrade = "MUST";
            final Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS);
            android.accounts.Account account = AccountScreensTest.appAccount(servers.syncUrl());
            // three automatic syncs have failed before
            app.getSharedPreferences("Mobitel", Context.MODE_PRIVATE).edit().putInt("nbrFailed", 3).commit();
            ServiceController<EverdroidSyncService> controller = Robolectric.buildService(EverdroidSyncService.class).create();
            ISyncService service = ISyncService.Stub.asInterface(
                    controller.get().onBind(new Intent(SyncConstants.ACTION_ISYNCSERVICE)));
            final SyncServiceTest.Recorder callback = new SyncServiceTest.Recorder();
            service.registerCallback(callback);
            // The server row URI is built from the _accountid stored on the platform account.
            service.startSynchronization(Account.Server.CONTENT_URI + "/"
                    + android.accounts.AccountManager.get(app).getUserData(account, "_accountid"), 0, null, false);
            final String failedTitle = app.getString(R.string.app_name) + " : " + app.getString(R.string.sync_event_session_failed);
            final String updateTitle = app.getString(R.string.rest_update_notification_title_text);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both conditions must hold together: the session has ended and both titles
                    // have been posted.
                    return callback.stopped() && shown().keySet().containsAll(Arrays.asList(failedTitle, updateTitle));
                }
            });
            // idleUntil does not fail on timeout, so the stop is asserted here and the recorded
            // events are printed if it is missing.
            assertTrue(callback.events.toString(), callback.stopped());
            // the sync is over and its service stops: the notices stay
            controller.destroy();

            Notification failed = shown().get(failedTitle);
            assertEquals(app.getString(R.string.sync_persistent_error), text(failed, Notification.EXTRA_TEXT));
            // The failure notice opens the wireless settings screen.
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(failed.contentIntent).getSavedIntent().getAction());
            Notification update = shown().get(updateTitle);
            assertEquals(app.getString(R.string.rest_update_notification_description_text), text(update, Notification.EXTRA_TEXT));
            // The update notice opens the store page for this app's own package.
            assertEquals(Uri.parse("market://details?id=" + app.getPackageName()),
                    shadowOf(update.contentIntent).getSavedIntent().getData());
        } finally {
            servers.stop();
        }
    }

    /** Without the sync permissions the service posts a notice (at most once a day) that opens the app to ask. */
    @Test
    public void missingPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountScreensTest.appAccount("http://127.0.0.1:18080/sync");
        // Creating the service is enough to post the notice, because this test grants no
        // permissions.
        Robolectric.buildService(EverdroidSyncService.class).create();
        Notification notice = shown().get(app.getString(R.string.permissions_required_notification_title));
        assertEquals(app.getString(R.string.permissions_required_notification_text), text(notice, Notification.EXTRA_TEXT));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second creation after the notices are cancelled posts nothing again.
        Robolectric.buildService(EverdroidSyncService.class).create();
        assertTrue(shown().isEmpty());

        // The intent saved in the first notice's PendingIntent, which is immutable per shown().
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Opened with that intent, MainActivity asks for the six sync permissions in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_SMS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }
}
