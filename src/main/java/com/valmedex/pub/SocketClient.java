package com.valmedex.pub;

import com.valmedex.util.AFLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A client that connects to a host with a TCP connection, sends requests and
 * receives answers.
 *
 * The connection is made in the ::main() method, retrying at time intervals.
 * Received answers are queued and handed to ::dispatchAnswer() by a separate
 * dispatcher thread.
 *
 * @param <REQ> type of the requests
 * @param <ANS> type of the answers
 */
public abstract class SocketClient<REQ, ANS> implements Runnable {

    /**
     * Replaced only by connect() on success and cleared in exit(); a closed socket stays here
     * until the next successful connect, so isConnected() also checks isClosed().
     */
    private Socket sock = null;
    private OutputStream sockOut = null;
    private InputStream sockIn = null;
    private BufferedReader sockReader = null;
    /**
     * Filled by the reading thread in main() and drained in order by AnswerDispatcher; every
     * access holds the list's own monitor so add/notify and remove/wait pair up.
     */
    private final Vector<ANS> answers = new Vector<>();
    /**
     * Absolute time from currentTimeMillis() before which main() won't try to connect; 0 means
     * reconnect at once.
     */
    private long dontReconnectUntil = 0;

    protected int ___timeout = 30000;

    private boolean lastConnectResult = false;
    /**
     * With maxReqFreq = 500 and a previous send 200 ms ago, sendRequest sleeps 300 ms before
     * writing.
     */
    protected int maxReqFreq = 0;           // 0 se unlimited o in ms tra una richiesta e la prossima;
    /**
     * 0 means nothing has been sent yet, so the first request is never delayed.
     */
    private long lastSendClock = 0;

    private long stat_Connections = 0;
    private long stat_ReqErrors = 0;              /* # messaggi con errori di scrittura */
    private long stat_NRequest = 0;

    private AnswerDispatcher answerDispatcherThread;
    private Thread runningThread = null;

    private String name;
    private String host;
    private int port;

    private boolean debugMode;
    private final boolean wantsReader;
    private boolean stopRequest = false;
    protected final AFLogger logger;

