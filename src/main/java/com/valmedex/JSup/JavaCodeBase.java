package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.EventCollector;
import com.valmedex.pub.FutureValue;
import com.valmedex.pub.UM;
import com.valmedex.swing.TreeNodeProvider;
import com.valmedex.util.tablemodels.MailSendGroups;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.table.TableModel;

/**
 * Each method body here throws stubError instead of doing work, so calling any member fails with
 * an Error whose message is "this is a stub class". The signatures and declared checked exceptions
 * still bind callers. Callers of setVar, getTag and the like must handle JException at compile
 * time even though it is never actually raised.
 */
public class JavaCodeBase implements JSupInterface
{    
	/**
	 * The constructor is protected and throws, so no instance can be created, either directly or
	 * through a subclass's super() call. Everything else in the class is reached statically.
	 */
	protected JavaCodeBase() 
	{ 
		throw stubError;
	}

	/**
	 * The tag lookup takes an int id and a short area index. It declares TagException, a
	 * JException subtype, so callers may catch that narrower type.
	 */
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

	/**
	 * Each typed getter takes a default for the case where the variable holds null. The parameter
	 * name is the only place that rule appears here.
	 */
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

	public static void log(String msg) 
	{
		throw stubError;
	}

	public static void log(String msg,Throwable exItem)
	{
		throw stubError;
	}

	public static void logWarning(String msg,Throwable exItem)
	{
		throw stubError;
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
		throw stubError;
	}

	public static void warnMessageBox(String msg,String title)
	{
		throw stubError;
	}

	public static void errMessageBox(String msg,String title)
	{
		throw stubError;
	}

	public static boolean yesNoMessageBox(String msg,String title)
	{
		throw stubError;
	}

	public static int yesNoCancelMessageBox(String msg,String title)
	{
		throw stubError;
	}

	public static String localeString(String str)
	{
		throw stubError;
	}

	public static String localeString(String[] strs)
	{
		throw stubError;
	}

	public static boolean isRuntime()
	{
		throw stubError;
	}
	
	public static boolean isWebSession()
	{
		throw stubError;
	}
	
