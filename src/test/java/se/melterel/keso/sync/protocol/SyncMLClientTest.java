/*
 * Runs full SyncMLClient sessions with OMADS12Protocol and HttpTransport against a SyncML server
 * that StandInServers starts for each test, using MemoryStore as the local store and Counter as
 * the listener. The settings helper builds ClientSettings for user ana with one store mapping
 * notes to ./notes. The tests check item contents on both sides, listener counts, the session
 * result, or the error carried by SyncException. statusWithoutCmd drives OMADS12Protocol directly,
 * with no transport.
 */
package se.melterel.keso.sync.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.Store;
import se.melterel.keso.sync.store.StoreException;
import se.melterel.keso.sync.store.TxItemImpl;
import se.melterel.keso.sync.transport.HttpTransport;
import stubs.server.StandInServers;

/** SyncMLClient with OMADS12Protocol against the stand-in SyncML server over 127.0.0.1. */
public class SyncMLClientTest {

    private static final String DB = "./notes";
    private static final Logger LOG = Logger.getLogger("SyncMLClientTest");

    private StandInServers servers;

    /** Items by LUID; local changes are kept until the server confirms the Sync that sent them. */
    static class MemoryStore implements Store<Item> {
        /**
         * A TreeMap orders items by LUID string, so L1 to L9 follow creation order; the value
         * lists asserted below rely on that.
         */
        final Map<String, String> items = new TreeMap<String, String>();
        /**
         * LUIDs to send in a changelog pass; end clears it, so marks made after a session go out
         * in the next one.
         */
        final Set<String> changed = new LinkedHashSet<String>();
        /**
         * Snapshot iterator built by first and consumed by next.
         */
        private Iterator<Item> sending;
        private String anchor;
        /**
         * One counter shared by add and insert, so local and received items get distinct LUIDs in
         * arrival order.
         */
        private int luids;

        String add(String content) {
            String luid = "L" + ++luids;
            items.put(luid, content);
            changed.add(luid);
            return luid;
        }

        @Override
        public Item first(int maxSize, boolean changelog) {
            // Builds the whole list at once and ignores maxSize; an id still in changed but no
            // longer in items becomes an id-only TxItemImpl, which the two-way test counts as a
            // sent delete.
            List<Item> out = new ArrayList<Item>();
            for (String id : changelog ? changed : items.keySet()) {
                out.add(items.containsKey(id) ? new TxItemImpl(id, "text/plain", items.get(id).getBytes()) : new TxItemImpl(id));
            }
            sending = out.iterator();
            return next(maxSize, changelog);
        }

        @Override
        public Item next(int maxSize, boolean changelog) {
            // Returns null once the snapshot is exhausted, ending the pass.
            return sending.hasNext() ? sending.next() : null;
        }

        @Override
        public Item resume(int maxSize, boolean changelog) {
            // Restarts from the beginning rather than where the last pass stopped.
            return first(maxSize, changelog);
        }

        @Override
        public void end(boolean changelog) {
            changed.clear();
        }

        @Override
        public <R> R forEach(StoreCallback<Item, R> callback) throws StoreException {
            throw new StoreException("Not supported");
        }

        @Override
        public String getAnchor() {
            // Derives the next anchor from the stored one: none gives "1", and "1" gives "2".
            return String.valueOf(anchor == null ? 1 : Integer.parseInt(anchor) + 1);
        }

        @Override
        public void setAnchor(String anchor) {
            this.anchor = anchor;
        }

        @Override
        public void commitAnchor() {
        }

        @Override
        public void finalNotification(boolean success) {
        }

        @Override
        public int getNumberOfItems() {
            return items.size();
        }

        @Override
        public String insert(Item item) {
            String luid = "L" + ++luids;
            items.put(luid, DocumentUtil.asString(item.getData()));
            return luid;
        }

        @Override
        public void update(Item item) throws StoreException {
            // Throws NoSuchItemException when the LUID was not present before.
            if (items.put(item.getId(), DocumentUtil.asString(item.getData())) == null) {
                throw new StoreException.NoSuchItemException(item.getId());
            }
        }

        @Override
        public boolean delete(String id) {
            return items.remove(id) != null;
        }

        @Override
        public void deleteAll() {
            items.clear();
        }

        @Override
        public void notifyItem(String id, int status, boolean deleted) {
        }
    }

    /** Counts items by operation: received add, replace, delete; sent replace, delete. */
    static class Counter extends OMADSListenerAdapter {
        /**
         * Indexed by the operation value the listener receives.
         */
        final int[] received = new int[3];
        final int[] sent = new int[3];
        /**
         * Boxed so that null means onSessionEnded was never called; an assertEquals against true
         * or false then fails.
         */
        Boolean ended;

        @Override
        public void onItemReceived(int operation, StoreSettings settings) {
            received[operation]++;
        }

        @Override
        public void onItemSent(int operation, StoreSettings settings) {
            sent[operation]++;
        }

        @Override
        public void onSessionEnded(boolean successful) {
            ended = successful;
        }

        String counts() {
            // sent[0] is not printed.
            return "received " + received[0] + "/" + received[1] + "/" + received[2] + " sent " + sent[1] + "/" + sent[2];
        }
    }

