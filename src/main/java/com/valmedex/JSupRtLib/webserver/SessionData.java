package com.valmedex.JSupRtLib.webserver;

import com.valmedex.JSup.Main;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/** Represents persistent data for a web session. For each
 *  session, there will be a corresponding SessionData object.
 *  <p>The session id is used as a key into the Maps of session to write and retrieve the corresponding session data
 *  from running java code and the web interface
 */
public class SessionData implements GStreamable {
    long sessionId;
    String userName;
    long expireTimeMs;

    /**
     * Held only in memory: writeTo leaves it out, so authorizations are lost on reload and must be
     * granted again.
     */
    private final Set<String> authorizedCommands = Collections.synchronizedSet( new HashSet<String>() );

    //Properties used to store low level admin data for the client
    Properties properties = new Properties();

    /**
     * Uses Main's clock, the same one that set expireTimeMs.
     */
    boolean isExpired() { return Main.currentTimeMillis() > expireTimeMs; }

    public long getSessionId() { return sessionId; }
    public String getUserName() { return userName; }

    public void userLogout() {
        // Saves only when the state actually changes.
        if (userName != null) {
            userName = null;
            JSupHTTPHandlerBase.saveSessionDataMap();
        }
    }

    /** Logs this session with specified username/password.
     *  @return true if login successful
     */
    public boolean userLogin(String userName, String password) {
        // Any failed or throwing check logs the session out. The finally block persists the result
        // either way.
        try {
            if (!JSupInterface.JSupUtility.checkUserPassword(userName, password)) {
                this.userName = null;
                return false;
            }
            this.userName = userName;
            return true;
        } catch (JSupInterface.JException ex) {
            this.userName = null;
            return false;
        } finally {
            JSupHTTPHandlerBase.saveSessionDataMap();
        }
    }

    /** True if user logged in and user belongs to specified group */
    public boolean checkUserBelongsToGroup(String groupName) {
        // An unknown group is logged and denies access. A null userName is passed to
        // checkUserBelongsTo as-is.
        JSupInterface.SecurityGroupRef secGroup;
        try {
            secGroup = JSupInterface.JSupUtility.getSecurityGroup(groupName);
        } catch (JSupInterface.JException ex) {
            JSupHTTPHandlerBase.logger.log(Level.WARNING,
                "The web interface is checking for a security group named '" +
                     groupName + "' that does not exist");
            return false;
        }
        try {
            return JSupInterface.JSupUtility.checkUserBelongsTo(userName, secGroup);
        } catch (JSupInterface.JException ex) {
            return false;
        }
    }
    
    /** Add 'cmd' as an authorized command */
    public void addAuthorizedCommand(String cmd) {
        authorizedCommands.add(cmd);
    }
    
    /** True if 'cmd' is an authorized command */
    public boolean isComomandAuthorized(String cmd) {
        return authorizedCommands.contains(cmd);
    }

    /** Throws SecurityException if cmd is not an authorized command */
    public void checkCommandIsAuthorized(String cmd) throws SecurityException {
        if (!isComomandAuthorized(cmd))
            throw new SecurityException("The command '"+cmd+"' is not authorized");
    }

    //Session specific properties.

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        // Each change schedules a deferred save of all sessions.
        properties.setProperty(key, value );
        JSupHTTPHandlerBase.saveSessionDataMap();
    }

    public Set<String> propertyKeys() {
        return properties.stringPropertyNames();
    }


    @Override
    public void readFrom(ObjReader r) throws GStreamException {
        r.defaultReadFrom(this);
    }

    @Override
    public boolean readField(ObjReader r, String key) throws GStreamException {
        // Unknown keys return false, so the reader can handle them elsewhere. properties arrives
        // as an object through the other readField.
        switch (key) {
            case "sessionId":
                sessionId = r.getLongV();
                return true;
            case "expireTimeMs":
                expireTimeMs = r.getLongV();
                return true;
            case "userName":
                userName = r.getStringV();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean readField(String key, Object obj) throws GStreamException {
        if (key.equals("properties")) {
            properties = (Properties) obj;
            return true;
        }
        return false;
    }
    
    @Override
    public void writeTo(ObjWriter w) throws GStreamException {
        // Field names must match the keys read back in readField.
        w.write("sessionId", sessionId);
        w.write("userName", userName);
        w.write("expireTimeMs", expireTimeMs);
        w.write("properties", properties);
    }

    @Override public void discarded() {}
    @Override public void setContainer(Object container) {}
    
}
