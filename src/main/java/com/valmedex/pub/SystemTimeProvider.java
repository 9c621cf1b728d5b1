/*
 * Supplies the current time in milliseconds through a replaceable process-wide default, which
 * starts as the system clock; set changes what every later get returns.
 */
package com.valmedex.pub;

public interface SystemTimeProvider {
	long currentTimeMillis();

	class Default implements SystemTimeProvider {
		private static SystemTimeProvider defaultSystemTimeProvider = new Default();

		public static SystemTimeProvider get() {
			return defaultSystemTimeProvider;
		}

		public static void set(SystemTimeProvider sysTimeProvider) {
			defaultSystemTimeProvider = sysTimeProvider;
		}

		@Override
		public long currentTimeMillis() {
			return System.currentTimeMillis();
		}
	}

}
