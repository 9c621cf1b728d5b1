/*
 * Checks SocketClient, a thread that connects to a host and port, sends requests and reads answers
 * to dispatch them. Upper is a line-based subclass. startServer runs a loopback server that
 * upper-cases each line and hangs up after a set number of lines, counting connections in
 * accepted. The tests cover the request-answer path, reconnecting after a hang-up, spacing of
 * requests by maxReqFreq, and behaviour with no server. They also check that stop closes the
 * socket even when an answer arrives during shutdown.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SocketClientTest {

    /**
     * Answers are added by the client thread and read by the test thread, so the list is
     * thread-safe.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Number of connections the server has accepted, used to detect a reconnect.
     */
    private final AtomicInteger accepted = new AtomicInteger();
    private ServerSocket server;

    private class Upper extends SocketClient<String, String> {
        Upper(int port) {
            // Connects to the loopback address at the given port, under the name upper.
            super("upper", "127.0.0.1", port, true);
        }

        @Override
        protected String readAnswer() throws IOException {
            // One line per answer; readLine gives null at end of stream.
            return getReader().readLine();
        }

        @Override
        protected void dispatchAnswer(String answer) {
            answers.add(answer);
        }

        @Override
        protected void writeRequest(String request, OutputStream os) throws IOException {
            // Each request ends with a newline so the server's readLine sees it as one line.
            os.write((request + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A loopback server answering each line in upper case; it hangs up after linesPerConnection lines. */
    private int startServer(int linesPerConnection) throws IOException {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Serves one connection at a time until the server socket is closed, at which point
            // accept throws and the loop condition ends it.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    accepted.incrementAndGet();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    String line;
                    // The count is checked before reading, so with 0 lines the server hangs up
                    // without reading anything.
                    for (int n = 0; n < linesPerConnection && (line = in.readLine()) != null; n++)
                        out.println(line.toUpperCase());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so a blocked accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @AfterEach
    void stopServer() throws IOException {
        if (server != null)
            server.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times at 5 ms intervals, about 3 s, then asserts once more.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sendsRequestsAndDispatchesAnswersUntilStopped() throws Exception {
        // Integer.MAX_VALUE lines means the server never hangs up on its own.
        Upper client = new Upper(startServer(Integer.MAX_VALUE));
        client.start();
        await(client::isConnected);
        assertTrue(client.sendRequest("hello"));
        await(() -> answers.size() == 1);
        assertEquals(List.of("HELLO"), answers);
        client.stop();
        // stop ends the client thread and leaves it disconnected.
        await(() -> !client.isAlive());
        assertFalse(client.isConnected());
    }

    @Test
    public void reconnectsWhenTheServerHangsUpAndSpacesRequests() throws Exception {
        Upper client = new Upper(startServer(1));
        // sendRequest for b must not return sooner than about 300 ms after a; the check allows 20
        // ms for timing.
        client.maxReqFreq = 300;
        client.start();
        await(client::isConnected);
        assertTrue(client.sendRequest("a"));
        long sentA = System.nanoTime();
        // The one-line server hangs up after answering a, so a second accepted connection shows
        // that the client reconnected.
        await(() -> accepted.get() == 2 && client.isConnected());
        assertTrue(client.sendRequest("b"));
        assertTrue(System.nanoTime() - sentA >= 280_000_000L);
        await(() -> answers.size() == 2);
        assertEquals(List.of("A", "B"), answers);
        client.stop();
        await(() -> !client.isAlive());
    }

    @Test
    public void withoutAServerNothingIsSentAndStopStillEndsTheClient() throws Exception {
        int port = startServer(0);
        // Closing the server leaves a port where nothing is listening.
        server.close();
        Upper client = new Upper(port);
        // disconnect and disconnectAndWait(0) do not throw on a client that was never started.
        client.disconnect();
        client.disconnectAndWait(0);
        // With no connection the request is refused and reported as false.
        assertFalse(client.sendRequest("lost"));
        client.start();
        // Starting the same client a second time throws an Error.
        assertThrows(Error.class, client::start);
        // After giving the client time to try connecting, it must still not be connected.
        Thread.sleep(200);
        assertFalse(client.isConnected());
        client.stop();
        await(() -> !client.isAlive());
        // disconnect after the thread has ended does not throw.
        client.disconnect();
        assertEquals(List.of(), answers);
    }

    @Test
    public void stopClosesTheConnectionWhenALastAnswerEndsTheLoop() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Upper client = new Upper(server.getLocalPort());
        client.start();
        // The test accepts the single connection itself, so it controls when the late answer
        // arrives.
        try (Socket s = server.accept()) {
            // stop runs on its own thread so the test can send data while stop is still in
            // progress.
            Thread stopper = new Thread(client::stop);
            stopper.start();
            Thread.sleep(200);
            // An answer sent while stop is in progress, which the client loop may read as its last
            // answer.
            s.getOutputStream().write("late\n".getBytes(StandardCharsets.UTF_8));
            stopper.join();
            s.setSoTimeout(2000);
            // Reaching end of stream within 2 s shows that the client closed its side of the
            // socket.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
