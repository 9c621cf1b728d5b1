/*
 * Tests AFHttpClient against a JDK HttpServer that is started on a free loopback port before each
 * test and stopped after it. The "/" context serves PRICE at /p.txt and 404 everywhere else, and
 * records the client port of each request, so the number of distinct ports shows how many
 * connections the client opened. The /echo context returns the request body so that POST encoding
 * can be checked.
 */
package com.valmedex.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class AFHttpClientTest {

    /**
     * The "/" handler compares against this array by reference to pick the status, so it must be
     * the same array object.
     */
    private static final byte[] PRICE = "price=42 EUR\n".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private String base;
    private AFHttpClient client;
    /** The client port of each request the server answered. */
    private final List<Integer> clientPorts = new ArrayList<>();

    @BeforeEach
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/" answers 404 for anything but /p.txt; /echo answers with the request body
        server.createContext("/", ex -> {
            clientPorts.add(ex.getRemoteAddress().getPort());
            byte[] body = ex.getRequestURI().getPath().equals("/p.txt") ? PRICE : "not here".getBytes();
            // Only the /p.txt path yields the PRICE array itself, so only that path answers 200.
            // For example, /none gets the "not here" bytes and a 404.
            ex.sendResponseHeaders(body == PRICE ? 200 : 404, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        // The more specific /echo context takes /echo requests away from "/", so those requests
        // are not recorded in clientPorts.
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        client = new AFHttpClient();
    }

    @AfterEach
    public void stopServer() {
        // The connection manager is shut down so the client's connections close before the server
        // stops.
        client.getConnectionManager().shutdown();
        server.stop(0);
    }

    @Test
    public void getsParsesSavesAndGoesOnAfterAnErrorReply() throws Exception {
        assertEquals("price=42 EUR\n", client.executeGetString(base + "/p.txt"));
        assertEquals("price=42 EUR\n", client.getLastContentString());
        // The parsed array holds the whole match at index 0, so index 1 is the captured number
        // "42".
        assertEquals("42", client.executeAndParse(base + "/p.txt", Pattern.compile("price=(\\d+)"))[1]);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        client.saveTo(base + "/p.txt", saved);
        assertArrayEquals(PRICE, saved.toByteArray());

        // A 404 reply becomes a ClientProtocolException whose message contains the status.
        ClientProtocolException e = assertThrows(ClientProtocolException.class, () -> client.executeGetString(base + "/none"));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
        // the same client, and the same kept-alive connection, serve the next request
        assertEquals("price=42 EUR\n", client.executeGetString(base + "/p.txt"));
        // Every /p.txt request in this test, including the one after the 404, came from a single
        // client port.
        assertEquals(1, clientPorts.stream().distinct().count());
    }

    @Test
    public void postsUrlEncodedPairs() throws Exception {
        HttpPost post = new HttpPost(base + "/echo");
        // The array is read as alternating names and values, and the space is encoded as "+". An
        // array of odd length, such as {"a"}, throws Error.
        AFHttpClient.setUrlEncodedFormEntity(post, new String[] {"a", "1", "b", "x y"}, "UTF-8");
        assertEquals("a=1&b=x+y", client.executeGetString(post));
        assertThrows(Error.class, () -> AFHttpClient.setUrlEncodedFormEntity(post, new String[] {"a"}, "UTF-8"));
    }

    @Test
    public void parseGivesTheFirstMatchWithItsGroups() {
        // In "xa ab" the first match is the "a" at index 1. The optional (b) finds the following
        // space and does not match, so group 2 is null.
        assertArrayEquals(new String[] {"a", "a", null}, AFHttpClient.parse("xa ab", Pattern.compile("(a)(b)?")));
        assertNull(AFHttpClient.parse("none", Pattern.compile("price=(\\d+)")));
    }

    @Test
    public void idleMonitorClosesTheIdleConnection() throws Exception {
        long start = System.currentTimeMillis();
        // Starting the monitor twice still leaves exactly one daemon IdleConnectionMonitorThread.
        client.startIdleConnectionMonitorThread(0);
        client.startIdleConnectionMonitorThread(0);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("IdleConnectionMonitorThread") && t.isDaemon()).count());

        client.executeGetString(base + "/p.txt");
        // the monitor looks every 5 s: by then the idle connection is closed and the next request opens another
        Thread.sleep(start + 6500 - System.currentTimeMillis());
        client.executeGetString(base + "/p.txt");
        // The second request came from a new port, so a new connection was opened.
        assertEquals(2, clientPorts.stream().distinct().count());
    }
}