    /**
     * Creates a SocketClient.
     *
     * @param name
     * @param host host to connect to
     * @param port socket port
     * @param wantsReader true: invokes getReader for reading, false: invokes
     * getInputStream for raw reading
     */
    public SocketClient(String name, String host, int port, boolean wantsReader) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.wantsReader = wantsReader;
        logger = new AFLogger("af.SocketClient", "SC-" + name + ": ");
    }

    /**
     * Returns the reader for the opened connection; it should be invoked only with
     * if the wantsReader parameter is true
     */
    protected BufferedReader getReader() {
        if (!wantsReader) {
            throw new Error("!wantsReader");
        }
        return sockReader;
    }
    /**
     * Returns the InputStream of the opened connection; it should be invoked only with
     * if the wantsReader parameter is false
     */
    protected InputStream getInputStream() {
        if (wantsReader) {
            throw new Error("wantsReader");
        }
        return sockIn;
    }

    /**
     * Starts the thread running this client.
     */
    public synchronized void start() {
        // A second start() while the thread runs would create two readers on the same socket;
        // run() resets this field in its finally so the client can be started again.
        if (runningThread != null) {
            throw new Error(this + " already running");
        }
        // Cleared here so that a client stopped earlier can be restarted.
        stopRequest = false;
        runningThread = new Thread(this, "SocketClient-" + name);
        runningThread.start();

    }

    /**
     * Stop the main thread and eventually answers dispatcher threads
     */
    public void stop() {
        stopRequest = true;
        logger.log(Level.INFO, "stop requested");
        // The interrupt only wakes a sleep or wait; a thread blocked reading the socket is
        // released only by the forced disconnect after the one second grace.
        if (isAlive()) {
            interrupt();
            logger.log(Level.INFO, "stop: interrupt given");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }
            if (isAlive()) {
                logger.log(Level.WARNING, "stop: force disconnect");
                disconnect();
            }
        }
    }

    protected boolean stopRequested() {
        return stopRequest;
    }

    public boolean isAlive() {
        return runningThread != null;
    }

    /**
     * Interrupts a thread in sleep
     */
    public synchronized void interrupt() {
        if (isAlive()) {
            runningThread.interrupt();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    // ----------------------------------------------------------- run-time ---

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "starting");
            // init() creates a placeholder Socket because main() synchronizes on sock and
            // disconnect() closes it before any connection exists.
            init();
            // The dispatcher thread isn't started if stop() was called during init(); it ends on
            // its own once stopRequested() is true.
            if (!stopRequested()) {
                answerDispatcherThread = new AnswerDispatcher();
                answerDispatcherThread.start();
                main();
            }
            exit();
        }
        finally {
            // Synchronized like start() and interrupt(), so they never see the thread half
            // cleared.
            synchronized (this) {
                runningThread = null;
            }
        }
    }

    protected void init() {
        lastConnectResult = true;
        sock = new Socket();
    }

    /**
     * Returns the current system time; it can be overridden.
     *
     * @return the current system time
     */
    protected long currentTimeMillis() {
        return SystemTimeProvider.Default.get().currentTimeMillis();
    }

    /**
     * If the socket is not connected tries to connect every so often. If it is
     * connected reads an answer with ::readAnswer() and queues it for the
     * dispatcher thread; a null answer closes the connection.
     */
    protected void main() {
        while (!stopRequested()) {
            if (!isConnected()) {
                boolean wait = false;
                // Honors the back-off set by disconnectAndWait(); before the deadline the loop
                // just sleeps 10 s and checks again.
                if (currentTimeMillis() >= dontReconnectUntil) {
                    // Locks the current socket object; connect() may replace sock, so later
                    // iterations lock the new one.
                    synchronized (sock) {
                        if (!stopRequested()) {
                            wait = !connect();
                        }
                        // Reset even after a failed connect, but connect() itself calls
                        // disconnectAndWait(10000) on failure, which sets a new deadline right
                        // before this line runs.
                        dontReconnectUntil = 0;
                    }
                }
                else {
                    wait = true;
                }
                if (!stopRequested() && wait) {
                    try {
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            else {
                // Closing here, inside the loop, lets the loop exit cleanly on the next check
                // instead of blocking in readAnswer().
                if (stopRequested()) {
                    disconnect();
                    continue;
                }
                try {
                    ANS answer = readAnswer();
                    // A null answer from readAnswer() marks end of stream; disconnecting without a
                    // wait lets the next iteration reconnect immediately.
                    if (answer == null) {
                        disconnect();
                    }
                    else {
                        if (debugMode) {
                            logger.log(Level.INFO, "Received: " + answer);
                        }
                        synchronized (answers) {
                            answers.add(answer);
                            answers.notify();
                        }
                    }
                }
                catch (java.io.IOException e) {
                    // I/O errors after a stop request come from the forced close in stop() and are
                    // expected, so they are not logged.
                    if (!stopRequested()) {
                        logger.log(Level.WARNING, "cought an I/O exception ", e);
                        disconnectAndWait(10000);
                    }
                }
                catch (Throwable e) {
                    logger.log(Level.SEVERE, "counght an unexpected exception", e);
                }
            }
        }
    }

    /**
     * Blocks until a full answer arrives; returns null when the peer closed the connection.
     */
    protected abstract ANS readAnswer() throws IOException;

    protected void exit() {
        try {
            Socket s = sock;
            if (s != null) s.close();
        }
        catch (IOException e) {
        }
        sock = null;
    }

    // --------------------------------------------------------------- net ---

    /**
     * Returns if the socket is connected.
     *
     * @return if the socket has been connected
     */
    public boolean isConnected() {
        // True only for a socket that connected once and hasn't been closed since.
        return sock != null && sock.isConnected() && !sock.isClosed();
    }

    protected boolean connect() {
        // A fresh socket is used for every attempt, since a closed Socket can't be connected
        // again.
        Socket _sock = new Socket();
        try {
            _sock.connect(new InetSocketAddress(host, port), 10000);
        }
        catch (IOException e) {
            if (lastConnectResult) // log only the first of consecutive failures
            {
                logger.log(Level.WARNING, "can't connect");
            }

            lastConnectResult = false;
            // Closes the old sock and sets a 10 s back-off, so failing hosts are retried at most
            // every 10 s.
            disconnectAndWait(10000);
            return false;
        }

        logger.log(Level.INFO, "connected");
        // Runs before the streams are assigned, so onConnect() can't yet send requests through
        // sendRequest().
        onConnect();

        try {
            sockOut = _sock.getOutputStream();
            sockIn = _sock.getInputStream();

            if (wantsReader) {
                // TODO setta ___timeout
                sockReader = new BufferedReader(new InputStreamReader(sockIn));
            }
        }
        catch (IOException e) {
            sockOut = null;
            sockIn = null;
            sockReader = null;
            try {
                _sock.close();
            }
            catch (IOException e1) {
            }
            lastConnectResult = false;
            return false;
        }
        stat_Connections++;
        lastConnectResult = true;
        // Published last, so isConnected() turns true only once the streams are ready.
        sock = _sock;
        return true;
    }

    /**
     * A callBack invoked in case of a successful connect.
     */
    protected void onConnect() {
    }

    /**
     * A callBack invoked in case of a disconnect.
     */
    protected void onDisconnect() {
    }

    public void disconnectAndWait(int ms) {
        // Any negative value selects the default 20 s back-off.
        if (ms < 0) {
            ms = 20000;
        }
        dontReconnectUntil = (long) currentTimeMillis() + (long) ms;
        disconnect();
    }

    /**
     * Closes the socket.
     */
    public void disconnect() {
        try {
            // Closing the socket also releases a thread blocked in readAnswer(), which then gets
            // an IOException. There is no socket before start() and after exit().
            Socket s = sock;
            if (s != null) s.close();
        }
        catch (IOException e) {
        }
        onDisconnect();
    }

    /**
     * Called on the AnswerDispatcher thread, one answer at a time in arrival order; a throw drops
     * the connection with the default back-off.
     */
    protected abstract void dispatchAnswer(ANS ans);

    /**
     * Writes a request on the socket, first waiting if needed so that requests
     * are at least ::maxReqFreq ms apart.
     *
     * @param req
     * @return true if the request has been sent
     */
    public synchronized boolean sendRequest(REQ req) {
        boolean ret = false;
        send:
        if ((sock != null) && sock.isConnected() && !sock.isOutputShutdown()) {
            if (maxReqFreq > 0) {
                long now = currentTimeMillis();
                long elapsed = (now - lastSendClock);
                if (lastSendClock != 0L && elapsed < maxReqFreq) {
                    // The difference exceeds maxReqFreq only when elapsed is negative, that is
                    // when the clock went backwards; the wait is then capped at maxReqFreq.
                    if (maxReqFreq - elapsed > maxReqFreq) {
                        logger.log(Level.WARNING,
                                "maxReqFreq - elapsed=" + (maxReqFreq - elapsed) + ",  elapsed=" + elapsed);
                        elapsed = 0;
                    }
                    try {
                        Thread.sleep(maxReqFreq - elapsed);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            long t2, t1 = currentTimeMillis();
            try {
                // The request is built in memory first so it reaches the socket in a single write.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeRequest(req, baos);
                sockOut.write(baos.toByteArray());
                sockOut.flush();
            }
            catch (IOException e) {
                // If the socket is already closed the failure is expected and is neither logged
                // nor counted.
                if (isConnected()) {
                    logger.log(Level.WARNING, "error sending request: " + e.getMessage());
                    stat_ReqErrors++;
                    disconnectAndWait(-1);
                }
                break send;
            }
            t2 = currentTimeMillis();
            if ((t2 - t1) > 200L) {
                logger.log(Level.WARNING, "sendRequest(): t2-t1=" + (t2 - t1));
            }
            if (debugMode) {
                logger.log(Level.INFO, "sent: " + req);
            }
            stat_NRequest++;
            ret = true;
        }

        // Updated even when nothing was sent, so failed attempts are throttled as well.
        if (maxReqFreq > 0) {
            lastSendClock = currentTimeMillis();
        }

        return ret;
    }

    /**
     * Writes the encoded request to os, which is an in-memory buffer, not the socket.
     */
    protected abstract void writeRequest(REQ req, OutputStream os) throws IOException;

    protected class AnswerDispatcher extends Thread {

        public AnswerDispatcher() {
            super(name + ".AnsDisp");
        }

        @Override
        public void run() {
            // Answers still queued when a stop is requested are never dispatched.
            while (!stopRequested()) {
                ANS answer = null;
                synchronized (answers) {
                    if (answers.size() > 0) {
                        answer = answers.remove(0);
                    }
                    else {
                        try {
                            // The 1 s timeout lets the thread notice a stop request even when no
                            // answer arrives.
                            answers.wait(1000);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }

                if (answer != null) {
                    try {
                        dispatchAnswer(answer);
                    }
                    catch (Throwable e) {
                        logger.log(Level.WARNING, "cought an unexpected excpetion dispatching an answer", e);
                        disconnectAndWait(-1);
                    }
                }
            }
        }

    }

}
