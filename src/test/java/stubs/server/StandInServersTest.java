package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.SyncMLServer.Node;
import stubs.server.SyncMLServer.Out;

/** The stand-in servers over HTTP, without our client: SyncML packages 1, 3 and 5 written with kxml2, and the account calls. */
public class StandInServersTest {

    private static final String DB = "./contacts";
    private StandInServers servers;

    @Before
    public void start() throws Exception {
        servers = StandInServers.start(0);
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void syncSessionSlowThenTwoWay() throws Exception {
        servers.syncml.addUser("ana", "pw");
        String s1 = servers.syncml.put("ana", DB, null, "text/x-vcard", "S1");

        // package 1: no anchor known to the server, so the two-way Alert gets 508 and our Alert says slow (201)
        Node body = post(alert(message("7", 1, "pw"), "200", "a0", "a1").leaf("Final", ""));
        assertEquals("212", status(body, "SyncHdr", "0"));
        assertEquals("508", status(body, "Alert", "1"));
        Node alert = body.kid("Alert");
        assertEquals("201", alert.text("Data"));
        assertEquals("contacts", alert.text("Item", "Target", "LocURI"));
        assertEquals(DB, alert.text("Item", "Source", "LocURI"));
        assertNotNull(body.kid("Final"));

        // package 3: a new client item; the server sends its own item as an Add
        Out p3 = message("7", 2, null).open("Sync").leaf("CmdID", "1").uri("Target", DB).uri("Source", "contacts")
                .open("Replace").leaf("CmdID", "2").open("Meta").leaf("Type", "text/x-vcard").close()
                .open("Item").uri("Source", "L1").open("Data").data("C1".getBytes(StandardCharsets.UTF_8)).close().close().close().close();
        body = post(p3.leaf("Final", ""));
        assertEquals("200", status(body, "Sync", "1"));
        assertEquals("201", status(body, "Replace", "2"));
        Node add = body.kid("Sync").kid("Add");
        assertEquals(s1, add.text("Item", "Source", "LocURI"));
        assertEquals("S1", add.text("Item", "Data"));

        // package 5: the Map; then the server holds both items and the anchors are committed
        body = post(message("7", 3, null).open("Map").leaf("CmdID", "1").uri("Target", DB).uri("Source", "contacts")
                .open("MapItem").uri("Target", s1).uri("Source", "L2").close().close().leaf("Final", ""));
        assertEquals("200", status(body, "Map", "1"));
        assertEquals("[S1, C1]", servers.syncml.items("ana", DB).values().toString());

        body = post(alert(message("8", 1, "pw"), "200", "a1", "a2").leaf("Final", ""));
        assertEquals("200", status(body, "Alert", "1"));
        assertEquals("200", body.kid("Alert").text("Data"));

        // a wrong password, in XML: 401 with a basic challenge
        body = post(alert(message("9", 1, "bad", false), "200", "a2", "a3").leaf("Final", ""));
        assertEquals("401", status(body, "SyncHdr", "0"));
        assertEquals("syncml:auth-basic", body.kid("Status").text("Chal", "Meta", "Type"));
    }

    @Test
    public void captchaCreateUserSettingsDevice() throws Exception {
        HttpURLConnection captcha = call("GET", "public/captcha?width=120&height=50", null, null, null);
        assertEquals("image/png", captcha.getContentType());
        assertEquals(50, ImageIO.read(captcha.getInputStream()).getHeight());
        String cookie = captcha.getHeaderField("Set-Cookie");

        String form = "userId=ana&password=&msisdn=%2B38640111222&timeZone=Europe%2FLjubljana&captcha=";
        HttpURLConnection wrong = call("POST", "public/user", null, cookie, form + "x");
        assertEquals(400, wrong.getResponseCode());
        assertTrue(body(wrong).startsWith("captcha "));

        cookie = call("GET", "public/captcha?width=120&height=50", null, null, null).getHeaderField("Set-Cookie");
        assertEquals(201, call("POST", "public/user", null, cookie, form + servers.accounts.captchaAnswer()).getResponseCode());
        String auth = "Basic " + Base64.getEncoder().encodeToString(("ana:" + servers.accounts.password("ana")).getBytes(StandardCharsets.UTF_8));

        String settings = "user/ana/device/IMEI:42/settings/";
        HttpURLConnection challenge = call("GET", settings, null, null, null);
        assertEquals(401, challenge.getResponseCode());
        assertTrue(challenge.getHeaderField("WWW-Authenticate").startsWith("Basic "));
        assertEquals(404, call("GET", settings, auth, null, null).getResponseCode());
        HttpURLConnection device = call("PUT", "user/ana/device/IMEI:42", auth, null, "<user-device device-type=\"SYNCML\"/>");
        assertEquals(200, device.getResponseCode());
        String token = servers.accounts.token("ana", "IMEI:42");
        assertTrue(body(device).contains("<sync-token>" + token + "</sync-token>"));

        HttpURLConnection ok = call("GET", settings, auth, null, null);
        assertEquals("application/xml", ok.getContentType());
        assertTrue(body(ok).contains("<sync-token>" + token + "</sync-token><sync-server-url>" + servers.syncUrl() + "</sync-server-url>"));

        // the SyncML server takes the token as ana's password
        Node body = post(alert(message("1", 1, token), "201", null, "n1").leaf("Final", ""));
        assertEquals("212", status(body, "SyncHdr", "0"));
    }

    /** Opens SyncML, a WBXML or XML SyncHdr (with basic Cred for user ana when a password is given) and SyncBody. */
    private Out message(String session, int msgId, String password) throws Exception {
        return message(session, msgId, password, true);
    }

    private Out message(String session, int msgId, String password, boolean wbxml) throws Exception {
        Out out = new Out(wbxml).open("SyncML").open("SyncHdr").leaf("VerDTD", "1.2").leaf("VerProto", "SyncML/1.2")
                .leaf("SessionID", session).leaf("MsgID", String.valueOf(msgId)).uri("Target", servers.syncUrl()).uri("Source", "IMEI:42");
        if (password != null) {
            out.open("Cred").open("Meta").leaf("Type", "syncml:auth-basic").leaf("Format", "b64").close().open("Data")
                    .data(Base64.getEncoder().encode(("ana:" + password).getBytes(StandardCharsets.UTF_8))).close().close();
        }
        return out.close().open("SyncBody");
    }

    private static Out alert(Out out, String code, String last, String next) throws Exception {
        return out.open("Alert").leaf("CmdID", "1").leaf("Data", code).open("Item").uri("Target", DB).uri("Source", "contacts")
                .open("Meta").open("Anchor").leaf("Last", last).leaf("Next", next).close().close().close().close();
    }

    /** Posts a message (closing SyncBody and SyncML); returns the answer's SyncBody. */
    private Node post(Out out) throws Exception {
        boolean wbxml = out.wbxml;
        byte[] msg = out.close().close().done();
        String type = wbxml ? "application/vnd.syncml+wbxml" : "application/vnd.syncml+xml";
        HttpURLConnection c = (HttpURLConnection) new URL(servers.syncUrl()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(msg);
        assertEquals(200, c.getResponseCode());
        assertEquals(type, c.getContentType());
        byte[] answer = SyncMLServer.readAll(c.getInputStream());
        if (wbxml) {
            assertEquals(0xA4, answer[1] & 0xFF); // public id 0x1201, SyncML 1.2
        }
        return SyncMLServer.parse(answer, wbxml).kid("SyncBody");
    }

    /** The Data of the Status for cmd with CmdRef, or null. */
    private static String status(Node body, String cmd, String cmdRef) {
        for (Node s : body.all("Status")) {
            if (cmd.equals(s.text("Cmd")) && cmdRef.equals(s.text("CmdRef"))) return s.text("Data");
        }
        return null;
    }

    /** A call to the account server, with Authorization, Cookie and a form or XML body when given. */
    private HttpURLConnection call(String method, String path, String auth, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servers.restUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", method.equals("PUT") ? "application/xml" : "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        c.getResponseCode();
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        return new String(SyncMLServer.readAll(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
    }
}
