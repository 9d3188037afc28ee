package sync.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandInServers;
import sync.service.provider.Account;
import sync.service.rpc.ErrorCodes;
import sync.service.rpc.ISyncService;

/**
 * A client binds the app's ISyncService, registers a callback and starts a sync of a server row,
 * as ManualSync does; the manager merges a request into a waiting sync of the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Created anew in setUp and stopped in tearDown; startService points the server row's
     * _serveruri at its syncUrl.
     */
    private StandInServers servers;
    private ServiceController<EverdroidSyncService> controller;

    /** Records the callbacks in the order they arrive; registers {@code late} once a sync starts. */
    static class Recorder extends Product.AbstractISyncCallback {
        /**
         * Each entry is a short line such as "start <uri>" or "error <code> fatal", so tests find
         * entries by string equality and check first and last positions.
         */
        final List<String> events = new ArrayList<String>();
        ISyncService service;
        /**
         * The Recorder placed here has no late of its own, so registration from
         * onSynchronizationStart goes only one step deep.
         */
        Recorder late;

        @Override
        public synchronized void onSynchronizationStart(String uri) throws RemoteException {
            events.add("start " + uri);
            if (late != null) {
                service.registerCallback(late);
            }
        }

        @Override
        public synchronized void onSynchronizationJoin(String uri) {
            events.add("join " + uri);
        }

        @Override
        public synchronized void onSynchronizationError(String uri, int level, int code, boolean fatal, long db) {
            events.add("error " + code + (fatal ? " fatal" : ""));
        }

        @Override
        public synchronized void onSynchronizationStop(String uri, boolean success) {
            events.add("stop " + uri + " " + success);
        }

        /**
         * True only when the last recorded event is a stop, which the tests poll for as the end of
         * a sync; an empty list gives false instead of failing on get.
         */
        synchronized boolean stopped() {
            return !events.isEmpty() && events.get(events.size() - 1).startsWith("stop");
        }
    }

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start(0);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        servers.stop();
    }

    /** Grants what the service checks, adds a server row and creates the service. */
    private Uri startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS);
        ContentValues values = new ContentValues();
        values.put("_name", "Mobitel");
        values.put("_serveruser", "ana");
        values.put("_serverpassword", "secret");
        values.put("_serveruri", servers.syncUrl());
        Uri server = app.getContentResolver().insert(Account.Server.CONTENT_URI, values);
        controller = Robolectric.buildService(EverdroidSyncService.class).create();
        return server;
    }

    /**
     * Polls done for up to 20000 ms, idling the main looper on each pass so that work posted to it
     * runs, and sleeping 10 ms between passes. On timeout it returns quietly, leaving the caller's
     * assertion to report the events seen.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void syncOfAServerWithoutDatabasesEndsWithNoDatabases() throws Exception {
        // The manual flag is appended to the row URI, and every expected event string below is
        // built from this same string, query included.
        String uri = startService() + "?manual=true";
        ISyncService service = ISyncService.Stub.asInterface(
                controller.get().onBind(new Intent(SyncConstants.ACTION_ISYNCSERVICE)));
        final Recorder callback = new Recorder();
        callback.service = service;
        callback.late = new Recorder();
        service.registerCallback(callback);
        // Session 0, no database ids and notified false; the expected outcome is the fatal
        // SESSION_NO_DATABASES error and an unsuccessful stop.
        service.startSynchronization(uri, 0, null, false);

        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callback.stopped();
            }
        });
        // Checked again after polling so that a timeout fails here, with the recorded events as
        // the message.
        assertTrue(callback.events.toString(), callback.stopped());
        assertEquals("start " + uri, callback.events.get(0));
        assertTrue(callback.events.toString(),
                callback.events.contains("error " + ErrorCodes.SESSION_NO_DATABASES + " fatal"));
        assertEquals("stop " + uri + " false", callback.events.get(callback.events.size() - 1));
        // registered while the sync ran: told it joined, then of its end
        assertEquals("join " + uri, callback.late.events.get(0));
        assertEquals("stop " + uri + " false", callback.late.events.get(callback.late.events.size() - 1));
    }

    @Test
    public void requestForAWaitingSyncJoinsItWithBothRequestsDatabases() throws Exception {
        Uri server = startService();
        EverdroidSyncManager manager = controller.get().getSyncManager();
        // Held closed until both requests are queued, so the runnable below keeps the executor
        // occupied and the first sync is still waiting when the second request arrives.
        final CountDownLatch busy = new CountDownLatch(1);
        manager.onExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Same server and session 0, but database ids 1 and then 2; the second request is expected
        // to merge into the first instead of becoming its own operation.
        manager.onSync(server, 0, new long[] { 1 }, false);
        manager.onSync(server, 0, new long[] { 2 }, false);
        List<EverdroidSyncOperation> operations = manager.getOperations(server);
        busy.countDown();
        // An empty task submitted after the release; once its Future is done, the tasks queued
        // before it have run.
        final Future<?> drained = manager.onExecute(new Runnable() {
            @Override
            public void run() {
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drained.isDone();
            }
        });

        assertEquals(1, operations.size());
        // Cloned before sorting so the operation's own array is not reordered; sorting makes the
        // check independent of the order in which the merge stored the ids.
        long[] ids = operations.get(0).mDatabaseIds.clone();
        Arrays.sort(ids);
        assertArrayEquals(new long[] { 1, 2 }, ids);
    }
}
