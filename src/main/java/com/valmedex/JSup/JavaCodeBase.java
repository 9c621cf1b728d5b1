/*
 * Gives script code static access to one loaded application. Named tags, windows, alarm and
 * security groups and paint templates come from the maps held by Domain.shared, while properties,
 * logging, the clock and runtime listeners go to Main. Name lookups share one rule through
 * registered, which turns an absent or null name into a JException naming the kind of object. Tag
 * names also pass through findTag, which splits off array indexes and struct members and resolves
 * each part recursively. Calls tied to a domain ask ThreadJSup for the calling thread's domain and
 * fail when it has none, and evaluateExpression reuses the tag lookup through a read-only JEXL
 * context.
 */
package com.valmedex.JSup;

import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.EventCollector;
import com.valmedex.pub.FutureValue;
import com.valmedex.pub.UM;
import com.valmedex.swing.TreeNodeProvider;
import com.valmedex.util.Locales;
import com.valmedex.util.PolarGradientPaint;
import com.valmedex.util.tablemodels.MailSendGroups;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.table.TableModel;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

/**
 * Stands in for the host application's base of the JSup code; it reads the loaded application
 * from Domain.shared and Main. Working members, all static: getTag (a registered tag, or a member
 * "&lt;struct&gt;$&lt;member&gt;" or an element "&lt;array&gt;[&lt;i&gt;]" of one), getWindow,
 * getSecurityGroup, getAlarmGroup, getPaintTemplate(String), getTagsWithProperty,
 * getApplicationProperty, convertEnvString, getApplicationFileInputStream, isJSupClient (false),
 * isSharedDomainContext, getCurrentDomainUniqueId, addDomainStartStopListener,
 * addRuntimeStartStopListener, isRuntime, getApplicationID, add/removeAlarmEventListener,
 * log(String), log(String,Throwable), logWarning(String,Throwable), errMessageBox and
 * infoMessageBox (logged), formatNumber, localeString(String), getColorFromPaint,
 * getApplicationResolutionX/Y, evaluateExpression (JEXL, the application's tags as variables),
 * lockSharedCriticalSection, trigAndGetResult, checkUserPassword, checkUserBelongsTo,
 * jsupCurrentTimeMillis, registerEventForSharedScheduler, registerSchedulableTask,
 * fireEventInSharedScheduler.
 * <br>
 * Every other body throws stubError, an Error whose message is "this is a stub class". The
 * signatures and declared checked exceptions still bind callers.
 */
public class JavaCodeBase implements JSupInterface
{    
	/**
	 * A subclass constructor runs this constructor before its own body, so the Error below leaves
	 * no instance of this class or of any subclass.
	 */
	protected JavaCodeBase() 
	{ 
		throw stubError;
	}

	protected static TagRef $_tag(int tagID,short lastAreaIdx) throws JSupInterface.JException.TagException 
	{ 
		throw stubError;
	}

	protected static void $_special(String str) throws JException
	{
		throw stubError;
	}

	protected static GraphObjRef $_thisGraphObj(final JavaCodeExecutionContext ctx) throws JSupInterface.JException
	{
		throw stubError;
	}

	protected static WindowRef $_win(int winID) throws JSupInterface.JException
	{
		throw stubError;
	}

	protected static WindowRef $_win(final JavaCodeExecutionContext ctx) throws JSupInterface.JException
	{
		throw stubError;
	}

	static protected SecurityGroupRef $_securityGroup(short securityGroupID) throws JSupInterface.JException
	{
		throw stubError;
	}

	static protected AlarmGroupRef $_alarmGroup(short alarmGroupID) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void setVar(String varName,int value) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void setVar(String varName,long value) throws JSupInterface.JException
	{
		throw stubError;
	}
	
