package com.valmedex.JSup.notstandard;

import com.valmedex.JSup.Domain;
import com.valmedex.JSupPublic.JSupInterface;

/** task executed by a TimerJSup */
public abstract class TimerTaskJSup implements RunnableJSup 
{
	/**
     * Creates a new timer task.
     */
    protected TimerTaskJSup() { throw new Error("this is a stub class"); }
    
    /**
     * The action to be performed by this timer task.
     */
    @Override
    public abstract void run();
    
	/**
	 * The context and Domain accessors satisfy RunnableJSup, so a task run by TimerJSup exposes
	 * the same settings as a ThreadJSup.
	 */
	@Override
	public JSupInterface.JavaCodeExecutionContext getJavaCodeExecutionContext() { throw new Error("this is a stub class"); }
	@Override
	public void setJavaCodeExecutionContext(JSupInterface.JavaCodeExecutionContext value) { throw new Error("this is a stub class"); }
	/** as in {@link java.util.TimerTask} */
	public boolean cancel() { throw new Error("this is a stub class"); }
	/**
	 * Takes a long time in place of the Date overloads on TimerJSup; like every member here,
	 * calling it throws Error.
	 */
	public void scheduleAt(long time) { throw new Error("this is a stub class"); }
	/** as in {@link java.util.TimerTask} */
	public long scheduledExecutionTime() { throw new Error("this is a stub class"); }
	@Override
	public Domain getDomain() { throw new Error("this is a stub class"); }
	@Override
	public void setDomain(Domain domain) { throw new Error("this is a stub class"); }
		
}
