/*
 * Declares a timer API for scheduling TimerTaskJSup tasks by delay, by Date or at a fixed rate,
 * but every constructor and method throws an Error, so no task is ever run.
 */
package com.valmedex.JSup.notstandard;

import java.util.Date;

/**
 * notstandard wrapper for standard Timer
 */
public class TimerJSup 
{
	/**
	 * All four constructors throw Error whatever the name or flag, so creating a TimerJSup always
	 * fails.
	 */
	public TimerJSup(String name, boolean JSupExitable) { throw new Error("this is a stub class"); }
	public TimerJSup(boolean JSupExitable) { throw new Error("this is a stub class"); }
	public TimerJSup(String name) { throw new Error("this is a stub class"); }
	public TimerJSup() { throw new Error("this is a stub class"); }
	
	/**
	 * Every scheduling overload throws Error before it looks at its arguments, so a null task or a
	 * negative delay or period gets the same Error rather than an argument exception.
	 */
	public void scheduleAtFixedRate(com.valmedex.JSup.notstandard.TimerTaskJSup task, Date firstTime, long period) { throw new Error("this is a stub class"); }
	public void scheduleAtFixedRate(com.valmedex.JSup.notstandard.TimerTaskJSup task, long delay, long period) { throw new Error("this is a stub class"); }
	public void schedule(com.valmedex.JSup.notstandard.TimerTaskJSup task, long delay, long period) { throw new Error("this is a stub class"); }
	public void schedule(com.valmedex.JSup.notstandard.TimerTaskJSup task, Date firstTime, long period) { throw new Error("this is a stub class"); }
	public void schedule(com.valmedex.JSup.notstandard.TimerTaskJSup task, long delay) { throw new Error("this is a stub class"); }
	public void schedule(com.valmedex.JSup.notstandard.TimerTaskJSup task, Date time) { throw new Error("this is a stub class"); }
	public void cancel() { throw new Error("this is a stub class"); }
	public void setThreadName(String name) { throw new Error("this is a stub class"); }
	public String getThreadName() { throw new Error("this is a stub class"); }

}
