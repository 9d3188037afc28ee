/*
 * Checks four rpc interfaces (ISyncService, ISyncCallback, IDataSource and IDataService) by
 * wrapping each Stub in remote so that asInterface returns a Proxy, then calling through that
 * Proxy. Every recording stub appends a short text line to the shared calls list, and a test
 * compares that list in order with the expected lines, so argument values, nulls and call order
 * are all checked together. Return values come back through the reply Parcel and are asserted
 * directly. describe turns an IItem into one comparable string.
 */
package sync.service.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each rpc interface called through its Proxy: the arguments and results cross real Parcels
 * through transact and the Stub's onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcTest {

    /**
     * Shared by the anonymous stubs and RecordingCallback; JUnit makes a new test instance per
     * test method, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * A binder as another process shows it: it has no local interface, so asInterface builds the
     * Proxy on it, and it hands every transaction to the stub.
     */
    private static IBinder remote(final Binder stub) {
        // Forwarding to stub.transact, instead of calling the interface methods, means the Proxy's
        // marshalling and the Stub's unmarshalling both run on real parcels; the stub's boolean
        // becomes the transaction's result.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Joins all eight fields with commas, turning data into a String in the platform default
     * charset; a null item or null data prints as "null", so one string comparison covers a whole
     * item including its unset fields.
     */
    private static String describe(IItem item) {
        return item == null ? "null" : item.id + "," + item.parentId + "," + item.contentType + ","
                + (item.data == null ? null : new String(item.data)) + "," + item.size + "," + item.first + ","
                + item.moreData + "," + item.delete;
    }

    @Test
    public void syncServiceCallsCrossTheBinder() throws RemoteException {
        ISyncService.Stub stub = new ISyncService.Stub() {
            public void registerCallback(ISyncCallback callback) {
                calls.add(callback);
            }

            public void unregisterCallback(ISyncCallback callback) {
                calls.add(callback);
            }

            public void startSynchronization(String uri, long sessionId, long[] databaseIds, boolean notified) {
                calls.add("start " + uri + " " + sessionId + " " + Arrays.toString(databaseIds) + " " + notified);
            }

            public void stopSynchronization(String uri) {
                calls.add("stop " + uri);
            }

            public void asNotifiedSynchronization(String uri) {
                calls.add("notified " + uri);
            }
        };
        // For the stub itself, asInterface finds the local interface and returns the same object,
        // unlike the remote wrapper below.
        assertSame(stub, ISyncService.Stub.asInterface(stub));
        ISyncService service = ISyncService.Stub.asInterface(remote(stub));
        assertNotSame(stub, service);

        ISyncCallback callback = new RecordingCallback();
        service.registerCallback(callback);
        // Nulls are sent on purpose: a null callback, null database ids and a null uri must each
        // come back as null, as the expected list shows.
        service.unregisterCallback(null);
        // Two starts, one with a session id, two database ids and notified true, and one with
        // defaults and a query string, so each parameter is seen in both states.
        service.startSynchronization("content://a/server/1", 7, new long[] { 3, 4 }, true);
        service.startSynchronization("content://a/server/1?manual=true", 0, null, false);
        service.stopSynchronization(null);
        service.asNotifiedSynchronization("content://a/server/2");

        // The callback arrives as the binder it was sent as, so it is the local object again.
        assertEquals(Arrays.<Object>asList(callback, null,
                "start content://a/server/1 7 [3, 4] true",
                "start content://a/server/1?manual=true 0 null false",
                "stop null",
                "notified content://a/server/2"), calls);
    }

    /**
     * Records each of the ten ISyncCallback methods as one line holding all its arguments; as an
     * inner class it writes to the enclosing test's calls list.
     */
    private class RecordingCallback extends ISyncCallback.Stub {
        public void onDatabaseSynchronizationStart(String uri, long database) {
            calls.add("dbStart " + uri + " " + database);
        }

        public void onDatabaseSynchronizationEnd(String uri, long database) {
            calls.add("dbEnd " + uri + " " + database);
        }

        public void onItemsReceived(String uri, int type, int count, long database) {
            calls.add("received " + uri + " " + type + " " + count + " " + database);
        }

        public void onItemsSent(String uri, int type, int count, long database) {
            calls.add("sent " + uri + " " + type + " " + count + " " + database);
        }

        public void onMessage(String uri, String message) {
            calls.add("message " + uri + " " + message);
        }

        public void onNumberOfChanges(String uri, int total, long database) {
            calls.add("changes " + uri + " " + total + " " + database);
        }

        public void onSynchronizationError(String uri, int level, int errorCode, boolean fatal, long database) {
            calls.add("error " + uri + " " + level + " " + errorCode + " " + fatal + " " + database);
        }

        public void onSynchronizationJoin(String uri) {
            calls.add("join " + uri);
        }

        public void onSynchronizationStart(String uri) {
            calls.add("start " + uri);
        }

        public void onSynchronizationStop(String uri, boolean success) {
            calls.add("stop " + uri + " " + success);
        }
    }

    @Test
    public void syncCallbackCallsCrossTheBinder() throws RemoteException {
        RecordingCallback stub = new RecordingCallback();
        ISyncCallback callback = ISyncCallback.Stub.asInterface(remote(stub));
        assertNotSame(stub, callback);

        String u = "content://a/server/1";
        // Each of the ten callback methods is called once, in the order the expected list repeats.
        callback.onSynchronizationStart(u);
        callback.onSynchronizationJoin(null);
        callback.onDatabaseSynchronizationStart(u, 5);
        callback.onNumberOfChanges(u, 12, 5);
        callback.onItemsReceived(u, 1, 1, 5);
        // Database -1 here and Long.MAX_VALUE below check that negative and full 64-bit longs
        // arrive unchanged.
        callback.onItemsSent(u, 4, 1, -1);
        callback.onMessage(u, null);
        // The hex error code appears in the expected list as 268435856, because string
        // concatenation prints ints in decimal.
        callback.onSynchronizationError(u, 2, 0x10000190, true, 5);
        callback.onDatabaseSynchronizationEnd(u, Long.MAX_VALUE);
        callback.onSynchronizationStop(u, false);

        assertEquals(Arrays.<Object>asList("start " + u, "join null", "dbStart " + u + " 5", "changes " + u + " 12 5",
                "received " + u + " 1 1 5", "sent " + u + " 4 1 -1", "message " + u + " null",
                "error " + u + " 2 268435856 true 5", "dbEnd " + u + " " + Long.MAX_VALUE, "stop " + u + " false"), calls);
    }

    @Test
    public void dataSourceCallsCrossTheBinder() throws RemoteException {
        IDataSource.Stub stub = new IDataSource.Stub() {
            public String anchor(String anchor) {
                calls.add("anchor " + anchor);
                // Returns a value only for a null anchor, so both a non-null and a null String
                // result cross the reply.
                return anchor == null ? "A1" : null;
            }

            public void known(String[] ids) {
                calls.add("known " + Arrays.toString(ids));
            }

            public IItem first(ICTType type, int available, boolean delta) {
                // Tolerates a null type so the test can check that a null ICTType argument arrives
                // as null.
                calls.add("first " + (type == null ? null : type.ctType + " " + type.ctVersion) + " " + available + " " + delta);
                if (type == null)
                    return null;
                // Fills every field except delete, so the described result shows each field
                // surviving the reply.
                IItem item = new IItem();
                item.id = "1";
                item.parentId = "root";
                item.contentType = type.ctType;
                item.data = "BEGIN:VCARD".getBytes();
                item.size = 40;
                item.first = true;
                item.moreData = true;
                return item;
            }

            public IItem next(ICTType type, int available) {
                calls.add("next " + type.ctType + " " + type.ctVersion + " " + available);
                return null;
            }

            public IItem get(String id) {
                // Only id and delete are set; the expected "9,null,null,null,0,false,false,true"
                // shows the other fields arriving with their defaults.
                IItem item = new IItem();
                item.id = id;
                item.delete = true;
                return item;
            }

            public String insert(IItem item) {
                calls.add("insert " + describe(item));
                return item == null ? null : "7";
            }

            public boolean update(IItem item) {
                calls.add("update " + describe(item));
                return item != null;
            }

            // delete, clear and commit return fixed results without recording, so only their
            // return values are asserted; commit returning false covers the false path.
            public boolean delete(String id) {
                return id != null;
            }

            public boolean clear() {
                return true;
            }

            public boolean commit() {
                return false;
            }

            public void destroy() {
                calls.add("destroy");
            }
        };
        assertSame(stub, IDataSource.Stub.asInterface(stub));
        IDataSource source = IDataSource.Stub.asInterface(remote(stub));
        assertNotSame(stub, source);

        assertEquals("A1", source.anchor(null));
        assertNull(source.anchor("A0"));
        // A null element inside the array and a null array are both preserved, recorded as "[1,
        // null, 3]" and "null".
        source.known(new String[] { "1", null, "3" });
        source.known(null);
        assertEquals("1,root,text/x-vcard,BEGIN:VCARD,40,true,true,false",
                describe(source.first(new ICTType("text/x-vcard", null), -1, true)));
        assertNull(source.first(null, 100, false));
        assertNull(source.next(new ICTType("text/vcard", "3.0"), 0));
        assertEquals("9,null,null,null,0,false,false,true", describe(source.get("9")));

        IItem item = new IItem();
        item.id = "2";
        // An empty, non-null data array; the double comma in the expected "2,null,null,,0,..."
        // shows that it arrives empty, not null.
        item.data = new byte[0];
        assertEquals("7", source.insert(item));
        // A null item goes to both insert and update; the stub sees null and returns null and
        // false.
        assertNull(source.insert(null));
        assertTrue(source.update(item));
        assertFalse(source.update(null));
        assertTrue(source.delete("2"));
        assertFalse(source.delete(null));
        assertTrue(source.clear());
        assertFalse(source.commit());
        source.destroy();

        // get, delete, clear and commit are absent from the expected list because those stub
        // methods never add to calls.
        assertEquals(Arrays.<Object>asList("anchor null", "anchor A0", "known [1, null, 3]", "known null",
                "first text/x-vcard null -1 true", "first null 100 false", "next text/vcard 3.0 0",
                "insert 2,null,null,,0,false,false,false", "insert null",
                "update 2,null,null,,0,false,false,false", "update null", "destroy"), calls);
    }

    /**
     * The data information of a data service crosses the binder whole, down to its parameters
     * and extensions, with requiresSuspendResume read back from the end of the parcel.
     */
    @Test
    public void dataInformationCrossesTheBinder() throws RemoteException {
        // Every method is a no-op; the stub is only handed out by getDataSourceForCTType so that
        // its identity can be checked at the end.
        final IDataSource.Stub dataSource = new IDataSource.Stub() {
            public String anchor(String anchor) { return null; }
            public void known(String[] ids) {}
            public IItem first(ICTType type, int available, boolean delta) { return null; }
            public IItem next(ICTType type, int available) { return null; }
            public IItem get(String id) { return null; }
            public String insert(IItem item) { return null; }
            public boolean update(IItem item) { return false; }
            public boolean delete(String id) { return false; }
            public boolean clear() { return false; }
            public boolean commit() { return false; }
            public void destroy() {}
        };
        IDataService.Stub stub = new IDataService.Stub() {
            public IDataInformation[] getDataInformation(int connection) {
                IParameterInformation type = new IParameterInformation();
                type.name = "TYPE";
                type.valueEnumeration = new String[] { "HOME", "WORK" };
                // A parameter with nothing set, to check that a null name and a null enumeration
                // survive inside a nested array.
                IParameterInformation bare = new IParameterInformation();
                IPropertyInformation tel = new IPropertyInformation();
                tel.name = "TEL";
                tel.maxOccurrences = 3;
                tel.maxSize = 40;
                tel.propertyParameters = new IParameterInformation[] { type, bare };
                IPropertyInformation begin = new IPropertyInformation();
                begin.name = "BEGIN";
                begin.valueEnumeration = new String[] { "VCARD" };
                IContentInformation content = new IContentInformation();
                content.ctType = new ICTType("text/x-vcard", "2.1");
                content.properties = new IPropertyInformation[] { begin, tel };

                IDataInformation info = new IDataInformation();
                info.uri = "Contacts";
                info.transmittable = new ICTType[] { content.ctType };
                info.alertTypes = new int[] { 200, 201 };
                info.contentInformation = new IContentInformation[] { content };
                info.maxSdk = 35;
                // One default extension; the other side checks only that the array length is 1.
                info.extensionInformation = new IExtensionInformation[] { new IExtensionInformation() };
                info.requiresSuspendResume = true;
                // Only uri is set, so this entry checks that the flag defaults to false and that
                // an unset extension array arrives as null.
                IDataInformation plain = new IDataInformation();
                plain.uri = "SMS";
                return new IDataInformation[] { info, plain };
            }

            public Intent getSettingsIntent(String uri) { return null; }

            public IDataSource getDataSourceForCTType(String uri, int connection, ICTType type) {
                return dataSource;
            }

            public void setDataInformation(int accountId, Uri accountUri, IDataInformation[] infos) {}
        };
        IDataService service = IDataService.Stub.asInterface(remote(stub));

        // The stub ignores the connection argument 12; both entries come back in the order they
        // were built.
        IDataInformation[] infos = service.getDataInformation(12);
        assertEquals(2, infos.length);
        IDataInformation info = infos[0];
        assertEquals("Contacts", info.uri);
        assertEquals("2.1", info.transmittable[0].ctVersion);
        assertArrayEquals(new int[] { 200, 201 }, info.alertTypes);
        assertEquals(35, info.maxSdk);
        assertEquals(1, info.extensionInformation.length);
        assertTrue(info.requiresSuspendResume);
        IPropertyInformation[] properties = info.contentInformation[0].properties;
        assertEquals("BEGIN", properties[0].name);
        assertArrayEquals(new String[] { "VCARD" }, properties[0].valueEnumeration);
        // BEGIN was given no parameters, so its array is expected to be null, just as TEL's
        // never-set value enumeration is below.
        assertNull(properties[0].propertyParameters);
        assertEquals("TEL 3 40", properties[1].name + " " + properties[1].maxOccurrences + " " + properties[1].maxSize);
        assertNull(properties[1].valueEnumeration);
        assertEquals("TYPE", properties[1].propertyParameters[0].name);
        assertArrayEquals(new String[] { "HOME", "WORK" }, properties[1].propertyParameters[0].valueEnumeration);
        assertNull(properties[1].propertyParameters[1].name);
        assertNull(properties[1].propertyParameters[1].valueEnumeration);
        assertEquals("SMS", infos[1].uri);
        assertFalse(infos[1].requiresSuspendResume);
        assertNull(infos[1].extensionInformation);

        // The data source goes into the reply as a binder; because its stub lives in this process,
        // reading it back yields the local object, which asInterface returns unchanged, so the
        // same instance comes back.
        assertSame(dataSource, service.getDataSourceForCTType("content://a/server/1", 12, info.transmittable[0]));
    }
}
