package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for the vendor's OMA DS 1.2 (SyncML) server, which can't be had: a small server written
 * from the OMA DS 1.2 protocol and from what our client sends. It keeps items per user and database
 * URI in memory, checks basic credentials, answers each package (statuses, its own Alert, a Sync
 * per store with its changes since the client's last anchor, slow sync when the anchors don't match,
 * Map handling, Final) and decodes requests with kxml2, a codec independent of ours. It also builds
 * Server Alerted Notifications (package 0). Started by {@link StandInServers}.
 */
public class SyncMLServer implements HttpHandler {

    /** MIME type of a DS 1.2 Server Alerted Notification. */
    public static final String SAN_MIME_TYPE = "application/vnd.syncml.ds.notification";

    private static final Set<String> METINF = new HashSet<>(Arrays.asList(SyncML.TAG_TABLE_1));
    private static final String[] PAGE_0 = SyncML.TAG_TABLE_0.clone();

    static {
        PAGE_0[0x33 - 5] = "NumberOfChanges"; // kxml2's table has "NumberOfChanged"
    }

    /** One item of a database; a deleted item stays as a tombstone so two-way syncs can send the Delete. */
    private static final class Item {
        String type;
        byte[] data;
        int rev;
        boolean deleted;
    }

    /** Items of one user's database, by GUID; rev counts every change. */
    private static final class Db {
        final Map<String, Item> items = new LinkedHashMap<>();
        int rev, guids;
    }

    /** What the server keeps per user, database and client device: anchors and the GUID to LUID map. */
    private static final class Link {
        String clientAnchor, serverAnchor;
        int syncedRev;
        final Map<String, String> luids = new HashMap<>();

        String guid(String luid) {
            for (Map.Entry<String, String> e : luids.entrySet()) {
                if (e.getValue().equals(luid)) return e.getKey();
            }
            return null;
        }
    }

    /** One store of a running session, keyed by the server database URI the client alerted. */
    private static final class Store {
        String clientDb, clientNext, serverNext;
        Db db;
        Link link;
        boolean slow, alertSent, clientSync, syncSent;
        int snapshot;
        byte[] pending;
        final Set<String> touched = new HashSet<>();
    }

    private static final class Session {
        String user;
        int msgId;
        final Map<String, Store> stores = new LinkedHashMap<>();
    }

    private final Map<String, Set<String>> secrets = new HashMap<>();
    private final Map<String, Db> dbs = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    /** Lets user log in with password (the account server adds each sync token it hands out). */
    public synchronized void addUser(String user, String password) {
        secrets.computeIfAbsent(user, u -> new HashSet<>()).add(password);
    }

    /** Stores an item as if another device had synced it; a null GUID makes a new item. Returns the GUID. */
    public synchronized String put(String user, String db, String guid, String type, String data) {
        Db d = db(user, db);
        if (guid == null) guid = String.valueOf(++d.guids);
        store(d, guid, type, data.getBytes(StandardCharsets.UTF_8));
        return guid;
    }

    /** Deletes an item as if another device had; false when there is no such item. */
    public synchronized boolean delete(String user, String db, String guid) {
        return delete(db(user, db), guid);
    }

