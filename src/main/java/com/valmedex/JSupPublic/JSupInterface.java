package com.valmedex.JSupPublic;

import com.valmedex.JSup.AEDialog;
import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.HistoricalData;
import com.valmedex.JSup.JavaCodeBase;
import com.valmedex.JSup.KeyBindings;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.UtilityJSup;
import com.valmedex.JSup.notstandard.RunnableJSup;
import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSup.utilities.SendMail;
import com.valmedex.JSup.vantage.InfusionImportDefinition;
import com.valmedex.automation.alarms.AlarmStatisticsBase;
import com.valmedex.pub.EventCollector;
import com.valmedex.pub.FutureValue;
import com.valmedex.pub.ObjRef;
import com.valmedex.pub.Pendings;
import com.valmedex.pub.SortedVector;
import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;
import com.valmedex.util.AFLogger;
import com.valmedex.util.DocumentoPerStampa;
import com.valmedex.util.Locales;
import com.valmedex.util.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.TableModel;

/**
 * A list of interfaces and methods useful to have access to JSup
 * functionalities related to the GUI.
 */
public interface JSupInterface
{
	/**
	 * Tag type codes and their names.
	 */
	public interface TagTypes
	{
		/**
		 * The codes are array indexes: stringAr[code] is the type name, intAr lists every code,
		 * and TYPE_LAST is the highest code. A new type needs all of these updated together.
		 */
		int BOOL=0;
		int BYTE=1;
		int SHORT=2;
		int INT=3;
		int LONG=4;
		int FLOAT=5;
		int DOUBLE=6;
		int STRING=7;
		int FLSTRING=8;
		int OBJ=9;
		int STRUCT=10;
		int TYPE_LAST=10;
		int[] intAr={0,1,2,3,4,5,6,7,8,9,10};
		String[] stringAr={"bool","byte","short","int","long","float","double","string","flString","obj","struct"};
	}

	/**
	 * A Thread that propagates the current domain and JavaCodeExecutionContext
	 * of the thread that created it.<br>
	 * Uncaught exceptions are logged together with the point where the thread was created.
	 */
	@SuppressWarnings("serial")
	public static class JSupThread extends ThreadJSup
	{
		/**
		 * Built together with the thread object, its stack trace records where the thread was
		 * created; it is logged if the thread dies with an uncaught exception.
		 */
		private final Throwable lunchingThread=new Throwable();

		public JSupThread() {super();init();}
		public JSupThread(String name) {super(name);init();}
		public JSupThread(ThreadGroup group,String name) {super(group,name);init();}
		public JSupThread(Runnable target) {super(target);init();}
		public JSupThread(Runnable target,String name) {super(target,name);init();}
		public JSupThread(ThreadGroup group,Runnable target) {super(group,target);init();}
		public JSupThread(ThreadGroup group,Runnable target,String name) {super(group,target,name);init();}
		/**
		 * Copies the creating thread's context and domain into the new thread; null values are
		 * skipped, so the ThreadJSup defaults stay.
		 */
		private void init()
		{
			JavaCodeExecutionContext context=ThreadJSup.getCurrentThreadJavaCodeContext();
			if (context!=null) setJavaCodeExecutionContext(context);
			Domain domain=ThreadJSup.getCurrentThreadDomain();
			if (domain!=null) setDomain(domain);
		}
		@Override
		public void run()
		{
			// Errors and exceptions alike are caught, so none reaches the thread's uncaught
			// exception handler.
			try {jRun();}
			catch (Throwable e)
			{
				JavaCodeBase.log("JSupThread cought an unhandled exception:");
				e.printStackTrace();
				JavaCodeBase.log("The JSupThread was lunched in:",lunchingThread);
			}
		}
		/**
		 * Subclasses override this rather than run() to keep the logging; by default it runs the
		 * Runnable passed to the constructor.
		 */
		public void jRun() throws Throwable
		{super.run();}
	}

	/**
	 * A Runnable whose code is run in its creator context and domain.<br>
	 * The code can throw exceptions; uncaught exceptions are printed.
	 */
	public static abstract class JSupRunnable implements Runnable,RunnableJSup,Pendings.MT
	{
		private JavaCodeExecutionContext creatorContext;
		private Domain domain;

		/**
		 * The context and domain are captured when the runnable is built, not when it runs, so an
		 * instance built on one thread and run on another runs in the builder's context. The
		 * setters can replace them before run().
		 */
		public JSupRunnable() {
			// capture the current context at the time the runnable is created
			creatorContext = ThreadJSup.getCurrentThreadJavaCodeContext();
			domain = ThreadJSup.getCurrentThreadDomain();
		}
		@Override
		public final void run() {
			boolean changedContext = false;

			// switch to creator context if available and different
			JavaCodeExecutionContext prevContext = ThreadJSup.getCurrentThreadJavaCodeContext();
			// The context is switched only when the captured one is non-null and differs from the
			// current one, and it is restored only in that case; a null capture never clears the
			// thread's context.
			if (creatorContext != null && creatorContext != prevContext) {
				ThreadJSup.setCurrentThreadJavaCodeContext(creatorContext);
				changedContext = true;
			}

			boolean changedDomain=false;
			Domain prevDomain=ThreadJSup.getCurrentThreadDomain();
			if (domain!=null && domain!=prevDomain) {
				ThreadJSup.setCurrentThreadDomain(domain);
				changedDomain=true;
			}

			// Exceptions from jRun are printed and not rethrown, so the thread or scheduler
			// running this keeps working. The finally block restores the previous context and
			// domain in every case.
			try
			{
				jRun();
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
			finally {
				// restore the previous context
				if (changedContext)
					ThreadJSup.setCurrentThreadJavaCodeContext(prevContext);
				if (changedDomain)
					ThreadJSup.setCurrentThreadDomain(prevDomain);
			}
		}

		public abstract void jRun() throws Throwable;

		@Override
		public void setJavaCodeExecutionContext(JavaCodeExecutionContext context) {
			this.creatorContext=context;
		}
		@Override
		public JavaCodeExecutionContext getJavaCodeExecutionContext() {
			return creatorContext;
		}
		@Override
		public void setDomain(Domain domain) {
			this.domain=domain;
		}
		@Override
		public Domain getDomain() {
			return this.domain;
		}
		/**
		 * A JSupRunnable that relays to a JSupRunnableJE
		 */
		public static class J extends JSupRunnable
		{
			private final JSupFunctionalInterfaces.JSupRunnableJE jr;
			public J(JSupFunctionalInterfaces.JSupRunnableJE jr) {this.jr=jr;}
			@Override
			public void jRun() throws Throwable {jr.jRun();}
		}
		/**
		 * A JSupRunnable that relays to a JSupRunnableThrowable
		 */
		public static class T extends JSupRunnable
		{
			private final JSupFunctionalInterfaces.JSupRunnableThrowable jr;
			public T(JSupFunctionalInterfaces.JSupRunnableThrowable jr) {this.jr=jr;}
			@Override
			public void jRun() throws Throwable {jr.jRun();}
		}
	}

	/**
	 * Class with static methods to facilitate communication between client and server
	 */
	public static class ClientServer
	{
		/**
		 * @return server address
		 */
		public static InetAddress getServerAddress() {return Domain.shared.getServerAddress();}

		/**
		 * @param msTimeout scan timeout in milliseconds
		 * @return scanned available clients addresses
		 */
		public static Vector<InetAddress> getClientAddressList(int msTimeout) {return Domain.shared.getClientAddressList(msTimeout);}

		/**
		 * @param msTimeout scan timeout in milliseconds
		 * @return scanned available clients descriptions
		 */
		public static Vector<String> getClientDescriptionList(int msTimeout) {return Domain.shared.getClientDescriptionList(msTimeout);}

		/**
		 * Makes a custom query to the server.<br>
		 * Always returns immediately; the answer or the exception is passed to answerReceiver.
		 *
		 * @param serviceId id
		 * @param query string containing the request
		 * @param answerReceiver object that receives answer or exception.
		 */
		public static void makeCustomQuery(String serviceId,String query,CustomServiceProvider.AnswerReceiver answerReceiver)
		{Domain.shared.makeCustomQueryToServer(serviceId,query,answerReceiver);}

		/**
		 * Makes a custom query to the server and waits for the answer.
		 *
		 * @param serviceId id
		 * @param query string containing the request
		 * @param timeoutMs timeout in milliseconds
		 *
		 * @return byte array containing server reply
		 * @throws CSException if an exception is received from server or the wait is interrupted
		 * @throws CSException.Timeout if no answer was received from server within timeoutMs
		 */
		public static byte[] makeCustomQuery(String serviceId,String query,int timeoutMs) throws CSException
		{
			// Monitor shared by this method and the receiver callbacks. The query is sent while it
			// is held, so an answer arriving on another thread cannot call notify() before wait()
			// has started and be missed.
			Object syncObj=new Object();
			class InlineAnswerReceiver implements CustomServiceProvider.AnswerReceiver
			{
				public boolean received=false;
				public boolean good;
				public byte[] answer;
				public String exceptionMsg;
				@Override
				public void gotAnswer(String serviceId,int index,byte[] answer,boolean compressed)
				{
					synchronized (syncObj)
					{
						// Compressed answers are unzipped before they are stored, so the caller
						// always gets the plain bytes whatever the provider's compressData
						// setting.
						if (compressed) answer=Tools.Zip.unzip(answer);
						received=true;
						good=true;
						this.answer=answer;
						syncObj.notify();
					}
				}
				@Override
				public synchronized void gotException(String serviceId,int index,String exceptionMsg)
				{
					synchronized (syncObj)
					{
						received=true;
						good=false;
						this.exceptionMsg=exceptionMsg;
						syncObj.notify();
					}
				}
			}
			InlineAnswerReceiver answerReceiver=new InlineAnswerReceiver();
			synchronized (syncObj)
			{
				Domain.shared.makeCustomQueryToServer(serviceId,query,answerReceiver);
				// An answer delivered on the calling thread during makeCustomQueryToServer (the
				// monitor is reentrant) is already recorded here, so the wait is skipped.
				if (!answerReceiver.received)
				{
					// Object.wait treats 0 as no limit, so timeoutMs 0 blocks until an answer or
					// an exception arrives. A negative timeoutMs makes wait throw
					// IllegalArgumentException before anything is received.
					try {syncObj.wait(timeoutMs);}
					catch (InterruptedException e) {throw new CSException(e.getMessage(),e);}
					// No answer after the wait ends: this is reported as Timeout, a subclass of
					// CSException, so callers catching CSException also catch it.
					if (!answerReceiver.received) throw new CSException.Timeout();
				}
				// The server or transport message is rethrown as it is, with no cause attached.
				if (!answerReceiver.good) throw new CSException(answerReceiver.exceptionMsg);
				return answerReceiver.answer;
			}
		}

		public static void registerUnsolicitedDataHandler(String serviceId,CustomServiceProvider.AnswerReceiver answerReceiver)
		{
			Domain.shared.registerCustomServerUnsolicitedDataHanlder(serviceId,answerReceiver);
		}

		/**
		 * Reads one string written with writeUTF; it is the counterpart of stringToByteAr, so a
		 * reply built with that method is decoded here. Data too short for its length prefix
		 * raises an IOException, which surfaces as an Error.
		 */
		public static String byteArrayToString(byte[] bAr)
		{
			try
			{
				return new Tools.IOStreams.ByteArrayDataInputStream(bAr).readUTF();
			}
			catch (IOException e) {throw new Error(e);}
		}

		/**
		 * Class a user must extend for providing answers to custom service queries
		 */
		public static abstract class CustomServiceProvider
		{
			protected final String serviceId;
			protected final boolean forkThread;
			protected final boolean compressData;
			/**
			 * Used only for threads forked in query(); changing it affects later queries, not ones
			 * already running.
			 */
			protected int priority=Thread.NORM_PRIORITY;

			/**
			 * Construction is registration: once this returns, the provider can receive queries
			 * until unregisterCustomServiceProvider() is called.
			 */
			protected CustomServiceProvider(String serviceId,boolean forkThread,boolean compressData) throws CSException
			{
				this.serviceId=serviceId;
				this.forkThread=forkThread;
				this.compressData=compressData;
				Domain.Shared.CustomServiceManager.registerCustomServiceProvider(this);
			}

			public void unregisterCustomServiceProvider() throws CSException {Domain.Shared.CustomServiceManager.unregisterCustomServiceProvider(this);}
			public boolean getCompressData() {return compressData;}
			public boolean getForkThread() {return forkThread;}
			protected void setPriority(int priority) {this.priority=priority;}
			public int getPriority() {return priority;}
			public final String getServiceId() {return serviceId;}
			@Override
			public String toString() {return "Custom service '"+this.serviceId+"' provider";}

			/**
			 * Invoked on the old provider when a new one is registered for the same serviceId.
			 * @param by new provider with the same serviceId
			 */
			public void replaced(CustomServiceProvider by)
			{
			}

			/**
			 * Invoked when a request is received; runs in a new thread if forkThread is set.
			 *
			 * @param query request
			 * @param index query index
			 * @param answerReceiver where to send the answer to
			 */
			public final void query(final String query,final int index,final AnswerReceiver answerReceiver)
			{
				// With forkThread each query gets its own thread, named after the service and the
				// query index, at the priority set at the time of the query. Without it the user's
				// query(String) runs on the caller's thread and holds it until it returns.
				if (forkThread)
				{
					new ThreadJSup("CustomServiceProvider-"+serviceId+'-'+index)
					{
						{setPriority(CustomServiceProvider.this.priority);}
						@Override public void run() {query0(query,index,answerReceiver);}
					}.start();
				}
				else query0(query,index,answerReceiver);
			}

			/**
			 * Forwards query to user code and handles compression of the answer if necessary
			 */
			private final void query0(String query,int index,AnswerReceiver answerReceiver)
			{
				try
				{
					byte[] answer=query(query);
					// Only answers longer than 128 bytes are compressed; shorter ones travel
					// unchanged with compressed false, so receivers must read the flag rather than
					// assume compressData. A null answer fails on length here and reaches the
					// client through the Throwable branch as an exception.
					if (compressData && answer.length>128)
						answerReceiver.gotAnswer(serviceId,index,Tools.Zip.zip(answer),true);
					else
						answerReceiver.gotAnswer(serviceId,index,answer,false);
				}
				catch (CSException e) {answerReceiver.gotException(serviceId,index,e.getMessage());}
				catch (Throwable e)
				{
					// Unexpected failures are printed on this side and still forwarded, so the
					// client is always told; only the message travels, and it can be null.
					e.printStackTrace();
					answerReceiver.gotException(serviceId,index,e.getMessage());
				}
			}

			/**
			 * @param query string sent by client
			 *
			 * @return the answer
			 *
			 * @throws CSException in case an exception must be returned to client
			 */
			protected abstract byte[] query(String query) throws CSException;

			/**
			 * Sends data not related to any request
			 *
			 * @param data unsolicited data
			 */
			public void sendUnsolicitedData(byte[] data)
			{Domain.Shared.CustomServiceManager.sendUnsolicitedData(this,data);}

			/**
			 * Convert a string to a byte array.<br>
			 * Useful for creating a result for {@link #query(String)}
			 * @param s String to be converted
			 * @return byte array
			 */
			protected static byte[] stringToByteAr(String s) throws CSException
			{
				// The stream is in memory, so an IOException is not expected; it becomes an Error
				// rather than a CSException for the caller.
				try
				{
					Tools.IOStreams.ByteArrayDataOutputStream dos;
					dos=new Tools.IOStreams.ByteArrayDataOutputStream();
					dos.writeUTF(s);
					dos.close();
					return dos.toByteArray();
				}
				catch (IOException e) {throw new Error(e);}
			}

			/**
			 * Interface implemented by object receiving the answer to a submitted custom service query
			 */
			public interface AnswerReceiver
			{
				/**
				 * Invoked for a successful answer
				 * @param serviceId identifies the service
				 * @param index query index
				 * @param answer service answer
				 * @param compressed is true if answer is compressed
				 */
				void gotAnswer(String serviceId,int index,byte[] answer,boolean compressed);

				/**
				 * Invoked for an exception thrown by server or transport
				 * @param serviceId identifies the service
				 * @param index query index
				 * @param exceptionMsg exception message
				 */
				void gotException(String serviceId,int index,String exceptionMsg);
			}
		}

		/**
		 * Receives unsolicited data from custom services.<br>
		 * It never receives exceptions.
		 */
		public static abstract class UnsolicitedDataHandler implements CustomServiceProvider.AnswerReceiver
		{
			/**
			 * Creates and registers an unsolicited data handler
			 *
			 * @param serviceId of the custom service
			 */
			protected UnsolicitedDataHandler(String serviceId) {registerUnsolicitedDataHandler(serviceId,this);}
			/**
			 * Unsolicited data carries no exceptions, so this method throws an Error if it is ever
			 * reached.
			 */
			@Override
			public void gotException(String serviceId, int index, String exceptionMsg) {throw new Error("Shold never be called");}
			@Override
			public abstract void gotAnswer(String serviceId, int index, byte[] answer, boolean compressed);
		}

