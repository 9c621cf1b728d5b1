package com.valmedex.JSupRtLib.webserver;

import com.valmedex.pub.Tools;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringEscapeUtils;

/** Base class for web interfaces that allow external commands to be executed by
 *  the server (helps JSup web ui implementors with boilerplate ajax code).
 *  <br>A web interface will extends this class and:
 *  <p><ul>
 *  <li>Create a JSupHTTPCmdHandlerBase subclass right at the begin of the HTML/JSP body.
 *      E.g. <tt><br>&lt;%  
 *          MyCmdHandler cmdHandler = new MyCmdHandler(pageContext);      
 *          if( cmdHandler.processAjaxCommandIfNecessary() )
 *              return;
 *      %&gt;
 *      </tt>
 *  <li>Override the {@link #handleSingleCommand(java.lang.String, java.lang.String, java.lang.String) handleSingleCommand} method
 *  <li>If you want to update the content of a specific <tt>&lt;div&gt;</tt> during "ajax" calls, instead
 *      of a <tt>&lt;div&gt;</tt> tag you can call {@link #getDiv(java.lang.String, java.lang.String) getDiv} and 
 *      {@link #makeAjaxRequest(java.lang.String, java.lang.String, java.lang.String, java.lang.String) makeAjaxRequest} 
 *      directly in the onclick event. E.g.:
 *      <tt><br>&lt;td&gt;&lt;%=cmdHandler.getDiv("ComponentStatus-privateKeyAuth", variable)%&gt;&lt;/td&gt;
 *          <br>&lt;td&gt;&lt;button title='Set Component Authentication via private key' 
 *              onClick="&lt;%=cmdHandler.makeAjaxRequest("info","ComponentStatus-privateKeyAuth_refresh","ComponentStatus-privateKeyAuth", null) %&gt;"
 *          &gt;Auth. via RSA key&lt;/button&gt;&lt;/td&gt;
 *      </tt>
 *  <li> For quick prototyping, instead of using {@link #getDiv(java.lang.String, java.lang.String) getDiv}, you can
 *       also use the {@link #addDivToRefresh(java.lang.String, java.lang.String) addDivToRefresh}: in that case, in the
 *       body you should also call {@link #refreshObjectsJavascriptIfNecessary(int) refreshObjectsJavascriptIfNecessary} 
 *       to get the javascript snippet for synchronization. <br>
 *      E.g.:
 *      <tt>
 *      &lt;table border="1"&gt;
 *      &lt;tr&gt;&lt;td&gt;ID&lt;/td&gt;
 *          &lt;td&gt;Status&lt;/td&gt;
 *          &lt;td&gt;Active&lt;/td&gt;
 *      &lt;/tr&gt;
 *      &lt;tr&gt;
 *          &lt;td&gt;&lt;%=cmdHandler.getObject()%&gt;&lt;/td&gt;
 *          &lt;td&gt;&lt;% cmdHandler.addDivToRefresh("wms_status","update"); %&gt;
 *                  &lt;div id="wms_status"&gt;&lt;/div&gt;
 *          &lt;/td&gt;
 *          &lt;td&gt;&lt;% cmdHandler.addDivToRefresh("txt1","update");%&gt;
 *                  &lt;div id="txt1"&gt;&lt;/div&gt;
 *          &lt;/td&gt;
 *      &lt;/tr&gt;
 *      &lt;tr&gt;
 *          &lt;td&gt;&lt;%cmdHandler.getDiv("wms_show_properties","update")%&gt;&lt;/td&gt;
 *          &lt;td&gt;&lt;%cmdHandler.getDiv("txt2","update")%&gt;&lt;/td&gt;
 *          &lt;td&gt;&lt;%cmdHandler.getDiv("txt3","update")%&gt;&lt;/td&gt;
 *      &lt;/tr&gt;
 *      &lt;/table&gt;
 *
 *      &lt;%=cmdHandler.refreshObjectsJavascriptIfNecessary(3000)%&gt;
 *      </tt>
 *  </ul></p>
 *  <p> Your page will not have any content until javascript is active (won't work with "lynx")
 *  */