    /** The items of a user's database: GUID to content. */
    public synchronized Map<String, String> items(String user, String db) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Map.Entry<String, Item> e : db(user, db).items.entrySet()) {
            if (!e.getValue().deleted) items.put(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
        }
        return items;
    }

    private Db db(String user, String db) {
        return dbs.computeIfAbsent(user + '\n' + db, k -> new Db());
    }

    private static void store(Db d, String guid, String type, byte[] data) {
        Item it = d.items.computeIfAbsent(guid, g -> new Item());
        it.type = type;
        it.data = data;
        it.deleted = false;
        it.rev = ++d.rev;
    }

    private static boolean delete(Db d, String guid) {
        Item it = guid == null ? null : d.items.get(guid);
        if (it == null || it.deleted) return false;
        it.deleted = true;
        it.rev = ++d.rev;
        return true;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean wbxml = type != null && type.contains("wbxml");
            byte[] answer = answer(parse(readAll(ex.getRequestBody()), wbxml), wbxml);
            ex.getResponseHeaders().set("Content-Type", wbxml ? "application/vnd.syncml+wbxml" : "application/vnd.syncml+xml");
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** Answers one client message; package by package the stores go Alert, Sync, anchors committed. */
    synchronized byte[] answer(Node msg, boolean wbxml) throws IOException {
        Node hdr = msg.kid("SyncHdr"), body = msg.kid("SyncBody");
        String sid = hdr.text("SessionID"), msgId = hdr.text("MsgID");
        String client = hdr.text("Source", "LocURI"), server = hdr.text("Target", "LocURI");
        if ("1".equals(msgId)) sessions.remove(sid + '\n' + client);
        Session ss = sessions.computeIfAbsent(sid + '\n' + client, k -> new Session());
        Out out = new Out(wbxml);
        out.open("SyncML").open("SyncHdr").leaf("VerDTD", "1.2").leaf("VerProto", "SyncML/1.2").leaf("SessionID", sid)
                .leaf("MsgID", String.valueOf(++ss.msgId)).uri("Target", client).uri("Source", server).close();
        out.open("SyncBody");

        Node cred = hdr.kid("Cred");
        if (cred != null) ss.user = user(cred);
        if (ss.user == null) {
            // 407 without credentials, 401 with wrong ones; nothing else of the message is done
            out.status(msgId, "0", "SyncHdr", server, client, cred == null ? 407 : 401).close();
            return out.leaf("Final", "").close().close().done();
        }
        out.status(msgId, "0", "SyncHdr", server, client, cred != null ? 212 : 200).close();

        for (Node cmd : body.kids) {
            String id = cmd.text("CmdID");
            switch (cmd.name) {
                case "Final":
                case "Status":
                    break;
                case "Alert":
                    alert(ss, client, cmd, msgId, out);
                    break;
                case "Put":
                    out.status(msgId, id, "Put", null, null, 200).close();
                    break;
                case "Sync":
                    sync(ss, cmd, msgId, out);
                    break;
                case "Map": {
                    Store st = ss.stores.get(cmd.text("Target", "LocURI"));
                    if (st != null) {
                        for (Node mi : cmd.all("MapItem")) st.link.luids.put(mi.text("Target", "LocURI"), mi.text("Source", "LocURI"));
                    }
                    out.status(msgId, id, "Map", cmd.text("Target", "LocURI"), cmd.text("Source", "LocURI"), st != null ? 200 : 404).close();
                    break;
                }
                default:
                    // Get (this stand-in publishes no device information) and commands it does not serve
                    out.status(msgId, id, cmd.name, null, null, cmd.name.equals("Get") ? 404 : 406).close();
            }
        }

        boolean fin = body.kid("Final") != null;
        if (fin) {
            boolean open = false;
            for (Map.Entry<String, Store> e : ss.stores.entrySet()) {
                Store st = e.getValue();
                if (!st.alertSent) {
                    out.open("Alert").leaf("CmdID", out.cmd()).leaf("Data", st.slow ? "201" : "200").open("Item")
                            .uri("Target", st.clientDb).uri("Source", e.getKey()).open("Meta").open("Anchor")
                            .leaf("Last", st.link.serverAnchor).leaf("Next", st.serverNext).close().close().close().close();
                    st.alertSent = open = true;
                } else if (st.clientSync && !st.syncSent) {
                    serverSync(st, e.getKey(), out);
                    st.syncSent = open = true;
                } else if (st.syncSent) {
                    // the client's package after our Sync (its statuses and Maps): the sync is done
                    st.link.clientAnchor = st.clientNext;
                    st.link.serverAnchor = st.serverNext;
                    st.link.syncedRev = st.snapshot;
                } else {
                    open = true;
                }
            }
            if (!open) sessions.remove(sid + '\n' + client);
            out.leaf("Final", "");
        }
        return out.close().close().done();
    }

    private String user(Node cred) {
        String format = cred.text("Meta", "Format"), data = cred.text("Data");
        if (!"syncml:auth-basic".equals(cred.text("Meta", "Type")) || data == null || (format != null && !format.equals("b64"))) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        String user = colon < 0 ? null : pair.substring(0, colon);
        return user != null && secrets.getOrDefault(user, Collections.<String>emptySet()).contains(pair.substring(colon + 1)) ? user : null;
    }

    private void alert(Session ss, String client, Node cmd, String msgId, Out out) throws IOException {
        String id = cmd.text("CmdID"), code = cmd.text("Data");
        if (!"200".equals(code) && !"201".equals(code)) {
            // a sync type other than two-way and slow is not served; 222 and other non-sync alerts are acknowledged
            boolean sync = code != null && code.matches("20[2-9]");
            out.status(msgId, id, "Alert", null, null, sync ? 406 : 200).close();
            return;
        }
        for (Node item : cmd.all("Item")) {
            String serverDb = item.text("Target", "LocURI"), clientDb = item.text("Source", "LocURI");
            Store st = new Store();
            st.clientDb = clientDb;
            st.clientNext = item.text("Meta", "Anchor", "Next");
            st.db = db(ss.user, serverDb);
            st.link = links.computeIfAbsent(ss.user + '\n' + serverDb + '\n' + client, k -> new Link());
            String last = item.text("Meta", "Anchor", "Last");
            st.slow = code.equals("201") || st.link.clientAnchor == null || !st.link.clientAnchor.equals(last);
            st.serverNext = String.valueOf(st.db.rev);
            ss.stores.put(serverDb, st);
            // 508: the anchors don't match, a two-way sync becomes a slow one
            out.status(msgId, id, "Alert", serverDb, clientDb, code.equals("200") && st.slow ? 508 : 200)
                    .open("Item").open("Data").open("Anchor").leaf("Next", st.clientNext).close().close().close().close();
        }
    }

    /** Applies the client's Sync: Add and Replace by LUID (new ones get a GUID), Delete, large objects in chunks. */
    private void sync(Session ss, Node sync, String msgId, Out out) throws IOException {
        String serverDb = sync.text("Target", "LocURI");
        Store st = ss.stores.get(serverDb);
        out.status(msgId, sync.text("CmdID"), "Sync", serverDb, sync.text("Source", "LocURI"), st != null ? 200 : 404).close();
        if (st == null) return;
        st.clientSync = true;
        for (Node cmd : sync.kids) {
            if (!cmd.name.equals("Add") && !cmd.name.equals("Replace") && !cmd.name.equals("Delete")) continue;
            for (Node item : cmd.all("Item")) {
                String luid = item.text("Source", "LocURI"), guid = st.link.guid(luid);
                int code;
                if (cmd.name.equals("Delete")) {
                    code = delete(st.db, guid) ? 200 : 211;
                    st.link.luids.remove(guid);
                } else {
                    byte[] data = item.kid("Data") == null ? new byte[0] : item.kid("Data").bytes();
                    if (st.pending != null) {
                        byte[] all = Arrays.copyOf(st.pending, st.pending.length + data.length);
                        System.arraycopy(data, 0, all, st.pending.length, data.length);
                        data = all;
                    }
                    st.pending = item.kid("MoreData") != null ? data : null;
                    if (st.pending != null) {
                        code = 213;
                    } else {
                        String type = item.text("Meta", "Type") != null ? item.text("Meta", "Type") : cmd.text("Meta", "Type");
                        code = guid != null && st.db.items.containsKey(guid) ? 200 : 201;
                        if (code == 201) {
                            guid = String.valueOf(++st.db.guids);
                            st.link.luids.put(guid, luid);
                        }
                        store(st.db, guid, type, data);
                    }
                }
                if (guid != null) st.touched.add(guid);
                out.status(msgId, cmd.text("CmdID"), cmd.name, null, luid, code).close();
            }
        }
    }

    /** Our Sync for one store: everything on a slow sync, else what changed since the last one, not what the client just sent. */
    private void serverSync(Store st, String serverDb, Out out) throws IOException {
        List<Map.Entry<String, Item>> changes = new ArrayList<>();
        for (Map.Entry<String, Item> e : st.db.items.entrySet()) {
            Item it = e.getValue();
            boolean changed = st.slow ? !it.deleted : it.rev > st.link.syncedRev && (!it.deleted || st.link.luids.containsKey(e.getKey()));
            if (changed && !st.touched.contains(e.getKey())) changes.add(e);
        }
        st.snapshot = st.db.rev;
        out.open("Sync").leaf("CmdID", out.cmd()).uri("Target", st.clientDb).uri("Source", serverDb)
                .leaf("NumberOfChanges", String.valueOf(changes.size()));
        for (Map.Entry<String, Item> e : changes) {
            // on a slow sync the client has sent all it has: what it did not send, it lacks
            if (st.slow) st.link.luids.remove(e.getKey());
            String luid = st.link.luids.get(e.getKey());
            Item it = e.getValue();
            if (it.deleted) {
                out.open("Delete").leaf("CmdID", out.cmd()).open("Item").uri("Target", luid).close().close();
                st.link.luids.remove(e.getKey());
                continue;
            }
            out.open(luid != null ? "Replace" : "Add").leaf("CmdID", out.cmd()).open("Item");
            if (luid != null) out.uri("Target", luid);
            else out.uri("Source", e.getKey());
            out.open("Meta").leaf("Type", it.type).close().open("Data").data(it.data).close().close().close();
        }
        out.close();
    }

    /** Builds a DS 1.2 notification (package 0): digest, header, and one entry per alerted database. */
    public static byte[] notification(String serverId, String password, byte[] nonce, int uiMode, int initiator,
            int sessionId, Alerted... alerted) {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] id = serverId.getBytes(StandardCharsets.UTF_8);
        // version 1.2 (10 bits), ui mode (2), initiator (1), future use (27), session id (16), server id length (8)
        long header = 12L << 54 | (long) uiMode << 52 | (long) initiator << 51 | (sessionId & 0xffffL) << 8 | id.length;
        for (int i = 56; i >= 0; i -= 8) msg.write((int) (header >>> i));
        msg.write(id, 0, id.length);
        msg.write(alerted.length << 4);
        for (Alerted a : alerted) {
            byte[] uri = a.serverUri.getBytes(StandardCharsets.UTF_8);
            msg.write(a.syncType << 4);
            msg.write(a.contentType >>> 16);
            msg.write(a.contentType >>> 8);
            msg.write(a.contentType);
            msg.write(uri.length);
            msg.write(uri, 0, uri.length);
        }
        byte[] notification = msg.toByteArray();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            Base64.Encoder b64 = Base64.getEncoder();
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(b64.encode(md5.digest((serverId + ':' + password).getBytes(StandardCharsets.UTF_8))));
            auth.write(':');
            if (nonce != null) auth.write(nonce);
            auth.write(':');
            auth.write(b64.encode(md5.digest(notification)));
            ByteArrayOutputStream san = new ByteArrayOutputStream();
            san.write(md5.digest(auth.toByteArray()));
            san.write(notification);
            return san.toByteArray();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One alerted database of a notification: sync type (alert code - 200, e.g. 6), content type code, server URI. */
    public static final class Alerted {
        final int syncType, contentType;
        final String serverUri;

        public Alerted(int syncType, int contentType, String serverUri) {
            this.syncType = syncType;
            this.contentType = contentType;
            this.serverUri = serverUri;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) all.write(buf, 0, n);
        return all.toByteArray();
    }

    /** A decoded element: name, text or opaque bytes, children. */
    static final class Node {
        final String name;
        final List<Node> kids = new ArrayList<>();
        String text;
        byte[] bytes;

        Node(String name) {
            this.name = name;
        }

        Node kid(String name) {
            for (Node k : kids) if (k.name.equals(name)) return k;
            return null;
        }

        List<Node> all(String name) {
            List<Node> all = new ArrayList<>();
            for (Node k : kids) if (k.name.equals(name)) all.add(k);
            return all;
        }

        /** Text of the element at this path of direct children, trimmed; null when absent. */
        String text(String... path) {
            Node n = this;
            for (int i = 0; i < path.length && n != null; i++) n = n.kid(path[i]);
            return n == null ? null : new String(n.bytes(), StandardCharsets.UTF_8).trim();
        }

        byte[] bytes() {
            return bytes != null ? bytes : text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Decodes a SyncML message, WBXML with kxml2's SyncML tag tables (OPAQUE kept as bytes) or XML. */
    static Node parse(byte[] msg, boolean wbxml) throws Exception {
        XmlPullParser p;
        if (wbxml) {
            WbxmlParser w = new WbxmlParser();
            w.setTagTable(0, PAGE_0);
            w.setTagTable(1, SyncML.TAG_TABLE_1);
            p = w;
        } else {
            p = new KXmlParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        }
        p.setInput(new ByteArrayInputStream(msg), null);
        Deque<Node> open = new ArrayDeque<>();
        Node root = null;
        for (int t = p.nextToken(); t != XmlPullParser.END_DOCUMENT; t = p.nextToken()) {
            if (t == XmlPullParser.START_TAG) {
                Node n = new Node(p.getName());
                if (open.isEmpty()) root = n;
                else open.peek().kids.add(n);
                open.push(n);
            } else if (t == XmlPullParser.END_TAG) {
                open.pop();
            } else if (open.isEmpty()) {
                continue;
            } else if (t == XmlPullParser.TEXT || t == XmlPullParser.CDSECT || t == XmlPullParser.ENTITY_REF) {
                open.peek().text = (open.peek().text == null ? "" : open.peek().text) + p.getText();
            } else if (t == WbxmlParser.WAP_EXTENSION && ((WbxmlParser) p).getWapCode() == Wbxml.OPAQUE) {
                open.peek().bytes = (byte[]) ((WbxmlParser) p).getWapExtensionData();
            }
        }
        return root;
    }

    /** Writes an answer as WBXML (kxml2) or as XML without whitespace between tags; counts CmdIDs. */
    static final class Out {
        final boolean wbxml;
        private final XmlSerializer s;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final Deque<String> open = new ArrayDeque<>();
        private int cmdId;

        Out(boolean wbxml) throws IOException {
            this.wbxml = wbxml;
            if (wbxml) {
                WbxmlSerializer w = new WbxmlSerializer();
                w.setTagTable(0, PAGE_0);
                w.setTagTable(1, SyncML.TAG_TABLE_1);
                s = w;
            } else {
                s = new KXmlSerializer();
            }
            s.setOutput(bytes, "UTF-8");
            s.startDocument("UTF-8", null);
        }

        String cmd() {
            return String.valueOf(++cmdId);
        }

        Out open(String name) throws IOException {
            s.startTag(null, name);
            if (!wbxml && name.equals("SyncML")) s.attribute(null, "xmlns", "SYNCML:SYNCML1.2");
            if (!wbxml && METINF.contains(name) && !METINF.contains(open.peek())) s.attribute(null, "xmlns", "syncml:metinf");
            open.push(name);
            return this;
        }

        Out close() throws IOException {
            s.endTag(null, open.pop());
            return this;
        }

        /** An element with text; left out when the text is null. */
        Out leaf(String name, String text) throws IOException {
            if (text == null) return this;
            open(name);
            if (!text.isEmpty()) s.text(text);
            return close();
        }

        Out uri(String name, String uri) throws IOException {
            return open(name).leaf("LocURI", uri).close();
        }

        Out data(byte[] data) throws IOException {
            if (wbxml) ((WbxmlSerializer) s).writeWapExtension(Wbxml.OPAQUE, data);
            else s.text(new String(data, StandardCharsets.UTF_8));
            return this;
        }

        /** Opens a Status, with a basic challenge on 401 and 407 (close it, after an Item if any); refs as the client sent them. */
        Out status(String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, int code) throws IOException {
            open("Status").leaf("CmdID", cmd()).leaf("MsgRef", msgRef).leaf("CmdRef", cmdRef).leaf("Cmd", cmd)
                    .leaf("TargetRef", targetRef).leaf("SourceRef", sourceRef);
            if (code == 401 || code == 407) {
                open("Chal").open("Meta").leaf("Type", "syncml:auth-basic").leaf("Format", "b64").close().close();
            }
            return leaf("Data", String.valueOf(code));
        }

        byte[] done() throws IOException {
            s.endDocument();
            byte[] b = bytes.toByteArray();
            if (!wbxml) return b;
            // kxml2 writes public id 1 (unknown); a SyncML 1.2 document has 0x1201 (multi-byte: A4 01)
            ByteArrayOutputStream fixed = new ByteArrayOutputStream();
            fixed.write(b[0]);
            fixed.write(0xA4);
            fixed.write(0x01);
            fixed.write(b, 2, b.length - 2);
            return fixed.toByteArray();
        }
    }
}