		/**
		 * Base class for exceptions thrown in custom service management.
		 */
		public static class CSException extends JException
		{
			public CSException(String msg) {super(msg);}
			public CSException(String msg,Throwable cause)	{super(msg,cause);}

			/**
			 * No answer arrived within the timeout set by the client
			 */
			public static class Timeout extends CSException
			{
				/**
				 * The message is always "timeout".
				 */
				public Timeout() {super("timeout");}
			}
		}
	}

	/**
	 * Class with static methods to be used in JSup code.
	 */
	public static class JSupUtility
	{
		public static int getServerBuildNumber() {return Domain.shared.getServerBuildNumber();}

		public static int getJSupMajorVersion() {return 5;}

		public static int getJSupMinorVersion() {return 5;}

		/**
		 * @return high resolution clock for measuring time intervals
		 */
		public static long getHRClock() {return Main.getHRClock();}

		/**
		 * @return JSup synchronized time in milliseconds
		 */
		public static long jsupCurrentTimeMillis() {return Main.currentTimeMillis();}

		/**
		 * A date for the jsup synchronized time
		 * @return date
		 */
		public static Date getDateJSup() {return new Date(jsupCurrentTimeMillis());}

		/**
		 * A calendar for the jsup synchronized time
		 * @return calendar
		 */
		public static Calendar getCalendarJSup()
		{
			// The calendar uses the default time zone and locale but holds the JSup synchronized
			// time, not the system clock.
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(jsupCurrentTimeMillis());
			return cal;
		}

		/**
		 * The system clock time
		 * @return milliseconds time value
		 */
		public static long systemCurrentTimeMillis() {return Main.systemCurrentTimeMillis();}

		/**
		 * A date for the system time
		 * @return date
		 */
		public static Date getDateSystem() {return new Date(systemCurrentTimeMillis());}

		/**
		 * A calendar for the system time
		 * @return calendar
		 */
		public static Calendar getCalendarSystem()
		{
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(systemCurrentTimeMillis());
			return cal;
		}

		public static boolean isWebSession()
		{return JavaCodeBase.isWebSession();}

		/**
		 * @return true if shift key is pressed
		 */
		public static boolean isShiftKeyPressed() {return KeyBindings.getShiftState();}

		/**
		 * @return true if ctrl key is pressed
		 */
		public static boolean isCtrlKeyPressed() {return KeyBindings.getCtrlState();}

		/**
		 * @return true if alt key is pressed
		 */
		public static boolean isAltKeyPressed() {return KeyBindings.getAltState();}

		/**
		 * Moves the mouse pointer relative to its current position.
		 * @param dx abscissa of relative move
		 * @param dy ordinate of relative move
		 */
		public static void mouseMoveRelative(int dx,int dy)
		{UtilityJSup.Mouse.mouseMoveRelative(dx,dy);}

		/**
		 * Moves the mouse pointer to an absolute position.
		 * @param x abscissa
		 * @param y ordinate
		 */
		public static void mouseMoveAbsolute(int x,int y)
		{UtilityJSup.Mouse.mouseMoveAbsolute(x,y);}

		/**
		 * Simulates a mouse button press.
		 * @param button button to press
		 */
		public static void mouseButtonDown(int button)
		{UtilityJSup.Mouse.mouseButtonDown(button);}

		/**
		 * Simulates a mouse button release.
		 * @param button button to release
		 */
		public static void mouseButtonUp(int button)
		{UtilityJSup.Mouse.mouseButtonUp(button);}

		/**
		 * Logs a custom message to the security log
		 * @param message The message
		 * @param priority priority of the log line
		 */
		public static void logSecurityAction(String message, int priority)
		{JavaCodeBase.logSecurityAction(message,priority);}
		public static void logSecurityAction(String message, String eventId, String state, int priority)
		{JavaCodeBase.logSecurityAction(message,eventId,state,priority);}

		/**
		 * Get a symbolic reference to the given tag name
		 *
		 * @param tagName qualified name for the tag
		 *
		 * @return a reference to the tag
		 * @throws JException if tag doesn't exists
		 */
		public static TagRef getTag(String tagName) throws JException {return JavaCodeBase.getTag(tagName);}

		/**
		 * Like {@link #getTag}, but throws an Error instead of a JException.
		 *
		 * @param tagName the tag name
		 * @return a reference to the tag
		 * @throws java.lang.Error when a JException is thrown
		 */
		public static TagRef getTagEoE(String tagName)
		{
			// The Error message is prefixed with "TagException: "; getWindowEOE keeps the message
			// as it is.
			try {return JavaCodeBase.getTag(tagName);}
			catch (JException e) {throw new Error("TagException: "+e.getMessage(),e);}
		}

		/**
		 * @return all shared tag names
		 */
		public static synchronized List<String> getSharedTagNamesV() {return JavaCodeBase.getSharedTagNamesV();}

		/**
		 * @return all user tag names
		 */
		public static synchronized List<String> getUserTagNamesV() {return JavaCodeBase.getUserTagNamesV();}

		/**
		 * Returns the tags which have a defined property with the given name and value
		 * @param key name of the property to look for
		 * @param value value of the property
		 * @return tags having the property
		 */
		public static Iterable<TagRef> getTagsWithProperty(String key,String value) throws JException
		{return JavaCodeBase.getTagsWithProperty(key,value);}

		/**
		 * Like the other synchronized static methods here, it takes the JSupUtility class lock, so
		 * these calls run one at a time.
		 */
		public static synchronized List<String> getAlarmTagNames() {return JavaCodeBase.getAlarmTagNames();}

		public static String stringToTagName(String s) {return JavaCodeBase.stringToTagName(s);}

		/**
		 * Returns an object describing a tag class based on its path name
		 * @param path path name of the tag class
		 * @return description of the tag class identified by path
		 */
		public static TagClassInterface getTagClass(String path) throws JException
		{return JavaCodeBase.getTagClass(path);}

		public static boolean trigAndGetResult(TagRef trigTag,TagRef resultTag,int timeout) throws JException
		{return JavaCodeBase.trigAndGetResult(trigTag,resultTag,timeout);}

		/**
		 * Gets the window identified by the passed name
		 * @param winName name of the window to be retrieved
		 * @return a reference to the window
		 * @throws JException in case the window is not found
		 */
		public static WindowRef getWindow(String winName) throws JException
		{return JavaCodeBase.getWindow(winName);}

		/**
		 * Like {@link #getWindow}, but throws an Error instead of a JException.
		 *
		 * @param winName the window name
		 * @return a reference to the window
		 * @throws java.lang.Error when a JException is thrown
		 */
		public static WindowRef getWindowEOE(String winName)
		{
			try {return JavaCodeBase.getWindow(winName);}
			catch (JException e) {throw new Error(e.getMessage(),e);}
		}

		/**
		 * @return the current user name
		 */
		public static String currentUserName() {return JavaCodeBase.currentUserName();}

		/**
		 * Shows the given windows
		 * @param winList array of windows to display
		 */
		public static void showWindows(WindowRef[] winList)
		{
			// Failures are printed, not thrown, so the caller cannot tell whether the windows were
			// shown.
			try {JavaCodeBase.showWindows(winList);}
			catch (JException e) {e.printStackTrace();}
		}

		/**
		 * Hides the given windows
		 * @param winList array of windows to hide
		 */
		public static void hideWindows(WindowRef[] winList)
		{
			try {JavaCodeBase.hideWindows(winList);}
			catch (JException e) {e.printStackTrace();}
		}

		/**
		 * Log a message in execution log
		 * @param msg message to log
		 */
		public static void log(String msg)
		{JavaCodeBase.log(msg);}

		public static void log(String msg, Throwable e)
		{JavaCodeBase.log(msg,e);}

		public static boolean logOnce(String msg, Throwable e)
		{return JavaCodeBase.logOnce(msg,e);}

		/**
		 * Log a message as a warning in execution log
		 * @param msg message to log
		 */
		public static void logWarning(String msg)
		{JavaCodeBase.logWarning(msg);}

		/**
		 * Log a message/exception as a warning in execution log
		 * @param msg message to log
		 * @param exception related exception
		 */
		public static void logWarning(String msg, Throwable exception)
		{JavaCodeBase.logWarning(msg,exception);}

		/**
		 * @param alarmGroupName qualified name of an alarm group
		 * @return reference to the alarm group
		 */
		public static AlarmGroupRef getAlarmGroup(String alarmGroupName) throws JException
		{return JavaCodeBase.getAlarmGroup(alarmGroupName);}

		/**
		 * @param securityGroupName qualified name of a security group
		 * @return reference to the security group
		 */
		public static SecurityGroupRef getSecurityGroup(String securityGroupName) throws JException
		{return JavaCodeBase.getSecurityGroup(securityGroupName);}

		public static void addAlarmEventListener(AlarmEventListener l)
		{JavaCodeBase.addAlarmEventListener(l);}

		public static void removeAlarmEventListener(AlarmEventListener l)
		{JavaCodeBase.removeAlarmEventListener(l);}

		public static boolean isRuntime()
		{return JavaCodeBase.isRuntime();}

		public static boolean isJSupClient()
		{return JavaCodeBase.isJSupClient();}

		public static boolean isJSupServerOnly() throws JException
		{return JavaCodeBase.isJSupServerOnly();}

		public static InetAddress getClientInetAddress() throws JException
		{return JavaCodeBase.getClientInetAddress();}

		public static InetAddress getServerInetAddress()
		{return JavaCodeBase.getServerInetAddress();}

		public static String getClientFullDescription() throws JException
		{return JavaCodeBase.getClientFullDescription();}

		public static boolean isSharedDomainContext() throws JException
		{return JavaCodeBase.isSharedDomainContext();}

		public static boolean isUserDomainContext() throws JException
		{return JavaCodeBase.isUserDomainContext();}

		public static int getCurrentDomainUniqueId() throws JException
		{return JavaCodeBase.getCurrentDomainUniqueId();}

		/**
		 * @return the java code execution context of the current thread
		 */
		public static JavaCodeExecutionContext getJavaCodeExecutionContext()
		{return JavaCodeBase.getJavaCodeExecutionContext();}

		/**
		 * Sets the java code execution context of the current thread.
		 *
		 * @param context the context
		 */
		public static void setJavaCodeExecutionContext(JavaCodeExecutionContext context)
		{JavaCodeBase.setJavaCodeExecutionContext(context);}

		/**
		 * Invokes a script function by its method name, parameter types and parameters
		 *
		 * @param methodName The name of the method to invoke
		 * @param pTypes The parameter types
		 * @param parameters The parameters to use in method invocation
		 *
		 * @return the returned object
		 */
		public static Object invokeJavaCodeFunction(String methodName, Class[] pTypes, Object... parameters) throws JException
		{return JavaCodeBase.invokeJavaCodeFunction(methodName,pTypes,parameters);}

		/**
		 * Log a message in system log
		 * @param msg message to log
		 */
		public static void systemLog(String msg)
		{Main.log(Level.INFO,msg);}

		/**
		 * Messages with a throwable are logged at WARNING, messages without one at INFO.
		 */
		public static void systemLog(String msg, Throwable e)
		{Main.log(Level.WARNING,msg,e);}

		public static void addRuntimeStartStopListener(RuntimeStartStopListener l)
		{JavaCodeBase.addRuntimeStartStopListener(l);}

		public static void removeRuntimeStartStopListener(RuntimeStartStopListener l)
		{JavaCodeBase.removeRuntimeStartStopListener(l);}

		public static void addDomainStartStopListener(RuntimeStartStopListener l)
		throws JException {JavaCodeBase.addDomainStartStopListener(l);}

		public static void removeDomainStartStopListener(RuntimeStartStopListener l)
		throws JException {JavaCodeBase.removeDomainStartStopListener(l);}

		public static Rectangle getScreenBounds()
		{return Graph.getScreenBounds();}

		public static Dimension getScreenSize()
		{return Graph.getScreenSize();}

		/**
		 * Convert a point from a graph object coordinate system to another.
		 *
		 * @param srcRef source graphic object reference
		 * @param p point in source coordinates
		 * @param dstRef destination graphic object reference
		 *
		 * @return the converted point
		 */
		public static Point convertPoint(GraphObjRef srcRef,Point p,GraphObjRef dstRef)
		throws JException {return Graph.convertPoint(srcRef,p,dstRef);}

		public static void convertToScreen(Point p,GraphObjRef srcRef)
		throws JException {Graph.convertToScreen(p,srcRef);}

		public static void convertFromScreen(Point p,GraphObjRef dstRef)
		throws JException {Graph.convertFromScreen(p,dstRef);}

		public static void editCurrentUser() throws JException
		{JavaCodeBase.editCurrentUser();}

		public static boolean checkUserPassword(String userName, String password) throws JException
		{return JavaCodeBase.checkUserPassword(userName,password);}

		public static boolean checkUserBelongsTo(String userName, SecurityGroupRef securityGroupRef) throws JException
		{return JavaCodeBase.checkUserBelongsTo(userName,securityGroupRef);}

		public static void addLibraryPropertiesDescription(String propertyName,String propertyDesc,String defaultValue)
		{Main.addLibraryPropertiesDescription(propertyName,propertyDesc,defaultValue);}

		/**
		 * @param key the property name
		 * @return the value of the current user property
		 */
		public static String getCurrentUserProperty(String key)
		{return JavaCodeBase.getCurrentUserProperty(key);}

		public static void editUsers() throws JException
		{JavaCodeBase.editUsers();}

		public static Date stringToDateTime(String dateTime)
		throws JException {return JavaCodeBase.stringToDateTime(dateTime);}

		public static long stringToMs(String dateTime)
		throws JException {return JavaCodeBase.stringToMs(dateTime);}

		public static void infoMessageBox(String message, String caption)
		{JavaCodeBase.infoMessageBox(message,caption);}

		public static void warnMessageBox(String message, String caption)
		{JavaCodeBase.warnMessageBox(message,caption);}

		public static void errMessageBox(String message, String caption)
		{JavaCodeBase.errMessageBox(message,caption);}

		public static boolean yesNoMessageBox(String message, String caption)
		{return JavaCodeBase.yesNoMessageBox(message,caption);}

		public static int yesNoCancelMessageBox(String message, String caption)
		{return JavaCodeBase.yesNoCancelMessageBox(message,caption);}

		public static void playSound(InputStream soundInputStream)
		throws JException {JavaCodeBase.playSound(soundInputStream);}

		/**
		 * Asks for a shared named lock for a critical section.<br>
		 * Always call {@link CriticalSection#release()} when leaving the critical section.
		 */
		public static CriticalSection lockSharedCriticalSection(String names, long criticalSectionTimeout, long waitTimeout)
		throws CriticalSection.CriticalSectionException
		{
			return JavaCodeBase.lockSharedCriticalSection(names,criticalSectionTimeout,waitTimeout);
		}

		/**
		 * Asks for a user named lock for a critical section.<br>
		 * Always call {@link CriticalSection#release()} when leaving the critical section.
		 */
		public static CriticalSection lockUserCriticalSection(String names, long criticalSectionTimeout,long waitTimeout)
		throws CriticalSection.CriticalSectionException
		{
			return JavaCodeBase.lockUserCriticalSection(names,criticalSectionTimeout,waitTimeout);
		}

		public static void addCriticalSectionListener(CriticalSectionListener listener)
			throws JException {JavaCodeBase.addCriticalSectionListener(listener);}

		public static void removeCriticalSectionListener(CriticalSectionListener listener)
		{JavaCodeBase.removeCriticalSectionListener(listener);}

		public static Vector getLoggedTagV()
		{return JavaCodeBase.getLoggedTagV();}

		public static String getAlarmStatistics(long startTime,long endTime,String langCode,String[] tagId)
		throws JException {return JavaCodeBase.getAlarmStatistics(startTime,endTime,langCode,tagId);}

		public static long getApplicationID()
		{return JavaCodeBase.getApplicationID();}

		public static String getApplicationProperty(String key)
		{return JavaCodeBase.getApplicationProperty(key);}

		public static String getApplicationProperty(String key,String defaultValue)
		{return JavaCodeBase.getApplicationProperty(key,defaultValue);}

		public static void setApplicationRuntimeProperty(String key,String value)
		{JavaCodeBase.setApplicationRuntimeProperty(key,value);}

		public static Dimension getApplicationResolution()
		{return JavaCodeBase.getApplicationResolution();}

		public static int getApplicationResolutionX()
		{return JavaCodeBase.getApplicationResolutionX();}
		public static int getApplicationResolutionY()
		{return JavaCodeBase.getApplicationResolutionY();}

		public static List<String> getSharedDomainCmdLineParameters()
		throws JException {return JavaCodeBase.getSharedDomainCmdLineParameters();}

