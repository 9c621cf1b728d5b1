package com.valmedex.JSupRtLib.webserver;

import com.valmedex.JSup.Main;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Pendings;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Helper class for handling HTTP requests, data and sessions.
 *  <p>A {@link SessionData} object is created for each active session; the session data object
 *  is retrieved in the constructor
 *  <p>In order to correlate a client and a SessionData object,
 *  JSup assigns each SessionData object a unique sessionId which is a 64 bit number stored on the client using
 *  cookies (they use a particular cookie name, so they don't interfere with other cookies) which expires in
 *  a very long time, so that the session ID is maintained for a long period cross sessions.
 *  <p>Constructor must be called early on for persistent "session" information to be accessible (to make early access time easy, the object
 *     is created in the constructor).
 */
public abstract class JSupHTTPHandlerBase {
    /**
     * Shared by SessionData for its warnings.
     */
    protected static final AFLogger logger = new AFLogger( "JSup.HTTPHandler", "HTTPHandler: " );

    /**
     * Loaded lazily on first getSessionData. All access goes through the class lock, except the
     * adapter, which runs inside the synchronized save.
     */
    private static Map<Long,SessionData> sessionDataMap = null;
    private static File sessionDataFile() { return new File( Main.getJSupServerAppDataDir(), "webSessionData.jsup" ); }

    static synchronized void saveSessionDataMap() {  
        // Saves are deferred and coalesced through Pendings (2000 and 10000 ms), so many changes
        // in quick succession do not each write the file.
        Pendings.addAction( saveSessionDataMapRunnable, 2000, 10000);
    }

    private static final Runnable saveSessionDataMapRunnable = new Runnable() { public void run() { saveSessionDataMap0(); } };
    
    private static synchronized void saveSessionDataMap0() {
        File file = sessionDataFile();
        try {
            ObjWriter w = ObjWriter.createFileInstance(file);
            // Writes every non-expired session, so expired ones are dropped from the file on each
            // save.
            w.writeSingleObjectAndClose("sessions", new GStreamableSessionDataAdapter());
        } catch (GStreamException ex) {
            logger.log(Level.WARNING, "can't save web session data to " + file, ex);
        }
    }

    private static void loadSessionDataMap() {
        File file = sessionDataFile();
        if (!ObjReader.fileExists(file)) return;
        try {
            ObjReader r = ObjReader.createFileInstance(file);
            // Replaces the map contents with the non-expired sessions found in the file. A missing
            // file leaves the map empty.
            r.parseSingleObjectAndClose("sessions", new GStreamableSessionDataAdapter());
        } catch (GStreamException ex) {
            logger.log(Level.WARNING, "can't load web session data from " + file, ex);
        }
    }

    private static synchronized SessionData getSessionData(JSupHTTPHandlerBase ah) {
        if (sessionDataMap == null) {
            sessionDataMap = new HashMap<Long,SessionData>();
            loadSessionDataMap();
        }
        // An unparsable cookie gives id -1, which means no session data; sessionData is then null.
        if (ah.sessionId == -1) return null;

        SessionData sd = sessionDataMap.get(ah.sessionId);

        if (sd != null) {
            // An expired entry is replaced by a fresh one with the same id, so login and
            // properties are lost.
            if (sd.isExpired()) {
                sd = null;
            }
        }
        if (sd == null) {
            sd = new SessionData();
            sd.sessionId = ah.sessionId;

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);

            // Example: with the default of 604800 s, a new session expires 7 days from now.
            sd.expireTimeMs = Main.currentTimeMillis() + (getSessionTimeoutSeconds() * 1000L);

            sessionDataMap.put(sd.sessionId, sd);
            saveSessionDataMap();
        } else {
            //extend session expiration
            long newTimeout = Main.currentTimeMillis() + (getSessionTimeoutSeconds() * 1000L);
            // Each request pushes expiry to now plus the timeout. The change is persisted only
            // when it moves by more than 60 s, which limits writes to about one per minute per
            // active client.
            if (newTimeout - sd.expireTimeMs > 60000) {
                sd.expireTimeMs = newTimeout;
                saveSessionDataMap(); //save if we extended the expiration time a bit more than a minute
            }
        }
        return sd;
    }

    //Cached session timeout seconds
    private static int sessionTimeoutSeconds = -1;

    /** Returns the timeout in seconds */
    public static int getSessionTimeoutSeconds() {
        // The value is read once and cached. A missing, non-integer or non-positive property falls
        // back to 7 days.
        if ( sessionTimeoutSeconds < 0) {
            try {
                sessionTimeoutSeconds = Integer.parseInt( 
                        Main.getApplicationProperty("jsup.web.sessionTimeout", ""+(86400*7)).trim() );
                if (sessionTimeoutSeconds <= 0) {
                    logger.log(Level.WARNING, "!!!! Invalid jsup.web.sessionTimeout property: must be > 0");
                    sessionTimeoutSeconds = 86400 * 7; //7 days
                }
            } catch (NumberFormatException ex) {
                logger.log(Level.WARNING, "!!!! Invalid jsup.web.sessionTimeout property: not an integer");
                sessionTimeoutSeconds = 86400 * 7; //7 days
            }
        }
        return sessionTimeoutSeconds;
    }

    //Basic members
    protected final PageContext pageContext;
    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    protected final JspWriter out;

    protected final long appId;

    private final Cookie sessionCookie;
    private final long sessionId;

    /** Public part of the server-side session data for the client making the 
     *  request.
     */
    public final SessionData sessionData;

    protected JSupHTTPHandlerBase( PageContext pageContext ) {
        this.pageContext = pageContext;
        this.request = (HttpServletRequest) pageContext.getRequest();
        this.response = (HttpServletResponse) pageContext.getResponse();
        this.out = pageContext.getOut();
        appId = JSupInterface.JSupUtility.getApplicationID();

        // Must run before the session id is parsed; it may also add a new cookie to the response.
        sessionCookie = getSessionCookie();

        //an unparsable cookie value means no session
        long id;
        try {
            id = Long.parseLong(sessionCookie.getValue());
        } catch (NumberFormatException ex) {
            id = -1;
        }
        sessionId = id;

        // Must be the last step: it depends on sessionId already being set.
        sessionData = getSessionData();
    }

    public HttpServletRequest getRequest() { return request; }
    public HttpServletResponse getResponse() { return response; }


    /** True if parameter is equal to argument; an absent parameter always counts as equal */
    public boolean paramEqual(String paramName, String value1) {
        String value2 = request.getParameter(paramName);
        // An absent parameter always returns true, whatever value1 is.
        if (value2 == null) return (value2 == null); //so that paramEqual("foo", null) returns true, if ?bar=37
        if (value1 == null) return false; //so that paramEqual("foo", null) returns false if ?foo=surprise
        return value2.equals(value1);
    }

    /** request.getParameter(paramName), returns non-null */
    public String getParameterNN(String paramName) {
        return Tools.nonNullString(request.getParameter(paramName));
    }

    public long getSessionId() { return sessionId; }

    /** Returns the session-specific data for this client */
    public SessionData getSessionData() { return getSessionData(this); }

    /** The session cookie */
    private Cookie getSessionCookie() {
        // The cookie name includes the application id, so different applications keep separate
        // sessions.
        String cookieName = "jsup_" + appId;

        Cookie[] cookies = request.getCookies();
        Cookie cookie = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(cookieName)) {
                    cookie = cookies[i];
                    break;
                }
            }
        }

        if (cookie == null) {
            //Create a new one
            Random rand = new SecureRandom();
            // Math.abs(Long.MIN_VALUE) stays negative, so in that one case the id is negative. Any
            // numeric value still parses.
            long sessId = Math.abs(rand.nextLong()); //non-negative, which avoids dealing with a 20-digit unsigned number
            cookie = new Cookie(cookieName, sessId + "");
            // The cookie lasts a year, independent of the server-side session timeout; an expired
            // server entry is recreated under the same id.
            cookie.setMaxAge(86400 * 365); // one year
            response.addCookie(cookie);
        }
        return cookie;
    }

    /** JSupHTTPHandlerBase Adapter for GStreamable interface */
    private static class GStreamableSessionDataAdapter extends GStreamable.ObjReaderAdapter {
        /** Sets the objects in the file only */
        @Override
        public void readFrom(ObjReader r) throws GStreamException {
            // Clearing first makes a load replace the map, not merge into it.
            sessionDataMap.clear();  //remove existing stuff, replace from file
            super.readFrom(r);
        }

        @Override
        public boolean readField(ObjReader r, String key) throws GStreamException {
            if (key.equals("session")) {
                SessionData sd = new SessionData();
                sd.readFrom(r);
                // Expired sessions in the file are skipped on load.
                if (!sd.isExpired()) {
                    sessionDataMap.put(sd.getSessionId(), sd);
                }
                return true;
            }
            return false;
        }

        @Override
        public void writeTo(ObjWriter w) throws GStreamException {
            for (SessionData sd : sessionDataMap.values()) {
                if (!sd.isExpired()) w.writeSingleObject("session", sd);
            }
        }
    }
}
