/*
 * Runs MainActivity's Sync and Settings tabs in Robolectric against a SyncML server started for
 * each test, with the contacts, calendar and SMS providers installed and the sync services run
 * through ServiceHost. setUp builds everything in a fixed order: server user, permissions,
 * providers, service binding, the maintenance job the application-created broadcast schedules,
 * then the server account and the platform account that points at it by id, and finally two items
 * per database on the phone and one per database on the server. Each test opens the activity with
 * open(), drives a sync with sync() or the button, and compares the screen's rows, the server's
 * stored items and the phone's provider rows as sorted strings, so the order items come back in
 * does not matter. watch() attaches a second callback to the sync service to read the errors a
 * session reports.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.permission.PermissionConfigMobitel;
import si.meldalio.rokovnik.R;
import stubs.android.ServiceHost;
import stubs.provider.CalendarProvider;
import stubs.provider.ContactsProvider;
import stubs.provider.SmsProvider;
import stubs.server.StandInServers;
import sync.manual.SyncCallback;
import sync.manual.SynchronizationSession;
import sync.service.EverdroidMaintenanceReceiver;
import sync.service.EverdroidSyncService;
import sync.service.SyncConstants;
import sync.service.rpc.ISyncService;
import sync.settings.SyncAccountManager;

/**
 * The manual sync from MainActivity's Sync tab, with contacts of the app account, events in its
 * calendar and SMS on the phone and on the stand-in SyncML server, and the Settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTabTest {

    /**
     * USER and PASSWORD serve both as the server user registered in setUp and as the credentials
     * stored in the server account; the wrong-password test shows that a mismatch fails the sync.
     */
    private static final String USER = "38640123456", PASSWORD = "token-12345", TYPE = SyncConstants.ACCOUNT_TYPE;
    /**
     * The platform account that the calendar and raw contacts created in setUp belong to, and
     * which carries the server account's id in its user data.
     */
    private static final Account ACCOUNT = new Account("Mobitel", TYPE);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private StandInServers servers;
    /**
     * Hosts the services bound in setUp and runs the jobs they schedule; it is stopped in tearDown
     * only after the activity is destroyed.
     */
    private ServiceHost host;
    private ActivityController<MainActivity> main;
    /**
     * Id of the calendar row created in setUp for ACCOUNT; event() files every event under it.
     */
    private long calendar;
    /**
     * Content URI of the server account row; the password test updates it and watch() builds its
     * callback key from it.
     */
    private Uri server;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start(0);
        servers.syncml.addUser(USER, PASSWORD);
        // Granting the sync permissions up front means no test passes through a permission
        // request.
        shadowOf(app).grantPermissions(new PermissionConfigMobitel().getSyncPermissions());
        ContactsProvider.install();
        CalendarProvider.install();
        SmsProvider.install();
        host = new ServiceHost().bind(SyncConstants.ACTION_ISYNCSERVICE, SyncConstants.ACTION_IDATASERVICE);

        // The registry from the manifest's data services: the maintenance job the app schedules at its start.
        app.sendBroadcast(new Intent(EverdroidMaintenanceReceiver.ACTION_APPLICATION_CREATED)
                .setClass(app, EverdroidMaintenanceReceiver.class));
        // The broadcast is delivered on the main looper, so it must be idled before runJobs can
        // find the job; idleUntil then waits, for at most thirty seconds, until the jobs end.
        shadowOf(Looper.getMainLooper()).idle();
        host.runJobs();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.jobsFinished();
            }
        });
        // The server account as the login creates it, and the platform account the authenticator adds for it.
        long id = new SyncAccountManager(app).createAccount("Mobitel", USER, PASSWORD, servers.syncUrl(), 900000L)
                .get(0).getId();
        // The row id returned by createAccount ties the two accounts together: it forms the server
        // URI here and is stored as the platform account's _accountid below.
        server = ContentUris.withAppendedId(sync.service.provider.Account.Server.CONTENT_URI, id);
        Bundle data = new Bundle();
        data.putString("_accountid", String.valueOf(id));
        data.putString("_name", "Mobitel");
        AccountManager.get(app).addAccountExplicitly(ACCOUNT, null, data);

        contact("Ana", "Kos");
        contact("Bor", "Zajc");
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, ACCOUNT.name);
        values.put(Calendars.ACCOUNT_TYPE, ACCOUNT.type);
        values.put(Calendars.NAME, ACCOUNT.name);
        // Calendar inserts are made as the sync adapter, with the account named in the query, as
        // the calendar contract requires for creating calendars.
        calendar = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, ACCOUNT.type).build(), values));
        // Two events, two contacts and two SMS on the phone, and one item of each kind on the
        // server, so a first sync leaves three of each on both sides.
        event("Lunch", 1700049600000L);
        event("Standup", 1700136000000L);
        sms("+38640111222", "Hi there");
        sms("+38641333444", "See you at 8");
        // New server items are added with a null GUID; the first test later passes an existing
        // GUID from guid() to change one.
        servers.syncml.put(USER, "con", null, "text/x-vcard",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Novak;Cene;;;\r\nTEL;CELL:+38640555666\r\nEND:VCARD\r\n");
        servers.syncml.put(USER, "cal", null, "text/x-vcalendar", vevent("Dentist"));
        servers.syncml.put(USER, "sms", null, "text/x-vMessage", "BEGIN:VMSG\r\nVERSION:1.1\r\nX-IRMC-BOX:INBOX\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nTEL:+38651999000\r\nEND:VCARD\r\n"
                + "BEGIN:VENV\r\nBEGIN:VBODY\r\nFrom the server\r\nEND:VBODY\r\nEND:VENV\r\nEND:VMSG\r\n");
    }

    @After
    public void tearDown() {
        // main is null when a test never opened the activity; the activity goes down before the
        // service host and servers it talks to.
        if (main != null) {
            main.pause().stop().destroy();
        }
        host.stop();
        servers.stop();
    }

    // ---- the jobs ----

    @Test
    public void firstSyncCarriesEverythingThenOnlyTheChanges() throws Exception {
        MainActivity activity = open();
        // The last-sync text reads "-" before any sync has run.
        assertEquals("-", text(activity, R.id.last_sync));
        sync(activity);
        assertEquals(app.getString(R.string.app_backup_status_box_result_ok), text(activity, R.id.sync_status));
        assertNotEquals("-", text(activity, R.id.last_sync));
        // Each row is the database name and its counts, the first number matching items sent from
        // the phone and the second items received from the server: calendar 2/1 is the two phone
        // events out and the server event in.
        assertEquals("[Calendar 2/1, Contacts 2/1, SMS 2]", counts(activity));
        // Server items are compared by their N line with the parts joined by spaces, so the family
        // name comes first.
        assertEquals("[Kos Ana, Novak Cene, Zajc Bor]", sorted(servers.syncml.items(USER, "con").values(), "N:"));
        assertEquals("[Dentist, Lunch, Standup]", sorted(servers.syncml.items(USER, "cal").values(), "SUMMARY:"));
        assertEquals(3, servers.syncml.items(USER, "sms").size());
        assertTrue(servers.syncml.items(USER, "sms").values().toString().contains("See you at 8"));
        assertEquals("[Ana Kos, Bor Zajc, Cene Novak]", column(Data.CONTENT_URI, StructuredName.DISPLAY_NAME,
                Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'"));
        // deleted=0 leaves out events that are only flagged as deleted.
        assertEquals("[Dentist, Lunch, Standup]", column(Events.CONTENT_URI, Events.TITLE, "deleted=0"));
        assertEquals("[From the server, Hi there, See you at 8]", column(Telephony.Sms.CONTENT_URI, "body", null));

        // A contact renamed and an SMS added on the phone; the event changed and a contact deleted on the server.
        ContentValues values = new ContentValues();
        values.put(StructuredName.GIVEN_NAME, "Ana Marija");
        values.put(StructuredName.DISPLAY_NAME, "Ana Marija Kos");
        // Only the structured-name row with the given name "Ana" changes, so the raw contact stays
        // the same and the sync must send it as an update.
        resolver.update(Data.CONTENT_URI, values, StructuredName.GIVEN_NAME + "='Ana'", null);
        sms("+38640111222", "One more");
        servers.syncml.put(USER, "cal", guid("cal", "Dentist"), "text/x-vcalendar", vevent("Dentist (moved)"));
        servers.syncml.delete(USER, "con", guid("con", "Novak"));

        sync(activity);
        assertEquals(app.getString(R.string.app_backup_status_box_result_ok), text(activity, R.id.sync_status));
        // Only changes are counted now: calendar 0/1 for the event changed on the server, contacts
        // 1/1 for the rename sent and the deletion received, SMS 1 for the new phone message.
        assertEquals("[Calendar 0/1, Contacts 1/1, SMS 1]", counts(activity));
        assertEquals("[Kos Ana Marija, Zajc Bor]", sorted(servers.syncml.items(USER, "con").values(), "N:"));
        assertEquals(4, servers.syncml.items(USER, "sms").size());
        assertTrue(servers.syncml.items(USER, "sms").values().toString().contains("One more"));
        // The subquery keeps names of raw contacts whose deleted flag is 0, so a contact removed
        // by the sync counts as gone whether its rows are erased or only flagged.
        assertEquals("[Ana Marija Kos, Bor Zajc]", column(Data.CONTENT_URI, StructuredName.DISPLAY_NAME,
                Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + Data.RAW_CONTACT_ID
                        + " IN (SELECT _id FROM raw_contacts WHERE deleted=0)"));
        assertEquals("[Dentist (moved), Lunch, Standup]", column(Events.CONTENT_URI, Events.TITLE, "deleted=0"));
    }

    @Test
    public void screenRecreatedDuringTheSyncStillShowsTheSync() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.sync_button).performClick();
        // The activity is recreated while the sync runs in the service; the new instance must show
        // the running state: Cancel label, visible progress bar, Settings tab disabled.
        activity = main.recreate().get();
        assertEquals(app.getString(R.string.app_backup_button_cancel), text(activity, R.id.sync_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(activity.findViewById(R.id.tab_settings).isEnabled());
        final Button button = activity.findViewById(R.id.sync_button);
        // The wait is on the new instance's button, since the old one no longer gets updates.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.app_backup_button_start).equals(button.getText().toString());
            }
        });
        assertEquals(app.getString(R.string.app_backup_status_box_result_ok), text(activity, R.id.sync_status));
        assertTrue(activity.findViewById(R.id.tab_settings).isEnabled());
    }

    @Test
    public void databaseSwitchedOffInSettingsIsLeftOut() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.findViewById(R.id.databases);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are found by their label text, so the SMS row's checkbox is toggled whatever
            // its position in the list.
            if ("SMS".equals(((TextView) row.findViewById(R.id.checkbox_text_main)).getText().toString())) {
                ((CheckBox) row.findViewById(R.id.checkbox)).performClick();
            }
        }
        ((RadioButton) activity.findViewById(R.id.radio_auto)).performClick();
        activity.findViewById(R.id.tab_sync).performClick();
        // The wait ends only when the latest dialog is no longer showing, so the assertions below
        // see the settings after that dialog closes.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // automatic sync: the platform syncs the app account's contacts and calendar by itself
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, "com.android.contacts"));
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, "com.android.calendar"));
        // "-" marks the SMS database as switched off, while the others show 0/0 before any sync.
        assertEquals("[Calendar 0/0, Contacts 0/0, SMS -]", counts(activity));

        sync(activity);
        assertEquals("[Calendar 2/1, Contacts 2/1, SMS -]", counts(activity));
        // Contacts reach the server as in a full sync, but the server's SMS store keeps only its
        // own item and the phone's messages stay the two it started with.
        assertEquals(3, servers.syncml.items(USER, "con").size());
        assertEquals(1, servers.syncml.items(USER, "sms").size());
        assertEquals("[Hi there, See you at 8]", column(Telephony.Sms.CONTENT_URI, "body", null));
    }

    // ---- error paths ----

    @Test
    public void wrongServerPasswordFailsWithInvalidCredentials() throws Exception {
        ContentValues values = new ContentValues();
        // Only the stored password changes; the server still expects PASSWORD, so the login is
        // refused.
        values.put("_serverpassword", "wrong");
        resolver.update(server, values, null, null);
        MainActivity activity = open();
        // The callback is registered before the sync so that the session collects its errors.
        SynchronizationSession session = watch();
        sync(activity);
        assertEquals(app.getString(R.string.app_backup_status_box_result_failed), text(activity, R.id.sync_status));
        assertEquals("[Calendar 0/0, Contacts 0/0, SMS 0]", counts(activity));
        // One session error for the whole sync, carrying 401 in its friendly text, and nothing
        // sent: the server still holds only its own contact.
        assertEquals(1, session.getErrors().size());
        assertEquals(app.getString(R.string.sync_event_session_error_title), session.getErrors().get(0)[0]);
        assertEquals(app.getString(R.string.sync_event_syncml_error_friendly, 401), session.getErrors().get(0)[1]);
        assertEquals(1, servers.syncml.items(USER, "con").size());
        // the Settings tab and back: the Sync tab shows the stored result again
        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tab_sync).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_backup_status_box_result_failed), text(activity, R.id.sync_status));
    }

    @Test
    public void itemThePhoneCannotStoreIsReportedForItsDatabase() throws Exception {
        // An SMS item that is not a vMessage; the sync still ends OK and the only error is titled
        // for the SMS database.
        servers.syncml.put(USER, "sms", null, "text/x-vMessage", "not a message");
        MainActivity activity = open();
        SynchronizationSession session = watch();
        sync(activity);
        assertEquals(app.getString(R.string.app_backup_status_box_result_ok), text(activity, R.id.sync_status));
        List<String> titles = new ArrayList<String>();
        for (String[] error : session.getErrors()) {
            titles.add(error[0]);
        }
        assertEquals("[" + app.getString(R.string.sync_event_data_store_error_title, "SMS") + "]", titles.toString());
    }

    // ---- helpers ----

    /**
     * Binds the sync service as another client and registers the callback the manual sync uses,
     * with a session of its own that collects the errors the screen's session gets.
     */
    private SynchronizationSession watch() {
        SynchronizationSession session = new SynchronizationSession(app);
        // The callback key is the server URI with manual=true appended; the listener is a proxy
        // that returns null from every call, so session events reach only the session given here.
        final SyncCallback callback = new SyncCallback(server.buildUpon().appendQueryParameter("manual", "true").toString(),
                session, (SyncCallback.OnSessionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { SyncCallback.OnSessionListener.class }, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                return null;
                            }
                        }));
        // The explicit component binds EverdroidSyncService directly; the connection arrives on
        // the main looper, hence the idle before returning.
        app.bindService(new Intent(SyncConstants.ACTION_ISYNCSERVICE).setComponent(new ComponentName(app,
                EverdroidSyncService.class)), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        try {
                            ISyncService.Stub.asInterface(binder).registerCallback(callback);
                        } catch (RemoteException e) {
                            // A RemoteException becomes an AssertionError so the test fails
                            // instead of running on without a callback.
                            throw new AssertionError(e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    private MainActivity open() {
        // setup() runs the activity through create, start, resume and visible; the controller is
        // kept in main so recreate and tearDown can reach it, and the idle runs work those steps
        // posted.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Taps "Sync now" and waits until the screen shows the end of the sync. */
    private void sync(final MainActivity activity) throws Exception {
        final Button button = activity.findViewById(R.id.sync_button);
        final String start = app.getString(R.string.app_backup_button_start);
        // The button must read Start before the tap, so sync() can't be called while a sync is
        // still running.
        assertEquals(start, button.getText().toString());
        button.performClick();
        assertEquals(app.getString(R.string.app_backup_button_cancel), button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return start.equals(button.getText().toString());
            }
        });
        // idleUntil returns silently on timeout, so this check is what fails if the sync never
        // ends.
        assertEquals(start, button.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    /** The GUID of the server's item that contains the text. */
    private String guid(String db, String text) {
        for (Map.Entry<String, String> e : servers.syncml.items(USER, db).entrySet()) {
            if (e.getValue().contains(text)) {
                return e.getKey();
            }
        }
        // Returns null when no item contains the text.
        return null;
    }

    /**
     * Polls with a wall-clock limit of 30 seconds, idling the main looper and sleeping 10 ms
     * between checks so the sync's background threads can progress.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The Sync tab's rows: database name and its count text. */
    private static String counts(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.databases);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        // Sorting by title keeps the result independent of the order the databases are listed in.
        Collections.sort(rows);
        return rows.toString();
    }

    /** The value of the line with the prefix in each item, the vCard name's parts joined by a space. */
    private static String sorted(Iterable<String> items, String prefix) {
        List<String> values = new ArrayList<String>();
        for (String item : items) {
            for (String line : item.split("\r?\n")) {
                // Matching "N;" as well as "N:" also catches lines with parameters before the
                // colon; "N:A;B;;;" gives "A;B;;;", then "A B " and, trimmed, "A B".
                if (line.startsWith(prefix) || line.startsWith(prefix.replace(":", ";"))) {
                    values.add(line.substring(line.indexOf(':') + 1).replaceAll(";+", " ").trim());
                }
            }
        }
        Collections.sort(values);
        return values.toString();
    }

    private String column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<String>();
        // The single column is read as strings and sorted, so rows compare regardless of insertion
        // order.
        try (Cursor c = resolver.query(uri, new String[] { column }, selection, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        Collections.sort(values);
        return values.toString();
    }

    private void contact(String given, String family) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, ACCOUNT.name);
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT.type);
        // The raw contact is created first under ACCOUNT so that its id can link the name row
        // inserted next.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, given);
        values.put(StructuredName.FAMILY_NAME, family);
        values.put(StructuredName.DISPLAY_NAME, given + " " + family);
        resolver.insert(Data.CONTENT_URI, values);
    }

    private void event(String title, long start) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        // Each event lasts one hour, counted in milliseconds from its start, in UTC.
        values.put(Events.DTEND, start + 3600000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        resolver.insert(Events.CONTENT_URI, values);
    }

    private void sms(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        // Type 1 is an inbox message in the Telephony.Sms contract; every message is marked read
        // and given the same date.
        values.put("type", 1);
        values.put("read", 1);
        values.put("date", 1700000000000L);
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    /**
     * A vCalendar 1.0 event with fixed times; only the summary varies, and sorted() reads it back
     * through the SUMMARY line.
     */
    private static String vevent(String summary) {
        return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:" + summary
                + "\r\nDTSTART:20240301T090000Z\r\nDTEND:20240301T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }
}
