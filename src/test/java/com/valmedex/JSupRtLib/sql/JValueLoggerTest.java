/*
 * Runs the value logger against the shared domain and a test database. One tag carries jvalue.id,
 * a deadband of 0.5 and a minimum sample distance of 50; a second tag carries no jvalue properties
 * and is expected never to be logged. Writes to the tag are followed by polling the table, which
 * shows that changes within the deadband are dropped and larger ones are written. Main.exitRuntime
 * then ends the logger and write-cache threads. The logger adds one last sample, and the disk
 * cache directory is left empty.
 */
package com.valmedex.JSupRtLib.sql;

import static com.valmedex.JSupRtLib.sql.TestJValues.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test plays the host: the shared domain, the application folder, the tags and the runtime's end. */
class JValueLoggerTest {
	@AfterEach
	void dropTable() throws Exception {
		// Each test makes the table anew with TestJValues.create, so it is dropped after each one.
		TestJValues.drop();
	}

	private static void waitForRows(int n) throws Exception {
		// Polls every 20 ms and fails after 5 s, printing the rows present at that moment.
		for (long end = System.currentTimeMillis() + 5000; rows().size() < n; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + n + " rows: " + rows());
	}

	/**
	 * Waits for every live thread with this name. If none is running, nothing is checked.
	 */
	private static void join(String threadName) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(threadName)) {
				t.join(5000);
				assertFalse(t.isAlive(), threadName);
			}
	}

	@Test
	void logsChangesPastTheDeadbandThroughTheWriteCacheUntilTheRuntimeEnds(@TempDir File appDir) throws Exception {
		Main.setApplicationDir(appDir);
		// The disk cache directory sits under this folder, as the last assertion shows.
		assertTrue(new File(appDir, "historical").mkdir());
		ThreadJSup.setCurrentThreadDomain(Domain.shared);
		Tag level = new Tag("Level", TagTypes.DOUBLE);
		level.getProperties().setProperty("jvalue.id", "LEVEL");
		level.getProperties().setProperty("jvalue.deadband", "0.5");
		level.getProperties().setProperty("jvalue.minSampleDistance", "50");
		// The value written before the tag joins the domain is logged as the first row.
		level.write(1.0, Q.GOOD);
		Domain.shared.addTag(level);
		Domain.shared.addTag(new Tag("NotLogged", TagTypes.DOUBLE));

		DBConnection db = TestJValues.create(false);
		// The short memory-cache delay and check time make rows reach the table within the polling
		// window.
		db.setProcessJValuesMemoryCacheAfterMs(50);
		db.jvalueLogger.setLogCheckTime(10);
		db.jvalueLogger.startLogger(0);
		waitForRows(1);
		// 1.2 differs from the logged 1.0 by 0.2, under the 0.5 deadband, so no row is added.
		level.write(1.2, Q.GOOD);
		// The sleep goes past the 50 minimum sample distance, so the next change may be logged.
		Thread.sleep(150);
		// 2.0 differs from 1.0 by 1.0, past the deadband, giving the second row.
		level.write(2.0, Q.GOOD);
		waitForRows(2);
		level.write(3.0, Q.GOOD);
		waitForRows(3);
		assertEquals(List.of("LEVEL 1.0", "LEVEL 2.0", "LEVEL 3.0"), rows());

		// past minSampleDistance since the last sample: the logger logs the tag once more as it ends
		Thread.sleep(150);
		Main.exitRuntime();
		// Both thread names are built from the connection objects' strings, as the logger and
		// write cache name their threads.
		join(db + ".JValueLogger");
		join(db.getConnection() + "-WriteCache");
		assertEquals(List.of("LEVEL 1.0", "LEVEL 2.0", "LEVEL 3.0", "LEVEL 3.0"), rows());
		assertEquals(List.of(), List.of(db.getJValueDiskCacheDirectory().list()));
		assertEquals(new File(appDir, "historical/jvalues/jvalues-test"), db.getJValueDiskCacheDirectory());
	}
}