		public static List<String> getUserDomainCmdLineParameters()
		throws JException {return JavaCodeBase.getUserDomainCmdLineParameters();}

		/**
		 * Creates an InputStream from a file under the application folder.
		 */
		public static InputStream getApplicationFileInputStream(String filename)
		throws JException {return JavaCodeBase.getApplicationFileInputStream(filename);}

		/**
		 * @param filePath path of the application file
		 * @return the application file as a temporary file
		 */
		public static ApplicationFileAsTempFile getApplicationFileAsTempFile(String filePath)
		throws JException {return JavaCodeBase.getApplicationFileAsTempFile(filePath);}

		/**
		 * Runs a system process and waits for its completion.
		 *
		 * @return exit code
		 */
		public static int runExternalProcess(String[] cmdAr, String[] envP,
			File workDir, boolean logCmd, boolean logOutput,
			boolean logExitStatus,
			StringWriter stdoutWriter, StringWriter stderrWriter)
		throws JException
		{
			return JavaCodeBase.runExternalProcess(cmdAr,envP,workDir,logCmd,logOutput,logExitStatus,stdoutWriter,stderrWriter);
		}

		/**
		 * Runs a system process and waits for its completion, at most for timeout.
		 *
		 * @return exit code
		 */
		public static int runExternalProcess(String[] cmdAr, String[] envP,
			File workDir, boolean logCmd, boolean logOutput,
			boolean logExitStatus,
			StringWriter stdoutWriter, StringWriter stderrWriter,
			int timeout)
		throws JException,TimeoutException
		{
			return JavaCodeBase.runExternalProcess(cmdAr,envP,workDir,logCmd,logOutput,logExitStatus,stdoutWriter,stderrWriter,timeout);
		}

		public static <T> FutureValue<T> asFuture(FutureValue.SupplierWithException<T> supplier)
		{return JavaCodeBase.asFuture(supplier);}

		/**
		 * @param <T> type of waited value
		 * @param timeoutMs timeout in milliseconds
		 * @param future future to wait
		 * @param consumer consumer of returned value
		 * @param exceptionConsumer consumer of eventual exception
		 */
		public static <T> void futureInEDT(long timeoutMs, Future<T> future,
			JavaCodeConsumer<T> consumer,
			JavaCodeConsumer<Throwable> exceptionConsumer)
		throws JException
		{
			JavaCodeBase.futureInEDT(timeoutMs,future,consumer,exceptionConsumer);
		}

		public static <T> void futureInEDT(long timeoutMs,Future<T> future,JavaCodeConsumer<T> consumer)
		throws JException
		{
			JavaCodeBase.futureInEDT(timeoutMs,future,consumer);
		}

		/**
		 * @param key property name
		 * @return value
		 */
		public static String getProperty(String key) {return JavaCodeBase.getProperty(key);}

		/**
		 * Sets a property
		 * @param key property name
		 * @param value property value
		 */
		public static void setProperty(String key,String value) {JavaCodeBase.setProperty(key,value);}

		public static boolean showAboutBox() {return JavaCodeBase.showAboutBox();}
		public static void showJSupOutput() {JavaCodeBase.showJSupOutput();}
		public static void shutdownServer() {JavaCodeBase.shutdownServer();}
		public static void shutdownClient() throws JException {JavaCodeBase.shutdownClient();}
		public static int getJSupBuildNumber() throws JException {return JavaCodeBase.getJSupBuildNumber();}
		public static void setJSupWindowState(int state) {JavaCodeBase.setJSupWindowState(state);}
		public static Frame getJSupApplicationFrame() {return JavaCodeBase.getJSupApplicationFrame();}

		/**
		 * Adds two values taking measurement units into account.
		 *
		 * @param umv1 first operand
		 * @param umv2 second operand
		 *
		 * @return result
		 * @throws JException if operation can't be completed
		 */
		public static UM.Value add(UM.ValueInterface umv1,UM.ValueInterface umv2)
		throws JException
		{
			// add and sub translate only UM.ConversionException, mul and div UM.UMException; other
			// exceptions pass through unchanged.
			try {return UM.ValueInterface.Oper.add(umv1, umv2);}
			catch (UM.ConversionException e) {throw new JException(e.getMessage(),e);}
		}
		public static UM.Value sub(UM.ValueInterface umv1,UM.ValueInterface umv2)
		throws JException
		{
			try {return UM.ValueInterface.Oper.sub(umv1, umv2);}
			catch (UM.ConversionException e) {throw new JException(e.getMessage(),e);}
		}
		public static UM.Value mul(UM.ValueInterface umv1,UM.ValueInterface umv2)
		throws JException
		{
			try {return UM.ValueInterface.Oper.mul(umv1, umv2);}
			catch (UM.UMException e) {throw new JException(e.getMessage(),e);}
		}
		public static UM.Value div(UM.ValueInterface umv1,UM.ValueInterface umv2)
		throws JException
		{
			try {return UM.ValueInterface.Oper.div(umv1, umv2);}
			catch (UM.UMException e) {throw new JException(e.getMessage(),e);}
		}

		/**
		 * Returns the localized string for the current locale
		 */
		public static String localeString(String[] localeStrings)
		{return JavaCodeBase.localeString(localeStrings);}

		public static String localeString(String localeStrings)
		{return JavaCodeBase.localeString(localeStrings);}

		/**
		 * Makes the first character uppercase.
		 * @param s string to capitalize
		 * @return capitalized string
		 */
		public static String ucase1st(String s)
		{
			// null and "" are returned as they are. Only a lower-case first character changes:
			// "abc" gives "Abc", while "Abc" and "1bc" come back as the same object.
			if (s==null||s.length()<=0) return s;
			char c=s.charAt(0);
			if (!Character.isLowerCase(c)) return s;
			c=Character.toUpperCase(c);
			return c+s.substring(1);
		}

		/**
		 * Makes the first character lowercase.
		 * @param s string to convert
		 * @return converted
		 */
		public static String lcase1st(String s)
		{
			// The mirror of ucase1st: "Abc" gives "abc", while "abc" and "1bc" are returned
			// unchanged.
			if (s==null||s.length()<=0) return s;
			char c=s.charAt(0);
			if (!Character.isUpperCase(c)) return s;
			c=Character.toLowerCase(c);
			return c+s.substring(1);
		}

		/**
		 * @param mathExpression expression to evaluate
		 * @return expression value
		 */
		public static Object evaluateExpression(String mathExpression) throws JException
		{return JavaCodeBase.evaluateExpression(mathExpression);}

		/**
		 * @param v number to represent
		 * @param format format pattern
		 * @return string representation of the number
		 */
		public static String formatNumber(double v, String format)
		{return JavaCodeBase.formatNumber(v,format);}

		public static String formatString(String s, int length)
		{
			return JavaCodeBase.formatString(s,length);
		}

		public static String formatString(String s, int length, boolean rightAlign)
		{
			return JavaCodeBase.formatString(s,length,rightAlign);
		}

		public static String formatString(String s, int length, boolean rightAlign, char padChar)
		{
			return JavaCodeBase.formatString(s,length,rightAlign,padChar);
		}

		public static Color getColorFromPaint(Paint p) throws JException
		{return JavaCodeBase.getColorFromPaint(p);}

		public static Font getFontTemplate(int id)
		throws JException {return JavaCodeBase.getFontTemplate(id);}

		public static Font getFontTemplate(String name)
		throws JException {return JavaCodeBase.getFontTemplate(name);}

		public static BasicStroke getOutlineStrokeTemplate(int id)
		throws JException {return JavaCodeBase.getOutlineStrokeTemplate(id);}

		public static BasicStroke getOutlineStrokeTemplate(String name)
		throws JException {return JavaCodeBase.getOutlineStrokeTemplate(name);}

		/**
		 * Returns a polar gradient paint
		 */
		public static Paint getPolarGradientPaint(
				float x1,float y1,Color color1,
				float x2,float y2,Color color2,
				float propA,boolean symmetricalPolar,boolean cyclicPolar,
				float angle,float propR,boolean cyclicRadial,
				float scaleX,float scaleY)
		{
			return JavaCodeBase.getPolarGradientPaint(
					x1,y1,color1,x2,y2,color2,
					propA,symmetricalPolar,cyclicPolar,
					angle,propR,cyclicRadial,scaleX,scaleY);
		}

		public static Paint changeGradientPaint(Paint p, Point2D p1, Color c1, Point2D p2, Color c2)
		{return JavaCodeBase.changeGradientPaint(p,p1,c1,p2,c2);}

		public static Paint getPaintTemplate(String name)
		throws JException {return JavaCodeBase.getPaintTemplate(name);}

		public static Paint getPaintTemplate(int id)
		throws JException {return JavaCodeBase.getPaintTemplate(id);}

		/**
		 * Replaces the {variables} in envString.
		 *
		 * @param envString The string to convert
		 * @param defaults additional variable values
		 * @param exceptionOnMissingVar if true throws an exception on missing variable
		 *
		 * @return the converted string
		 */
		public static String convertEnvString(String envString,Dictionary defaults, boolean exceptionOnMissingVar)
		throws JException {return JavaCodeBase.convertEnvString(envString,defaults,exceptionOnMissingVar);}

		/**
		 * @param varName name of the variable
		 * @return the variable value
		 */
		public static String getEnv(String varName)
		{return JavaCodeBase.getEnv(varName);}

		/**
		 * @param varName name of the variable
		 * @param defVal default value
		 * @return the variable value
		 */
		public static String getStringVar(String varName,String defVal)
		throws JException {return JavaCodeBase.getStringVar(varName,defVal);}

		/**
		 * @param emailAddress email to check
		 * @return true if the address is valid
		 */
		public static boolean isEmailAddressValid(String emailAddress)
		{return JavaCodeBase.isEmailAddressValid(emailAddress);}

		/**
		 * @param smtpServer smtp server
		 * @param from sender
		 * @param to recipients
		 * @param cc carbon copy recipients
		 * @param bcc blind carbon copy recipients
		 * @param subject email subject
		 * @param body email body
		 *
		 * @throws JException if error sending mail
		 */
		public static void sendMail(String smtpServer, String from, String to, String cc, String bcc,
			String subject, String body)
		throws JException{JavaCodeBase.sendMail(smtpServer,from,to,cc,bcc,subject,body);}

		/**
		 * Sends an email and returns {@link EmailToSend} to follow its status.
		 */
		public static EmailToSend sendAndReturnEmail(
				String smtpServer,
				String from, String to, String cc, String bcc,
			String subject, String body, boolean isHtml, Properties customHeaders, long expireTime)
		throws JException {return JavaCodeBase.sendAndReturnEmail(smtpServer,from,to,cc,bcc,subject,body,isHtml,customHeaders,expireTime);}

		public static void setDefaultMailServer(String smtpServerAndPort)
		throws JException{JavaCodeBase.setDefaultMailServer(smtpServerAndPort);}

		public static void setDefaultMailServer(String smtpServer, int port)
		throws JException{JavaCodeBase.setDefaultMailServer(smtpServer,port);}

		public static void setMailSendGroupsLocked(boolean locked) throws JException
		{JavaCodeBase.setMailSendGroupsLocked(locked);}

		public static boolean isMailSendLocked()
		throws JException {return JavaCodeBase.isMailSendLocked();}

		public static void setGeoLocation(double latidude, double longitude)
		throws JException {JavaCodeBase.setGeoLocation(latidude,longitude);}

		public static Point2D getGeoLocation()
		throws JException {return JavaCodeBase.getGeoLocation();}

		/**
		 * @return the scheduler running in the shared domain
		 */
		public static SchedulerInterface getSharedScheduler()
		throws JException {return JavaCodeBase.getSharedScheduler();}

		/**
		 * @return the scheduler running in the user domain
		 */
		public static SchedulerInterface getUserScheduler()
		throws JException {return JavaCodeBase.getUserScheduler();}
	}

	/**
	 * A filter for historical event entries.
	 */
	public static abstract class HistEventFilter
	{
		public abstract boolean match(HistoricalData.HistoricalDataEntry e);
		/**
		 * The base filter refuses both accessors; filters that support signal entries must
		 * override the getter and the setter.
		 */
		public boolean getIncludeSignalEntries() {throw new UnsupportedOperationException("Only for alarm event filters");}
		public void setIncludeSignalEntries(boolean includeSignalEntries) {throw new UnsupportedOperationException("Only for alarm event filters");}
		public abstract String getDescription();

		/**
		 * @param filters filters to combine
		 * @return a filter combining the passed filters
		 */
		public static HistEventFilter makeFilter(final HistEventFilter[] filters)
		{return HistoricalData.HistEventFilterUtility.makeFilter(filters);}

		/**
		 * Decodes a rule string into a {@link HistEventFilter}
		 *
		 * @param ruleString rule string to be decoded
		 *
		 * @return the decoded filter
		 */
		public static HistEventFilter decodeFilter(String ruleString)
		{
			return HistoricalData.HistEventFilterUtility.decodeFilter(ruleString);
		}

		/**
		 * Rules for alarm event filters
		 */
		public static class Alarms
		{
			public static HistEventFilter makeAlarmFilter(Rule[] rules)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.makeAlarmFilter(rules);
			}

			public static Rule ruleOnAcknowledge()
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnAcknowledge();
			}

			public static Rule ruleOnActive()
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnActive();
			}

