/*
 * Tests the web command handler by acting as one servlet container request at a time. Request
 * builds proxy request and response objects and a Page holding them plus a Writer over a
 * StringBuilder. Building a Handler finds or creates the session from the jsup_1 cookie, so the
 * cookies it sets can be read straight after handler(). The @BeforeAll setup runs once for the
 * class: it sets the application directory, writes a sessions file from an earlier run, sets the
 * session timeout and adds a user in a group. All tests share that state. The sessions file is
 * read back to see what the handler saved.
 */
package com.valmedex.JSupRtLib.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.GSecurity;
import com.valmedex.JSup.Main;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the web container (the page context, request, response and page writer of one
 * request) and the host (application directory, users and groups).
 */
public class JSupHTTPCmdHandlerBaseTest {

    /**
     * Static, as the setup runs once for all tests.
     */
    @TempDir
    static Path appDir;
    /**
     * The group bob belongs to; tests check membership by its name.
     */
    static final GSecurity.Group operators = new GSecurity.Group("Operatori", null);

    /**
     * The sessions file inside appDir that the handler reads and writes.
     */
    static File sessionFile;

    @BeforeAll
    static void host() throws Exception {
        Main.setApplicationDir(appDir.toFile());
        sessionFile = new File(appDir.toFile(), "webSessionData.jsup");
        // the sessions an earlier run of the server left: one still valid, one expired
        SessionData ann = new SessionData(), old = new SessionData();
        ann.sessionId = 77;
        ann.userName = "ann";
        // Expires ten minutes from now, so the session is still valid when a test resumes it.
        ann.expireTimeMs = Main.currentTimeMillis() + 600_000;
        old.sessionId = 78;
        old.userName = "old";
        // An expiry 1 ms after the epoch has long passed, so session 78 is treated as expired.
        old.expireTimeMs = 1;
        // The file is one "sessions" object holding a "session" field per saved session.
        ObjWriter.createFileInstance(sessionFile).writeSingleObjectAndClose("sessions", new GStreamable.ObjReaderAdapter() {
            @Override
            public void writeTo(ObjWriter w) throws GStreamException {
                w.writeSingleObject("session", ann);
                w.writeSingleObject("session", old);
            }
        });
        // The value is written with spaces around it; the handler is expected to read it as 3600
        // seconds.
        Main.setApplicationProperty("jsup.web.sessionTimeout", " 3600 ");
        Domain.shared.addSecurityGroup(operators);
        // bob logs in with "pw" in the login tests and belongs to operators.
        Domain.shared.addUser("bob", "pw", operators);
    }

    /** one request of the container: its parameters and cookies in, the page text and cookies out */
    static class Request {
        /**
         * Request parameters by name; an absent name reads as null, as getParameter would return.
         */
        final Map<String, String> params = new HashMap<>();
        /**
         * cookies are what the browser sends; added collects what the handler sets through
         * addCookie.
         */
        final List<Cookie> cookies = new ArrayList<>(), added = new ArrayList<>();
        /**
         * Everything the handler prints to the page writer.
         */
        final StringBuilder page = new StringBuilder();
        String uri = "/plant/status.jsp";

        Request(Cookie... cookies) { for (Cookie c : cookies) this.cookies.add(c); }

        Request param(String name, String value) { params.put(name, value); return this; }

