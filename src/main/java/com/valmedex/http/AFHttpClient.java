/*
 * Extends the Apache DefaultHttpClient with helpers that run a request, turn any non-2xx status
 * into an exception, and return the body as a string, as regex captures, or copied to a stream.
 * The string helpers go through getResponse and then getContentString, which reads the entity and
 * consumes it, and they store the result in lastContent for getLastContentString. An optional
 * daemon thread per connection manager closes expired and idle connections every few seconds. A
 * weak-key map keeps each connection manager to at most one such thread.
 */
package com.valmedex.http;

import com.valmedex.pub.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AFHttpClient extends DefaultHttpClient implements CoreConnectionPNames {

    /**
     * Keys are held weakly, so an entry disappears once its connection manager is
     * garbage-collected; the map is its own lock in startIdleConnectionMonitorThread.
     */
    private final Map<ClientConnectionManager, IdleConnectionMonitorThread> idleConnectionMonitorThreadMap = new WeakHashMap<ClientConnectionManager, IdleConnectionMonitorThread>();
    private boolean debug;
    /**
     * Written only by the executeGetString overloads, and so also by executeAndParse; getResponse
     * and saveTo leave it unchanged. One field is shared by all threads using this client.
     */
    private String lastContent;

    public AFHttpClient () { super(); }
    public AFHttpClient (ClientConnectionManager conman, HttpParams params) { super(conman, params); }
    public AFHttpClient (ClientConnectionManager conman) { super(conman); }
    public AFHttpClient (HttpParams params) { super(params); }
    
    public void setDebug (boolean debug) { this.debug = debug; }

    public String getLastContentString() { return lastContent; }
    
    /**
     * The timeout is in seconds (see TimeUnit.SECONDS in the monitor). If the manager already has
     * a monitor, the call returns and the first timeout stays in force even when a different value
     * is passed.
     */
    public void startIdleConnectionMonitorThread (int idleConnectionTimeout) {

        ClientConnectionManager connectionManager = getConnectionManager();

        synchronized (idleConnectionMonitorThreadMap) {

            // The lookup, put and start all happen under one lock, so two concurrent callers
            // cannot both start a monitor for the same manager.
            IdleConnectionMonitorThread currentThread = idleConnectionMonitorThreadMap.get(connectionManager);

            if (currentThread != null)
                return;

            IdleConnectionMonitorThread newThread = new IdleConnectionMonitorThread(connectionManager, idleConnectionTimeout);
            idleConnectionMonitorThreadMap.put(connectionManager, newThread);
            newThread.start();
        }
    }
    
    public void setParameter (String paramName, Object value) { getParams().setParameter(paramName, value); }

    public HttpResponse getResponse (HttpRequestBase request) throws IOException {

        if (debug)
            System.err.println("AFHttpClient: " + request.getRequestLine().getUri());

        HttpResponse response = execute(request);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        // Any status outside 200–299 becomes a ClientProtocolException carrying the status line.
        // The body is consumed first, so the connection is released for the next request.
        if (statusCode < 200 || statusCode >= 300) {
            EntityUtils.consume(response.getEntity());
            throw new ClientProtocolException(statusLine.toString());
        }
        
        // On success the caller owns the entity and must read or consume it, or the connection is
        // not released.
        return response;
    }

    public HttpResponse getResponse (String urlString) throws IOException { return getResponse(new HttpGet(urlString)); }

    /**
     * The body is decoded with the platform default charset, because
     * getContentString(HttpResponse) builds its reader without one.
     */
    public String executeGetString (HttpRequestBase request) throws IOException {
        
        HttpResponse response = getResponse(request);
        String content = getContentString(response);
        lastContent = content;
        return content;
    }

    public String executeGetString (String urlString) throws IOException {

        HttpResponse response = getResponse(urlString);
        String content = getContentString(response);
        lastContent = content;
        return content;
    }

    /**
     * Returns null when the pattern does not match, even though the request succeeded; lastContent
     * still holds the body.
     */
    public String[] executeAndParse (HttpRequestBase request, Pattern pattern) throws IOException {

        String content = executeGetString(request);
        return parse(content, pattern);
    }

    /**
     * Only the first match is used: element 0 is the whole match and element i is group i. For
     * example, "id=(\\d+)" on "a id=42 b" gives {"id=42", "42"}. An optional group that did not
     * take part is null, and no match at all returns null.
     */
    public static String[] parse (String content, Pattern pattern) {

        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {

            int n = matcher.groupCount();
            String[] a = new String[n + 1];

            for (int i = 0; i <= n; i++)
                a[i] = matcher.group(i);

            return a;
        }

        return null;
    }

    public String[] executeAndParse (String urlString, Pattern pattern) throws IOException { return executeAndParse(new HttpGet(urlString), pattern); }

    /**
     * Streams the body of a 2xx response into os. The stream is left open here, so the caller
     * closes it.
     */
    public void saveTo (HttpRequestBase request, OutputStream os) throws IOException {
        
        HttpResponse response = getResponse(request);
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        Tools.copyInputStreamToOuputStream(is, os);
    }

    public void saveTo (String urlString, OutputStream os) throws IOException { saveTo(new HttpGet(urlString), os); }
    
    public static String getContentString (HttpResponse response) throws IOException { return getContentString(response.getEntity()); }

    public static String getContentString (HttpResponse response, String charset) throws IOException { return getContentString(response.getEntity(), charset); }

    /**
     * Decodes with the platform default charset. EntityUtils.consume runs after the copy so the
     * content stream is closed and the connection released.
     */
    public static String getContentString (HttpEntity entity) throws IOException {

        StringWriter os = new StringWriter();
        Reader r = new InputStreamReader(entity.getContent());
        Tools.copyReaderToWriter(r, os);
        EntityUtils.consume(entity);
        return os.toString();
    }

    public static String getContentString (HttpEntity entity, String charset) throws IOException {

        StringWriter os = new StringWriter();
        // An unknown charset name throws UnsupportedEncodingException here, before anything is
        // read.
        Reader r = new InputStreamReader(entity.getContent(), charset);
        Tools.copyReaderToWriter(r, os);
        EntityUtils.consume(entity);
        return os.toString();
    }

    /**
     * The array alternates names and values, so {"user","a","pass","b"} becomes user=a and pass=b.
     * An odd length throws java.lang.Error, which catch blocks for Exception do not see. An empty
     * array gives an empty form body.
     */
    public static void setUrlEncodedFormEntity (HttpEntityEnclosingRequestBase request, String[] nameValuePairs, String encoding) throws UnsupportedEncodingException {

        int n = nameValuePairs.length;
        
        if (n % 2 != 0)
            throw new Error("odd nameValuePairs strings");

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        
        for (int i = 0; i < n; i += 2)
            nvps.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));

        request.setEntity(new UrlEncodedFormEntity(nvps, encoding));
    }
    
    /**
     * Holds the manager only through a WeakReference so the monitor does not keep it alive. It is
     * a daemon, so it never keeps the JVM running. It ends when the manager is collected, when it
     * is interrupted, or after shutdown.
     */
    private static class IdleConnectionMonitorThread extends Thread {

        private final WeakReference<ClientConnectionManager> connMgrRef;
        private final int idleConnectionTimeout;
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread (ClientConnectionManager connMgr, int idleConnectionTimeout) {

            setDaemon(true);
            this.idleConnectionTimeout = idleConnectionTimeout;
            connMgrRef = new WeakReference<ClientConnectionManager>(connMgr);
        }

        @Override public void run() {

            try {

                while (!shutdown) {

                    // Waiting inside the monitor lets shutdown's notifyAll wake it early. After
                    // such a wake-up one more cleanup pass runs before the loop re-checks the
                    // flag.
                    synchronized (this) {

                        //noinspection WaitNotInLoop
                        wait(5*1000);
                        ClientConnectionManager connMgr = connMgrRef.get();

                        // A cleared reference means the manager was collected, so the thread ends.
                        if (connMgr == null)
                            return;

                        connMgr.closeExpiredConnections();
                        // Together with the 5-second wait, a connection left unused longer than
                        // idleConnectionTimeout seconds is closed within about five seconds after
                        // that.
                        connMgr.closeIdleConnections(idleConnectionTimeout, TimeUnit.SECONDS);
                    }
                }

            } catch (InterruptedException e) {
                // terminate
            }
        }

        public void shutdown() {
            
            // The flag is volatile and set before notifyAll, so the woken thread sees it when the
            // loop condition is next checked.
            shutdown = true;

            synchronized (this) {
                notifyAll();
            }
        }
    }
}
