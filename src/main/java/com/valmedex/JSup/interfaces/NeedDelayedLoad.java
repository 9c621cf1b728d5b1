package com.valmedex.JSup.interfaces;

/**
 * object whose load may have to wait for an already imported instance
 */
public interface NeedDelayedLoad 
{

	/** return an import name for the object */
	String getImportName();

}