public abstract class JSupHTTPCmdHandlerBase extends JSupHTTPHandlerBase {
    /**
     * Marks the start of each entry in a multiget reply. The client splits on it and skips element
     * 0, so each entry must begin with this marker. Example: "##//#__#//##a=X##//#__#//##b=Y"
     * refreshes div a with X and div b with Y.
     */
    public static final String MULTI_REFRESH_SEP = "##//#__#//##";
    /**
     * Only the first occurrence separates id from content (the client uses indexOf). Content may
     * contain "=", but a div id must not.
     */
    public static final String DIVID_and_CONTENT_SEP = "=";
    /**
     * Separates entries in the multiget "object" parameter. Div ids and types must not contain
     * ";".
     */
    public static final String DIV_TO_REFRESH_PARAM_SEP = ";";
    /**
     * Separates a div id from its type hint inside one multiget entry. Ids must not contain ",",
     * or the remainder is read as the type.
     */
    public static final String DIV_and_TYPE_SEP = ",";
    
    /**
     * Entries are "divId,type" strings. They are filled only on non-ajax page renders and are sent
     * back later as the multiget parameter.
     */
    private final Vector<String> thingsToRefresh = new Vector<String>();

    protected final String object;
    protected final String cmd;
    protected final String objType;

    /**
     * Guarded by synchronizing on the set itself. It is emptied each time the preload script is
     * emitted.
     */
    private final Set<String> imagesToPreloadURLs = new HashSet<String>();

    /** Construct new JSupHTTPCmdHandlerBase with same params as JSupHTTPHandlerBase
     *  @see JSupHTTPHandlerBase#JSupHTTPHandlerBase(javax.servlet.jsp.PageContext)
     */
    protected JSupHTTPCmdHandlerBase(PageContext pageContext) {
        super(pageContext);
        // These three are null on a normal page load. The object and command pair being non-null
        // is what marks an ajax request.
        object = request.getParameter("object");
        cmd = request.getParameter("command");
        objType = request.getParameter("objType");
    }

    /** True if this is an AJAX style command request */
    public boolean hasAjaxCommandToHandle() {
        // objType is not required; it is passed through as null when absent.
        return ((object != null) && (cmd != null));
    }

    /** Returns a javascript fragment  to handle the server ajax calls, if it's not an
     *  ajax call itself.
     *  <br>The fragment can be placed inline, in the body, unless it's an ajax call itself
     *  <br>The fragment handles the following commands on the server:<br>
     *  <il>
     *  <li>Ajax commands: a returned string replaces the content of a div
     *  <li>multiget: the parameter is a list of objects separated by ";" 
     *  </il>
     */
    public String ajaxRequestJavascriptIfNecessary() {
        // An ajax reply is spliced into a div, so emitting the script there would inject it into
        // the page fragment.
        if( hasAjaxCommandToHandle() ) return "";
        StringBuilder sb = new StringBuilder();
        // The generated code relies on the Prototype library's Ajax.Request being loaded on the
        // page. For "multiget" it splits the reply on MULTI_REFRESH_SEP and starts at index 1
        // because the reply begins with the separator.
        sb.append( "<script language=\"javascript\" type=\"text/javascript\">\n"
                + "\n"
                + "//processing function\n"
                + "function ajaxCallback(serverData, serverStatus, id) {\n"
                + "        if( id == \"multiget\" ) { \n"
                + "          var data = serverData.split( \""+MULTI_REFRESH_SEP+"\" );          \n"
                + "          for( var i=1; i<data.length; i++ ) {\n"
                + "            var sepIdx = data[i].indexOf('"+DIVID_and_CONTENT_SEP+"');\n"
                + "            var id = data[i].substr(0,sepIdx);\n"
                + "            var content = data[i].substr(sepIdx+"+DIVID_and_CONTENT_SEP.length()+ ");\n"
                + "            document.getElementById(id).innerHTML = content;\n"
                + "          }\n"
                + "        }\n"
                + "        else {\n"
                + "          document.getElementById(id).innerHTML = serverData;\n"
                + "        }\n"
                + "}\n"
                + "\n"
                + "function ajaxCommand(cmd, object, id, objType) {\n"
                + "    var id = id;\n"
                + "    new Ajax.Request( '"+request.getRequestURI().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c")+"', {\n"
                + "      method: 'post',\n"
                + "      parameters: {\n"
                + "            object : object,\n"
                + "            command : cmd,\n"
                + "            objType : objType\n"
                + "      },\n"
                + "      onSuccess: function(transport) {\n"
                + "                    if( id != null )\n"
                + "                        ajaxCallback(transport.responseText, transport.status, id);        // Passes the response to processing function\n"
                + "      }\n"
                + "    });\n"
                + "}\n"
                + "\n"
                + "</script>\n" );
        return sb.toString();
    }

