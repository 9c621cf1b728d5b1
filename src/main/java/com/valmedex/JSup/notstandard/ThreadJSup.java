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
 * <br>
 * Stands in for the host application: a real Thread. Working members: the constructors,
 * setJavaCodeExecutionContext, setDomain, and the statics that get and set the context and the
 * domain of the calling thread (a ThreadJSup keeps them in its fields, any other thread in a
 * ThreadLocal). The other members throw Error.
 */
public class ThreadJSup extends Thread implements RunnableJSup
{
	
	/** the context and domain of threads other than ThreadJSup */
	private static final ThreadLocal<JSupInterface.JavaCodeExecutionContext> threadContext = new ThreadLocal<>();
	private static final ThreadLocal<Domain> threadDomain = new ThreadLocal<>();

	private volatile JSupInterface.JavaCodeExecutionContext context;
	private volatile Domain domain;

	public ThreadJSup(Runnable r) { super(r); }

	public ThreadJSup(ThreadGroup tg, String name) { super(tg, name); }
    
	public ThreadJSup() { super(); }
	
	public ThreadJSup(String name) { super(name); }
	
	public ThreadJSup(ThreadGroup group, Runnable target, String name) { super(group, target, name); }
	
	public ThreadJSup(ThreadGroup group, Runnable target) { super(group, target); }
    
	public ThreadJSup(Runnable target, String name) { super(target, name); }
	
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
	public void setDomain(Domain domain) { this.domain = domain; }
	@Override
	public JSupInterface.JavaCodeExecutionContext getJavaCodeExecutionContext() { throw new Error("this is a stub class"); }
	@Override
	public void setJavaCodeExecutionContext(JSupInterface.JavaCodeExecutionContext value) { context = value; }
	/** set an exception to the current thread, returns the previous */
	public static Throwable setCurrentThreadException(Throwable e) { throw new Error("this is a stub class"); }
		
	/** get the exception of the current thread */
    public static Throwable getCurrentThreadException() { throw new Error("this is a stub class"); }
    /** sets the current Thread javaCodeExecutionContext
     * returns the previous */
	public static JSupInterface.JavaCodeExecutionContext setCurrentThreadJavaCodeContext(JSupInterface.JavaCodeExecutionContext ctx)
	{
		JSupInterface.JavaCodeExecutionContext previous = getCurrentThreadJavaCodeContext();
		Thread t = Thread.currentThread();
		if (t instanceof ThreadJSup) ((ThreadJSup) t).context = ctx;
		else threadContext.set(ctx);
		return previous;
	}
	/**
	 * Counterpart of setCurrentThreadJavaCodeContext for the running thread; callers that swap a
	 * context should restore the returned previous one afterwards.
	 */
	public static JSupInterface.JavaCodeExecutionContext getCurrentThreadJavaCodeContext()
	{
		Thread t = Thread.currentThread();
		return t instanceof ThreadJSup ? ((ThreadJSup) t).context : threadContext.get();
	}
	/**
	 * Declares IllegalThreadStateException, so callers must expect failure when the running thread
	 * cannot be returned as a ThreadJSup.
	 */
	public static ThreadJSup currentThreadJSup() throws IllegalThreadStateException { throw new Error("this is a stub class"); }
	/**
	 * Sets the Domain of the running thread and returns a Domain, matching the other static
	 * setters that hand back the previous value.
	 */
	public static Domain setCurrentThreadDomain(Domain domain)
	{
		Domain previous = getCurrentThreadDomain();
		Thread t = Thread.currentThread();
		if (t instanceof ThreadJSup) ((ThreadJSup) t).domain = domain;
		else threadDomain.set(domain);
		return previous;
	}
	public static Domain getCurrentThreadDomain()
	{
		Thread t = Thread.currentThread();
		return t instanceof ThreadJSup ? ((ThreadJSup) t).domain : threadDomain.get();
	}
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