	public static void setVar(String varName,float value) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void setVar(String varName,double value) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void setVar(String varName,boolean value) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static String getStringVar(String varName,String defStringIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static int getIntVar(String varName,int defIntIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static long getLongVar(String varName,long defLongIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static float getFloatVar(String varName,float defFloatIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static double getDoubleVar(String varName,double defDoubleIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static boolean getBoolVar(String varName,boolean defBoolIfNull) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void setProperty(String propName, String value)
	{
		throw stubError;
	}

	public static String getProperty(String propName)
	{
		throw stubError;
	}

	public static boolean logOnce(String msg,Throwable exItem)
	{
		throw stubError;
	}

	/**
	 * Both log overloads write at INFO through Main.log; only logWarning with a Throwable raises
	 * the level to WARNING.
	 */
	public static void log(String msg) 
	{
		Main.log(Level.INFO,msg);
	}

	public static void log(String msg,Throwable exItem)
	{
		Main.log(Level.INFO,msg,exItem);
	}

	/**
	 * The Throwable is passed on with the message, so Main.log receives the cause alongside the
	 * text rather than folded into it.
	 */
	public static void logWarning(String msg,Throwable exItem)
	{
		Main.log(Level.WARNING,msg,exItem);
	}

	public static void logWarning(String msg)
	{
		throw stubError;
	}

	public static void logSecurityAction(String msg, int level) 
	{
		throw stubError;
	}

	public static void logSecurityAction(String msg, String detail, String fileName,int lineNo) 
	{
			throw stubError;
	}

	public static void infoMessageBox(String msg,String title)
	{
		// logged: the stand-in has no operator to answer a dialog
		Main.log(Level.INFO,title+": "+msg);
	}

	public static void warnMessageBox(String msg,String title)
	{
		throw stubError;
	}

	/**
	 * Logged at WARNING as "title: msg" and returns at once: with title "Pump" and msg "stalled"
	 * the logged line is "Pump: stalled", and no dialog is opened.
	 */
	public static void errMessageBox(String msg,String title)
	{
		Main.log(Level.WARNING,title+": "+msg);
	}

	public static boolean yesNoMessageBox(String msg,String title)
	{
		throw stubError;
	}

	public static int yesNoCancelMessageBox(String msg,String title)
	{
		throw stubError;
	}

	/**
	 * Translation is left entirely to Locales.string; the array overload below does not share this
	 * path.
	 */
	public static String localeString(String str)
	{
		return Locales.string(str);
	}

	public static String localeString(String[] strs)
	{
		throw stubError;
	}

	/**
	 * Answers whatever Main reports, so scripts and the host agree on whether the runtime is
	 * running.
	 */
	public static boolean isRuntime()
	{
		return Main.isRuntime();
	}
	
	public static boolean isWebSession()
	{
		throw stubError;
	}
	
	public static boolean isJSupClient()
	{
		// the stand-in runs the application's server side in process
		return false;
	}

	public static boolean isJSupServerOnly() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void startJSupScheduler() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void editUsers() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static boolean showAboutBox()
	{
		throw stubError;
	}

	public static void shutdownServer()
	{
		throw stubError;
	}

	public static void shutdownClient() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void showJSupOutput()
	{
		throw stubError;
	}

	public static void showJSupServerOutput() throws JException
	{
		throw stubError;
	}

	public static void showJSupWindowMouseCursor(boolean enable)
	{
		throw stubError;
	}

	public static void pushJSupWindowMouseCursor(Cursor cursor)
	{
		throw stubError;
	}

	public static Cursor popJSupWindowMouseCursor()
	{
		throw stubError;
	}

	static public void sleep(int Millisecs) throws JException
	{
		throw stubError;
	}   

	public static int ping(String host,int timeoutms)
	{
		throw stubError;
	}

	public static int ping(String host,int timeoutms,int count)
	{
		throw stubError;
	}

	public static void showWindows(Object[] windowRefs) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void hideWindows(Object[] windowRefs) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static boolean editAlarmDocumentation(AlarmRef alarm) throws JSupInterface.JException
	{
		throw stubError;
	}

	/**
	 * Same as the two-argument form with a null default, so an absent property yields null rather
	 * than an exception.
	 */
	public static String getApplicationProperty(String propName)
	{
		return Main.getApplicationProperty(propName,null);
	}

	public static void setApplicationRuntimeProperty(String propName, String value)
	{
		throw stubError;
	}

	/**
	 * The default is returned by Main when the property is absent; this method adds no lookup of
	 * its own.
	 */
	public static String getApplicationProperty(String propName,String defaultValue)
	{
		return Main.getApplicationProperty(propName,defaultValue);
	}

	/**
	 * An event counts as registered only if registerEventForSharedScheduler stored it under the
	 * same event id. An unknown id raises a JException naming it, and a known id returns false.
	 */
	public static boolean fireEventInSharedScheduler(EventForScheduler ev) throws JException 
	{
		// The check goes by id, not by object identity: a different EventForScheduler instance
		// that reports a registered id passes.
		if (!Domain.shared.schedulerEvents.containsKey(ev.getEventId()))
			throw new JException("event "+ev.getEventId()+" is not registered");
		// no schedule is bound to the event: the bindings are host configuration
		return false;
	}

	public static void runInEDTReallyLater(Runnable runnable) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void runInEDT(Runnable runnable) throws JException 
	{
		throw stubError;
	}

	public static void futureInEDT(long timeouts,Future future,JavaCodeConsumer onComplete) throws JException
	{
		throw stubError;
	}

	public static void futureInEDT(long timeouts,Future future,JavaCodeConsumer onComplete,JavaCodeConsumer onError) throws JException
	{
		throw stubError;
	}

	public static String formatString(String s,int jwidth)
	{
		throw stubError;
	}

	public static String formatString(String s,int jwidth,boolean bRightAlign)
	{
		throw stubError;
	}

	public static String formatString(String s,int jwidth,boolean bRightAlign,char padding)
	{
		throw stubError;
	}

	/**
	 * A new DecimalFormat is built per call from the pattern, with the default locale's symbols
	 * and HALF_EVEN rounding. For example 3.14159 with "0.00" gives "3.14", and 2.5 with "0" gives
	 * "2". An invalid pattern makes the DecimalFormat constructor throw IllegalArgumentException.
	 */
	public static String formatNumber(double d,String patternO)
	{
		return new DecimalFormat(patternO).format(d);
	}

	public static Font getFontTemplate(String fontname) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static Font getFontTemplate(int fontid) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static BasicStroke getOutlineStrokeTemplate(String strokename) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static BasicStroke getOutlineStrokeTemplate(int strokeid) throws JSupInterface.JException
	{
		throw stubError;
	}

	/**
	 * Picks one representative colour from a paint by testing the known paint kinds in turn. A
	 * gradient yields its first colour. A null paint fails every instanceof test and ends in the
	 * JException, with "null" in the message.
	 */
	public static Color getColorFromPaint(Paint paint) throws JException
	{
		if (paint instanceof Color) return (Color)paint;
		if (paint instanceof GradientPaint) return ((GradientPaint)paint).getColor1();
		// MultipleGradientPaint covers the linear and radial gradients of java.awt; getColors
		// returns the stop colours in order, and index 0 is the colour of the first stop.
		if (paint instanceof MultipleGradientPaint) return ((MultipleGradientPaint)paint).getColors()[0];
		// PolarGradientPaint comes from the application's util package and is asked for its first
		// colour, matching the GradientPaint case.
		if (paint instanceof PolarGradientPaint) return ((PolarGradientPaint)paint).getColor1();
		throw new JException("no colour in "+paint);
	}

	public static Paint changeGradientPaint(Paint paint,Point2D pt0,Color color0,Point2D pt1,Color color1)
	{
		throw stubError;
	}

	public static Paint getPolarGradientPaint(float cx, float cy,Color icolor0,float ir0, float ir1,Color icolor1,float ianglerot,boolean distdepstop,boolean rotdepstop,
										 float cycle,float unittf_rpart,boolean doublestops,float unittf_apart,float unittf_asrpart)
	{
		throw stubError;
	}

	/**
	 * Looks up the paint template by name in Domain.shared; a missing or null name gives "paint
	 * template <name> not found".
	 */
	public static Paint getPaintTemplate(String name) throws JSupInterface.JException
	{
		return registered(Domain.shared.paintTemplates,name,"paint template");
	}

	public static Paint getPaintTemplate(int paintID) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static Date getDateSystem()
	{
		throw stubError;
	}

	public static long getHRClock()
	{
		throw stubError;
	}

	public static void playSound(String audioFilePathNameO) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void playSound(InputStream audioStream) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static String getClientFullDescription() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static Vector getLoggedTagV()
	{
		throw stubError;
	}

	public static int getServerBuildNumber()
	{
		throw stubError;
	}

	public static int getJSupBuildNumber() throws JException
	{
		throw stubError;
	}

	public static boolean isCtrlKeyPressed()
	{
		throw stubError;
	}

	public static boolean isAltKeyPressed()
	{
		throw stubError;
	}

	public static boolean isShiftKeyPressed()
	{
		throw stubError;
	}

	public static void popupMenu(final GraphObjRef graphObj,final PopupMenuItem popupMenuItems[]) 
			throws JException,NullPointerException,IllegalThreadStateException
	{
		throw stubError;
	}

	/**
	 * Writes true to trigTag, then polls resultTag every 10 ms until it reads true or timeoutms
	 * has passed. The return is true on success and false on timeout; trigTag is not written back.
	 * For example, with timeoutms 500 the loop sleeps at most about 50 times. A resultTag that is
	 * already true returns true without any wait.
	 */
	public static boolean trigAndGetResult(final TagRef trigTag,final TagRef resultTag,final int timeoutms) throws JSupInterface.JException
	{
		trigTag.write(true);
		// The deadline is taken after the write, so the time spent writing trigTag does not count
		// against the timeout. A zero or negative timeoutms gives a deadline already reached, so
		// only one read of resultTag is made.
		long deadline=System.currentTimeMillis()+timeoutms;
		while (!resultTag.booleanValue())
		{
			if (System.currentTimeMillis()>=deadline) return false;
			try {Thread.sleep(10);}
			catch (InterruptedException e)
			{
				// The interrupt flag is set again before the JException is thrown, so code higher
				// up the stack can still see that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new JException("interrupted waiting for "+resultTag,e);
			}
		}
		return true;
	}

	public static Object invokeJavaCodeFunction(String functionName, Class[] paraTypes, Object... args)
			throws JSupInterface.JException
	{
		throw stubError;
	}

	public static int getJSupMajorVersion()
	{
		throw stubError;
	}

	public static int getJSupMinorVersion()
	{
		throw stubError;
	}

	public static InetAddress getServerInetAddress()
	{
		throw stubError;
	}
	public static InetAddress getClientInetAddress() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static Date stringToDateTime(String str) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static long stringToMs(String str) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static boolean savePersistenceNowIfChanged() throws JException
	{
		throw stubError;
	}

	protected static void checkInterrupted()
	{
		throw stubError;
	}
	/**
	 * Always locks in the shared domain, whatever domain the calling thread belongs to. Timeout,
	 * waiting and the CriticalSectionException come from Domain.shared.lockCriticalSection.
	 */
	public static JSupInterface.CriticalSection lockSharedCriticalSection(String name,
			long timeoutInMillis,
			long waitTimeInMillisCanBeLessThanTimeout)
					throws JSupInterface.CriticalSection.CriticalSectionException
	{
		return Domain.shared.lockCriticalSection(name,timeoutInMillis,waitTimeInMillisCanBeLessThanTimeout);
	}
	public static JSupInterface.CriticalSection lockUserCriticalSection(String name,
			long timeoutInMillis,
			long waitTimeInMillisCanBeLessThanTimeout)
					throws JSupInterface.CriticalSection.CriticalSectionException
	{
		throw stubError;
	}

	public static void addCriticalSectionListener(JSupInterface.CriticalSectionListener listener) throws JException
	{
		throw stubError;
	}

	public static void removeCriticalSectionListener(JSupInterface.CriticalSectionListener listener)
	{
		throw stubError;
	}
	public static boolean isJSupMainFrameActive()
	{
		throw stubError;
	}

	public static void setCurrentLocale(Locale locale)
	{
		throw stubError;
	}
	public static Locale getCurrentLocale()
	{
		throw stubError;
	}
	public static Locale getSystemDefaultLocale()
	{
		throw stubError;
	}
	public static void setSystemDefaultLocale(Locale locale)
	{
		throw stubError;
	}

	public static void setDefaultMailServer(String smtpHost) throws JException
	{
		throw stubError;
	}

	public static void setDefaultMailServer(String smtpHost,int port) throws JException
	{
		throw stubError;
	}

	public static void setMailSendGroups(MailSendGroups mailSendGroups) throws JException
	{
		throw stubError;
	}

	public static boolean isMailSendLocked() throws JException
	{
		throw stubError;
	}

	public static void setMailSendGroupsLocked(boolean b) throws JException
	{
		throw stubError;
	}

	public static boolean isEmailAddressValid(String mailAddress)
	{
		throw stubError;
	}

	public static void sendMail(String fromAddress,String toAddress,String ccAddress,String bccAddress,
					String subject,String body,String mimeType,boolean isTextContent,Properties additionalProperties) throws JException
	{
		throw stubError;
	}

	public static void sendMail(String fromAddress,String toAddress,String ccAddress,String bccAddress,String subject,
			String text,String attachedFileOrNull,boolean isRichText,Properties additionalProperties,long timeoutInMillis) throws JException
			{
		throw stubError;
			}

	public static void sendMail(String fromAddress,String toAddress,String ccAddress,String bccAddress,
			String subject, String text,String fileName) throws JException
	{
		throw stubError;
	}

	public static Set getSendEmailGroupNames()
	{
		throw stubError;
	}

	public static TableModel getAlarmTableModel(
			boolean AscendingSort,
			AlarmGroupRef alarmGroups[],
			int columns[],
			boolean newAlarm,
			boolean goneOut,
			boolean ackedOut,
			boolean suppressedOut) throws JException
	{
		throw stubError;
	}

	public static void setJSupWindowSize(int width, int height) throws JException
	{
		throw stubError;
	}

	public static void setJSupWindowState(int frameState) 
	{
		throw stubError;
	}

	public static Frame getJSupApplicationFrame()
	{
		throw stubError;
	}

	public static File getJSupApplicationFile()
	{
		throw stubError;
	}

	public static String currentUserName()
	{
		throw stubError;
	}

	public static void userLogin()
	{
		throw stubError;
	}

	public static void userLogin(String userName,String password) throws JException
	{
		throw stubError;
	}

	public static void userLogout()
	{
		throw stubError;
	}

	public static int runExternalProcess(String exeFileNameAndParams[],String envParams[],
			File startDirectory,boolean wait,boolean execWithOutputToJSup,boolean hiden,
			StringWriter stdoutput,StringWriter erroutput) throws JException
			{
		throw stubError;
			}

	public static int runExternalProcess(String exeFileNameAndParams[],String envParams[],
			File startDirectory,boolean wait,boolean execWithOutputToJSup,boolean hiden,
			StringWriter stdoutput,StringWriter erroutput,int timeoutms) throws JException,TimeoutException
			{
		throw stubError;
			}

	public static String getUniqueTagId(final String tagName) throws JException
	{
		throw stubError;
	}

	public static String stringToTagName(final String tagName) 
	{
		throw stubError;
	}

	public static void setAlarmNotificationStateHandler(EventCollector.EventStateHandler eventStateHandler)
	{
		throw stubError;
	}

	/**
	 * Replaces each "{name}" in src with the first value found, looking first in environment, then
	 * in the application properties, then in the process environment. With HOME set to "/srv" in
	 * environment and X set nowhere, "{HOME}/data/{X}" gives "/srv/data/{X}" when
	 * partialMatchOfType is false. When it is true, the unset X raises a JException instead.
	 */
	public static String convertEnvString(final String src,final Dictionary environment, final boolean partialMatchOfType) throws JException
	{
		// The pattern excludes braces inside a name, so in "{a{b}}" only "{b}" is matched and the
		// outer braces stay as text.
		Matcher m=envVariable.matcher(src);
		StringBuilder s=new StringBuilder();
		while (m.find())
		{
			String name=m.group(1);
			// A null environment skips the first lookup, so the application properties and the
			// process environment are still consulted.
			Object value=environment!=null ? environment.get(name) : null;
			if (value==null) value=Main.getApplicationProperty(name,null);
			if (value==null) value=System.getenv(name);
			if (value==null && partialMatchOfType) throw new JException("variable "+name+" of '"+src+"' is not set");
			// quoteReplacement keeps '$' and '\' in a value literal; without it appendReplacement
			// would read them as group references or escapes. An unresolved placeholder is copied
			// back unchanged through m.group().
			m.appendReplacement(s,Matcher.quoteReplacement(value!=null ? value.toString() : m.group()));
		}
		// appendTail copies the text after the last match; without it everything past the final
		// "}" would be lost.
		m.appendTail(s);
		return s.toString();
	}

	/**
	 * Looks up the alarm group by name in Domain.shared; an absent or null name gives "alarm group
	 * <name> not found".
	 */
	public static AlarmGroupRef getAlarmGroup(final String agName) throws JException
	{
		return registered(Domain.shared.alarmGroups,agName,"alarm group");
	}

	/**
	 * Looks up the window by name in Domain.shared; an absent or null name gives "window <name>
	 * not found".
	 */
	public static WindowRef getWindow(final String wName) throws JException
	{
		return registered(Domain.shared.windows,wName,"window");
	}

	public static AlarmRef getAlarm(final String alarmName) throws JException
	{
		throw stubError;
	}

	public static JSupInterface.ValueQuality.Q setCurrentJavaCodeQuality(final JSupInterface.ValueQuality.Q newQuality) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static JSupInterface.ValueQuality.Q getCurrentJavaCodeQuality()
	{
		throw stubError;
	}

	public static JSupInterface.ValueQuality.Q submitToJavaCodeQuality(final JSupInterface.ValueQuality.Q setQuality) throws JException
	{
		throw stubError;
	}

	/**
	 * Resolves the name through findTag, so compound names such as "pump$speed" or "levels[3]" are
	 * accepted as well as registered ones.
	 */
	public static TagRef getTag(String tagName) throws JException
	{
		TagRef tag=findTag(tagName);
		// The TagException subclass lets callers that catch only tag errors tell a missing tag
		// apart from other JExceptions.
		if (tag==null) throw new JException.TagException("tag "+tagName+" not found");
		return tag;
	}
	
	public static Iterable getTagClassIterable()
	{
		throw stubError;
	}

	/**
	 * Collects, in the tag map's iteration order, every registered tag that has propName. A null
	 * propValue accepts any value, so getTagsWithProperty("unit", null) returns every tag with a
	 * "unit" property, while "unit","bar" needs an exact, case-sensitive match. Struct members and
	 * array elements reached only through findTag are not scanned.
	 */
	public static Iterable getTagsWithProperty(String propName, String propValue) throws JSupInterface.JException
	{
		List<TagRef> tags=new ArrayList<>();
		for (TagRef tag:Domain.shared.tags.values())
		{
			String value=tag.getProperty(propName);
			if (value!=null && (propValue==null || propValue.equals(value))) tags.add(tag);
		}
		// A new list is built on each call, so changes to the tag map after the return do not show
		// in it.
		return tags;
	}

	public static synchronized List getUserTagNamesV()
	{
		throw stubError;
	}

	public static synchronized List getAlarmTagNames()
	{
		throw stubError;
	}

	public static JSupInterface.TagClassInterface getTagClass(String tagname) throws JException
	{
		throw stubError;
	}

	public static boolean isSharedDomainContext() throws JException
	{
		// Compares references; a thread with no domain gets the JException from currentDomain
		// rather than false.
		return currentDomain()==Domain.shared;
	}

	public static boolean isUserDomainContext() throws JException
	{
		throw stubError;
	}
	public static List getUserDomainCmdLineParameters() throws JSupInterface.JException
	{
		throw stubError;
	}
	public static List getSharedDomainCmdLineParameters() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static File getApplicationHistoricalDataDir() throws JException, FileNotFoundException
	{
		throw stubError;
	}

	public static Vector getPopupClassVisibleWindows(String popupClassName) throws JException
	{
		throw stubError;
	}

	public static Iterator getAllAlarmIterator()
	{ 
		throw stubError;
	}

	/**
	 * Opens filePathName relative to the directory reported by Main.getApplicationDir. The
	 * returned stream belongs to the caller, who must close it.
	 */
	public static InputStream getApplicationFileInputStream(String filePathName) throws JSupInterface.JException
	{
		File dir=Main.getApplicationDir();
		if (dir==null) throw new JException("no application directory");
		// FileNotFoundException is wrapped in a JException that keeps the message and the cause,
		// so callers handle one exception type.
		try {return new FileInputStream(new File(dir,filePathName));}
		catch (FileNotFoundException e) {throw new JException(e.getMessage(),e);}
	}

	public static ApplicationFileAsTempFile getApplicationFileAsTempFile(String filePathName) throws JException
	{
		throw stubError;
	}

	public static void createAlarmBanner(TagRef valtag,TagRef loTag,boolean autoAck, JSupInterface.AlarmGroupRef alarmGroup[], boolean disableState, boolean offBit,byte range, boolean inversionTrap,boolean warnTrap)  throws JException
	{
		throw stubError;
	}

	public static void createAlarmBanner(final TagRef valtag,final TagRef loTag,final boolean autoAck, final AlarmGroupRef alarmGroup[], final boolean disableState,final boolean offBit)  throws JException
	{
		throw stubError;
	}

	public static Vector getUserDisableOrSuppressedAlarms(final Set alarmGroupNames,final boolean disable,final boolean suppress,
			final long startTime,final long endTime,final boolean AscendingAlarmDurationSort,final boolean onlyWarnRangeOfAlarms) throws JException
	{
		throw stubError;
	}

	public static void viewUserScheduler(Window owner) throws JException
	{
		throw stubError;
	}

	public static SchedulerInterface getSharedScheduler() throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void viewSharedScheduler(Window owner,boolean userRightsMode) throws JSupInterface.CriticalSection.CriticalSectionException, JException
	{
		throw stubError;
	}

	public static void viewSharedScheduler(Window owner) throws JSupInterface.CriticalSection.CriticalSectionException, JException
	{
		throw stubError;
	}

	public static SchedulerInterface getUserScheduler() throws JSupInterface.JException 
	{
		throw stubError;
	}
	public static boolean editUserScheduler(Window owner) throws JException
	{
		throw stubError;
	}

	public static boolean editSharedScheduler(Window owner) throws JSupInterface.CriticalSection.CriticalSectionException, JException
	{
		throw stubError;
	}
	/**
	 * Stores the event under its id in Domain.shared, replacing any earlier event with the same
	 * id. fireEventInSharedScheduler checks this map.
	 */
	public static void registerEventForSharedScheduler(final JSupInterface.EventForScheduler schedOut) throws JException
	{
		Domain.shared.schedulerEvents.put(schedOut.getEventId(),schedOut);
	}

	/**
	 * Stores the task under its id, so registering a second task with the same id replaces the
	 * first.
	 */
	public static void registerSchedulableTask(final JSupInterface.TaskAnyRunnable schedTask) throws JException
	{
		Domain.shared.schedulableTasks.put(schedTask.getId(),schedTask);
	}

	/**
	 * Removes from the same shared collection that addAlarmEventListener adds to, whatever domain
	 * the calling thread is in.
	 */
	public static void removeAlarmEventListener(JSupInterface.AlarmEventListener item)
	{
		Domain.shared.alarmEventListeners.remove(item);
	}
	public static void removeDomainStartStopListener(JSupInterface.RuntimeStartStopListener task) throws JException
	{
		throw stubError;
	}
	public static void removeRuntimeStartStopListener(JSupInterface.RuntimeStartStopListener task)
	{
		throw stubError;
	}

	/**
	 * Listeners go to Domain.shared, not to the calling thread's domain, unlike
	 * addDomainStartStopListener.
	 */
	public static void addAlarmEventListener(JSupInterface.AlarmEventListener item)
	{
		Domain.shared.alarmEventListeners.add(item);
	}
	
	/**
	 * The listener joins the calling thread's own domain, which may or may not be the shared one.
	 * A thread with no domain gets a JException and nothing is added.
	 */
	public static void addDomainStartStopListener(JSupInterface.RuntimeStartStopListener task) throws JException
	{
		currentDomain().startStopListeners.add(task);
	}
	/**
	 * Runtime-wide rather than per domain: the listener is handed to Main, with no domain lookup,
	 * so this call throws nothing of its own.
	 */
	public static void addRuntimeStartStopListener(JSupInterface.RuntimeStartStopListener task)
	{
		Main.addRuntimeStartStopListener(task);
	}

	public static void setJavaCodeExecutionContext(JSupInterface.JavaCodeExecutionContext ctx)
	{
		throw stubError;
	}

	public static JSupInterface.JavaCodeExecutionContext getJavaCodeExecutionContext()
	{
		throw stubError;
	}
	
	public static void setPersistenceSaveMinMaxTime(int minSeconds, int maxSeconds) throws JException
	{
		throw stubError;
	}

	public static TreeNodeProvider.DoubleMap getSecurityGroupTreeNodeProvider()
	{
		throw stubError;
	}

	public static TreeNodeProvider.DoubleMap getAlarmGroupTreeNodeProvider()
	{
		throw stubError;
	}

	/**
	 * Width and height both come from Graph.getScreenBounds, read anew on each call, so X and Y
	 * match when taken at the same moment.
	 */
	public static int getApplicationResolutionX()
	{
		return Graph.getScreenBounds().width;
	}

	public static int getApplicationResolutionY()
	{
		return Graph.getScreenBounds().height;
	}

	public static Dimension getApplicationResolution()
	{
		throw stubError;
	}

	public static long getApplicationID()
	{
		// a fixed id of the loaded application
		return 1;
	}

	public static void editCurrentUser() throws JException
	{
		throw stubError;
	}

	public static void editCurrentUserPassword() throws JException
	{
		throw stubError;
	}

	public static void editUserHistoricalTags()
	{
		throw stubError;
	}

	/**
	 * The check is made against Domain.shared, not the calling thread's domain.
	 */
	public static boolean checkUserPassword(String name,String password) throws JException
	{
		return Domain.shared.checkUserPassword(name,password);
	}

	/**
	 * Membership is decided by Domain.shared.userBelongsTo for the named user, not for the
	 * logged-in user.
	 */
	public static boolean checkUserBelongsTo(String name,JSupInterface.SecurityGroupRef secGroup)  throws JException
	{
		return Domain.shared.userBelongsTo(name,secGroup);
	}

	/**
	 * Looks up the security group by name in Domain.shared; an absent or null name gives "security
	 * group <name> not found".
	 */
	public static SecurityGroupRef getSecurityGroup(String name)  throws JException
	{
		return registered(Domain.shared.securityGroups,name,"security group");
	}

	/**
	 * Reads the id from the calling thread's domain, so threads in different domains can get
	 * different values. A thread with no domain gets a JException.
	 */
	public static int getCurrentDomainUniqueId() throws JException
	{
		return currentDomain().uniqueId;
	}

	public static void editAlarmUserSettings(boolean managerForDisableG,boolean managerForSupressG) {
		throw stubError;
	}

	public static void editAlarmUserSettings(boolean managerForDisableG, boolean managerForSupressG,
			boolean disableG,boolean suppressG)
	{
		throw stubError;
	}

	public static void editAlarmUserSettings(boolean managerForDisableG,boolean managerForSupressG,
			boolean disableG,boolean suppressG,boolean autoLoadHistoricalDataIfExists)
	{
		throw stubError;
	}

	public static String getAlarmStatistics(final long timeMsMax,final long timeMsMin,final String rangeHTMLColor,String[] rangeHTMLColorVV) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static String getCurrentUserProperty(final String propertyName)
	{
		throw stubError;
	}

	public static void replaceWindowHistoryForward() throws JException
	{
		throw stubError;
	}
	public static void replaceWindowHistoryBack() throws JException
	{
		throw stubError;
	}

	public static boolean canReplaceWindowHistoryGoForward()
	{
		throw stubError;
	}

	public static boolean canReplaceWindowHistoryGoBack()
	{
		throw stubError;
	}

	public static Vector getUserNames()
	{
		throw stubError;
	}

	/**
	 * Parses the expression on every call, then evaluates it against TagContext, where each scalar
	 * tag is a variable. With FLOAT tag "speed" at 12.5 and INT tag "limit" at 10, "speed > limit"
	 * compares 12.5 with 10L and returns true. Parse and evaluation errors are wrapped in a
	 * JException that keeps the message.
	 */
	public static Object evaluateExpression(final String jexlExpression) throws JSupInterface.JException
	{
		try {return TagContext.engine.createExpression(jexlExpression).evaluate(TagContext.tags);}
		catch (JexlException e) {throw new JException(e.getMessage(),e);}
	}

	public static Point2D getGeoLocation() throws JSupInterface.JException 
	{ 
		throw stubError;
	}
	
	public static void setGeoLocation(double latitude, double longitude) throws JSupInterface.JException
	{ 
		throw stubError;
	}
	
	public static String getEnv(final String key)
	{
		throw stubError;
	}

	public static void setRuntimeHighlight(final boolean enableHighlight) {
		throw stubError;
	}

	public static JSupInterface.EmailToSend sendAndReturnEmail(String host,String from,String to,String attachedFile,String subject,String body,String bodyCType,boolean userHints,Properties additionalProperties,long timeoutInMillis)
			throws JException
			{
		throw stubError;
			}

	public static long currentTimeMillis()
	{
		throw stubError;
	}

	public static void popupMenu(final JSupInterface.GraphObjRef obj,final Vector pupPairs) throws JException,NullPointerException,IllegalThreadStateException
	{
		throw stubError;
	}

	public static boolean systemTimerGlitchWithin(final int timeoutMs)
	{
		throw stubError;
	}

	public static long systemCurrentTimeMillis()
	{
		throw stubError;
	}

	/**
	 * Reads the application clock through Main, which can differ from System.currentTimeMillis.
	 */
	public static long jsupCurrentTimeMillis()
	{
		return Main.currentTimeMillis();
	}

	public static Calendar getCalendarSystem()
	{
		throw stubError;
	}

	public static Calendar getCalendarJSup()
	{
		throw stubError;
	}

	public static Date getDateJSup()
	{
		throw stubError;
	}

	public static String lcase1st(String str)
	{
		throw stubError;
	}

	public static String ucase1st(String str)
	{
		throw stubError;
	}

	public static boolean dumpAllJSupThreads(final boolean fullDumpOrOnlyJSupThreads) 
	{
		throw stubError;
	}

	public static synchronized List getSharedTagNamesV()
	{
		throw stubError;
	}

	public static UM.Value add(UM.ValueInterface leftValue,UM.ValueInterface rightValue) throws JException
	{
		throw stubError;
	}

	public static UM.Value sub(UM.ValueInterface leftValue,UM.ValueInterface rightValue) throws JException
	{
		throw stubError;
	}

	public static UM.Value mul(UM.ValueInterface leftValue,UM.ValueInterface rightValue) throws JException
	{
		throw stubError;
	}
	
	public static UM.Value div(UM.ValueInterface leftValue,UM.ValueInterface rightValue) throws JException
	{
		throw stubError;
	}
	public static JSupInterface.ValueQuality.Q goodQ() throws JSupInterface.JException	{  throw stubError; }

	/**
	 * The registered tag of that name, else the member or element it names ("&lt;struct&gt;$&lt;member&gt;",
	 * "&lt;struct&gt;.&lt;member&gt;", "&lt;array&gt;[&lt;i&gt;]", resolved through the registered tags); null when
	 * there is none.
	 */
	private static TagRef findTag(String name)
	{
		// The exact name is tried first, so a registered tag whose name contains '$', '.' or '['
		// is returned as is and never split.
		TagRef tag=Domain.shared.tags.get(name);
		if (tag!=null) return tag;
		try
		{
			// Trailing indexes are split first. For "pumps[2]$speed", lastIndexOf('[') is 5, but
			// the name does not end in "]", so this branch is skipped and the member split below
			// handles it.
			int p=name.lastIndexOf('[');
			// p>0 keeps a name that starts with '[' whole, since there would be no array name
			// before it.
			if (p>0 && name.endsWith("]"))
			{
				TagRef array=findTag(name.substring(0,p));
				// The index text is trimmed before parsing, so "a[ 3 ]" reads element 3. "a[]" or
				// "a[x]" throws NumberFormatException, which the catch turns into null.
				return array!=null ? array.arrayElement(Integer.parseInt(name.substring(p+1,name.length()-1).trim())) : null;
			}
			// The last '$' or '.' splits struct from member. In "pumps[2]$speed" that is the '$'
			// at index 8, giving struct "pumps[2]", which resolves to element 2 of "pumps", and
			// member "speed". In "a$b.c" the '.' is later, so the struct is "a$b".
			p=Math.max(name.lastIndexOf('$'),name.lastIndexOf('.'));
			if (p>0)
			{
				TagRef struct=findTag(name.substring(0,p));
				return struct!=null ? struct.getTagMember(name.substring(p+1)) : null;
			}
		}
		catch (JException.TagException|NumberFormatException e) {/* no such member or element */}
		// Reached when the name has no separator after its first character, or a lookup failed.
		// Callers such as getTag decide whether null is an error.
		return null;
	}

	/**
	 * Shared lookup for the named maps of Domain.shared. A null name is reported as not found
	 * without querying the map. The message joins kind and name, so registered(windows, "Main",
	 * "window") with no such window throws "window Main not found".
	 */
	private static <T> T registered(Map<String,T> map,String name,String kind) throws JException
	{
		T obj=name!=null ? map.get(name) : null;
		if (obj==null) throw new JException(kind+" "+name+" not found");
		return obj;
	}

	/** the calling thread's domain; JException when it has none */
	private static Domain currentDomain() throws JException
	{
		// The domain is bound to the thread by ThreadJSup. Every domain-dependent method here goes
		// through this check, so none of them works from a thread outside a domain.
		Domain domain=ThreadJSup.getCurrentThreadDomain();
		if (domain==null) throw new JException("the calling thread is in no domain");
		return domain;
	}

	/** "{name}" in convertEnvString */
	private static final Pattern envVariable=Pattern.compile("\\{([^{}]*)\\}");

	/**
	 * The application's tags as the variables of evaluateExpression: a scalar tag or a struct
	 * member by its name ("&lt;struct&gt;.&lt;member&gt;"), valued by its type.
	 */
	private static class TagContext implements JexlContext
	{
		/**
		 * One engine and one context serve every evaluateExpression call. The context keeps no
		 * values of its own and reads tags afresh at each lookup, so sharing it does not carry
		 * results from one call to the next.
		 */
		static final JexlEngine engine=new JexlBuilder().create();
		static final TagContext tags=new TagContext();

		/** the scalar tag of that name, else null */
		private static TagRef scalarTag(String name)
		{
			// Arrays and STRUCT tags are refused as variables, so only single values reach JEXL;
			// their members stay reachable by compound name. A TagException while asking for the
			// type counts as no such variable.
			TagRef tag=findTag(name);
			try {return tag!=null && !tag.isArray() && tag.getType()!=TagTypes.STRUCT ? tag : null;}
			catch (JException.TagException e) {return null;}
		}

		/**
		 * has and get both go through scalarTag, so a name is reported as present exactly when get
		 * can return its tag's value.
		 */
		@Override
		public boolean has(String name) {return scalarTag(name)!=null;}

		@Override
		public Object get(String name)
		{
			TagRef tag=scalarTag(name);
			if (tag==null) return null;
			try
			{
				// TagTypes values map to Java types: BOOL becomes Boolean, FLOAT and DOUBLE become
				// Double, STRING and FLSTRING become String, and OBJ becomes the stored object.
				// Every other type is read as a long, so an INT tag holding 7 is 7L. A read error
				// becomes an IllegalStateException.
				switch (tag.getType())
				{
					case TagTypes.BOOL: return tag.booleanValue();
					case TagTypes.FLOAT: case TagTypes.DOUBLE: return tag.doubleValue();
					case TagTypes.STRING: case TagTypes.FLSTRING: return tag.stringValue();
					case TagTypes.OBJ: return tag.getObject();
					default: return tag.longValue();
				}
			}
			catch (JException.TagException e) {throw new IllegalStateException(e.getMessage(),e);}
		}

		/**
		 * Tags are read-only here: an assignment inside an expression reaches this method and
		 * throws UnsupportedOperationException, so expressions cannot write tags.
		 */
		@Override
		public void set(String name,Object value) {throw new UnsupportedOperationException("set");}
	}

	/**
	 * A single Error instance is thrown by every body that uses it. Its stack trace is filled in
	 * when the class is initialized, not where it is thrown, so the trace does not show the
	 * calling method.
	 */
	private static final Error stubError = new Error( "this is a stub class" );

	public static class PopupMenuItem extends JMenuItem
	{
		/**
		 * Java requires the superclass constructor to run before the throw; JMenuItem(String, int)
		 * is called with null text and mnemonic 0, and the Error then leaves no instance to the
		 * caller.
		 */
		public PopupMenuItem(String name, char mnemonic, Icon icon, Runnable runnable)
		{
			super((String) null, 0);
			throw JavaCodeBase.stubError;
		}

		public PopupMenuItem(String name, Icon icon, Runnable runnable)
		{
			super((String) null, 0);
			throw JavaCodeBase.stubError;
		}

		public PopupMenuItem(String name, char mnemonic, Runnable runnable)
		{
			super((String) null, 0);
			throw JavaCodeBase.stubError;
		}
		
		public PopupMenuItem(String name, Runnable runnable)
		{
			super((String) null, 0);
			throw JavaCodeBase.stubError;
		}

		/**
		 * Overriding fireActionPerformed would route clicks on the item here, but no instance is
		 * ever built, because every constructor throws first.
		 */
		@Override
		protected void fireActionPerformed(ActionEvent event)
		{
			throw JavaCodeBase.stubError;
		}
	}
	
	public static class JavaCodeExecutionContextImpl implements JSupInterface.JavaCodeExecutionContext {

		@Override
		public JSupInterface.GraphObjRef graphObj()
		{
			throw JavaCodeBase.stubError;
		}

		public void discarded()
		{
			throw JavaCodeBase.stubError;
		}

	}
	
	public static final java.util.Random random = null;

	public static FutureValue asFuture(FutureValue.SupplierWithException s)
	{
		throw stubError;
	}

}