    /** Returns a javascript ajax string */
    public String makeAjaxRequest( String cmd, String object, String divId, String objType ) {
        // Arguments go inside single-quoted JS literals without escaping, so none may contain a
        // quote. A null divId becomes JS null, so the client discards the reply.
        if( divId != null )
            return "ajaxCommand('" + cmd + "', '" + object + "', '" + divId + "', '" + objType + "')";
        else
            return "ajaxCommand('" + cmd + "', '" + object + "', null, '" + objType + "')";
    }

    /** Call this at the beginning of JSP page for ajax commands. Returns true if it handled the command */
    public boolean processAjaxCommandIfNecessary() throws Throwable {
        // The response is closed with the body and html tags; the caller must return right after
        // so the rest of the page is not rendered.
        if ( hasAjaxCommandToHandle() ) {
            out.print( handleCommand( object, cmd, objType ) );
            out.print( "</body></html>" );
            return true;
        }
        return false;
    }
    
    /** Handle a command sent by the client. See the {@link #handleSingleCommand(java.lang.String, java.lang.String, java.lang.String) handleSingleCommand} method */
    public String handleCommand() throws Throwable {
        return handleCommand( object, cmd, objType );
    }

    public String handleCommand( String object, String cmd, String objType ) throws Throwable {
        // cmd must be non-null here, or this throws NullPointerException. Through
        // processAjaxCommandIfNecessary that is guaranteed.
        if ( cmd.equals("multiget") ) {
            StringBuilder s = new StringBuilder();
            // Each entry is answered as an "update", whatever the client asked. An entry without a
            // type passes a null type.
            for( String objAndType : object.split(JSupHTTPCmdHandlerBase.DIV_TO_REFRESH_PARAM_SEP) ) {
                String ot[] = objAndType.split( JSupHTTPCmdHandlerBase.DIV_and_TYPE_SEP );
                String type = (ot.length > 1) ? ot[1] : null;
                s.append( JSupHTTPCmdHandlerBase.MULTI_REFRESH_SEP );
                // The id is HTML-escaped because it is echoed into the reply. The content from
                // handleSingleCommand is appended as-is.
                s.append( StringEscapeUtils.escapeHtml4(ot[0]) ).append(JSupHTTPCmdHandlerBase.DIVID_and_CONTENT_SEP);            
                s.append( handleSingleCommand(ot[0], "update", type) );
            }
            return s.toString();
        }
        else if ( cmd.equals("get") ) {
            // "get" is the command getDiv uses for server-side rendering. Rejecting it here keeps
            // clients from invoking that path over ajax.
            throw new SecurityException("'get' command is not authorized");
        }
        else
            return handleSingleCommand(object, cmd, objType);

    }

    /** Returns a javascript snippet to be placed inside the HTML/JSP body to cause
     *  the periodic refresh of all objects:
     *  @param refreshRate avarage refresh rate for each object's div, in milliseconds
     */
    public String refreshObjectsJavascriptIfNecessary(int refreshRate) throws Throwable {
        // Returns nothing during ajax calls, or when no div was registered with addDivToRefresh.
        // Otherwise it would start an empty periodic poll.
        if ( hasAjaxCommandToHandle() || (thingsToRefresh.size() == 0) ) return "";
        StringBuilder s = new StringBuilder();
        s.append( "<script language=\"javascript\" type=\"text/javascript\">\n" );

        // Escaped twice: the parameter is a string literal inside the code string passed to setInterval
        s.append( "  setInterval( \"ajaxCommand('multiget','"
                  + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeEcmaScript(getDivToRefreshParameter()))
                  + "', 'multiget', '');\", " + refreshRate +" );\n" );

        // Preload code shares the same script block. It emits only images queued since the last
        // call.
        preloadImagesCode(s);

