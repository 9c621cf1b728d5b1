package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.util.AFLogger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Plain stand-in for the host application's main class: the clocks, the log, the loaded
 * application's properties and directory, and the runtime state. A program that plays the host
 * fills them with setApplicationDir and setApplicationProperty, and ends the runtime with
 * exitRuntime.
 */
public class Main
{
	private static final AFLogger logger=new AFLogger("JSup","JSup: ");
	private static final Properties applicationProperties=new Properties();
	/** name -> {description, default value} of the libraries' properties */
	private static final Map<String,String[]> libraryPropertiesDescriptions=new ConcurrentHashMap<>();
	private static final List<JSupInterface.RuntimeStartStopListener> runtimeListeners=new CopyOnWriteArrayList<>();
	private static volatile File applicationDir;
	private static volatile boolean runtime=true;

	/** the JSup time; the stand-in has no clock synchronisation, so it is the system time */
	public static long currentTimeMillis() {return System.currentTimeMillis();}

	public static long systemCurrentTimeMillis() {return System.currentTimeMillis();}

	/** monotonic milliseconds, for measuring intervals */
	public static long getHRClock() {return System.nanoTime()/1_000_000;}

	/**
	 * Records the description of a library's property; defaultValue is only described, it is not
	 * a default of getApplicationProperty.
	 */
	public static void addLibraryPropertiesDescription(String name,String desc,String defaultValue)
	{
		libraryPropertiesDescriptions.put(name,new String[]{desc,defaultValue});
	}

	/** sets the loaded application's directory */
	public static void setApplicationDir(File dir) {applicationDir=dir;}

	/** the loaded application's directory, null if none was set */
	static File getApplicationDir() {return applicationDir;}

	/** the application directory, created if missing */
	public static File getJSupServerAppDataDir()
	{
		File dir=applicationDir;
		if (dir==null) throw new IllegalStateException("no application directory");
		dir.mkdirs();
		return dir;
	}

	/** sets one application property; a null value removes it */
	public static void setApplicationProperty(String key,String value)
	{
		if (value==null) applicationProperties.remove(key);
		else applicationProperties.setProperty(key,value);
	}

	/** the application property key, else def */
	public static String getApplicationProperty(String key,String def) {return applicationProperties.getProperty(key,def);}

	public static void log(Level level,String msg) {logger.log(level,msg);}

	public static void log(Level level,String msg,Throwable e) {logger.log(level,msg,e);}

	static boolean isRuntime() {return runtime;}

	static void addRuntimeStartStopListener(JSupInterface.RuntimeStartStopListener l) {runtimeListeners.add(l);}

	/**
	 * Ends the runtime: isRuntime() becomes false, then aboutToExitFromRuntime and afterwards
	 * exitedFromRuntime are fired on the listeners of Domain.shared and on the runtime listeners.
	 */
	public static void exitRuntime()
	{
		if (!runtime) return;
		runtime=false;
		for (JSupInterface.RuntimeStartStopListener l:Domain.shared.startStopListeners) l.aboutToExitFromRuntime();
		for (JSupInterface.RuntimeStartStopListener l:runtimeListeners) l.aboutToExitFromRuntime();
		for (JSupInterface.RuntimeStartStopListener l:Domain.shared.startStopListeners) l.exitedFromRuntime();
		for (JSupInterface.RuntimeStartStopListener l:runtimeListeners) l.exitedFromRuntime();
	}
}
