package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Starts the stand-ins for the vendor's servers on one HTTP server on 127.0.0.1: the account REST
 * service ({@link AccountServer}) under /rest/ and the OMA DS 1.2 server ({@link SyncMLServer}) at /sync.
 */
public final class StandInServers {

    /** The port the app's R.string.restURL (http://127.0.0.1:18080/rest/) points at. */
    public static final int DEFAULT_PORT = 18080;

    public final SyncMLServer syncml = new SyncMLServer();
    public final AccountServer accounts;
    /** http://127.0.0.1:port */
    public final String url;
    private final HttpServer server;

    private StandInServers(HttpServer server) {
        this.server = server;
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        accounts = new AccountServer(syncml, syncUrl());
        server.createContext("/sync", syncml);
        server.createContext("/rest/", accounts);
    }

    /** Starts both stand-ins on port (0 takes a free one) and prints their URLs. */
    public static StandInServers start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StandInServers s = new StandInServers(server);
        server.start();
        System.out.println("Stand-in account server: " + s.restUrl() + "  SyncML server: " + s.syncUrl());
        return s;
    }

    /** The SyncML endpoint, also handed out as sync-server-url. */
    public String syncUrl() {
        return url + "/sync";
    }

    /** The account service's base, ending in "/" as R.string.restURL does. */
    public String restUrl() {
        return url + "/rest/";
    }

    public void stop() {
        server.stop(0);
    }
}
