package com.valmedex.JSup;

/**
 * Plain stand-in for the host application's keyboard state. Nothing in the library reads it: the
 * members are only declared.
 */
public class KeyBindings
{
	public static boolean getShiftState() {throw new UnsupportedOperationException("getShiftState");}

	public static boolean getCtrlState() {throw new UnsupportedOperationException("getCtrlState");}

	public static boolean getAltState() {throw new UnsupportedOperationException("getAltState");}
}