        s.append( "</script>\n" );
        return s.toString();
    }

    /**
     * Numbered global JS variables keep each Image object referenced so the browser keeps loading
     * it. URLs are inserted unescaped into a double-quoted literal.
     */
    private void preloadImagesCode(StringBuilder s) {
        synchronized (imagesToPreloadURLs) {
            if (imagesToPreloadURLs.size() == 0) return;
            s.append("  if (document.images) {\n");
            int imageCount = 0;
            for (String urlString : imagesToPreloadURLs) {
                s.append("    jsup_imagePreload" + imageCount + " = new Image(); jsup_imagePreload" + imageCount + ".src = \"" + urlString + "\";\n");
                ++imageCount;
            }
            s.append("  }\n");

            imagesToPreloadURLs.clear();
        }
    }

    /** Returns the list of things to be refreshed in the form of a string, for use
     *  as a request parameter */
    protected String getDivToRefreshParameter() {
        return Tools.packArrayAsString(thingsToRefresh, DIV_TO_REFRESH_PARAM_SEP);    
    }

    /** Add a <tt>&lt;div&gt;</tt> tag for a particular object on the JSP page. This calls will
     *  cause the div to be "auto-refreshed"
     *  @param divId the HTML <tt>&lt;div&gt;</tt> id
     *  @param type a type hint for the server (server can use the type to reduce the amount of data send
     *              to the client). Type "update" means that object should be updated instead of filtered
     */
    public void addDivToRefresh( String divId, String type ) {
        // Registration must happen before refreshObjectsJavascriptIfNecessary is called in the
        // page body, or the div is left out of the poll.
        if ( !hasAjaxCommandToHandle() ) {  //no point in doing this is this is an ajax call
            this.thingsToRefresh.add( divId + JSupHTTPCmdHandlerBase.DIV_and_TYPE_SEP + type );
        }
    }

    /** Given a div name, retrieves the tag */
    protected String divNameToTagName(String divName) {
        // Only the first "-" splits. A leading "-" (index 0) yields the whole name as tag.
        // Example: "ComponentStatus-privateKeyAuth" gives "ComponentStatus".
        int index = divName.indexOf("-");
        if (index > 0) return divName.substring(0, index);
        return divName;
    }

    /** Given a div name, retrieves the parameters, as a string */
    protected String divNameToParameters(String divName) {
        // Example: "a-x_1:y_2" gives "x_1:y_2". With no "-", or one at position 0, this returns
        // empty.
        int index = divName.indexOf("-");
        if (index > 0) return divName.substring(index+1);
        return "";
    }

    /** Given a div name, retrieves the parameters, as a Properties object */
    protected Properties divNameToProperties(String divName) {
        String propertyString = divNameToParameters( divName );
        try {
            // A parse failure yields empty Properties instead of an exception, so callers always
            // get a non-null object.
            return Tools.Maps.stringToProperties(propertyString, '_', ':');
        } catch (ParseException ex) {
            ex.printStackTrace();
            return new Properties();            
        }
    }

    /** Construct a <tt>&lt;div&gt;</tt> tag with the specified id and content */
    public String makeDiv(String divId, String content) {
        // divId and content are inserted verbatim; the caller must supply HTML-safe values.
        return "<div id=\"" + divId + "\">" + content + "</div>";
    }

    /** Same as addDivToRefresh, but returns a <tt>&lt;div&gt;</tt> instead of using the list of
     *  things to refresh
     *  @param divId the HTML <tt>&lt;div&gt;</tt> id
     *  @param type a type hint for the server (server can use the type to reduce the amount of data send
     *              to the client). Type "update" means that object should be updated instead of filtered
     *  @see #handleSingleCommand(java.lang.String, java.lang.String, java.lang.String)
     *  @see #hasAjaxCommandToHandle() 
     */
    public String getDiv(String divId, String type) throws Throwable {
        // Renders the content during the initial page load with the "get" command, which
        // handleCommand refuses when it arrives over ajax.
        return makeDiv(divId, handleSingleCommand(divId, "get", type));
    }

    /** The translate a divid (possibly a composite) + command + type sent by the client into
     *  a string.
     *  <p>In general divId will be an object, as a name of the object used by the server.
     *     The object can be a composite of an object name and a property, like
     *         <pre>
     *          foo.bar.prop1:dsffdsf
     *         <p>&nbsp; </pre>
     *  <p>If type is "update", the filter should be used to filter out stuff that should'nt
     *     be updated on the client (e.g. passwords or any other sensible data should not be returned)
     *  <br>In cases when the name alone is ambiguous, type can be used (e.g. for objects where 
     *     there are multiple objects with the same name, type denotes the object type).
     */
    protected abstract String handleSingleCommand( String object, String cmd, String type ) throws Throwable;

    /**
     * Queued URLs are written out by the next refreshObjectsJavascriptIfNecessary call. Duplicates
     * collapse because storage is a set.
     */
    protected void preloadImage(String urlString) {
        synchronized (imagesToPreloadURLs) {
            imagesToPreloadURLs.add(urlString);
        }
    }

}
