/*
 * Runs the HTTP transports against an in-process JDK HttpServer on a free loopback port, created
 * before and stopped after each test. Its one handler records the request's Content-Type and body
 * in a shared field and answers with the body reversed. It answers 200 on /sync and 503 on any
 * other path. The first test re-initializes one HttpTransport from the good path to the failing
 * one and expects a TransportException carrying the status. The second test points a
 * RetryingHttpTransport at a socket that accepts connections but never replies, and expects a
 * plain IOException once every try has timed out.
 */
package se.melterel.keso.sync.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import se.melterel.httpclient.impl.client.DefaultHttpClient;
import se.melterel.httpclient.impl.client.DefaultHttpRequestRetryHandler;
import se.melterel.httpclient.params.HttpConnectionParams;

public class HttpTransportTest {

    private HttpServer server;
    /**
     * Written by the server's handler thread during execute and read by the test afterwards; it
     * holds "<content type> <body>".
     */
    private String received;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back at 123; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /sync answers 200 with the request body reversed; /busy answers 503
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            received = exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body, "UTF-8");
            byte[] answer = new StringBuilder(new String(body, "UTF-8")).reverse().toString().getBytes("UTF-8");
            // Only the exact path /sync counts as success, so "/busy" and every other path get 503
            // with the same reversed body.
            boolean ok = exchange.getRequestURI().getPath().equals("/sync");
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.syncml+xml");
            // The declared length matches the bytes written next, so the client reads a
            // fixed-length body.
            exchange.sendResponseHeaders(ok ? 200 : 503, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Copies 256-byte chunks until read returns -1 at end of stream; an empty stream gives an
        // empty array.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void postsRequestAndTurnsNon200IntoTransportException() throws Exception {
        RequestBase request = new RequestBase() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write("<SyncML/>".getBytes("UTF-8"));
            }
        };
        request.setMimeType("application/vnd.syncml+wbxml");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpTransport transport = new HttpTransport(Logger.getAnonymousLogger());
        transport.initialize(base + "/sync");

        Response response = transport.execute(request);
        InputStream in = response.getInputStream();
        // "<SyncML/>" reversed character by character is ">/LMcnyS<", which shows the client got
        // the server's body unchanged.
        assertEquals(">/LMcnyS<", new String(readAll(in), "UTF-8"));
        in.close();
        assertEquals("application/vnd.syncml+xml", response.getMimeType());
        // The request's MIME type is sent as the Content-Type header, followed by the body that
        // writeTo wrote.
        assertEquals("application/vnd.syncml+wbxml <SyncML/>", received);

        // The same transport instance is pointed at a new URL without being released first.
        transport.initialize(base + "/busy");
        try {
            transport.execute(request);
            fail();
        } catch (TransportException e) {
            // The exception carries the HTTP status the server sent, here 503.
            assertEquals(503, e.getErrorCode());
        }
        transport.release();
    }

    /** Every try times out: an IOException (not a null one), after the retry handler was installed. */
    @Test
    public void retryingTransportWhenEveryTryTimesOut() throws Exception {
        // a socket that takes connections but never answers
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // A 100 ms socket read timeout makes each try against the silent socket fail quickly, so
        // all retries finish within the test.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 100);
        RetryingHttpTransport transport = new RetryingHttpTransport(httpClient, Logger.getAnonymousLogger(), true);
        transport.setMaximumNumberOfRetries(RetryingHttpTransport.DEFAULT_RETRIES);
        transport.initialize("http://127.0.0.1:" + silent.getLocalPort() + "/sync");
        RequestBase request = new RequestBase() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(1);
            }
        };
        try {
            transport.execute(request);
            fail();
        } catch (IOException e) {
            // Comparing exact classes rejects any subclass, such as the SocketTimeoutException a
            // single timed-out read raises.
            assertEquals(IOException.class, e.getClass());
        } finally {
            silent.close();
        }
        // The retry handler read back here is the one present on httpClient after the transport
        // was built with it.
        assertEquals(true, ((DefaultHttpRequestRetryHandler) httpClient.getHttpRequestRetryHandler()).isRequestSentRetryEnabled());
    }
}
