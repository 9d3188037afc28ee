package sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.controller.AquireStartupPermissionsActivity;
import app.permission.PermissionConfigMobitel;
import stubs.android.AccountManagerServiceShadow;
import stubs.android.ServiceHost;
import stubs.android.SyncManagerHost;
import stubs.provider.CalendarProvider;
import stubs.provider.ContactsProvider;
import stubs.provider.SmsProvider;
import stubs.server.StandInServers;
import stubs.server.SyncMLServer;
import sync.service.SyncServiceTest.Recorder;
import sync.service.maintenance.BasicMaintenanceService;
import sync.service.provider.Account;
import sync.service.rpc.ISyncService;
import sync.settings.SyncAccount;
import sync.settings.SyncAccountManager;

/**
 * Syncs and account rows that come without the user: maintenance, periodic alarms, the platform's
 * sync adapters, server alerted notifications and client provisioning, each from its entry point.
 * The test plays the system's part that Robolectric leaves out: it runs scheduled jobs, binds and
 * starts the services the app asks for, and fires alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticSyncTest {

    private static final String USER = "38640123456", PASSWORD = "token-12345";
    /**
     * The platform account the app is expected to add for its server account; its type is the
     * app's account type.
     */
    private static final android.accounts.Account ACCOUNT = new android.accounts.Account("Mobitel", SyncConstants.ACCOUNT_TYPE);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Every service controller the helpers build, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>();
    private StandInServers servers;
    private ServiceHost host;
    private SyncManagerHost syncs;
    /**
     * The registry as it stood right after setUp, taken before any test changes rows.
     */
    private String registry;

    /**
     * The app's first start with its permissions held: the maintenance job it schedules runs, and
     * the registry it fills is there. The account database's first opening starts the maintenance
     * service too.
     */
    @Before
    public void setUp() throws Exception {
        // Switched back off in tearDown.
        AccountManagerServiceShadow.useAuthenticators(true);
        servers = StandInServers.start(0);
        servers.syncml.addUser(USER, PASSWORD);
        shadowOf(app).grantPermissions(new PermissionConfigMobitel().getSyncPermissions());
        syncs = new SyncManagerHost();
        ContactsProvider.install();
        CalendarProvider.install();
        SmsProvider.install();
        // Bound before the activity starts, so the jobs and services the app starts during setUp
        // find the data services.
        host = new ServiceHost().bind(SyncConstants.ACTION_IDATASERVICE);
        Robolectric.buildActivity(AquireStartupPermissionsActivity.class).setup();
        // The activity's startup schedules the maintenance job; runJobs runs it to completion.
        runJobs();
        registry = registry();
        // getNextStartedService removes the start intent from the shadow's queue. Later checks
        // therefore see only the services a test itself causes; the assertNull at 363 relies on
        // this.
        maintenance(shadowOf(app).getNextStartedService());
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : started) {
            // Destroys in start order; each test leaves its services running until here.
            controller.destroy();
        }
        host.stop();
        servers.stop();
        AccountManagerServiceShadow.useAuthenticators(false);
    }

    // ---- maintenance ----

    @Test
    public void maintenanceFillsTheRegistryFromTheManifestsDataServices() throws Exception {
        // Rows come out sorted by _clienturi, each as client uri, authority, MIME type and class
        // name, the same format registry() builds.
        String all = "[Calendar com.android.calendar text/x-vcalendar zaldero.rpc.calendar2.EverdroidCalendar2DataService, "
                + "Contacts com.android.contacts text/x-vcard zaldero.rpc.contacts.ContactsFolderDataService, "
                + "SMS sms text/x-vMessage zaldero.rpc.sms.SMSDataService]";
        assertEquals(all, registry);

        // Another package's data service, found earlier, goes with its package: BasicMaintenanceReceiver
        // hands the broadcast to BasicMaintenanceService, which drops its row.
        ContentValues values = new ContentValues();
        // A row that names another package and has no authority column set.
        values.put("_name", "Notes");
        values.put("_packagename", "com.example.notes");
        values.put("_classname", "com.example.notes.NotesDataService");
        values.put("_clienturi", "Notes");
        values.put("_mimeType", "text/plain");
        resolver.insert(Account.Registry.CONTENT_URI, values);
        // The package: data URI names the removed package, which the maintenance service matches
        // against _packagename.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        maintenance(shadowOf(app).getNextStartedService());
        // The registry again equals the setUp snapshot, so the foreign row is gone and the app's
        // own rows are kept.
        assertEquals(all, registry());
    }

    // ---- periodic ----

    @Test
    public void bootSetsTheAlarmWhoseFiringSyncsTheAccount() throws Exception {
        Uri server = account();
        // Repeat settings as they stay over a reboot (written as the manager writes its own, with no alarm).
        ContentValues values = new ContentValues();
        // Repeat settings as stored rows: repeat on, type 1, start one minute in the past.
        values.put("_repeatenabled", 1);
        values.put("_repeattype", 1);
        values.put("_repeatstart", System.currentTimeMillis() - 60000L);
        resolver.update(server.buildUpon().appendQueryParameter("self", "true").build(), values, null, null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The stored settings alone set no alarm; only the boot path does.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver schedules a job, and runJobs executes it; the alarm exists only after
        // that.
        runJobs();
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The expected interval is the sync_intervals_values entry at index 1, the same number as
        // _repeattype.
        assertEquals(app.getResources().getIntArray(si.meldalio.rokovnik.R.array.sync_intervals_values)[1], alarm.getIntervalMs());

        // Firing the alarm's PendingIntent is what queues the sync service start taken on the next
        // line.
        alarm.operation.send();
        Recorder sync = sync(shadowOf(app).getNextStartedService());
        // The last callback event is the stop for this server row, ending in true.
        assertEquals("stop " + server + " true", last(sync));
        // A periodic sync carries both the SMS and the contact that account() created to the
        // server.
        assertEquals(1, servers.syncml.items(USER, "sms").size());
        assertEquals(1, servers.syncml.items(USER, "con").size());
    }

    // ---- Android's sync adapters ----

    @Test
    public void platformSyncRequestRunsTheAdapterOfItsAuthority() throws Exception {
        account();
        // The app account's adapters were made syncable when the account was added.
        assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, ContactsContract.AUTHORITY));

        // A platform sync request for one authority; runRequestedSyncs returns one SyncResult per
        // authority it ran.
        ContentResolver.requestSync(ACCOUNT, ContactsContract.AUTHORITY, new Bundle());
        Map<String, SyncResult> results = syncs.runRequestedSyncs();
        assertEquals("[" + ContactsContract.AUTHORITY + "]", results.keySet().toString());
        assertTrue(results.toString(), !results.get(ContactsContract.AUTHORITY).hasError());
        // The contacts adapter sends only the contact: one item in "con" and none in "sms".
        assertEquals(1, servers.syncml.items(USER, "con").size());
        assertEquals(0, servers.syncml.items(USER, "sms").size());
    }

    // ---- server alerted notification ----

    @Test
    public void notificationSyncsTheAlertedDatabasesAndOneWithAWrongDigestIsIgnored() throws Exception {
        Uri server = account();
        ContentValues values = new ContentValues();
        // Both push tests set _remotesync to 2 on the server row before any notification arrives.
        values.put("_remotesync", 2);
        resolver.update(server, values, null, null);

        // The notification is signed with a wrong password, so its digest fails and no service
        // start is queued.
        push(SyncMLServer.notification(USER, "wrong", null, 0, 1, 7, new SyncMLServer.Alerted(6, 0, "sms")));
        assertNull(shadowOf(app).getNextStartedService());

        push(SyncMLServer.notification(USER, PASSWORD, null, 0, 1, 7, new SyncMLServer.Alerted(6, 0, "sms")));
        // The same alert signed with the right password starts the sync service.
        Recorder sync = sync(shadowOf(app).getNextStartedService());
        assertEquals("stop " + server + " true", last(sync));
        // The alert names only "sms", so only the SMS reaches the server and the contact stays
        // behind.
        assertEquals(1, servers.syncml.items(USER, "sms").size());
        assertEquals(0, servers.syncml.items(USER, "con").size());
    }

    @Test
    public void automaticSyncThatSucceedsAfterFailuresStoresItsResult() throws Exception {
        Uri server = account();
        ContentValues values = new ContentValues();
        values.put("_remotesync", 2);
        resolver.update(server, values, null, null);
        // two automatic syncs failed before, as stored when the app starts
        app.getSharedPreferences("Mobitel", Context.MODE_PRIVATE).edit().putInt("nbrFailed", 2).putInt("lastResult", 1).commit();
        // Reloads the app's accounts so the failure counters written just above are the ones in
        // effect when the sync runs.
        core.account.AccountManager.getInstance(app).loadAccounts();

        push(SyncMLServer.notification(USER, PASSWORD, null, 0, 1, 7, new SyncMLServer.Alerted(6, 0, "sms")));
        assertEquals("stop " + server + " true", last(sync(shadowOf(app).getNextStartedService())));
        // The operation stores its result after the session's end has reached the callback.
        idleUntil(() -> new SyncAccountManager(app).loadAccounts().get(0).getLastSyncResult() == 0);
        // The result is stored asynchronously after the stop event, so the load above is polled
        // until the stored result is 0.
        SyncAccount stored = new SyncAccountManager(app).loadAccounts().get(0);
        // Success resets the failure count from 2 to 0 and replaces the stored result 1 with 0.
        assertEquals(0, stored.getNbrFailedSyncs());
        assertEquals(0, stored.getLastSyncResult());
    }

    // ---- client provisioning ----

    @Test
    public void provisioningMessageCreatesThenReplacesTheServerAccount() throws Exception {
        // The first message points at port 1 on loopback, with user "ana" and contacts type
        // text/vcard.
        provision("http://127.0.0.1:1/old", "ana", "text/vcard");
        // The expected string is name, server URI, provider id, user and password, then the
        // enabled databases sorted by client URI.
        assertEquals("Mobitel http://127.0.0.1:1/old W5000001 ana " + PASSWORD
                + " [Calendar ./calendar 1, Contacts ./contacts 1]", provisioned());
        // The second message has the same provider id, so provisioned() still finds exactly one
        // row, now with the new address and user.
        provision(servers.syncUrl(), USER, "text/x-vcard");
        assertEquals("Mobitel " + servers.syncUrl() + " W5000001 " + USER + " " + PASSWORD
                + " [Calendar ./calendar 1, Contacts ./contacts 1]", provisioned());
    }

    @Test
    public void provisioningMessageWithoutExtrasIsIgnored() {
        // The intent carries only the cp: data and neither config nor security extras.
        app.sendBroadcast(new Intent().setClass(app, ClientProvisioningReceiver.class).setData(Uri.parse("cp://w5")));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = resolver.query(Account.Server.CONTENT_URI, new String[] { "_id" }, null, null, null)) {
            // No server row is created from it.
            assertEquals(0, c.getCount());
        }
    }

    /** The one server account, and its databases switched on. */
    private String provisioned() {
        try (Cursor c = resolver.query(Account.Server.CONTENT_URI, new String[] { "_id", "_name", "_serveruri",
                "_provisioningid", "_serveruser", "_serverpassword" }, null, null, null)) {
            // Fails if provisioning left zero rows or more than one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Uri server = ContentUris.withAppendedId(Account.Server.CONTENT_URI, c.getLong(0));
            // Only databases with _enabled=1 are listed, each as client URI, server URI and the
            // enabled flag.
            return c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5)
                    + " " + databases(server, "_enabled=1");
        }
    }

    // ---- helpers ----

    /**
     * The server account as the login creates it, and the platform account the app adds for it
     * through its authenticator; a contact of that account and an SMS on the phone to sync.
     */
    private Uri account() throws Exception {
        // On a background thread, as the login does it.
        FutureTask<Vector<SyncAccount>> login = new FutureTask<Vector<SyncAccount>>(() -> new SyncAccountManager(app)
                .createAccount("Mobitel", USER, PASSWORD, servers.syncUrl(), 900000L));
        // The wait below idles the main looper, so any work the login hands to the main thread can
        // run while the background thread waits.
        new Thread(login).start();
        idleUntil(() -> login.isDone());
        long id = login.get().get(0).getId();
        // Exactly one platform account of the app's type must exist after the login.
        assertEquals("[" + ACCOUNT + "]", Arrays.toString(AccountManager.get(app).getAccountsByType(ACCOUNT.type)));
        // The platform account's _accountid user data holds the id of the server row the login
        // created.
        assertEquals(String.valueOf(id), AccountManager.get(app).getUserData(ACCOUNT, "_accountid"));
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, ACCOUNT.name);
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT.type);
        // The raw contact belongs to the app's platform account, so a contacts sync picks it up.
        long contact = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, contact);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, "Ana");
        values.put(StructuredName.FAMILY_NAME, "Kos");
        resolver.insert(Data.CONTENT_URI, values);
        values.clear();
        // One incoming SMS (type 1) for the SMS database to send.
        values.put("address", "+38640111222");
        values.put("body", "Hi there");
        values.put("type", 1);
        values.put("date", 1700000000000L);
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
        // The returned URI is the server row's, which the tests compare against the sync's stop
        // event.
        return ContentUris.withAppendedId(Account.Server.CONTENT_URI, id);
    }

    /** Runs the pending jobs as JobScheduler does and waits for them to finish. */
    private void runJobs() throws Exception {
        // Idling first lets the work queued by the activity or a broadcast schedule its jobs
        // before the host runs them.
        shadowOf(Looper.getMainLooper()).idle();
        host.runJobs();
        idleUntil(() -> host.jobsFinished());
        // idleUntil returns silently after its time limit, so this assertion is what fails on a
        // job that never finishes.
        assertTrue(host.jobsFinished());
    }

    /** Runs the maintenance service the app started, as the system does, until it stops itself. */
    private void maintenance(Intent intent) throws Exception {
        // Fails if the queued start is for any other service.
        assertEquals(BasicMaintenanceService.class.getName(), intent.getComponent().getClassName());
        final ServiceController<BasicMaintenanceService> controller =
                Robolectric.buildService(BasicMaintenanceService.class, intent).create();
        started.add(controller);
        // The start id is the number of controllers built so far, so each start in a test gets a
        // distinct id.
        controller.startCommand(0, started.size());
        // Waits until the service has called stopSelf; a service that never stops surfaces only
        // through later assertions.
        idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    /** Starts the sync service the app started, with a callback registered, and waits for the end of the sync. */
    private Recorder sync(Intent intent) throws Exception {
        assertEquals(EverdroidSyncService.class.getName(), intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(EverdroidSyncService.class, intent).create();
        started.add(controller);
        final Recorder recorder = new Recorder();
        // The callback is registered before startCommand, so the recorder sees every event of the
        // session, including the stop.
        ISyncService.Stub.asInterface(controller.get().onBind(new Intent(SyncConstants.ACTION_ISYNCSERVICE)))
                .registerCallback(recorder);
        controller.startCommand(0, started.size());
        // Returns after the stop event or after 30 seconds, whichever comes first.
        idleUntil(() -> recorder.stopped());
        return recorder;
    }

    /**
     * Delivers a broadcast as the system does: to each receiver whose manifest filter matches it
     * (Robolectric matches manifest receivers by action only).
     */
    private void broadcast(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails when no manifest receiver matches, which would otherwise pass silently.
        assertTrue(intent.toString(), !receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            // Each copy is made explicit for one receiver and keeps the original's action, data,
            // type and extras.
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WAP push of a DS notification, as the platform broadcasts it. */
    private void push(byte[] notification) {
        // The notification bytes travel in the "data" extra, and the intent type is the SAN MIME
        // type the receiver filters on.
        broadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType(SyncMLServer.SAN_MIME_TYPE).putExtra("data", notification));
    }

    /** An OMA client provisioning message (APPLICATION with its APPAUTH and RESOURCE characteristics). */
    private void provision(String address, String user, String contactsType) {
        // A flat list of parameters where the START and END entries bracket the APPAUTH block and
        // each RESOURCE block; the contacts type varies between calls.
        String[] config = { "NAME=Mobitel", "ADDR=" + address, "PROVIDER-ID=W5000001",
            "APPAUTH/START", "AAUTHLEVEL=APPSRV", "AAUTHNAME=" + user, "AAUTHSECRET=" + PASSWORD, "APPAUTH/END",
            "RESOURCE/START", "NAME=Contacts", "URI=./contacts", "AACCEPT=" + contactsType, "RESOURCE/END",
            "RESOURCE/START", "NAME=Calendar", "URI=./calendar", "AACCEPT=text/x-vcalendar;charset=UTF-8", "RESOURCE/END" };
        // Addressed directly to ClientProvisioningReceiver, with a security mode and the config
        // array as extras.
        app.sendBroadcast(new Intent().setClass(app, ClientProvisioningReceiver.class).setData(Uri.parse("cp://w5"))
                .putExtra("com.sonyericsson.android.omacp.EXTRA_SECMODE", "NETWPIN")
                .putExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG", config));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String registry() {
        List<String> rows = new ArrayList<String>();
        // Sorting by _clienturi makes the output order stable for string comparison.
        try (Cursor c = resolver.query(Account.Registry.CONTENT_URI,
                new String[] { "_clienturi", "_authority", "_mimeType", "_classname" }, null, null, "_clienturi")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        return rows.toString();
    }

    private String databases(Uri server, String selection) {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = resolver.query(Account.DatabaseRegistryView.getUriForAccount(server),
                new String[] { "_clienturi", "_serveruri", "_enabled" }, selection, null, "_clienturi")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        return rows.toString();
    }

    private static String last(Recorder recorder) {
        // Throws IndexOutOfBoundsException when the recorder holds no events.
        return recorder.events.get(recorder.events.size() - 1);
    }

    /**
     * Polls done, and while it is false idles the main looper and sleeps 10 ms. It returns either
     * way after 30 seconds, so callers assert the condition themselves.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