    @Before
    public void start() throws Exception {
        LOG.setLevel(Level.WARNING);
        servers = StandInServers.start(0);
        servers.syncml.addUser("ana", "pw");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * anchor is the previous anchor for the store, null for a first session.
     */
    private ClientSettings settings(String password, MemoryStore store, StoreSettings.SynchronizationType type, String anchor)
            throws Exception {
        ClientSettings client = new ClientSettings();
        client.setClientId("IMEI:1");
        client.setServerId(servers.syncUrl());
        client.setServerCredentials("ana", password, null);
        client.setAuthenticationType("syncml:auth-basic");
        client.setMaximumMessageSize(10000);
        client.setDeviceInformation(new DevInf("IMEI:1"));
        StoreSettings storeSettings = new StoreSettings();
        storeSettings.setClientURI("notes");
        storeSettings.setServerURI(DB);
        storeSettings.setSynchronizationType(type);
        storeSettings.setPreviousAnchor(anchor);
        storeSettings.setStore(store);
        client.addStoreSettings(storeSettings);
        return client;
    }

    @Test
    public void slowThenTwoWaySync() throws Exception {
        Counter counter = new Counter();
        SyncMLClient client = new SyncMLClient(new OMADS12Protocol(LOG, counter), OMADS12State.INSTANCE, new HttpTransport(LOG), LOG);
        MemoryStore store = new MemoryStore();
        String c1 = store.add("c1");
        String c2 = store.add("c2");
        String s1 = servers.syncml.put("ana", DB, null, "text/plain", "s1");
        String s2 = servers.syncml.put("ana", DB, null, "text/plain", "s2");

        // Slow sync while each side already holds two items.
        ClientSettings first = settings("pw", store, StoreSettings.SynchronizationType.SYNC_SLOW, null);
        client.synchronize(first);
        assertEquals(true, counter.ended);
        // The client receives both server items as adds and sends its own two, counted as
        // replaces.
        assertEquals("received 2/0/0 sent 2/0", counter.counts());
        // L1 and L2 are local, L3 and L4 came from the server, so TreeMap order gives c1, c2, s1,
        // s2.
        assertEquals("[c1, c2, s1, s2]", store.items.values().toString());
        assertEquals("[s1, s2, c1, c2]", servers.syncml.items("ana", DB).values().toString());

        // each side adds, replaces and deletes an item
        store.changed.add(c1);
        store.items.put(c1, "c1b");
        store.changed.add(c2);
        store.items.remove(c2);
        store.add("c3");
        servers.syncml.put("ana", DB, s1, "text/plain", "s1b");
        servers.syncml.delete("ana", DB, s2);
        servers.syncml.put("ana", DB, null, "text/plain", "s3");
        counter = new Counter();
        // A fresh client and Counter, so the counts cover only the second session.
        client = new SyncMLClient(new OMADS12Protocol(LOG, counter), OMADS12State.INSTANCE, new HttpTransport(LOG), LOG);
        // The first session leaves its new anchor in its StoreSettings, and that anchor becomes
        // the previous anchor for the two-way sync.
        String anchor = first.getStoreSettings().iterator().next().getPreviousAnchor();
        client.synchronize(settings("pw", store, StoreSettings.SynchronizationType.SYNC_2WAY, anchor));

        assertEquals(true, counter.ended);
        // Received: s3 added, s1 replaced, s2 deleted. Sent replaces are 2, for c1b and c3, and
        // sent deletes 1, for c2.
        assertEquals("received 1/1/1 sent 2/1", counter.counts());
        // s3 gets L6 after c3's L5, giving L1 c1b, L3 s1b, L5 c3 and L6 s3.
        assertEquals("[c1b, s1b, c3, s3]", store.items.values().toString());
        assertEquals("[s1b, c1b, s3, c3]", servers.syncml.items("ana", DB).values().toString());
    }

    @Test
    public void wrongPasswordFailsAfterThreeRetries() throws Exception {
        Counter counter = new Counter();
        SyncMLClient client = new SyncMLClient(new OMADS12Protocol(LOG, counter), OMADS12State.INSTANCE, new HttpTransport(LOG), LOG);
        try {
            client.synchronize(settings("bad", new MemoryStore(), StoreSettings.SynchronizationType.SYNC_SLOW, null));
            fail();
        } catch (SyncException e) {
            assertEquals(SyncException.Error.AuthenticationFailed, e.getError());
        }
        // onSessionEnded was called with false, not left unset.
        assertEquals(false, counter.ended);
    }

    @Test
    public void interruptedBeforeAnySessionAborts() throws Exception {
        SyncMLClient client = new SyncMLClient(new OMADS12Protocol(LOG), OMADS12State.INSTANCE, new HttpTransport(LOG), LOG);
        // The interrupt flag is set before synchronize starts, so the session must stop with
        // Aborted.
        Thread.currentThread().interrupt();
        try {
            client.synchronize(settings("pw", new MemoryStore(), StoreSettings.SynchronizationType.SYNC_SLOW, null));
            fail();
        } catch (SyncException e) {
            assertEquals(SyncException.Error.Aborted, e.getError());
        }
    }

    /** A server's Status without Cmd is a bad command, not an exception out of the reader. */
    @Test
    public void statusWithoutCmd() {
        OMADS12Protocol protocol = new OMADS12Protocol(LOG);
        protocol.setSyncMLSession(new SyncMLSession());
        // The test passes when end returns without throwing; a session has to be set on the
        // protocol first.
        protocol.end(SyncMLUtil.newParent(SyncMLCommands.Status, SyncMLAttributes.CmdID, "1", SyncMLAttributes.Data, "200"));
    }
}