        /**
         * Each proxy answers only the calls the handler is expected to make. Any other call throws
         * UnsupportedOperationException naming the method, so a new dependency fails the test
         * rather than getting a default.
         */
        Handler handler() {
            HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            // A request without cookies gives null, as getCookies does in the
                            // servlet API, not an empty array.
                            case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
                            case "getParameter": return params.get(a[0]);
                            case "getRequestURI": return uri;
                            default: throw new UnsupportedOperationException(m.getName());
                        }
                    });
            HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                        if (!m.getName().equals("addCookie")) throw new UnsupportedOperationException(m.getName());
                        added.add((Cookie) a[0]);
                        return null;
                    });
            // The Handler constructor runs now, and it reads the cookies and may set one.
            return new Handler(new Page(req, resp, new Writer(page)));
        }
    }

    /**
     * Echoes single commands so tests can see which object, command and type reached them.
     */
    static class Handler extends JSupHTTPCmdHandlerBase {
        Handler(PageContext pageContext) { super(pageContext); }

        @Override
        protected String handleSingleCommand(String object, String cmd, String type) {
            // For example, object x with set and bool gives "v:x/set/bool". Object a with get or
            // update gives "v:a".
            return "v:" + object + (cmd.equals("update") || cmd.equals("get") ? "" : "/" + cmd + "/" + type);
        }
    }

    @Test
    public void ajaxCommandsAndTheSessionCookie() throws Throwable {
        // object lists entries separated by ';', each an object name with an optional type after
        // ','.
        Request first = new Request().param("object", "a,t;b").param("command", "multiget");
        Handler h = first.handler();
        // A request without the cookie gets a new session and exactly one cookie.
        assertEquals(1, first.added.size());
        Cookie cookie = first.added.get(0);
        assertEquals("jsup_1", cookie.getName());
        // A max age of one year: 86400 s × 365 = 31,536,000 s.
        assertEquals(86400 * 365, cookie.getMaxAge());
        assertEquals(Long.parseLong(cookie.getValue()), h.getSessionId());
        assertTrue(h.processAjaxCommandIfNecessary());
        // Each multiget entry is printed as a marker followed by name=value, and the output ends
        // by closing the page.
        assertEquals("##//#__#//##a=v:a##//#__#//##b=v:b</body></html>", first.page.toString());
        // A direct get on a is refused, while a set on x below reaches handleSingleCommand.
        assertThrows(SecurityException.class, () -> h.handleCommand("a", "get", null));
        assertEquals("v:x/set/bool", h.handleCommand("x", "set", "bool"));
        // The name in the multiget key is HTML-escaped, but the value returned by
        // handleSingleCommand is not.
        assertEquals("##//#__#//##&lt;i&gt;=v:<i>", h.handleCommand("<i>", "multiget", null));
        // After an ajax command both script builders return nothing.
        assertEquals("", h.ajaxRequestJavascriptIfNecessary());
        assertEquals("", h.refreshObjectsJavascriptIfNecessary(1000));

        SessionData sd = h.sessionData;
        assertEquals(3600, JSupHTTPHandlerBase.getSessionTimeoutSeconds());
        // The expiry is set from the 3600 s timeout, allowing a minute of slack.
        assertTrue(Math.abs(sd.expireTimeMs - (Main.currentTimeMillis() + 3600_000L)) < 60_000);
        assertTrue(sd.userLogin("bob", "pw"));
        assertEquals("bob", sd.getUserName());
        // Polls up to 1500 × 10 ms, about 15 s, until the sessions file shows bob for this
        // session, so the save need not happen at login.
        for (int i = 0; i < 1500 && !"bob".equals(savedUsers().get(h.getSessionId())); i++)
            Thread.sleep(10);
        assertEquals("bob", savedUsers().get(h.getSessionId()));

        // the browser sends the cookie back: the same session, no new cookie
        Request next = new Request(new Cookie("other", "1"), new Cookie("jsup_1", cookie.getValue()));
        Handler h2 = next.handler();
        assertTrue(next.added.isEmpty());
        assertSame(sd, h2.sessionData);
        // No command parameters, so nothing is handled and the page stays empty.
        assertFalse(h2.processAjaxCommandIfNecessary());
        assertEquals("", next.page.toString());
        // an expired session starts again, logged out
        sd.expireTimeMs = 0;
        // The cookie names a session that has expired, so a fresh one takes its place with no
        // user.
        SessionData renewed = new Request(new Cookie("jsup_1", cookie.getValue())).handler().sessionData;
        assertNotSame(sd, renewed);
        assertNull(renewed.getUserName());
        // A cookie value that is not a number gives no session at all.
        assertNull(new Request(new Cookie("jsup_1", "x")).handler().sessionData);
    }

    /** user name by session id, as the sessions file holds them */
    static Map<Long, String> savedUsers() throws GStreamException {
        Map<Long, String> users = new HashMap<>();
        ObjReader.createFileInstance(sessionFile).parseSingleObjectAndClose("sessions", new GStreamable.ObjReaderAdapter() {
            @Override
            public boolean readField(ObjReader r, String key) throws GStreamException {
                SessionData sd = new SessionData();
                sd.readFrom(r);
                users.put(sd.sessionId, sd.userName);
                return true;
            }
        });
        return users;
    }

    @Test
    public void sessionsOfAnEarlierRunAreResumed() throws Exception {
        // Session 77 comes from the file written in setup.
        Request r = new Request(new Cookie("jsup_1", "77"));
        SessionData sd = r.handler().sessionData;
        // The resumed session keeps its id, so no new cookie is set.
        assertTrue(r.added.isEmpty());
        assertEquals("ann", sd.getUserName());
        assertEquals(77, sd.getSessionId());
        // Session 78 expired in the file, so its user is not carried over.
        assertNull(new Request(new Cookie("jsup_1", "78")).handler().sessionData.getUserName());
    }

    @Test
    public void loginGroupsAndAuthorizedCommands() throws Exception {
        SessionData sd = new Request().handler().sessionData;
        // A wrong password leaves the session logged out.
        assertFalse(sd.userLogin("bob", "wrong"));
        assertNull(sd.getUserName());
        assertFalse(sd.checkUserBelongsToGroup("Operatori"));
        assertTrue(sd.userLogin("bob", "pw"));
        assertTrue(sd.checkUserBelongsToGroup("Operatori"));
        assertFalse(sd.checkUserBelongsToGroup("Nessuno"));
        sd.userLogout();
        assertFalse(sd.checkUserBelongsToGroup("Operatori"));
        // A command is refused until it is added as authorized.
        assertThrows(SecurityException.class, () -> sd.checkCommandIsAuthorized("start"));
        sd.addAuthorizedCommand("start");
        sd.checkCommandIsAuthorized("start");
        sd.setProperty("lang", "it");
        assertEquals("it", sd.getProperty("lang", "en"));
        // An unset property returns the given default.
        assertEquals("en", sd.getProperty("theme", "en"));
    }

    @Test
    public void aPageRenderRegistersTheDivsToRefresh() throws Throwable {
        Request r = new Request().param("mode", "full");
        Handler h = r.handler();
        // A full page request carries no command, so the handler renders instead.
        assertFalse(h.hasAjaxCommandToHandle());
        // Nothing is registered to refresh yet, so no script is produced.
        assertEquals("", h.refreshObjectsJavascriptIfNecessary(3000));
        // The ajax script posts back to the request URI.
        assertTrue(h.ajaxRequestJavascriptIfNecessary().contains("new Ajax.Request( '/plant/status.jsp'"));
        // The div id is the name as given; the content is handleSingleCommand's result for that
        // name and command.
        assertEquals("<div id=\"pump-x_1:y_2\">v:pump-x_1:y_2</div>", h.getDiv("pump-x_1:y_2", "update"));
        // The tag name is the text before the first '-'. After it, properties come as name_value
        // pairs separated by ':', here x=1 and y=2.
        assertEquals("pump", h.divNameToTagName("pump-x_1:y_2"));
        assertEquals("2", h.divNameToProperties("pump-x_1:y_2").getProperty("y"));
        // A part with no '_' yields no properties.
        assertTrue(h.divNameToProperties("pump-bad").isEmpty());
        // A name starting with '-' is kept whole as the tag name.
        assertEquals("-pump", h.divNameToTagName("-pump"));
        assertEquals("ajaxCommand('set', 'p1', null, 'bool')", h.makeAjaxRequest("set", "p1", null, "bool"));
        // public, as a JSP page of another package calls it
        JSupHTTPCmdHandlerBase.class.getMethod("addDivToRefresh", String.class, String.class).invoke(h, "a", "update");
        h.addDivToRefresh("b", "t");
        h.preloadImage("/img/on.png");
        String js = h.refreshObjectsJavascriptIfNecessary(3000);
        // The registered divs are joined as name,command entries separated by ';' into one
        // multiget call, repeated at the given interval in ms.
        assertTrue(js.contains("setInterval( \"ajaxCommand('multiget','a,update;b,t', 'multiget', '');\", 3000 );"), js);
        assertTrue(js.contains(".src = \"/img/on.png\";"), js);
        // Preloaded images are written only once; a second call leaves them out.
        assertFalse(h.refreshObjectsJavascriptIfNecessary(3000).contains("on.png"));
        assertTrue(h.paramEqual("mode", "full"));
        // A null expected value does not match a parameter that is present.
        assertFalse(h.paramEqual("mode", null));
        // An absent parameter counts as equal to any value.
        assertTrue(h.paramEqual("absent", "x"));
        // An absent parameter reads as "" rather than null.
        assertEquals("", h.getParameterNN("absent"));
    }

    @Test
    public void anApostropheInThePathStaysInTheScriptString() throws Throwable {
        Request r = new Request();
        r.uri = "/plant/it's.jsp";
        // The apostrophe in the URI is escaped with a backslash so the single-quoted script string
        // stays closed.
        assertTrue(r.handler().ajaxRequestJavascriptIfNecessary().contains("new Ajax.Request( '/plant/it\\'s.jsp', {"));
    }

    /** the page writer: what the page prints */
    static class Writer extends JspWriter {
        final StringBuilder sb;

        /**
         * No buffer and auto-flush; every write goes straight into sb.
         */
        Writer(StringBuilder sb) { super(0, true); this.sb = sb; }

        @Override public void write(char[] c, int off, int len) { sb.append(c, off, len); }
        @Override public void print(String s) { sb.append(s); }
        @Override public void print(Object o) { sb.append(o); }
        @Override public void newLine() { sb.append('\n'); }
        @Override public void print(boolean b) { sb.append(b); }
        @Override public void print(char c) { sb.append(c); }
        @Override public void print(int i) { sb.append(i); }
        @Override public void print(long l) { sb.append(l); }
        @Override public void print(float f) { sb.append(f); }
        @Override public void print(double d) { sb.append(d); }
        @Override public void print(char[] s) { sb.append(s); }
        @Override public void println() { newLine(); }
        @Override public void println(boolean x) { print(x); newLine(); }
        @Override public void println(char x) { print(x); newLine(); }
        @Override public void println(int x) { print(x); newLine(); }
        @Override public void println(long x) { print(x); newLine(); }
        @Override public void println(float x) { print(x); newLine(); }
        @Override public void println(double x) { print(x); newLine(); }
        @Override public void println(char[] x) { print(x); newLine(); }
        @Override public void println(String x) { print(x); newLine(); }
        @Override public void println(Object x) { print(x); newLine(); }
        /**
         * Both clear methods empty what the page has printed so far.
         */
        @Override public void clear() { sb.setLength(0); }
        @Override public void clearBuffer() { sb.setLength(0); }
        @Override public void flush() {}
        @Override public void close() {}
        @Override public int getRemaining() { return 0; }
    }

    /** the page context: its request, response and writer */
    static class Page extends PageContext {
        final HttpServletRequest request;
        final HttpServletResponse response;
        final JspWriter out;

        Page(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
            this.request = request;
            this.response = response;
            this.out = out;
        }

        @Override public ServletRequest getRequest() { return request; }
        @Override public ServletResponse getResponse() { return response; }
        @Override public JspWriter getOut() { return out; }
        @Override public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean n, int b, boolean f) { throw new UnsupportedOperationException(); }
        @Override public void release() { throw new UnsupportedOperationException(); }
        @Override public HttpSession getSession() { throw new UnsupportedOperationException(); }
        @Override public Object getPage() { throw new UnsupportedOperationException(); }
        @Override public Exception getException() { throw new UnsupportedOperationException(); }
        @Override public ServletConfig getServletConfig() { throw new UnsupportedOperationException(); }
        @Override public ServletContext getServletContext() { throw new UnsupportedOperationException(); }
        @Override public void forward(String url) { throw new UnsupportedOperationException(); }
        @Override public void include(String url) { throw new UnsupportedOperationException(); }
        @Override public void include(String url, boolean flush) { throw new UnsupportedOperationException(); }
        @Override public void handlePageException(Exception e) { throw new UnsupportedOperationException(); }
        @Override public void handlePageException(Throwable t) { throw new UnsupportedOperationException(); }
        @Override public void setAttribute(String name, Object value) { throw new UnsupportedOperationException(); }
        @Override public void setAttribute(String name, Object value, int scope) { throw new UnsupportedOperationException(); }
        @Override public Object getAttribute(String name) { throw new UnsupportedOperationException(); }
        @Override public Object getAttribute(String name, int scope) { throw new UnsupportedOperationException(); }
        @Override public Object findAttribute(String name) { throw new UnsupportedOperationException(); }
        @Override public void removeAttribute(String name) { throw new UnsupportedOperationException(); }
        @Override public void removeAttribute(String name, int scope) { throw new UnsupportedOperationException(); }
        @Override public int getAttributesScope(String name) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> getAttributeNamesInScope(int scope) { throw new UnsupportedOperationException(); }
        @Override @SuppressWarnings("deprecation") public ExpressionEvaluator getExpressionEvaluator() { throw new UnsupportedOperationException(); }
        @Override @SuppressWarnings("deprecation") public VariableResolver getVariableResolver() { throw new UnsupportedOperationException(); }
        @Override public ELContext getELContext() { throw new UnsupportedOperationException(); }
    }
}