	public static boolean isJSupClient()
	{
		throw stubError;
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

	/**
	 * The parameter is an int count of milliseconds, so the longest request that fits is
	 * Integer.MAX_VALUE ms, roughly 24.8 days.
	 */
	static public void sleep(int Millisecs) throws JException
	{
		throw stubError;
	}   

	/**
	 * The timeout is an int number of milliseconds. The second overload adds a repeat count.
	 */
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

	public static String getApplicationProperty(String propName)
	{
		throw stubError;
	}

	public static void setApplicationRuntimeProperty(String propName, String value)
	{
		throw stubError;
	}

	public static String getApplicationProperty(String propName,String defaultValue)
	{
		throw stubError;
	}

	public static boolean fireEventInSharedScheduler(EventForScheduler ev) throws JException 
	{
		throw stubError;
	}

	public static void runInEDTReallyLater(Runnable runnable) throws JSupInterface.JException
	{
		throw stubError;
	}

	public static void runInEDT(Runnable runnable) throws JException 
	{
		throw stubError;
	}

	/**
	 * The timeout parameter here is a long. The onError overload takes a second consumer for
	 * failures.
	 */
	public static void futureInEDT(long timeouts,Future future,JavaCodeConsumer onComplete) throws JException
	{
		throw stubError;
	}

	public static void futureInEDT(long timeouts,Future future,JavaCodeConsumer onComplete,JavaCodeConsumer onError) throws JException
	{
		throw stubError;
	}

	/**
	 * The three formatString overloads share the same width argument. They add right alignment and
	 * then a padding character in turn.
	 */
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

	public static String formatNumber(double d,String patternO)
	{
		throw stubError;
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

	public static Color getColorFromPaint(Paint paint) throws JException
	{
		throw stubError;
	}

	public static Paint changeGradientPaint(Paint paint,Point2D pt0,Color color0,Point2D pt1,Color color1)
	{
		throw stubError;
	}

	/**
	 * This overload takes fourteen positional float and boolean arguments. Several are adjacent
	 * floats of the same type, so swapped arguments still compile.
	 */
	public static Paint getPolarGradientPaint(float cx, float cy,Color icolor0,float ir0, float ir1,Color icolor1,float ianglerot,boolean distdepstop,boolean rotdepstop,
										 float cycle,float unittf_rpart,boolean doublestops,float unittf_apart,float unittf_asrpart)
	{
		throw stubError;
	}

	public static Paint getPaintTemplate(String name) throws JSupInterface.JException
	{
		throw stubError;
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

	/**
	 * Besides JException, this method also declares NullPointerException and
	 * IllegalThreadStateException. Both are unchecked, so the compiler does not force callers to
	 * catch them.
	 */
	public static void popupMenu(final GraphObjRef graphObj,final PopupMenuItem popupMenuItems[]) 
			throws JException,NullPointerException,IllegalThreadStateException
	{
		throw stubError;
	}

	public static boolean trigAndGetResult(final TagRef trigTag,final TagRef resultTag,final int timeoutms) throws JSupInterface.JException
	{
		throw stubError;
	}

	/**
	 * The paraTypes array is meant to line up with the varargs values in args. The compiler does
	 * not check that the two lengths match.
	 */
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
	 * Both critical-section lock methods take an overall timeout and a wait time. The parameter
	 * name says the wait time may be less than the timeout. Failure is declared as
	 * CriticalSectionException, not JException.
	 */
	public static JSupInterface.CriticalSection lockSharedCriticalSection(String name,
			long timeoutInMillis,
			long waitTimeInMillisCanBeLessThanTimeout)
					throws JSupInterface.CriticalSection.CriticalSectionException
	{
		throw stubError;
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

	/**
	 * The sendMail overloads differ in trailing parameters. Only the second takes timeoutInMillis,
	 * and only the third takes a bare fileName.
	 */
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

	/**
	 * The columns and alarmGroups parameters use C-style array declarators. The sort flag comes
	 * first, followed by four boolean filters in fixed order.
	 */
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

	/**
	 * Two string arrays carry the command with its arguments and the environment. The overload
	 * with timeoutms also declares java.util.concurrent.TimeoutException.
	 */
	public static int runExternalProcess(String exeFileNameAndParams[],String envParams[],
			File startDirectory,boolean wait,boolean execWithOutputToJSup,boolean hiden,
			StringWriter stdoutput,StringWriter erroutput) throws JException
			{
		throw stubError;
			}

	/**
	 * Unlike the overload above, this one adds an int timeout in milliseconds and declares
	 * TimeoutException alongside JException.
	 */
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

	public static String convertEnvString(final String src,final Dictionary environment, final boolean partialMatchOfType) throws JException
	{
		throw stubError;
	}

	public static AlarmGroupRef getAlarmGroup(final String agName) throws JException
	{
		throw stubError;
	}

	public static WindowRef getWindow(final String wName) throws JException
	{
		throw stubError;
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

	public static TagRef getTag(String tagName) throws JException
	{
		throw stubError;
	}
	
	public static Iterable getTagClassIterable()
	{
		throw stubError;
	}

	public static Iterable getTagsWithProperty(String propName, String propValue) throws JSupInterface.JException
	{
		throw stubError;
	}

	/**
	 * The synchronized static methods lock on the JavaCodeBase class object. Two threads calling
	 * getUserTagNamesV, getAlarmTagNames or getSharedTagNamesV serialize on that one lock before
	 * the body throws.
	 */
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
		throw stubError;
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

	/**
	 * This method declares FileNotFoundException as well as JException, so callers handle both.
	 */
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

	public static InputStream getApplicationFileInputStream(String filePathName) throws JSupInterface.JException
	{
		throw stubError;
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

	/**
	 * The shared scheduler viewers and editors declare CriticalSectionException, but the user
	 * scheduler variants do not.
	 */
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
	public static void registerEventForSharedScheduler(final JSupInterface.EventForScheduler schedOut) throws JException
	{
		throw stubError;
	}

	public static void registerSchedulableTask(final JSupInterface.TaskAnyRunnable schedTask) throws JException
	{
		throw stubError;
	}

	public static void removeAlarmEventListener(JSupInterface.AlarmEventListener item)
	{
		throw stubError;
	}
	public static void removeDomainStartStopListener(JSupInterface.RuntimeStartStopListener task) throws JException
	{
		throw stubError;
	}
	public static void removeRuntimeStartStopListener(JSupInterface.RuntimeStartStopListener task)
	{
		throw stubError;
	}

	public static void addAlarmEventListener(JSupInterface.AlarmEventListener item)
	{
		throw stubError;
	}
	
	public static void addDomainStartStopListener(JSupInterface.RuntimeStartStopListener task) throws JException
	{
		throw stubError;
	}
	public static void addRuntimeStartStopListener(JSupInterface.RuntimeStartStopListener task)
	{
		throw stubError;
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

	public static int getApplicationResolutionX()
	{
		throw stubError;
	}

	public static int getApplicationResolutionY()
	{
		throw stubError;
	}

	public static Dimension getApplicationResolution()
	{
		throw stubError;
	}

	public static long getApplicationID()
	{
		throw stubError;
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

	public static boolean checkUserPassword(String name,String password) throws JException
	{
		throw stubError;
	}

	public static boolean checkUserBelongsTo(String name,JSupInterface.SecurityGroupRef secGroup)  throws JException
	{
		throw stubError;
	}

	public static SecurityGroupRef getSecurityGroup(String name)  throws JException
	{
		throw stubError;
	}

	public static int getCurrentDomainUniqueId() throws JException
	{
		throw stubError;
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

	public static Object evaluateExpression(final String jexlExpression) throws JSupInterface.JException
	{
		throw stubError;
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

	public static long jsupCurrentTimeMillis()
	{
		throw stubError;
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

	/**
	 * The four arithmetic helpers take UM.ValueInterface operands and return a concrete UM.Value.
	 */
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
	/**
	 * This is written on one line but behaves like every other body: it always throws.
	 */
	public static JSupInterface.ValueQuality.Q goodQ() throws JSupInterface.JException	{  throw stubError; }

	/**
	 * One shared Error instance is thrown by every body in this class. Because it is an Error and
	 * not an Exception, a caller's catch (Exception) or catch (JException) never intercepts it.
	 * The stack trace is filled in once, when the class initializes, so it points here rather than
	 * at the caller. This field is declared after the methods that throw it, which is legal.
	 * Static fields are set during class initialization, and that finishes before any static
	 * method or constructor can run, so no body can observe it as null.
	 */
	private static final Error stubError = new Error( "this is a stub class" );

	public static class PopupMenuItem extends JMenuItem
	{
		public PopupMenuItem(String name, char mnemonic, Icon icon, Runnable runnable)
		{
			// A constructor's first statement must be super(...) or this(...), so the superclass
			// call has to come before the throw. Without it, Java would insert an implicit super()
			// and the throw would still follow it. The (String) cast selects the JMenuItem(String,
			// int) overload for the null argument.
			super((String) null, 0);
			// The name, mnemonic, icon and runnable arguments are never stored. After the
			// superclass constructor has run, construction always ends in stubError, so no
			// PopupMenuItem instance escapes to the caller.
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
		 * This overrides JMenuItem's dispatch of action events. If an item ever existed and were
		 * clicked, the event would end in stubError instead of reaching any listeners.
		 */
		@Override
		protected void fireActionPerformed(ActionEvent event)
		{
			throw JavaCodeBase.stubError;
		}
	}
	
	/**
	 * This implementation offers only graphObj and discarded. Both throw, so a context of this
	 * type cannot supply a graph object.
	 */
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
	
	/**
	 * This field is final and initialized to null, so any call through it throws
	 * NullPointerException. Code that needs randomness cannot rely on this reference.
	 */
	public static final java.util.Random random = null;

	/**
	 * This wraps a supplier that may throw into a FutureValue. The body here always throws.
	 */
	public static FutureValue asFuture(FutureValue.SupplierWithException s)
	{
		throw stubError;
	}

}
