package com.valmedex.JSup;

/**
 * Plain stand-in for the host application's I/O channel: only the types that the project names
 * (the driver exception declared by vantage/InfusionImportDefinition); there is no channel here.
 */
public class Channel
{
	/** a channel driver */
	public static class Driver
	{
		/** a driver refused an item or an operation */
		@SuppressWarnings("serial")
		public static class DriverException extends Exception
		{
			public DriverException(String msg) {super(msg);}
		}
	}
}
