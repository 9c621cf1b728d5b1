package com.valmedex.JSup.notstandard;

import com.valmedex.JSup.Domain;
import com.valmedex.JSupPublic.JSupInterface;

/**
 * Contract shared by ThreadJSup and TimerTaskJSup, so code run on either can carry a JS-to-Java
 * execution context and a Domain.
 */
public interface RunnableJSup extends Runnable 
{
	/** set the context where this object is running */
	void setJavaCodeExecutionContext(JSupInterface.JavaCodeExecutionContext value);

	/** the context where this object is running */
	JSupInterface.JavaCodeExecutionContext getJavaCodeExecutionContext();

	/** the running domain */
	Domain getDomain();

	/** set the running domain */
	void setDomain(Domain domain);
	
}
