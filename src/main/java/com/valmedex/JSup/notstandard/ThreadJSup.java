package com.valmedex.JSup.notstandard;

import com.valmedex.JSup.Domain;
import com.valmedex.JSupPublic.JSupInterface;

import java.util.concurrent.ThreadFactory;

/**
 * thread wrapper for standard Thread
 * <br>
 * in any Thread a JS - to - Java context can be set with setJavaCodeExecutionContext(..)
 * <br>
 * variables can be set to a Thread with setThreadValue(..)
 * and retrieved with getThreadValue(..)
 */
public class ThreadJSup extends Thread implements RunnableJSup
{
	
	/**
	 * Every constructor and method in this class throws Error, so the class can only be compiled
	 * against; creating or calling it fails at run time.
	 */
	public ThreadJSup(Runnable r) { super((Runnable)null); throw new Error("this is a stub class"); }

	public ThreadJSup(ThreadGroup tg, String name) { super((Runnable)null); throw new Error("this is a stub class"); }
    
	public ThreadJSup() { super((Runnable)null); throw new Error("this is a stub class"); }
	
	public ThreadJSup(String name) { super((Runnable)null); throw new Error("this is a stub class"); }
	
	public ThreadJSup(ThreadGroup group, Runnable target, String name) { super((Runnable)null); throw new Error("this is a stub class"); }
	
	public ThreadJSup(ThreadGroup group, Runnable target) { super((Runnable)null); throw new Error("this is a stub class"); }
    
	public ThreadJSup(Runnable target, String name) { super((Runnable)null); throw new Error("this is a stub class"); }
	
	/** returns the exception set on this thread */
	public Throwable getException() { throw new Error("this is a stub class"); }
	/**
	 * Pairs with getException; setCurrentThreadException does the same for the running thread and
	 * returns the value it replaces.
	 */
	public void setException(Throwable e) { throw new Error("this is a stub class"); }	
	@Override
	public Domain getDomain() { throw new Error("this is a stub class"); }
	@Override
	public void setDomain(Domain domain) { throw new Error("this is a stub class"); }
	@Override
	public JSupInterface.JavaCodeExecutionContext getJavaCodeExecutionContext() { throw new Error("this is a stub class"); }
	@Override
	public void setJavaCodeExecutionContext(JSupInterface.JavaCodeExecutionContext value) { throw new Error("this is a stub class"); }
	/** set an exception to the current thread, returns the previous */
	public static Throwable setCurrentThreadException(Throwable e) { throw new Error("this is a stub class"); }
		
	/** get the exception of the current thread */
    public static Throwable getCurrentThreadException() { throw new Error("this is a stub class"); }
    /** sets the current Thread javaCodeExecutionContext
     * returns the previous */
	public static JSupInterface.JavaCodeExecutionContext setCurrentThreadJavaCodeContext(JSupInterface.JavaCodeExecutionContext ctx) { throw new Error("this is a stub class"); }
	/**
	 * Counterpart of setCurrentThreadJavaCodeContext for the running thread; callers that swap a
	 * context should restore the returned previous one afterwards.
	 */
	public static JSupInterface.JavaCodeExecutionContext getCurrentThreadJavaCodeContext() { throw new Error("this is a stub class"); }
	/**
	 * Declares IllegalThreadStateException, so callers must expect failure when the running thread
	 * cannot be returned as a ThreadJSup.
	 */
	public static ThreadJSup currentThreadJSup() throws IllegalThreadStateException { throw new Error("this is a stub class"); }
	/**
	 * Sets the Domain of the running thread and returns a Domain, matching the other static
	 * setters that hand back the previous value.
	 */
	public static Domain setCurrentThreadDomain(Domain domain) { throw new Error("this is a stub class"); }
	public static Domain getCurrentThreadDomain() { throw new Error("this is a stub class"); }
	/** set a variable to this Thread */
	public synchronized void setThreadValue(String name, Object value) { throw new Error("this is a stub class"); }
	/** get a variable associated with this Thread */
	public synchronized Object getThreadValue(String name) { throw new Error("this is a stub class"); }
	/** thread factory */
	public static class Factory implements ThreadFactory
	{
		/**
		 * The prefix is used to name the threads this factory creates; the second form also takes
		 * the ThreadGroup to build them in.
		 */
		public Factory(String namePrefix) { throw new Error("this is a stub class"); }
		public Factory(String namePrefix, ThreadGroup pool) { throw new Error("this is a stub class"); }
		/**
		 * newThread is synchronized, so threads may be requested from several callers at once.
		 */
		@Override
		public synchronized Thread newThread(Runnable r) { throw new Error("this is a stub class"); }
		
	}

}
