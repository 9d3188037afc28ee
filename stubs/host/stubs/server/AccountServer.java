package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the vendor's account REST service (sign-in and account server behind R.string.restURL),
 * which can't be had: captcha with a session cookie, user creation (manual with captcha, or automatic),
 * settings with the sync token and the SyncML server's address, device registration and the version
 * check, as core/net/mobical sends and parses them. Users, devices and tokens are kept in memory; each
 * token handed out is also a password of the user at the {@link SyncMLServer}. Started by {@link StandInServers}.
 */
public class AccountServer implements HttpHandler {

    /** 7-segment digits, bits a (top) to g (middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final SyncMLServer sync;
    private final String syncUrl;
    private final Random random = new Random();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private String lastCaptcha;
    private int autoUsers;
    /** The version check's answer: NONE, COULD, SHOULD or MUST. */
    public volatile String upgrade = "NONE";

    public AccountServer(SyncMLServer sync, String syncUrl) {
        this.sync = sync;
        this.syncUrl = syncUrl;
    }

    /** The password of a user (a manual sign-up makes one up, as if sent by SMS). */
    public synchronized String password(String user) {
        return passwords.get(user);
    }

    /** The text of the captcha handed out last. */
    public synchronized String captchaAnswer() {
        return lastCaptcha;
    }

    /** The sync token of a user's device ("IMEI:..."), or null while it is not registered. */
    public synchronized String token(String user, String deviceId) {
        return tokens.get(user + '\n' + deviceId);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(ex.getHttpContext().getPath().length());
            String[] part = path.split("/");
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("public/captcha")) {
                captcha(ex);
            } else if (method.equals("POST") && path.equals("public/user")) {
                createUser(ex);
            } else if (method.equals("GET") && path.equals("public/cvs")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                send(ex, 200, "application/xml", "<version-check><client-id>" + xml(q.get("cid")) + "</client-id><client-version>"
                        + xml(q.get("cv")) + "</client-version><available-client-version>" + xml(q.get("cv"))
                        + "</available-client-version><upgrade>" + upgrade + "</upgrade></version-check>");
            } else if (part.length >= 4 && part[0].equals("user") && part[2].equals("device")) {
                String user = URLDecoder.decode(part[1], "ISO-8859-1"), device = part[3];
                if (!user.equals(authorized(ex))) {
                    // credentials go by challenge: the client's first try carries none
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                    send(ex, 401, null, null);
                } else if (method.equals("PUT") && part.length == 4) {
                    String key = user + '\n' + device;
                    if (!tokens.containsKey(key)) tokens.put(key, Long.toHexString(random.nextLong() | 1L << 60));
                    sync.addUser(user, tokens.get(key));
                    send(ex, 200, "application/xml", "<user-device device-type=\"SYNCML\"><device-id>" + xml(device)
                            + "</device-id><sync-token>" + tokens.get(key) + "</sync-token></user-device>");
                } else if (method.equals("GET") && part.length == 5 && part[4].equals("settings")) {
                    String token = tokens.get(user + '\n' + device);
                    if (token == null) {
                        send(ex, 404, null, null); // unknown device: the client registers it and asks again
                    } else {
                        send(ex, 200, "application/xml", "<settings><sync-token>" + token + "</sync-token><sync-server-url>"
                                + syncUrl + "</sync-server-url><max-syncs-per-hour>4</max-syncs-per-hour>"
                                + "<mash-registration-domain></mash-registration-domain><mash-registration-port>0"
                                + "</mash-registration-port><mash-application-id></mash-application-id></settings>");
                    }
                } else {
                    send(ex, 404, null, null);
                }
            } else {
                send(ex, 404, null, null);
            }
        } finally {
            ex.close();
        }
    }

    /** A PNG of four digits; the answer is kept under a new session cookie. */
    private void captcha(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        int w = size(q.get("width"), 120, 40, 400), h = size(q.get("height"), 50, 20, 200);
        String answer = String.format("%04d", random.nextInt(10000));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        int cw = w / 4, sw = cw * 2 / 3, sh = h * 2 / 3, t = Math.max(2, h / 12), y = h / 6;
        for (int i = 0; i < 4; i++) {
            int s = SEGMENTS[answer.charAt(i) - '0'], x = i * cw + cw / 6;
            int[][] r = {{x, y, sw, t}, {x + sw - t, y, t, sh / 2}, {x + sw - t, y + sh / 2, t, sh / 2}, {x, y + sh - t, sw, t},
                    {x, y + sh / 2, t, sh / 2}, {x, y, t, sh / 2}, {x, y + sh / 2 - t / 2, sw, t}};
            for (int b = 0; b < 7; b++) if ((s >> b & 1) != 0) g.fillRect(r[b][0], r[b][1], r[b][2], r[b][3]);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String session = Long.toHexString(random.nextLong());
        captchas.put(session, answer);
        lastCaptcha = answer;
        ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
    }

    /** Manual: form with userId, password, msisdn, captcha and the captcha's cookie. Automatic: no body. */
    private void createUser(HttpExchange ex) throws IOException {
        String body = new String(SyncMLServer.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        String user, password;
        if (body.isEmpty()) {
            user = "auto" + ++autoUsers;
            password = Long.toHexString(random.nextLong());
        } else {
            Map<String, String> f = form(body);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            String session = cookie == null ? "" : cookie.split(";")[0].trim();
            String answer = captchas.remove(session.substring(session.indexOf('=') + 1));
            user = f.getOrDefault("userId", "");
            password = f.getOrDefault("password", "");
            String msisdn = f.getOrDefault("msisdn", "");
            // a 400's first word names the wrong field
            String error = user.isEmpty() || passwords.containsKey(user) ? "userId already taken"
                    : !msisdn.matches("\\+[0-9]{6,15}") ? "msisdn is not valid"
                    : answer == null || !answer.equals(f.get("captcha")) ? "captcha does not match" : null;
            if (error != null) {
                send(ex, 400, "text/plain", error + "\n");
                return;
            }
            if (password.isEmpty()) {
                password = String.format("%06d", random.nextInt(1000000));
                System.out.println("Stand-in account server: SMS to " + msisdn + ": password of " + user + " is " + password);
            }
        }
        passwords.put(user, password);
        send(ex, 201, "application/xml", "<user><id>" + xml(user) + "</id><password>" + xml(password) + "</password></user>");
    }

    /** The user whose Basic credentials the request carries and match, else null. */
    private String authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        String user = colon < 0 ? null : pair.substring(0, colon);
        return user != null && pair.substring(colon + 1).equals(passwords.get(user)) ? user : null;
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return map;
    }

    private static int size(String value, int dflt, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