			public static Rule ruleOnSignal()
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnSignal();
			}

			public static Rule ruleOnGroup(final AlarmGroupRef[] groupRefAr, boolean parentAlso, boolean childrenAlso)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnGroup(groupRefAr, parentAlso, childrenAlso);
			}

			public static Rule ruleOnNormal()
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnNormal();
			}

			public static Rule ruleOnPriority(int maxPriority)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnPriority(maxPriority);
			}

			public static Rule ruleOnTag(final TagRef[] tagRefAr)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnTag(tagRefAr);
			}

			public static Rule ruleOnTagId(final String[] uniqueTagIdAr)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnTagId(uniqueTagIdAr);
			}

			public static Rule ruleOnType(String type, boolean exact)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnType(type, exact);
			}

			public static Rule ruleOnUsername(String username)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnUsername(username);
			}

			public static Rule ruleOnComment(String commentText)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnComment(commentText);
			}

			public static Rule ruleOnDescription(String descriptionText)
			{
				return HistoricalData.HistEventFilterUtility.Alarms.ruleOnDescription(descriptionText);
			}
		}

		/**
		 * Rules for security event filters
		 */
		public static class SecurityEvents
		{
			public static HistEventFilter makeSecurityFilter(Rule[] rules)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.makeSecurityFilter(rules);
			}

			public static Rule ruleOnGroup(SecurityGroupRef[] groupRefAr, boolean parentAlso, boolean childrenAlso)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnGroup(groupRefAr, parentAlso, childrenAlso);
			}

			public static Rule ruleOnAlarmGroup(AlarmGroupRef[] groupRefAr, boolean parentAlso, boolean childrenAlso)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnAlarmGroup(groupRefAr, parentAlso, childrenAlso);
			}

			public static Rule ruleOnGroupMix(Object[] groupRefAr, boolean parentAlso, boolean childrenAlso)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnGroupMix(groupRefAr, parentAlso, childrenAlso);
			}

			public static Rule ruleOnPriority(int maxPriority)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnPriority(maxPriority);
			}

			public static Rule ruleOnHostname(String hostname)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnHostname(hostname);
			}

			public static Rule ruleOnMessageText(String messageText)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnMessageText(messageText);
			}

			public static Rule ruleOnEventId(String eventId)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnEventId(eventId);
			}

			public static Rule ruleOnState(String state)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnState(state);
			}

			public static Rule ruleOnUsername(String username)
			{
				return HistoricalData.HistEventFilterUtility.SecurityEvents.ruleOnUsername(username);
			}
		}

		/**
		 * Wrapper whose toString() returns the filter description, for use
		 * in list components and other UI elements.
		 */
		public static class FilterDescriptionWrapper
		{
			private final HistEventFilter wrappedFilter;

			public FilterDescriptionWrapper(HistEventFilter filter)
			{
				this.wrappedFilter = filter;
			}

			public HistEventFilter getFilter()
			{
				return wrappedFilter;
			}

			@Override
			public String toString()
			{
				try {
					return wrappedFilter.getDescription();
				} catch (Throwable e)
				{
					// Never throws: a failing getDescription() shows as "#err:" plus the message,
					// so a list that displays the filter still renders.
					return "#err:"+e.getMessage();
				}
			}
		}

		/**
		 * A historical event table model fed by the historian for the current time range and event filter.
		 */
		public static class HistoricalEventTableModel
		extends HistoricalData.HistorianEventsRequesterBase
		implements TableModel
		{
			/** current data set **/
			private HistoricalData.HistoricalDataSet dataSet=null;

			/** id of the filter the data is fetched for **/
			private String filterTagId=null;
			private String[] tagId;

			/**
			 * Extends the current data set to the current time range; if not possible it is recreated.
			 */
			private void _updateDataSet()
			{
				HistoricalData.HistoricalDataSet _dataSet=dataSet;
				if (_dataSet!=null)
					try{_dataSet.addTimeInterval(getStartTime(),getEndTime());}
					catch (HistoricalData.HistDataException e)
					{
						debug("can't update current dataset: "+e.getMessage());
						updateOrRecreateDataSet();
					}
				// Every run queues the next one with the slow timing, so refreshes repeat until
				// stopRequests() sets stop.
				makeUpdatePending(false);
			}
			private class UpdateDataSetRunnable implements Runnable,Pendings.MT
			{
				boolean stop=false;

				@Override
				public void run()
				{
					// stop is read under the model's lock, the same lock stopRequests() and
					// startRequests() take.
					synchronized (HistoricalEventTableModel.this) {
						if (stop) return;
					}
					_updateDataSet();
				}
			}
			private final UpdateDataSetRunnable updateDataSetRunnable=new UpdateDataSetRunnable();
			private boolean waitingHistoricalData;

			@Override
			protected void finalize() throws Throwable
			{
				// A model that is collected without losing its last listener would keep its
				// refresh queued; this stops it.
				stopRequests();
				super.finalize();
			}

			private synchronized void stopRequests()
			{
				updateDataSetRunnable.stop=true;
			}
			private synchronized void startRequests()
			{
				updateDataSetRunnable.stop=false;
				makeUpdatePending(true);
			}

			/**
			 * @return true while historical data is being requested
			 */
			public boolean isWaitingHistoricalData() {return waitingHistoricalData;}

			/**
			 * An immediate refresh uses 500 and 10000 ms, the periodic one 10 s and 60 s.
			 */
			private void makeUpdatePending(boolean now) {
				if (now) Pendings.addAction(updateDataSetRunnable,500,10000,true);
				else Pendings.addAction(updateDataSetRunnable,10*1000,60*1000,true);
			}

			public HistoricalEventTableModel()
			{
				makeUpdatePending(false);
			}

			public long getStartTime() {return fromTime;}
			public long getEndTime() {return toTime;}
			@Override public boolean setTimeRange(long startTime,long endTime)
			{
				HistoricalData.HistorianDataList hdl0;
				boolean ret;
				synchronized (this) {
					hdl0=hdl;
					ret=super.setTimeRange(startTime,endTime);
					// With a data list already linked, the call waits for any notification in
					// progress on the event dispatch thread before the data set is touched.
					if (hdl0!=null) waitIfNotifyingInEDT();
				}
				// The data set is updated outside the model's lock, and only when a data list had
				// already been linked.
				if (hdl0!=null) updateOrRecreateDataSet();
				return ret;
			}

			public void setEventFilter(HistEventFilter filter)
			{
				// The filter's toString() is used as the historian tag id, so filters with the
				// same text count as the same filter and the call returns without fetching again.
				String newTagId=filter.toString();
				if (Utility.compare(newTagId,filterTagId)==0) return;
				HistoricalData.HistorianDataList hdl0;
				synchronized (this) {
					hdl0=hdl;
					if (hdl0==null) {filterTagId=newTagId;dataSet=createHistoricalDataSet();return;}
				}
				// With a data list linked, its lock is taken before the model's. Other code that
				// locks both must use this order so the two cannot deadlock.
				synchronized (hdl0) {
					synchronized (this) {
						filterTagId=newTagId;dataSet=createHistoricalDataSet();
					}
				}
			}

			private final Object updateOrRecreateDataSetSync=new Object();
			/**
			 * Updates the current dataset to the current time interval set by {@link #setTimeRange},
			 * or creates a new one if that's not possible.
			 */
			private void updateOrRecreateDataSet()
			{
				synchronized (updateOrRecreateDataSetSync)
				{
					// A data set fetched for another tag id is never extended; it is replaced
					// below.
					if (dataSet!=null && dataSet.matchTagId(tagId))
					{
						// A range inside the interval already fetched needs no request and does
						// not reschedule the refresh.
						if (getStartTime()>=dataSet.getStartTime() && getEndTime()<=dataSet.getEndTime()) return; //contained
						try
						{
							getStartTime();getEndTime();
							dataSet.addTimeInterval(getStartTime(),getEndTime());
							makeUpdatePending(false);
							return;
						}
						catch (HistoricalData.HistDataException e) {debug("can't add time interval to current dataset: "+e.getMessage());}
					}
					// Reached when there is no data set, the tag id has changed, or extending
					// failed.
					dataSet=createHistoricalDataSet();
				}
			}

			private HistoricalData.HistoricalDataSet createHistoricalDataSet()
			{
				// Without a filter there is nothing to fetch, and the data set becomes null.
				if (filterTagId==null) return null;
				tagId=new String[]{filterTagId};
				HistoricalData.HistoricalDataSet ds;
				try {
					// isWaitingHistoricalData() is true only during the fetch; the finally block
					// clears it even when the fetch throws.
					waitingHistoricalData = true;
					ds= HistoricalData.getHistorianDataFor(tagId, getStartTime(), getEndTime(), 0L);
					linkTo(ds.getHistorianDataList(filterTagId));
					return ds;
				} finally {
					waitingHistoricalData = false;
				}
			}

			@Override
			public void removeTableModelListener(TableModelListener l)
			{
				super.removeTableModelListener(l);
				// The periodic refresh runs only while the table has listeners. Removing the last
				// one stops it, and every addition restarts it with a quick refresh.
				if (getTableModelListeners().length==0) stopRequests();
			}
			@Override
			public void addTableModelListener(TableModelListener l)
			{
				super.addTableModelListener(l);
				if (getTableModelListeners().length>0) startRequests();
			}
		}

		/**
		 * A rule used to build filters.
		 */
		public interface Rule
		{
			/**
			 * @return a description for the rule
			 */
			String getDescription();
		}
	}

	/**
	 * Exposes a historical data set as a table and writes it as delimited text. The columns are
	 * the optional ms time, then the optional date/time text, then the value columns of the
	 * underlying table; see translateColumn.
	 */
	public static class HistDataFormatter implements TableModel
	{
		protected final boolean hasColumnNames;
		protected final boolean hasUM;
		protected final boolean umOnSecondRow;
		protected final boolean msDateTime;
		protected final boolean stringDateTime;

		private String fieldSeparator="\t";
		private String recordSeparator="\n";
		private NumberFormat numberFormat=null;
		private DateFormat dateFormat;
		private final HistoricalData.HistoricalDataSet hds;
		private final HistoricalData.HistoricalDataSet.DataTableModel data;

		public HistDataFormatter(Object historicalData, long startTime, long endTime, int[] dataType, boolean hasColumnNames, boolean hasUM, boolean umOnSecondRow,boolean msDateTime,boolean stringDateTime)
		{
			// Accepts either a data set provider or a data set; any other object fails here with
			// ClassCastException.
			hds=historicalData instanceof HistoricalData.HistoricalDataSetProvider ?
					((HistoricalData.HistoricalDataSetProvider)historicalData).getHistoricalDataSet() :
					(HistoricalData.HistoricalDataSet)historicalData;
			data=hds.new DataTableModel(startTime, endTime, dataType);
			this.hasColumnNames = hasColumnNames;
			this.hasUM = hasUM;
			this.umOnSecondRow=umOnSecondRow;
			this.msDateTime=msDateTime;
			this.stringDateTime=stringDateTime;
		}

		/**
		 * Number and date formats can be overridden by subclasses.
		 */
		protected NumberFormat getNumberFormat(){return new DecimalFormat("#0.##");}
		/**
		 * Both formats use the default locale. The number format "#0.##" keeps at most two
		 * decimals and no grouping: 3.14159 gives "3.14", 2.0 gives "2", 0.5 gives "0.5".
		 */
		protected DateFormat getDateTimeFormat(){return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);}

		public String getFieldSeparator() {return fieldSeparator;}
		public void setFieldSeparator(String fieldSeparator) {this.fieldSeparator=fieldSeparator;}
		/**
		 * @see #setRecordSeparator
		 */
		protected String getRecordSeparator() {return recordSeparator;}
		public void setRecordSeparator(String recordSeparator) {this.recordSeparator=recordSeparator;}


		private boolean firstField=true;
		private boolean firstRecord=true;
		private Writer writer;
		/**
		 * IOExceptions are wrapped in Error so the write methods need no throws clause;
		 * writeDataBaseTo unwraps them again.
		 */
		protected void output(String o) throws Error
		{
			try {writer.write(o);}
			catch (IOException e) {throw new Error(e);}
		}
		protected void endRecord()
		{
			output(getRecordSeparator());
			firstRecord=false;
			firstField=true;
		}

		protected void writeField(String value)
		{
			// The separator goes before every field except the first of a record, so records never
			// end with a separator.
			if (!firstField) output(getFieldSeparator());
			output(value);
			firstField=false;
		}

		protected int getFieldCount() {return getColumnCount();}
		private boolean isTimeField(int column) {
			if (msDateTime && stringDateTime) return column<=1;
			if (!msDateTime && !stringDateTime)return false;
			return column==0;
		}
		private boolean isStringTimeField(int column) {
			if (!isTimeField(column)) return false;
			return column==(msDateTime?1:0);
		}
		/**
		 * Maps a column of this table to a column of the underlying table, whose column 0 is the
		 * time. With both time columns diff is 1, so column 2 maps to 1; with one time column the
		 * indexes match; with none diff is -1, so column 0 maps to 1.
		 */
		protected int translateColumn(int column)
		{
			if (isTimeField(column))return 0;
			int diff=(msDateTime?1:0)+(stringDateTime?1:0)-1;
			return column-diff;
		}
		protected String getFieldName(int i) {return getColumnName(i);}

		public UM getUM(int field)
		{
			if (isTimeField(field)) return isStringTimeField(field)?null:UM.ms;
			return data.getUM(translateColumn(field));
		}

		/**
		 * With names and units on one row a header cell reads like "Time [ms]". With
		 * umOnSecondRow, or units without names, a separate row holds the units, with empty cells
		 * for columns that have none.
		 */
		protected void header()
		{
			if (hasColumnNames)
			{
				for (int i=0;i<getFieldCount();i++)
				{
					UM um=hasUM&&!umOnSecondRow?getUM(i):null;
					writeField(um!=null?getFieldName(i)+" ["+um+"]":getFieldName(i));
				}
				endRecord();
			}
			if (hasUM&& (umOnSecondRow||!hasColumnNames))
			{
				for (int i=0;i<getFieldCount();i++)
				{
					UM um=getUM(i);
					writeField(um!=null?um.toString():"");
				}
				endRecord();
			}
		}
		protected void footer(){}

		protected void writeMSTimeField(final int row,final long time) {writeField(time+"");}
		protected void writeEmptyField(final int row,int field,long time) {writeField("");}
		protected void writeDateTimeField(final int row,final long time)
		{
			// Formats are created on first use and kept, so an override is asked once per
			// formatter.
			if (dateFormat==null) dateFormat=getDateTimeFormat();
			writeField(dateFormat.format(new Date(time)));
		}
		protected void writeNumericField(final int row,int tagIndex,final long time,double value)
		{
			if (numberFormat==null) numberFormat=getNumberFormat();
			writeField(numberFormat.format(value));
		}
		protected void writeRecord(int row)
		{
			final long time=data.timeFromIndex(row);
			if (msDateTime) writeMSTimeField(row,time);
			if (stringDateTime) writeDateTimeField(row,time);
			// Value columns are indexed from 0 without the time column, hence the -1 on the count.
			// NaN values are written as empty fields.
			for (int fld=0,fldCount=data.getColumnCount()-1;fld<fldCount;fld++)
			{
				final double v=data.getValue(row, fld);
				if (Double.isNaN(v)){writeEmptyField(row,fld,time);}
				else writeNumericField(row,fld,time,v);
			}
			endRecord();
		}
		protected void writeDatabase()
		{
			header();
			for (int rowCount=getRowCount(),i=0;i<rowCount;i++) writeRecord(i);
			footer();
		}

		public String getOutput()
		{
			// After text has been produced into a StringWriter it is returned again without
			// rewriting; after writeDataBaseTo the next call starts a fresh StringWriter.
			if (writer instanceof StringWriter) return writer.toString();
			writer=new StringWriter();
			try {writeDatabase();return writer.toString();}
			catch (OutOfMemoryError e) {
				// On OutOfMemoryError the user sees an error box and the result is an empty
				// string.
				Graph.errMessageBox("Out of memory copying data");
			}
			return "";
		}
		/**
		 * @param out where data is written to
		 */
		public void writeDataBaseTo(Writer out) throws IOException {
			// Output goes straight to out: fields and separators are written as they are produced.
			writer=out;
			try {writeDatabase();}
			catch (Error e) {if (e.getCause() instanceof IOException) throw (IOException) e.getCause(); throw e;}
		}

		@Override
		public Class getColumnClass(int i)
		{
			if (isTimeField(i)) return isStringTimeField(i)?Date.class:Long.class;
			return data.getColumnClass(translateColumn(i));
		}
		@Override
		public String getColumnName(int i)
		{
			if (isTimeField(i)) return isStringTimeField(i)?"Date/time":"Time";
			return data.getColumnName(translateColumn(i));
		}
		@Override
		public int getColumnCount() {return data.getColumnCount()-1+(msDateTime?1:0)+(stringDateTime?1:0);}
		@Override
		public int getRowCount() {return data.getRowCount();}
		@Override
		public Object getValueAt(int row, int column)
		{
			if (isStringTimeField(column)) return new Date(data.getTime(row));
			return data.getValueAt(row,translateColumn(column));
		}
		@Override
		public void addTableModelListener(TableModelListener l) {data.addTableModelListener(l);}
		@Override
		public boolean isCellEditable(int row,int column) {return false;}
		@Override
		public void removeTableModelListener(TableModelListener l) {data.removeTableModelListener(l);}
		@Override
		public void setValueAt(Object value, int row, int column) {}
	}

	public interface AlarmEvent extends EventCollector.Event
	{
		enum EventType {ACTIVE,NORMAL,ACKNOWLEDGE};
		byte getPriority();
		EventType getEventType();
		Date getActivationDate();
		Date getLastChangeDate();
		AlarmRef getAlarmRef();
		UserInfo getUserInfo();
		String getAlarmUniqueId();
		boolean isAlarmActive();
		boolean isAlarmToAck();
		String format(String pattern);
	}

	/**
	 * Base class for sending alarm events by email.<br>
	 * Subclasses decide which events are to be sent.
	 */
	abstract public static class CustomAlarmEmailSenderBase implements AlarmEventListener
	{
		protected final AFLogger logger;
		protected final ArrayList<AlarmEvent>eventToSend=new ArrayList<>();
		protected final ArrayList<String>emailRecipients=new ArrayList<>();
		protected final String emailSenderId;
		protected final String loggerPrefix;
		/** when an alarm returns to normal, its queued events are removed */
		protected boolean removeReturnedToNormal;
		/** when an alarm is acknowledged, its queued events are removed */
		protected boolean removeAcknowledged;

		/**
		 * Creates an email sender that stops listening when exiting from runtime, with its own logger
		 *
		 * @param emailSenderId e-mail sender id
		 * @param loggerPrefix prefix of the logger
		 */
		protected CustomAlarmEmailSenderBase(String emailSenderId,String loggerPrefix)
		{
			this.emailSenderId=emailSenderId;this.loggerPrefix=loggerPrefix;logger=new AFLogger("JSup."+emailSenderId,loggerPrefix);
			// The sender stops listening when the runtime exits; it starts listening only after
			// startListeningAlarms().
			JSupUtility.addRuntimeStartStopListener(new RuntimeStartStopListener.Adapter() {@Override public void aboutToExitFromRuntime() {stopListeningAlarms();}});
		}
		public void startListeningAlarms() {JSupUtility.addAlarmEventListener(this);}
		public void stopListeningAlarms() {JSupUtility.removeAlarmEventListener(this);}

		/** min ms before sending the mail after an event is queued */
		protected	int minMsToSend=60000;
		/** max ms before sending the mail after an event is queued */
		protected 	int maxMsToSend=5*60000;
		public 	void addEmailRecipients(String email) {emailRecipients.add(email);}
		public 	void setMinMsToSend(int minTime) {this.minMsToSend=minTime;}
		public 	int getMinMsToSend() {return minMsToSend;}
		public 	void setMaxMsToSend(int maxTime) {this.maxMsToSend=maxTime;}
		public 	int getMaxMsToSend() {return maxMsToSend;}

		protected String eventFormat="%14$s %15$s %6$20s %4$11s %5$2d %7$20s %8$s %13$s";
		public void setEventFormat(String eventFormat) {this.eventFormat=eventFormat;}
		public String getEventFormat() {return eventFormat;}

		protected String emailSubject=Locales.string("Alarm notification##it=Segnalazione allarmi");
		public void setEmailSubject(String emailSubject) {this.emailSubject=emailSubject;}
		public String getEmailSubject() {return emailSubject;}

		protected String emailSender="noreply@alarm-sender.example";
		public void setEmailSender(String emailSender) {this.emailSender=emailSender;}
		public String getEmailSender() {return emailSender;}

		protected String emailPrefix=Locales.string("Alarm list:\n\n##it=Elenco allarmi:\n\n");
		public void setEmailPrefix(String emailPrefix) {this.emailPrefix=emailPrefix;}
		public String getEmailPrefix() {return emailPrefix;}

		protected String emailSuffix=Locales.string("\n\nDo not reply this email.##it=\n\nNon rispondere a questa email");
		public void setEmailSuffix(String emailSuffix) {this.emailSuffix=emailSuffix;}
		public String getEmailSuffix() {return emailSuffix;}

		protected int emailExpireMin=60;
		public void setEmailExpireMin(int expireMinutes) {this.emailExpireMin=expireMinutes;}
		public int getEmailExpireMin() {return emailExpireMin;}

		/**
		 * The null defaults are passed as they are to SendMail; subclasses override these to set
		 * server, copies and headers.
		 */
		protected String getSMTPServer() {return null;}
		protected String getCC() {return null;}
		protected String getBCC() {return null;}

		protected Properties getCustomHeaders() {return null;}


		/**
		 * Sends every queued event in one mail, one formatted line per event between the prefix
		 * and the suffix.
		 */
		protected void sendEmail()
		{
			// Without recipients nothing is sent and the queue is kept.
			if (emailRecipients.isEmpty()) return;
			StringBuilder s=new StringBuilder();
			s.append(getEmailPrefix());
			// The lock is held through the whole SMTP send, so alarmEventOccurred() on other
			// threads waits until the send finishes.
			synchronized (this) {
				if (eventToSend.isEmpty()) return;
				for (AlarmEvent ae:eventToSend) s.append(ae.format(eventFormat)).append("\n");
				s.append(getEmailSuffix());
				try
				{
					// The expiry is converted to ms in long arithmetic: 60 minutes give 3,600,000
					// ms. In int, any value above 35,791 minutes would overflow.
					SendMail.sendMail(getSMTPServer(), getEmailSender(),
							Tools.packArrayAsString(emailRecipients, ","),
							getCC(), getBCC(), getEmailSubject(), s.toString(), false,
							getCustomHeaders(), (long) getEmailExpireMin() * 60000);
					// The queue is cleared only after a successful send. On MessagingException the
					// events stay queued and a new send is scheduled, so the next mail repeats
					// them together with any new ones.
					eventToSend.clear();
				} catch (MessagingException e)
				{
					logger.log(Level.WARNING,"Can't send email @_@_@"+s.toString(),e);
					scheduleEmailSend();
				}
			}
		}
		private final Runnable sendEmailRunnable=new Runnable() {@Override public void run() {sendEmail();}};
		protected void scheduleEmailSend() {Pendings.addAction(sendEmailRunnable, minMsToSend,maxMsToSend,true);}
		protected void cancelScheduledEmailSend() {Pendings.deleteAction(sendEmailRunnable, true);}
		/**
		 * Evaluated inside {@link #alarmEventOccurred(AlarmEvent)}, while holding this object's lock
		 * @param alarmEvent the event
		 * @return true if the event must be sent
		 */
		protected abstract boolean isEventToSend(AlarmEvent alarmEvent);

		@Override public synchronized void alarmEventOccurred(AlarmEvent alarmEvent)
		{
			// With removeReturnedToNormal set, a NORMAL event drops every queued event of the same
			// alarm and is never queued itself. With the flag off it goes through isEventToSend
			// like any other event.
			if (removeReturnedToNormal && alarmEvent.getEventType()== AlarmEvent.EventType.NORMAL)
			{
				String id=alarmEvent.getAlarmUniqueId();
				for (Iterator<AlarmEvent> iter = eventToSend.iterator();iter.hasNext(); )
				{
					AlarmEvent e=iter.next();
					if (e.getAlarmUniqueId().equals(id)) {
						logger.log(Level.INFO,"Removed event for alarm that has returned to normal: "+e);
						iter.remove();
					}
				}
				return;
			}

			// Same rule for ACKNOWLEDGE events when removeAcknowledged is set.
			if (removeAcknowledged && alarmEvent.getEventType()== AlarmEvent.EventType.ACKNOWLEDGE)
			{
				String id=alarmEvent.getAlarmUniqueId();
				for (Iterator<AlarmEvent> iter = eventToSend.iterator();iter.hasNext(); )
				{
					AlarmEvent e=iter.next();
					if (e.getAlarmUniqueId().equals(id)) {
						logger.log(Level.INFO,"Removed event for alarm that has be acknowledged: "+e);
						iter.remove();
					}
				}
				return;
			}

			if (!isEventToSend(alarmEvent)) return;
			logger.log(Level.INFO,"Added event: "+alarmEvent);
			eventToSend.add(alarmEvent);
			// Every accepted event schedules the send, within minMsToSend and maxMsToSend.
			scheduleEmailSend();
		}
	}

	public interface CustomAlarm
	{
		/**
		 * @return the alarm identifier
		 */
		String getAlarmSuffix();
		/**
		 * @return the alarm description
		 */
		String getAlarmDescription();
		/**
		 * @return true if the alarm is active
		 */
		boolean isAlarmActive();

		void addAlarmListener(CustomAlarmListener cal);
		void removeAlarmListener(CustomAlarmListener cal);

		void tagChanged(Object tag);
		void init(Object tag);

		abstract static class Base implements CustomAlarm
		{
			/**
			 * Holds a single listener: adding replaces the previous one, and removing works only
			 * for the one currently held.
			 */
			protected CustomAlarmListener listener;
			@Override
			public void addAlarmListener(CustomAlarmListener cal)
			{
				listener = cal;
			}
			@Override
			public void removeAlarmListener(CustomAlarmListener cal)
			{
				if (listener==cal) listener=null;
			}
			private void fireAlarmChanged()
			{
				CustomAlarmListener l=listener;
				if (l!=null) l.customAlarmChanged(this);
			}
			private boolean active;
			/**
			 * Listeners hear only real changes, and they are called while this object's monitor is
			 * held.
			 */
			protected synchronized void setAlarmState(boolean active)
			{
				if (active==this.active) return;
				this.active=active;
				fireAlarmChanged();
			}
		}
	}

	public interface CustomAlarmListener extends EventListener
	{
		void customAlarmChanged(CustomAlarm customAlarm);
	}

	public interface ValueQuality
	{
		ValueQuality.Q getValueQuality() throws JException;
		void setValueQuality(ValueQuality.Q quality) throws UnsupportedOperationException,JException;


		/**
		 * A modifiable value quality
		 */
		class VQVariable implements ValueQuality
		{
			private ValueQuality.Q q;
			/**
			 * A new variable quality starts as GOOD.
			 */
			public VQVariable() {q= ValueQuality.Q.GOOD;}
			public VQVariable(ValueQuality.Q quality) {q=quality;}

			@Override
			public ValueQuality.Q getValueQuality() throws JException
			{
				return q;
			}
			@Override
			public void setValueQuality(ValueQuality.Q quality) throws UnsupportedOperationException, JException
			{
				q=quality;
			}
		}
		/**
		 * A constant value quality
		 */
		class VQConstant implements ValueQuality
		{
			private final ValueQuality.Q q;
			public VQConstant(ValueQuality.Q quality) {q=quality;}

			@Override
			public ValueQuality.Q getValueQuality() throws JException
			{
				return q;
			}
			@Override
			public void setValueQuality(ValueQuality.Q quality) throws UnsupportedOperationException, JException
			{
				// A constant quality cannot be changed; callers that may receive one must expect
				// this exception.
				throw new UnsupportedOperationException("Not supported");
			}
		}

		/**
		 * Value quality codes; values from {@link #minGoodQValue} up are good.
		 */
		enum Q
		{
			/**
			 * BAD - cause is unknown.
			 **/
			UNKNOWN((byte)0x00,"Unknown","Unknown##it=Sconosciuta"),
			/**
			 * BAD - tag not found
			 */
			NOT_FOUND((byte)0x01,"NotFound","Tag not found##it=Tag non trovato"),
			/**
			 * BAD - configuration error
			 */
			CONFIG_ERROR((byte)0x05,"ConfigError","Configuration error##it=Errore di configurazione"),
			/**
			 * BAD - item not valid
			 */
			BAD_ITEM((byte)0x06,"BadItem","Bad item##it=Item non valido"),
			/**
			 * BAD - faulty sensor
			 */
			BAD_SENSOR((byte)0x09,"BadSensor","Faulty sensor##it=Sensore difettoso"),
			/**
			 * BAD - device failure
			 */
			DEVICE_FAILURE((byte)0x0C,"DeviceFailure","Device failure##it=Errore dispositivo"),
			/**
			 * BAD - communication failure
			 */
			COMM_FAILURE((byte)0x18,"CommFailure","Comunication failure##it=Errore di comunicazione"),
			/**
			 * BAD - conversion error
			 */
			CONVERSION_ERROR((byte)0x31,"ConversionError","Conversion error##it=Errore di conversione"),
			/**
			 * BAD - raw value is out of range
			 */
			OUT_OF_RANGE_RAW((byte)0x37,"OutOfRangeRaw","Raw value is out of range##it=Valore grezzo fuori scala"),
			/**
			 * BAD - timeout
			 */
			TIMEOUT((byte)0x59,"Timeout","Timeout##it=Tempo scaduto"),
			/**
			 * BAD - evaluation error
			 */
			EVALUATION_ERROR((byte)0x5B,"EvaluationError","Evaluation error##it=Errore di calcolo"),
			/**
			 * BAD - based on bad values
			 */
			BASED_ON_BAD_VALUES((byte)0x62,"BasedOnBadValues","Based on bad values##it=Basato su valori non validi"),
			/**
			 * BAD - write failed
			 */
			CANT_WRITE((byte)0x78,"CantWrite","Can't write##it=Scrittura non riuscita"),
			/**
			 * GOOD - a write is pending
			 */
			WRITE_PENDING((byte)0x7D,"WritePending","Write pending##it=Scrittura in corso"),
			/**
			 * GOOD - value is valid
			 */
			GOOD((byte)0x7F,"Good","Good##it=Valido");

			public final byte qValue;
			private final String name;
			private final String locDesc;
			private ImageIcon icon;

			/**
			 * 100 is 0x64. Of the codes above, CANT_WRITE (0x78, 120), WRITE_PENDING (0x7D, 125) and
			 * GOOD (0x7F, 127) reach it; every other constant is bad.
			 */
			public static final byte minGoodQValue =100;

			/**
			 * Returns null for a byte no constant uses, for example 0x02.
			 */
			public static Q forQValue(byte qValue)
			{return Util.qValueMap.get(qValue);}
			public static Q forName(String name)
			{return Util.qNameMap.get(name);}

			private Q(byte qValue,String name,String locDesc)
			{this.qValue=qValue;this.name=name;this.locDesc=locDesc;addIntoMaps();}
			/**
			 * The lookup maps are kept in Util because an enum constructor cannot use the enum's
			 * own static fields, which are not yet initialised while the constants are built. Util
			 * is a separate class and is initialised on its first use here.
			 */
			private void addIntoMaps()
			{
				Util.qValueMap.put(this.qValue,this);
				Util.qNameMap.put(this.name,this);
			}
			public byte getQValue() {return qValue;}
			public boolean isGood() {return qValue >= minGoodQValue;}
			public boolean isWriteRelatedStatus() {return this==WRITE_PENDING || this==CANT_WRITE;}
			public static boolean isWriteRelatedQValue(byte qv) {return qv==WRITE_PENDING.qValue || qv==CANT_WRITE.qValue;}
			/**
			 * True for every bad quality, CANT_WRITE (0x78) included, and false for WRITE_PENDING
			 * and GOOD.
			 */
			public boolean hasToBeWrittenToPersistence() {return  qValue < WRITE_PENDING.qValue;}
			@Override public String toString() {return name;}
			public String localDescription() {return Locales.string(locDesc);}
			public ImageIcon getIcon()
			{
				// no icon for qualities above CANT_WRITE
				if (qValue > CANT_WRITE.qValue) return null;
				// Loaded once per constant and then shared by every caller. If the image cannot be
				// loaded the generic error icon is used, and that fallback is cached too.
				if (icon==null)
					try {
						icon=UtilityJSup.getImageIcon("quality_"+name+".png");
					} catch (Throwable e) {
						icon=UtilityJSup.getImageIcon("quality_genericError.png");
					}
				return icon;
			}

			/**
			 * Example: Q.TIMEOUT.vqIf(late) is TIMEOUT when late is true and GOOD otherwise; the
			 * result is a VQConstant, so it cannot be changed.
			 */
			public ValueQuality vqIf(boolean test,ValueQuality.Q falseQuality) {
				return new VQConstant(test?this:falseQuality);
			}
			public ValueQuality vqIf(boolean test) {
				return this.vqIf(test,GOOD);
			}

		}

		class Util
		{
			private static final Map<Byte, Q> qValueMap=new HashMap<>();
			private static final Map<String, Q> qNameMap=new HashMap<>();
			/**
			 * @return the worst quality among the passed ones, {@link Q#GOOD} if none is worse
			 */
			public static Q getWorstQuality(ValueQuality... qs) {
				// A lower qValue is worse. GOOD (0x7F) is the highest code, so it is the starting
				// value and the result for an empty argument list. Qualities whose
				// getValueQuality() throws are skipped. Example: GOOD, TIMEOUT (0x59) and
				// COMM_FAILURE (0x18) give COMM_FAILURE.
				Q wq=Q.GOOD;
				for (ValueQuality q:qs) {
					try
					{
						Q qq=q.getValueQuality();
						if (qq.qValue<wq.qValue) wq=qq;
					}
					catch (JException e) {}
				}
				return wq;
			}
			public static Q getWorstQuality(Q... qs) {
				// Same rule on plain codes; a null element throws NullPointerException.
				Q wq=Q.GOOD;
				for (Q q:qs) if (q.qValue<wq.qValue) wq=q;
				return wq;
			}
		}
	}

	/**
	 * Interface implemented by IO hook creation objects.
	 */
	interface IOHookCodeCreatedInfo
	{
		/**
		 * @return reference to the tag on which ioHook was created
		 */
		TagRef getTagRef();
		/**
		 * @return item used to connect the tag to channel
		 */
		String getItem();

		boolean isReadOnly();
		boolean isWriteOnly();

		public interface B extends IOHookCodeCreatedInfo
		{
			boolean isReversed();

			/**
			 * Auxiliary class that simplifies the implementation of boolean interface.
			 */
			class Adapter extends IOHookCodeCreatedInfo_Adapter0 implements IOHookCodeCreatedInfo.B
			{
				private final boolean reversed;
				public Adapter(TagRef tagRef,String item,boolean readOnly,boolean writeOnly,boolean reversed) {super(tagRef,item,readOnly,writeOnly);this.reversed=reversed;}
				@Override public boolean isReversed() {return reversed;}
			}
		}

		public interface N extends IOHookCodeCreatedInfo
		{
			Number getMinRaw();
			Number getMaxRaw();
			boolean isSquareRoot();

			/**
			 * Auxiliary class that simplifies the implementation of numeric interface.
			 */
			class Adapter extends IOHookCodeCreatedInfo_Adapter0 implements IOHookCodeCreatedInfo.N
			{
				private final Number minRaw;
				private final Number maxRaw;
				private final boolean squareRoot;
				public Adapter(TagRef tagRef,String item,boolean readOnly,boolean writeOnly,Number minRaw,Number maxRaw,boolean squareRoot)
				{
					super(tagRef,item,readOnly,writeOnly);
					this.minRaw=minRaw;
					this.maxRaw=maxRaw;
					this.squareRoot=squareRoot;
				}
				@Override public Number getMinRaw() {return minRaw;}
				@Override public Number getMaxRaw() {return maxRaw;}
				@Override public boolean isSquareRoot() {return squareRoot;}
			}
		}

		public interface S extends IOHookCodeCreatedInfo
		{
			/**
			 * Auxiliary class that simplifies the implementation of string interface.
			 */
			class Adapter	extends IOHookCodeCreatedInfo_Adapter0 implements IOHookCodeCreatedInfo.S
			{
				public Adapter(TagRef tagRef,String item,boolean readOnly,boolean writeOnly) {super(tagRef,item,readOnly,writeOnly);}
			}
		}
	}
	abstract class IOHookCodeCreatedInfo_Adapter0 implements IOHookCodeCreatedInfo
	{
		private final TagRef tagRef;
		private final String item;
		private final boolean ro;
		private final boolean wo;
		protected IOHookCodeCreatedInfo_Adapter0(TagRef tagRef,String item,boolean readOnly,boolean writeOnly)
		{
			this.tagRef=tagRef;
			this.item=item;
			this.ro=readOnly;
			this.wo=writeOnly;
		}
		@Override public TagRef getTagRef() {return tagRef;}
		@Override public String getItem() {return item;}
		@Override public boolean isReadOnly() {return ro;}
		@Override public boolean isWriteOnly() {return wo;}
	}

	@SuppressWarnings("serial")
	public static class JInterrupted extends RuntimeException
	{
		public JInterrupted(String msg) {super(msg);}
		public JInterrupted() {super();}
	}

	@SuppressWarnings("serial")
	public static class JException extends Exception
	{
		public JException(String msg) {	super(msg);}
		public JException() {super();}
		public JException(String msg,Throwable cause)	{super(msg,cause);}
		public JException(Throwable cause) {super(cause);}

		public static class TagException extends JException
		{
			public TagException(String msg)	{super(msg);}
			public TagException(String msg,Throwable cause)	{super(msg,cause);}
		}
		@Override
		public String getMessage()
		{
			// An empty own message falls back to the cause's, so new JException(cause) and
			// wrappers built from getMessage() still report the cause's text.
			String retValue=super.getMessage();
			if (Tools.isEmpty(retValue) && getCause()!=null) return getCause().getMessage();
			return retValue;
		}
	}

	@SuppressWarnings("serial")
	public static class OutOfRuntimeException extends Exception
	{
		public OutOfRuntimeException(String msg) {super(msg);}
		public OutOfRuntimeException() {super();}
	}

	public interface UserLoginListener
	{
		/**
		 * @param userName logged username
		 */
		void userLoggedIn(String userName);
		/**
		 * @param message message describing the login failure
		 */
		void userLoginException(String message);
		public static class Adapter implements UserLoginListener
		{
			@Override public void userLoggedIn(String userName) {}
			@Override public void userLoginException(String message) {}
		}
	}

	public interface RuntimeStartStopListener extends EventListener
	{
		void aboutToSwitchToRuntime();
		void switchedToRuntime();
		void aboutToExitFromRuntime();
		void exitedFromRuntime();
		class Adapter implements RuntimeStartStopListener
		{
			@Override public void aboutToSwitchToRuntime() {}
			@Override public void switchedToRuntime() {}
			@Override public void aboutToExitFromRuntime() {}
			@Override public void exitedFromRuntime() {}
		}
	}

	/**
	 * A consumer that can throw a JException; exceptions are logged as warnings.
	 *
	 * @param <T> The type of the input to the consumer
	 */
	@FunctionalInterface
	public interface JavaCodeConsumer<T> extends Consumer<T>
	{
		void acceptThrows(T o) throws JException;
		@Override
		default void accept(T t)
		{
			// JException and RuntimeException are logged as warnings and swallowed; Errors still
			// propagate to the caller.
			try {acceptThrows(t);}
			catch (JException e) {JavaCodeBase.logWarning("Caught a JException in JavaCodeConsumer",e);}
			catch (RuntimeException e) {JavaCodeBase.logWarning("Caught an unhandled Exception in JavaCodeConsumer",e);}
		}
	}

	public interface CriticalSection
	{
		/**
		 * Releases the lock on the critical section
		 */
		void release() throws CriticalSectionException;
		boolean isTimedOut();
		boolean isGranted();
		void checkGranted() throws CriticalSectionException;

		class CriticalSectionException extends JException {
			public CriticalSectionException(String msg) {super(msg);}
			public CriticalSectionException(String msg,Throwable cause) {super(msg,cause);}
			/**
			 * The base class returns null for both, so the message below names "null" unless a
			 * subclass overrides them.
			 */
			public String getUserName() {return null;}
			public String getTerminalName() {return null;}
			public String getLocaleLockErrorMessage()
			{
				return Locales.string("The requested function is used by the user "+getUserName()+" on terminal "+getTerminalName()+
						"##it=La funzionalit\u00e0 richiesta \u00e8 utilizzata dall'utente "+getUserName()+" dal terminale "+getTerminalName());
			}
		}
	}

	public static interface Trend
	{
		String TAG_PROPERTY_DESC="trendDesc";//the tag property holding the trend description

		/**
		 * Pen display modes, used by addNewPen, getPenShowType and setPenShowType.
		 */
		int SHOW_MEAN=0;
		int SHOW_MIN=1;
		int SHOW_MAX=2;
		int SHOW_ALL=3;

		/**
		 * @return true if trend image is being redrawn
		 */
		boolean isRedrawingImage();

		TagRef getPenTag(int pen)
		throws JException;

		double getPenMin(int pen);

		double getPenMax(int pen);

		Color getPenColor(int pen);

		/**
		 * @param pen pen to get
		 * @return one of the SHOW_... constants
		 */
		int getPenShowType(int pen);

		/**
		 * Add a pen to the trend
		 *
		 * @param tag tag to show
		 * @param min minimum value of pen
		 * @param max maximum value of pen
		 * @param mode one of the SHOW_... constants
		 * @param color color of pen
		 *
		 * @return the added pen number
		 */
		int addNewPen(TagRef tag,double min,double max,int mode,Color color)
		throws JException;

		void removePen(int pen);

		/**
		 * Removes all pens showing the given tag
		 *
		 * @param tag tag whose pens are to be removed
		 *
		 * @return the number of removed pens
		 */
		int removePen(TagRef tag)
		throws JException;

		void resetPens();

		void setPenColor(int pen,Color color);

		void setPenMin(int pen,double min);

		void setPenMax(int pen,double max);

		void setPenMinMax(int pen,double min,double max);

		/**
		 * @param pen number of pen
		 * @param format one of SHOW_... constants
		 */
		void setPenShowType(int pen,int format);

		void setPenTag(int pen,TagRef tag)
		throws JException;

		void clearSyncroTableModel();

		TableModel getSyncroTableModel(boolean hasColumnNames,boolean hasUM,int timeMode, JTable table);

		void setMoreEventFilter(HistEventFilter filter);

		Set getAutoAlarmGroupRefs()
		throws JException;

		void setCustomEventFilter(HistEventFilter filter);

		/**
		 * @return the number of pens used in this trend
		 */
		int getPenCount();

		TableModel getPenConfigTableModel();

		String getPenConfig();
		void setPenConfig(String content);

		void loadPenConfig();
		void savePenConfig();

		int[] getHistDataType();

		/**
		 * Writes trend data to a writer as delimited fields, one record per time
		 */
		void writeTrendDataTo(Writer out, long startTime, long endTime,
			boolean columnNames, boolean um, boolean umOnSecondRow,
			boolean msDateTime, boolean stringDateTime,
			String fieldSeparator, String recordSeparator) throws IOException;

		HistDataFormatter getHistDataFormatter(long startTime, long endTime,
			boolean columnNames, boolean um, boolean umOnSecondRow,
			boolean msDateTime, boolean stringDateTime,
			String fieldSeparator, String recordSeparator);

		Map<String,Double> getStatistics(int penToInclude, long startTime, long endTime);

		/**
		 * Copy the trend data to clipboard
		 */
		void copyTrendData(long startTime, long endTime,
			boolean columnNames, boolean um, boolean umOnSecondRow,
			boolean msDateTime, boolean stringDateTime,
			String fieldSeparator, String recordSeparator);

		/**
		 * Save the trend data to the given file
		 */
		void saveTrendData(File f, long startTime, long endTime,
			boolean columnNames, boolean um, boolean umOnSecondRow,
			boolean msDateTime, boolean stringDateTime,
			String fieldSeparator, String recordSeparator)
		throws IOException;

		/**
		 * Trend vertical grid line information
		 */
		public class GridVLineInfo
		{
			public final long time;
			public final float x;
			public GridVLineInfo(long time, float x) {this.time=time;this.x=x;}
		}
	}

	@SuppressWarnings("serial")
	public static class JSupLimitedUserFileSistemView extends Tools.Files.LimitedUserFileSistemView
	{
		private final FileSystemView dfs=FileSystemView.getFileSystemView();
		protected final boolean hdOk;
		protected final boolean removableOk;
		protected final boolean networkOk;
		protected final boolean cdromOk;
		protected final boolean ramOk;
		public JSupLimitedUserFileSistemView(boolean hdOk,boolean removableOk, boolean networkOk, boolean cdromOk, boolean ramOk)
		{
			this.hdOk=hdOk;
			this.removableOk=removableOk;
			this.networkOk=networkOk;
			this.cdromOk=cdromOk;
			this.ramOk=ramOk;
		}
		@Override
		public File[] getRoots()
		{
			Vector<File> v=new Vector<>();
			// The default directory is always offered first, whatever the drive flags.
			v.add(dfs.getDefaultDirectory());
			File[] dfsRoots=File.listRoots();
			for (int i=0;i<dfsRoots.length;i++)
				if (isRootOk(dfsRoots[i])) v.add(dfsRoots[i]);
			addToSystemRoots(v);
			File[] fAr=new File[v.size()];
			v.toArray(fAr);
			return fAr;
		}
		public boolean isRootOk(File root)
		{
			// Drive types other than the listed ones are never offered.
			switch (UtilityJSup.getDriveType(root.getAbsolutePath()))
			{
				case 2: return removableOk;
				case 3: return hdOk;
				case 4: return networkOk;
				case 5: return cdromOk;
				case 6: return ramOk;
				default: return false;
			}
		}

		@Override
		public String getSystemDisplayName(File f)
		{
			String ret=super.getSystemDisplayName(f);
			if (Tools.isEmpty(ret))
			{
				String s=f.getAbsolutePath();
				// A root without a display name shows its path in parentheses without the trailing
				// backslash, for example "C:\" becomes "(C:)".
				if (s.endsWith("\\")) s=s.substring(0, s.length()-1);
				return "("+s+")";
			}
			return ret;
		}
	}

	/**
	 * Keeps the state of a button in the "buttonState" variable of a graphic object.<br>
	 * After a trigger the state stays {@link State#TRIGGERED} for the triggered timeout.
	 */
	abstract static public class ButtonState
	{
		public enum State
		{
			NORMAL,
			ENTERED,
			PRESSED,
			PRESSED_NOT_ARMED,
			TRIGGERED,
			TRIGGERED_BUT_EXITED
		}

		/**
		 * Time in ms the state stays {@link State#TRIGGERED} after a trigger.
		 */
		private int triggeredTimeout=500;

		protected void log(String msg) {}

		public void setTriggeredTimeout(int ms){triggeredTimeout=ms;}
		public int getTriggeredTimeout(){return triggeredTimeout;}

		/**
		 * @param state state
		 * @return paint to be drawn for the state
		 * @throws JException if can't get paint
		 */
		public abstract Paint getPaintForState(ButtonState.State state)
		throws JException;
		public Paint getPaint(GraphObjRef obj)
		{
			// A state whose paint cannot be obtained draws with a null paint.
			try {return getPaintForState(getState(obj));}
			catch (JException e) {return null;}
		}

		/**
		 * @param obj object to get the state of
		 * @return the state, {@link State#NORMAL} if not set
		 */
		public State getState(GraphObjRef obj)
		throws JException
		{
			// Unset or empty means NORMAL; a string that is not a State name makes valueOf throw
			// IllegalArgumentException.
			String stateStr=obj.getGraphObjStringVar("buttonState");
			return Tools.isEmpty(stateStr)?State.NORMAL:State.valueOf(stateStr);
		}
		/**
		 * @param obj object whose state is set
		 * @param state state to set, null for {@link State#NORMAL}
		 */
		public void setState(GraphObjRef obj,State state)
		{
			// A failed write is only printed; the caller cannot tell that it failed.
			if (state==null) state=State.NORMAL;
			try
			{obj.setVar("buttonState", state.toString());}
			catch (JException e) {e.printStackTrace();}
		}

		/**
		 * Marks a button as pressed.
		 * @param obj to set to PRESSED state
		 */
		public void pressed(GraphObjRef obj) throws JException
		{
			// Timeouts are queued under "buttonState" plus the object's hash code. Clearing that
			// queue means a new press cancels the pending return from TRIGGERED of an earlier
			// release.
			Pendings.clearQueue("buttonState"+obj.hashCode());
			State state=getState(obj);
			log("pressed: state="+state+"=>"+State.PRESSED);log(", gobj="+obj.hashCode()+"\n");
			setState(obj,State.PRESSED);
		}
		/**
		 * Marks a button as released.
		 *
		 * @param gobj the button
		 * @param wasArmed true if released while armed
		 * @return true if the button was triggered
		 */
		public boolean released(GraphObjRef gobj,boolean wasArmed) throws JException
		{
			boolean triggered=false;
			State state=getState(gobj);
			log("released: state="+state);
			if (state==null) log(", gobj="+gobj.hashCode());
			// Only releasing a pressed and armed button triggers it. The state then stays
			// TRIGGERED, or TRIGGERED_BUT_EXITED if the pointer leaves, for triggeredTimeout ms,
			// and afterwards becomes ENTERED or NORMAL. Any other release resets the button to
			// NORMAL.
			if (state==State.PRESSED && wasArmed)
			{
				triggered=true;
				state=State.TRIGGERED;
				Pendings.addAction(
				  new JSupRunnable()
				  {
					@Override public void jRun() throws JException
					{
					  State state=ButtonState.this.getState(gobj);
					  log("timeout: state="+state);
					  // A state changed in the meantime, for example by a new press, is written
					  // back unchanged.
					  if (state==State.TRIGGERED) state=State.ENTERED;
					  else if (state==State.TRIGGERED_BUT_EXITED) state=State.NORMAL;
					  log("=>"+state+"\n");
					  setState(gobj,state);
					}
				  }
				,triggeredTimeout,true,true,"buttonState"+gobj.hashCode());
			}
			else
				state=State.NORMAL;
			log("=>"+state+"\n");
			setState(gobj,state);
			return triggered;
		}
		/**
		 * Marks a button as entered.
		 */
		public void enter(GraphObjRef gobj) throws JException
		{
			State state=getState(gobj);
			log("enter: state="+state);
			// A pointer coming back restores the pressed or triggered state it left; any other
			// state becomes ENTERED.
			if (state==State.PRESSED_NOT_ARMED)
				state=State.PRESSED;
			else if (state==State.TRIGGERED_BUT_EXITED)
				state=State.TRIGGERED;
			else
				state=State.ENTERED;
			log("=>"+state+"\n");
			setState(gobj,state);
		}
		/**
		 * Marks a button as exited.
		 */
		public void exit(GraphObjRef gobj) throws JException
		{
			State state=getState(gobj);
			log("exit: state="+state);
			// NORMAL, PRESSED_NOT_ARMED and TRIGGERED_BUT_EXITED are written back unchanged.
			if (state==State.ENTERED)
				state=State.NORMAL;
			else if (state==State.PRESSED)
				state=State.PRESSED_NOT_ARMED;
			else if (state==State.TRIGGERED)
				state=State.TRIGGERED_BUT_EXITED;
			log("=>"+state+"\n");
			setState(gobj,state);
		}
	}

	public static class GPrintDocument extends DocumentoPerStampa
	{
		protected final BufferedImage objImage;
		protected final Sezione section;

		public GPrintDocument(GraphObjRef objToPrint, Paint bkg) throws JException
		{
			// A null background prints on white.
			if (bkg==null) bkg=Color.white;
			// The image is captured when the document is built, so later changes to the object are
			// not printed.
			try
			{
				objImage=objToPrint.getBufferedImage(bkg);
			}
			catch (JException e)
			{
				// The caller gets no object to dispose(), so the one-document slot is released here.
				dispose();
				throw e;
			}
			this.section=createSection();
		}
		@Override
		protected void componiDocumento() throws Eccezione
		{
			// The section is added before header, footer and image, which are placed inside it.
			add(section);
			defHeader();
			defFooter();
			printGraphObjImage();
		}
		protected Sezione createSection() {return new Sezione(true,new Insets(36,36,36,36),0,0,objImage.getWidth(),objImage.getHeight());}
		protected void defHeader() {}
		protected void defFooter() {}
		private void printGraphObjImage() throws DocumentoPerStampa.Eccezione
		{
			Icon icon=new ImageIcon(objImage);
			Main.log(Level.FINE,"icon.getIconWidth()="+icon.getIconWidth()+", icon.getIconHeight()="+icon.getIconHeight());
			newP().setAllineamento(0).add(icon);
		}
	}

	public static class AlarmStatistics extends AlarmStatisticsBase
	{
		protected final HistEventFilter.HistoricalEventTableModel tableModel;
		public AlarmStatistics(HistEventFilter.HistoricalEventTableModel tableModel)
		{
			this.tableModel=tableModel;
			setStartTime(tableModel.getStartTime());
			long et=tableModel.getEndTime();
			// An end time in the future is clamped to the current JSup time.
			if (et>Main.currentTimeMillis()) et=Main.currentTimeMillis();
			setEndTime(et);
		}
		@Override protected void addAlarmEventsInTimeOrder()
		{
			// Rows are read under the model's lock, the lock setEventFilter() holds while it
			// replaces the data set.
			synchronized (tableModel)
			{
				for (int i=0,c=tableModel.getRowCount();i<c;i++)
				{
					// Depends on getValueAt(row,-1) returning the row's sample; samples that are
					// not alarm samples are skipped.
					HistoricalData.EventHistorianDataSample eds=(HistoricalData.EventHistorianDataSample)tableModel.getValueAt(i,-1);
					if (eds instanceof HistoricalData.AlarmHistorianDataSample)
					{
						HistoricalData.AlarmHistorianDataSample ads=(HistoricalData.AlarmHistorianDataSample) eds;
						addAlarmEventInTimeOrder(ads);
					}
				}
			}
		}
	}

	/**
	 * An event that can be registered with the shared scheduler and fired with {@link #fireEvent()}.
	 */
	public interface EventForScheduler
	{
		String getEventId();
		String getLocDescription();

		/**
		 * Registers this event with the shared scheduler
		 */
		default void register() throws JException {JavaCodeBase.registerEventForSharedScheduler(this);}
		/**
		 * Fires this event in the shared scheduler
		 */
		default void fireEvent() throws JException {JavaCodeBase.fireEventInSharedScheduler(this);}

		/**
		 * Simplest implementation of {@link EventForScheduler}
		 */
		public class Simple implements EventForScheduler
		{
			private final String eventId;
			private final String locDesc;
			public Simple(String eventId, String locDesc)
			{
				this.eventId = eventId;
				this.locDesc = locDesc;
			}
			@Override public String getEventId() {return eventId;}
			@Override public String getLocDescription() {return locDesc;}
		}
	}

	/**
	 * A simple {@link TaskAnyRunnable} with fixed id, tree path and description.
	 */
	public static abstract class SimpleTaskAnyRunnable implements TaskAnyRunnable
	{
		private final String id;
		private final String[] treePath;
		private final String description;

		public SimpleTaskAnyRunnable(String id, String[] treePath, String description)
		{
			this.id=id;
			this.treePath=treePath;
			this.description=description;
		}
		public SimpleTaskAnyRunnable(String id, String slashSeparatedTreePath, String description)
		{
			// The path is split on '/' into the tree path levels.
			this(id,Tools.splitString(slashSeparatedTreePath,'/'),description);
		}
		@Override public String getId() {return id;}
		@Override public String[] getTreePath() {return treePath;}
		@Override public String getDescription() {return description;}
		/**
		 * Lists and trees that show the task display its description.
		 */
		@Override public String toString() {return getDescription();}

		public void register() throws JException {JavaCodeBase.registerSchedulableTask(this);}
	}

	/**
	 * An application file copied to a temporary file.
	 */
	public static abstract class ApplicationFileAsTempFile
	{
		private File tempFile;
		private final String applicationPath;

		protected ApplicationFileAsTempFile(File tempFile, String applicationPath)
		{
			this.tempFile=tempFile;
			this.applicationPath=applicationPath;
		}
		public synchronized File getTempFile() {return isValid()?tempFile:null;}
		public synchronized boolean delete()
		{
			if (tempFile==null) return true;
			boolean toRet=tempFile.delete();
			// The reference is kept only when the delete failed and the file still exists, so
			// delete() can be retried. With no file it returns true.
			if (toRet || !tempFile.isFile()) tempFile=null;
			return toRet;
		}
		public synchronized boolean isValid()
		{
			if (tempFile==null) return false;
			// The reference is dropped once the file is gone, so later calls return false and
			// getTempFile() returns null.
			if (!tempFile.isFile())
			{
				tempFile=null;
				return false;
			}
			return true;
		}
		public String getApplicationPath() {return applicationPath;}
	}

	public static class Infusion
	{
		/**
		 * Uses "RELEASE" as the action.
		 */
		public static void taskWrite(String prefixAndVID) throws JException
		{taskWrite(prefixAndVID,"RELEASE");}

		public static void taskWrite(String prefixAndVID, String action) throws JException
		{InfusionImportDefinition.infusionWrite(prefixAndVID,"TASK",action);}

		public static void buttonPressAndRelease(String prefixAndVID) throws JException
		{InfusionImportDefinition.infusionWrite(prefixAndVID,"BTN",null);}

		public static InvokeIntValue invokeIntMethod(String prefixAndVID, String interfaceName, String methodName, Object... args) throws JException
		{
			InvokeIntValue invoke=new InvokeIntValue();
			InfusionImportDefinition.invokeMethod(invoke,prefixAndVID,interfaceName,methodName,args);
			return invoke;
		}

		public static InvokeStringValue invokeStringMethod(String prefixAndVID, String interfaceName, String methodName, Object... args) throws JException
		{
			InvokeStringValue invoke=new InvokeStringValue();
			InfusionImportDefinition.invokeMethod(invoke,prefixAndVID,interfaceName,methodName,args);
			return invoke;
		}

		public static void invokeMethod(String prefixAndVID, String interfaceName, String methodName, Object... args) throws JException
		{
			InvokeNoRetValue invoke=new InvokeNoRetValue();
			InfusionImportDefinition.invokeMethod(invoke,prefixAndVID,interfaceName,methodName,args);
		}

		public static class InvokeIntValue extends InfusionImportDefinition.InvokeBase
		{
			public int getValue() throws JException
			{
				// Waits at most getTimeout() ms. A timeout, a reply that is not an integer, or any
				// other failure becomes a JException.
				try {return Integer.parseInt((String) get(getTimeout(),TimeUnit.MILLISECONDS));}
				catch (Throwable e) {throw new JException(e.getMessage(),e);}
			}
		}

		public static class InvokeStringValue extends InfusionImportDefinition.InvokeBase
		{
			public String getValue() throws JException
			{
				try {return (String) get(getTimeout(),TimeUnit.MILLISECONDS);}
				catch (Throwable e) {throw new JException(e.getMessage(),e);}
			}
		}

		/**
		 * An invocation without return value: it completes as soon as it is written.
		 */
		private static class InvokeNoRetValue extends InfusionImportDefinition.InvokeBase
		{
			@Override public String getAddress() {return null;}
			@Override public boolean write(StringBuilder sb)
			{
				// The invocation is completed with null as soon as its first request is written
				// (a list of targets writes it once per target), so anything waiting on it does
				// not wait for a reply.
				boolean ret=super.write(sb);
				if (!isDone()) set(null);
				return ret;
			}
		}
	}

	public static class Delays
	{
		/**
		 * On/off delay of a boolean signal, counted in ms (timeMode) or in process() calls.
		 */
		public static class TOnOff
		{
			private int delayForOn;
			private int delayForOff;
			private final boolean timeMode;
			private long lastInputChangeTime=0L;
			private int count=0;
			private boolean lastInputState=false;
			private boolean outputState=false;
			private boolean first=true;
			private Runnable onTrueRunnable;
			private Runnable onFalseRunnable;

			public TOnOff(int delayForOn, int delayForOff, boolean timeMode)
			{
				this.delayForOn=delayForOn;
				this.delayForOff=delayForOff;
				this.timeMode=timeMode;
			}

			public synchronized boolean getOutput()
			{
				// Until process() has run once the output has no meaning, so it is refused rather
				// than defaulted to false.
				if (first) throw new IllegalStateException("process() was never called");
				return outputState;
			}

			public synchronized boolean getInput() throws IllegalStateException
			{
				if (first) throw new IllegalStateException("process() was never called");
				return lastInputState;
			}

			public void setDelayForOff(int delayForOff) {this.delayForOff=delayForOff;}
			public void setDelayForOn(int delayForOn) {this.delayForOn=delayForOn;}
			public int getDelayForOff() {return delayForOff;}
			public int getDelayForOn() {return delayForOn;}
			public void setOnFalseRunnable(Runnable onFalseRunnable) {this.onFalseRunnable=onFalseRunnable;}
			public void setOnTrueRunnable(Runnable onTrueRunnable) {this.onTrueRunnable=onTrueRunnable;}

			/**
			 * Time source for timeMode; it is the JSup synchronized clock, and subclasses can
			 * replace it.
			 */
			protected long currentTimeMillis() {return JavaCodeBase.jsupCurrentTimeMillis();}

			/**
			 * Delays a boolean signal: the output follows the input only after the input has held
			 * its new value for delayForOn (false to true) or delayForOff (true to false), counted
			 * in ms when timeMode is set, otherwise in calls. Example with timeMode false and
			 * delayForOff 3: the output is true and false is passed repeatedly; the calls see
			 * elapsed 0, 1, 2, 3 and the output turns false on the fourth call. An input that
			 * returns to the output value before then leaves the output unchanged, and the next
			 * change starts counting from 0 again.
			 */
			public boolean process(boolean input)
			{
				Runnable action=null;
				synchronized (this)
				{
					long now=currentTimeMillis();
					// The first call copies the input straight to the output whatever the delays
					// and fires no runnable; from then on getOutput() and getInput() stop
					// throwing.
					boolean isFirst=first;
					first=false;
					if (input!=lastInputState || isFirst)
					{
						lastInputState=input;
						lastInputChangeTime=now;
						count=0;
					}
					// Input and output agree, so nothing is pending; returning here also keeps the
					// call counter from advancing.
					if (input==outputState) return outputState;
					int delay=outputState?delayForOff:delayForOn;
					// In call mode the counter is read before it is incremented, so the first call
					// after a change counts as 0.
					long elapsed=timeMode?now-lastInputChangeTime:count++;
					if (isFirst || elapsed>=delay)
					{
						outputState=input;
						if (!isFirst) action=outputState?onTrueRunnable:onFalseRunnable;
					}
				}
				// The runnable runs after the monitor is released, so it may call back into this
				// object or block without holding process() on other threads. Its exceptions are
				// printed and do not change the returned output.
				if (action!=null)
				{
					try {action.run();}
					catch (Throwable e) {e.printStackTrace();}
				}
				return outputState;
			}
		}
	}

	public static class GradientLimitation extends Utility.GradientLimitation
	{
		public GradientLimitation(String caption, boolean limitPercent, long maxChangeTimeMs, double maxPosChange, double maxNegChange)
		{
			super(caption,limitPercent,maxChangeTimeMs,maxPosChange,maxNegChange);
		}
		/**
		 * Time is measured on the JSup synchronized clock rather than the system clock.
		 */
		@Override
		protected long currentTimeMillis() {return JavaCodeBase.jsupCurrentTimeMillis();}
	}

	/**
	 * A task that can be scheduled by the scheduler.
	 */
	public interface TaskAnyRunnable
	{
		/**
		 * Does the work of this task.
		 */
		void runTask() throws Throwable;

		/**
		 * @return the id identifying the task
		 */
		String getId();
		/**
		 * @return the path of the category where the task is placed
		 */
		String[] getTreePath();
		/**
		 * @return the task description
		 */
		String getDescription();
	}

	/**
	 * A day type of the scheduler
	 */
	public interface SpecialDayTypeInterface
	{
		int getId();
		String getDescription();
		Color getColor();
	}

	/**
	 * A season of the scheduler
	 */
	public interface SchedulerSeasonInterface
	{
		int getId();
		String getDescription();
	}

	/**
	 * A scheduler
	 */
	public interface SchedulerInterface
	{
		/**
		 * @return true if scheduler runs
		 */
		boolean isStarted();

		/**
		 * @return the current season
		 */
		SchedulerSeasonInterface getCurrentSeason();

		/**
		 * @return the current day type
		 */
		SpecialDayTypeInterface getTodayType();

		/**
		 * @param date date to check
		 * @return the day type of the given date
		 */
		SpecialDayTypeInterface getDayType(Calendar date);

		/**
		 * Runs the schedulation with the given name.
		 *
		 * @param name schedulation name
		 * @return true if schedulation started
		 */
		boolean runSchedulation(String name) throws JException;

		void log(Level level,String msg);
		void log(Level level,String msg,Throwable ex);

		void discarded();
	}

	/**
	 * Code that can be run by JSup and can throw anything.
	 */
	@FunctionalInterface
	public interface JavaCodeRunnable
	{
		void javaCodeRun() throws Throwable;
	}

	public interface SecurityGroupRef
	{
		void checkGranted() throws JException;
		/**
		 * @return true if the logged user belongs to the security group
		 */
		boolean isGranted();

		/**
		 * Requires a user of this security group to be logged in.
		 *
		 * @param listener listener informed if user logged correctly or not
		 */
		void requireLoginFor(UserLoginListener listener);
		boolean performAction(JSupRunnable runnable, JSupRunnable onGrantDenied);
		void logSecurityAction(String msg,int priority);
		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);
		/**
		 * @param key key for which value is searched
		 * @return value for key
		 */
		String getProperty(String key)
		throws JException;

		void logSecurityAction(String msg, String eventId, String state, int priority);

		/**
		 * @return the children security groups
		 */
		Enumeration children() throws JException;

		/**
		 * @return the parent security group
		 */
		SecurityGroupRef getParent() throws JException;

		/**
		 * @return the name of this security group
		 */
		String getName() throws JException;
	}

	/**
	 * References a JSup window
	 */
	public interface WindowRef
	extends GraphObjRef
	{
		int getIndex();
		boolean isVisible();

		void hide() throws JException;
		void show() throws JException;

		void show(Point referenceLocation,int width, int height) throws JException;

		void show(Point referenceLocation,int width, int height, String title, Icon imageIcon) throws JException;

		String getName() throws JException;

		void setLocation(int x,int y) throws JException;
		void setSize(int w, int h) throws JException;

		void setIcon(Icon imageIcon) throws JException;
		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);

		/**
		 * Waits for this window to be loaded.
		 *
		 * @param timeoutMs wait timeout
		 * @return this window
		 */
		WindowRef waitUntilLoad(int timeoutMs) throws JException;

		Properties getWindowProperties() throws JException;

		void inputInPlace(String text) throws JException;

		/**
		 * Shows a new instance of this window.
		 *
		 * @param referenceLocation reference point
		 * @param width width
		 * @param height height
		 * @param title title of the new window
		 * @param imageIcon icon of the new window
		 * @param instanceReference reference to the window instance
		 * @param windowParameter parameter for the new window
		 */
		void showNewInstance(Point referenceLocation,int width, int height, String title, Icon imageIcon, ObjRef<WindowRef> instanceReference,Object windowParameter)
		throws JException;

		int getWindowInstanceNr();

		/**
		 * @return the window parameter given at show time
		 */
		Object getWindowParameter() throws JException;

		int getInactivitySeconds()
		throws JException;

		void notifyAnActionWasPerformed()
		throws JException;

		void show(Point referenceLocation, int width, int height, String title, Icon imageIcon, Object windowParameter)
		throws JException;

		boolean areWindowInstancesAvailable();

		WindowRef[] getDisplayedInstances()
		throws JException;

		String getTitle()
		throws JException;

		boolean isLibrary();
	}

	public interface DriverInfo
	{
		ChannelInfo[] getChannels()
		throws JException;

		String getName() throws JException;
		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);
	}

	public interface ChannelInfo
	{
		String getName()
		throws JException;

		String getDescription()
		throws JException;

		DriverInfo getDriver() throws JException;

		String getItemPrefix()
		throws JException;

		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);

		String getDeviceName()
		throws JException;

		String getDeviceDescription()
		throws JException;

		/**
		 * @return the IO hooks bound to this channel
		 */
		Iterator<IOHookInfo> getIOHookIterator()
		throws JException;
	}

	public interface IOHookInfo
	extends ValueQuality
	{
		ChannelInfo getChannelInfo()
		throws JException;

		/**
		 * @return the item of this IOHook
		 */
		String getItem();

		/**
		 * @return the item including the channel
		 */
		String getFullItem()
		throws JException;

		boolean isReadOnly();
		boolean isWriteOnly();
		boolean isReadWrite();
		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);
	}

	public interface TagStructMemberRef extends TagRef
	{
		int getMemberIndex() throws JException.TagException;

		TagStructMemberDefinition getMemberDefinition() throws JException.TagException;

		TagStructDefinition getStructDefinition() throws JException.TagException;

		boolean memberExists();
	}

	public interface TagRef
	extends UM.ValueInterface,ValueQuality
	{
		TagRef arrayElement(int ci, JavaCodeExecutionContext context, int cj)
		throws JException.TagException;
		TagRef arrayElement(int ci,JavaCodeExecutionContext context,int cj,int ck)
		throws JException.TagException;
		TagRef arrayElement(int ci,JavaCodeExecutionContext context,int cj,int ck,int cl)
		throws JException.TagException;
		TagRef arrayElement(int ci)
		throws JException.TagException;
		TagRef arrayElement(int ci,int cj)
		throws JException.TagException;
		TagRef arrayElement(int ci,int cj,int ck)
		throws JException.TagException;
		TagRef arrayElement(int[]indexes)
		throws JException.TagException;

		Iterable<int[]> arrayElementIndexes()
		throws JException.TagException;

		Iterable<TagRef> arrayElements()
		throws JException.TagException;

		int arrayUBound(int dimension)
		throws JException.TagException;

		int arrayUBound()
		throws JException.TagException;

		int[] arrayUBounds()
		throws JException.TagException;

		boolean booleanValue()
		throws JException.TagException;
		byte byteValue()
		throws JException.TagException;
		double doubleValue()
		throws JException.TagException;
		float floatValue()
		throws JException.TagException;
		int intValue()
		throws JException.TagException;
		long longValue()
		throws JException.TagException;
		short shortValue()
		throws JException.TagException;
		String stringValue()
		throws JException.TagException;

		void write(boolean v)
		throws JException.TagException;
		void write(int v)
		throws JException.TagException;
		void write(long v)
		throws JException.TagException;
		void write(double v)
		throws JException.TagException;
		void write(UM.ValueInterface v)
		throws JException.TagException;
		void write(String v)
		throws JException.TagException;

		void write(boolean v, ValueQuality.Q quality)
		throws JException.TagException;
		void write(int v, ValueQuality.Q quality)
		throws JException.TagException;
		void write(long v, ValueQuality.Q quality)
		throws JException.TagException;
		void write(double v, ValueQuality.Q quality)
		throws JException.TagException;
		void write(UM.ValueInterface v,ValueQuality.Q quality)
		throws JException.TagException;
		void write(String v, ValueQuality.Q quality)
		throws JException.TagException;

		@Override
		void setValueQuality(ValueQuality.Q quality)
		throws JException.TagException;

		@Override
		ValueQuality.Q getValueQuality()
		throws JException.TagException;

		void force()
		throws JException.TagException;
		void force(boolean v)
		throws JException.TagException;
		void force(int v)
		throws JException.TagException;
		void force(long v)
		throws JException.TagException;
		void force(double v)
		throws JException.TagException;
		void force(String v)
		throws JException.TagException;
		void force(boolean v,ValueQuality.Q quality)
		throws JException.TagException;
		void force(int v,ValueQuality.Q quality)
		throws JException.TagException;
		void force(long v,ValueQuality.Q quality)
		throws JException.TagException;
		void force(double v,ValueQuality.Q quality)
		throws JException.TagException;
		void force(UM.ValueInterface v,ValueQuality.Q quality)
		throws JException.TagException;
		void force(String v,ValueQuality.Q quality)
		throws JException.TagException;

		TagArrayRef theArray()
		throws JException.TagException;

		TagRef ref();

		/**
		 * Links the tag to the specified tag.
		 *
		 * @param tag tag to link to this
		 */
		void linkTo(TagRef tag)
		throws JException.TagException;

		void unlink()
		throws JException.TagException;

		String getName() throws JException.TagException;

		String getDescription()
		throws JException.TagException;

		String getTrendDescription()
		throws JException;

		int getType() throws JException.TagException;

		boolean isArray() throws JException.TagException;

		boolean isArrayElement()
		throws JException.TagException;

		int[] getArrayElementIndexes()
		throws JException;

		boolean isAlarmOnly()
		throws JException.TagException;

		boolean isReadOnly()
		throws JException.TagException;

		String getUniqueTagID()
		throws JException.TagException;

		String getProperty(String key) throws JException.TagException;

		String getProperty(String key,String defaultValue)
		throws JException.TagException;

		Properties getProperties() throws JException.TagException;

		String translateWithProperties()
		throws JException;

		void addToHistorian()
		throws JException;

		void removeFromHistorian()
		throws JException;

		/**
		 * Registers code invoked on every change of the tag.
		 *
		 * @param onChangeCallback code to invoke on tag change
		 */
		void onChange(JavaCodeRunnable onChangeCallback) throws JException.TagException;
		/**
		 * Removes code previously registered with {@link #onChange}.
		 */
		void removeOnChangeListener(JavaCodeRunnable onChangeCallback)
		throws JException.TagException;

		void onNextChange(JavaCodeExecutionContext context, JavaCodeRunnable onChange)
		throws JException.TagException;
		void onNextChange(JavaCodeRunnable onChange)
		throws JException.TagException;
		void onNextChange(JavaCodeExecutionContext context, JavaCodeRunnable onChange,int timeoutMs, JavaCodeRunnable onTimeout)
		throws JException.TagException;
		void onNextChange(JavaCodeRunnable onChange,int timeoutMs, JavaCodeRunnable onTimeout)
		throws JException.TagException;

		long getLastTagChangeTime() throws JException;

		<V extends Object> Future<V> getNextValue(int timeoutMs) throws JException;

		Number min() throws JException.TagException,ClassCastException;

		Number max() throws JException.TagException,ClassCastException;

		Number logDeadbandValue() throws JException.TagException,ClassCastException;
		Number deadbandValue() throws JException.TagException,ClassCastException;

		IOHookInfo[] getIOHookInfo() throws JException.TagException;

		boolean isShared();

		Object getObject() throws JException.TagException;
		void force(Object o) throws JException.TagException;
		void write(Object o) throws JException.TagException;

		Class getObjectType() throws JException.TagException;

		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object o);

		@Override
		UM getUM();
		@Override
		double getUMValue();

		TagStructMemberRef getTagMember(int idx, JavaCodeExecutionContext context, String name)
		throws JException.TagException;
		TagStructMemberRef getTagMember(String name)
		throws JException.TagException;
		TagRef getStructTag() throws JException.TagException;

		TagStructDefinition getTagStructDefinition() throws JException.TagException;
		void copyFrom(TagRef tagRef)
		throws JException.TagException;

		/**
		 * @return the alarms associated to this tag
		 */
		AlarmRef[] getAlarms()
		throws JException.TagException;

		/**
		 * @param suffix suffix of the alarm
		 * @return the alarm of this tag with the given suffix
		 */
		AlarmRef getAlarm(String suffix)
		throws JException.TagException;

		boolean isLinkable()
		throws JException.TagException;
		boolean isLinked()
		throws JException.TagException;
		/**
		 * @return reference of the linked tag
		 */
		TagRef getLinkedTag() throws JException.TagException;

		Number getMin()
		throws JException;

		Number getMax()
		throws JException;
		boolean hasMax()
		throws JException;
		boolean hasMin()
		throws JException;

		TagClassInterface getNonCustomTagClass()
		throws JException;

		TagClassInterface getTagClass()
		throws JException;

		void force(UM.ValueInterface v)
		throws JException.TagException;

		UM.ValueInterface umValue();

		boolean isLogged() throws JException.TagException;

		boolean isRetentive()
		throws JException.TagException;

		AlarmGroupRef getAlarmGroup()
		throws JException;
	}

	public interface TagArrayRef extends TagRef
	{
	}

	public interface TagStructMemberDefinition
	{
		String getName();
		int[] getArrayDims();
		String getDescription();
		Class getSubObjType() throws Error;
		TagStructDefinition getSubTagStructDefinition() throws Error;
		String getTypeName();
		int getType();
		TagClassInterface getTagClass();
		String getProperty(String key);
	}

	public interface TagStructDefinition
	{
		int getIndexOf(String memberName) throws JException.TagException;
		TagStructMemberDefinition getMemberDefinition(int index) throws JException.TagException;
		TagStructMemberDefinition getMemberDefinition(String memberName) throws JException.TagException;
		int memberCount();
		String getName();
		void addTagCompletitionTo(SortedVector<AEDialog.IDCompletitionProvider.DescriptionAndCompletition> completitions);
	}

	public interface TagClassInterface
	{
		/**
		 * Values returned by getTrendDrawMode().
		 */
		int TrendDrawMode_DEFAULT=0;
		int TrendDrawMode_AUTO=1;
		int TrendDrawMode_INTERPOLATE=2;
		int TrendDrawMode_STEPS=3;

		Character getPadChar();
		String getInitialStringValue();
		Number getMinValue();
		Number getMinRaw();
		Number getDeadband();
		Short getMaxLen();
		Number getLogDeadband();
		TagStructDefinition getBitFieldDefinition();
		String getName();
		Integer getLogDataMaxRate();
		int getTrendDrawMode();
		Number getMaxValue();
		Number getMaxRaw();
		int getLogDataType();
		int getIOReadOutOfRangeAction();
		Number getInitValue();
		String getProperty(String key);
		String getTagClassNamePath();
		Color getTrendColor();
		Number getTrendMax();
		Number getTrendMin();
		UM getUM();
		boolean isFieldCustom(String fieldName);
		Iterable<TagRef> tags();
	}

	public interface JavaCodeExecutionContext
	{
		GraphObjRef graphObj();
	}

	public interface GraphObjRef
	{
		GraphObjRef getChild(String name) throws JException;
		List<GraphObjRef> children() throws JException;
		String getObjName() throws JException;
		Rectangle getBounds() throws JException;
		Rectangle2D getBounds2D() throws JException;
		Rectangle getBoundsInWin() throws JException;
		Rectangle getBoundsInAppWin() throws JException;
		Rectangle2D getFrame() throws JException;
		boolean isShowing() throws JException;
		boolean isFocusOwner() throws JException;
		void requestFocus() throws JException;
		void doClick() throws JException;
		void doClick(int pressTime) throws JException;
		boolean ackSelectedAlarms(String comment) throws JException;
		boolean ackSelectedAlarms() throws JException;
		JTable getTable() throws JException;
		AlarmRef[] getTableDisplayedAlarms() throws JException;
		AlarmRef[] getTableSelectedAlarms() throws JException;
		int getTableSelectedRow() throws JException;
		int[] getTableSelectedRows() throws JException;
		int getTableSelectedColumn() throws JException;
		int[] getTableSelectedColumns() throws JException;
		String getObjPath() throws JException;
		GraphObjRef getParent() throws JException;
		WindowRef getWindow() throws JException;
		Trend getTrend() throws JException;
		@Override
		boolean equals(Object o);
		void copyToClipboard() throws JException;
		void copyToClipboardAsHTML() throws JException;
		void writeTableAsCSV(Writer w) throws JException;
		void writeTableAsCSV(Writer w, boolean flag, Tools.Table.TransferableProcessor processor) throws JException;
		String inputInPlace(String text, Font font, Color foreground, Color background) throws JException;
		Font getFont() throws JException;
		FontMetrics getFontMetrics() throws JException;
		void setFont(Font font) throws JException;
		Paint getLinePaint() throws JException;
		void setLinePaint(Paint paint) throws JException;
		Stroke getLineStroke() throws JException;
		void setLineStroke(Stroke stroke) throws JException;
		Paint getFillPaint() throws JException;
		void setFillPaint(Paint paint) throws JException;
		String getText() throws JException;
		void setDynamicTooltipProvider(DynamicTooltipProvider provider) throws JException;
		DynamicTooltipProvider getDynamicTooltipProvider() throws JException;
		Number spinnerInPlace(Number value, Number min, Number max, Number step, String format, Font font, Color foreground, Color background)
		throws JException;
		Image getImage() throws JException;
		String inputInPlace(String text, Font font, Color foreground, Color background, boolean flag) throws JException;
		void saveImageTo(OutputStream out, boolean flag, int value) throws JException;
		void saveImageTo(OutputStream out, boolean flag, int value, Paint background) throws JException;
		BufferedImage getBufferedImage() throws JException;
		BufferedImage getBufferedImage(Paint background) throws JException;
		void repaint(long tm) throws JException;
		int getMaxMissingSmoothTimeMs(boolean flag) throws JException;
		double getMaxMissingSmoothPercent(boolean flag) throws JException;
		void setVar(String name, boolean value) throws JException;
		void setVar(String name, int value) throws JException;
		void setVar(String name, long value) throws JException;
		void setVar(String name, float value) throws JException;
		void setVar(String name, double value) throws JException;
		void setVar(String name, String value) throws JException;
		String getGraphObjStringVar(String name) throws JException;
		boolean getGraphObjBoolVar(String name) throws JException;
		int getGraphObjIntVar(String name) throws JException;
		long getGraphObjLongVar(String name) throws JException;
		float getGraphObjFloatVar(String name) throws JException;
		double getGraphObjDoubleVar(String name) throws JException;
		Properties getGraphObjProperties() throws JException;

		interface DynamicTooltipProvider
		{
			String getToolTipTextFor(MouseEvent e);
		}
	}

	public interface CriticalSectionListener
	{
		void criticalSectionLocked(String[] names, String userName, String terminalName);
		void criticalSectionUnlocked(String[] names, String userName, String terminalName);
	}

	public interface UserInfo
	{
		String getUserName();
		String getUserComment();
		String getHostname();
	}

	@FunctionalInterface
	public interface AlarmEventListener extends EventListener
	{
		void alarmEventOccurred(AlarmEvent alarmEvent);
	}

	/**
	 * Reference to an alarm
	 */
	public interface AlarmRef
	{
		/**
		 * Acknowledges the alarm.
		 *
		 * @param ack acknowledge comment
		 */
		void ack(String ack) throws JException;

		String getDescr()
		throws JException;

		String getUniqueID()
		throws JException;

		AlarmGroupRef getGroup()
		throws JException;

		/**
		 * @param key key to get
		 * @param def value to return if not present
		 *
		 * @return the value of the property
		 */
		String getProperty(String key,String def) throws JException;

		/**
		 * @return the tag of this alarm
		 */
		TagRef getTag()
		throws JException;

		int getPriority()
		throws JException;

		long getTime()
		throws JException;

		boolean isActive()
		throws JException;
		boolean isToAck()
		throws JException;

		String getName() throws JException;

		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object a);

		void setUserSuppressed(boolean suppressed) throws JException;

		void setUserSuppressed(boolean suppressed, long expireTime) throws JException;
		long getUserSuppressedExpireTime() throws JException;

		void setUserDisabled(boolean disabled) throws JException;
		void setUserDisabled(boolean disabled,long expireTime) throws JException;
		long getUserDisableExpireTime() throws JException;

		boolean isUserSuppressed()
		throws JException;
		boolean isUserDisabled()
		throws JException;

		boolean isSystemSuppressed() throws JException;
		boolean isSystemDisabled() throws JException;

		boolean isSuppressed() throws JException;
		boolean isDisabled() throws JException;
		boolean hasMF() throws JException;
		String getMFTip() throws JException;
		String getMaskSourceCode() throws JException;
		int getFilterOnMs() throws JException;
		int getFilterOffMs() throws JException;
		int getMaxFilteredSignals() throws JException;
		int getFilteredSignalsResetTimeMin() throws JException;
		boolean getRawSignal() throws JException;
		boolean getMaskState() throws JException;

		boolean isNowMaskedOrFiltered() throws JException;

		boolean hasDocumentation()
		throws JException;

		String getDocumentation(boolean xhtml)
		throws JException;

		/**
		 * @param pos paragraph number
		 * @param xhtml documentation format flag
		 *
		 * @return the paragraph of the documentation
		 */
		String getParagraphFromDocumentation(int pos, boolean xhtml)
		throws JException;
	}

	/**
	 * Reference to an alarm group
	 */
	public interface AlarmGroupRef
	{
		/**
		 * Acknowledges the alarms of the group
		 *
		 * @param ack acknowledge comment
		 * @param oper acknowledge option
		 */
		void ack(String ack, boolean oper) throws JException;

		AlarmRef[] getActiveAlarmArray(boolean showSuppressed)
		throws JException;

		AlarmRef[] getToBeAckAlarmArray(boolean showSuppressed)
		throws JException;

		/**
		 * Shows all windows associated to this alarm group
		 */
		void showRelatedWindows() throws JException;

		String getName() throws JException;

		@Override
		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		boolean equals(Object a);

		boolean hasRelatedWindows() throws JException;

		AlarmGroupRef getParent() throws JException;

		Enumeration children() throws JException;

		/**
		 * @param key key for which value is searched
		 * @return value for key
		 */
		String getProperty(String key) throws JException;

		void logSecurityAction(String message, String eventId, String state, int priority);

		/**
		 * Alarm table column indexes
		 */
		interface AlarmTableColumns
		{
			int DATA_DATE=0;
			int DATA_TIME=1;
			int DATA_STATE=2;
			int DATA_TYPE=3;
			int DATA_PRIORITY=4;
			int DATA_NAME=5;
			int DATA_GROUP=6;
			int DATA_PROVIDER=7;
			int DATA_VALUEATALARM=8;
			int DATA_LIMIT=9;
			int DATA_OPERATOR=10;
			int DATA_DESCR=11;
			/**
			 * The column count, one more than DATA_DESCR.
			 */
			int MAX_DATA_COLUMN=12;
		}
	}

	public interface EmailToSendStatusListener
	{
		/**
		 * The status of the passed email has changed.
		 *
		 * @param email the email
		 */
		void emailStatusUpdated(EmailToSend email);
	}

	public interface EmailToSend extends Delayed
	{
		boolean isSent();
		boolean isExpired();
		boolean isDiscarded();
		void discarded();

		String getFrom();
		String getTo();
		String getCc();
		String getBcc();
		String getSubject();
		String getBody();
		boolean isHtml();
		long getExpireAfter();
		void setExpireAfter(long expireTime);
		int getSendTryCount();
		String getMessageId();
		long getDelayedUntil();

		void setListener(EmailToSendStatusListener l);
		boolean isToBeListened();
	}
}
