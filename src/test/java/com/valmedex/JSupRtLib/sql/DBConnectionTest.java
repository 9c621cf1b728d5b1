/*
 * Runs DBConnection against a JValues table made fresh by TestJValues.create for each test and
 * dropped after it. The tests check inserts, updates, deletes, queries and the per-range lookup
 * JValuesInDatetimeRanges. at(h, m) gives a time in milliseconds on one fixed day, and rows()
 * lists the table as "id value". getFirstJValuesInDatetimeRanges takes the first value of each id
 * in each range between successive start times, up to the end time. getValueDiff scales the change
 * between two values to the length of one range.
 */
package com.valmedex.JSupRtLib.sql;

import static com.valmedex.JSupRtLib.sql.TestJValues.at;
import static com.valmedex.JSupRtLib.sql.TestJValues.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.pub.GMTDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DBConnectionTest {
	/**
	 * Dropping the table after each test lets the next create start empty.
	 */
	@AfterEach
	void dropTable() throws SQLException {
		TestJValues.drop();
	}

	@Test
	void firstValueAfterDiffInRangesAndDeleteBefore() throws Exception {
		// Connection URLs start with these parameters, which fix a zero-date rule and the server
		// time zone.
		assertTrue(DBConnection.getStandardConnectionURLParameters().startsWith("zeroDateTimeBehavior=CONVERT_TO_NULL&serverTimezone=Europe/Rome"));
		DBConnection db = TestJValues.create(false);
		db.insertJValue("T1", at(10, 0), 5);
		db.insertJValue("T1", at(11, 0), 8);

		// The first value after 9:30 is the one at 10:00.
		assertEquals(5.0, db.getFirstJValueAfter("T1", at(9, 30)).getValue());
		DBConnection.JValuesInDatetimeRanges ranges = db.getFirstJValuesInDatetimeRanges(List.of("T1"), List.of(at(10, 0), at(11, 0)), at(12, 0), null, null);
		// 8 at 11:00 minus 5 at 10:00 gives 3 over a full hour.
		assertEquals(3.0, ranges.getValueDiff("T1", at(10, 0), at(11, 0)));
		// Rows before 10:30 go, so only the 11:00 row is left.
		db.deleteJValuesBefore(new Date(at(10, 30)));
		assertEquals(List.of("T1 8.0"), rows());
	}

	@Test
	void diffIsScaledToTheRangeAndLooksBackward() throws Exception {
		DBConnection db = TestJValues.create(false);
		db.insertJValue("T2", at(10, 15), 100);
		db.insertJValue("T2", at(11, 45), 130);
		db.insertJValue("T3", at(10, 15), 1);
		db.insertJValue("T4", at(9, 30), 10);
		db.insertJValue("T4", at(11, 30), 40);
		db.insertJValue("X", at(10, 30), 7);
		long h9 = at(9, 0), h10 = at(10, 0), h11 = at(11, 0);
		// With null ids, the where clause picks the ids, which leaves X out.
		DBConnection.JValuesInDatetimeRanges ranges = db.getFirstJValuesInDatetimeRanges(null, List.of(h9, h10, h11), at(12, 0), "id like 'T%'", null);

		// 30 in 90 minutes, over 60 minutes
		assertEquals(20.0, ranges.getValueDiff("T2", h10, h11));
		// nothing in [10:00, 11:00): the value of 9:30 is the start, 30 in 120 minutes
		assertEquals(15.0, ranges.getValueDiff("t4", h10, h11));
		// 10:05 is not one of the range starts, so there is no diff.
		assertNull(ranges.getValueDiff("T2", at(10, 5), h11));
		assertNull(ranges.getJValue(h9, "X"));
		// Index 2 is the range from 11:00, and T% is matched as a pattern.
		assertEquals(130.0, ranges.getJValue(2, "T%").getValue());
		// T3 has a value in the 10:00 range but none later, so the diff throws an exception that
		// keeps the start value.
		DBConnection.JValuesInDatetimeRanges.MissingJV2Exception missing =
			assertThrows(DBConnection.JValuesInDatetimeRanges.MissingJV2Exception.class, () -> ranges.getValueDiff("T3", h10, h11));
		// 3 in 30 minutes, over 60 minutes
		assertEquals(6.0, missing.getDiffForCurrentValue(4, at(10, 45)));
		// At 10:15, the start value's own time, no time has passed, so no diff is given.
		assertNull(missing.getDiffForCurrentValue(4, at(10, 15)));
	}

	@Test
	void updateDeleteAndQuery() throws Exception {
		DBConnection db = TestJValues.create(false);
		// false means no existing row was changed. The row exists after the call, though: the next
		// update for the same id and time returns true, and the query shows 2.0.
		assertFalse(db.updateJValue("T1", at(10, 0), 1));
		assertTrue(db.updateJValue("T1", at(10, 0), 2));
		db.insertJValue("T1", at(11, 0), 3);
		List<String> queried = new ArrayList<>();
		// The where clause binds its one ? to T1, and rows come back ordered by datetime.
		for (JValues jv : db.queryJValues("id = ?", new Object[]{ "T1" }, null, "datetime"))
			queried.add(jv.toString());
		assertEquals(List.of("2024-01-15 10:00:00: T1 = 2.0", "2024-01-15 11:00:00: T1 = 3.0"), queried);

		assertTrue(db.deleteJValue("T1", at(11, 0)));
		// A second delete of the same row finds nothing and returns false.
		assertFalse(db.deleteJValue("T1", at(11, 0)));
		assertEquals(List.of("T1 2.0"), rows());
		// Nothing after 10:01 remains, so the call throws with the message "No value".
		SQLException none = assertThrows(SQLException.class, () -> db.getFirstJValueAfter("T1", at(10, 1)));
		assertEquals("No value", none.getMessage());

		long now = System.currentTimeMillis();
		db.insertJValue("T5", now - 3 * GMTDate.DAY_ms, 4);
		db.insertJValue("T5", now, 5);
		// Given 1, the row three days old goes and the current one stays.
		db.deleteJValuesBefore(1);
		assertEquals(List.of("T5 5.0"), rows());
	}

	@Test
	void qualityColumn() throws Exception {
		// true adds a quality column; a value inserted without a quality reads back as GOOD.
		DBConnection db = TestJValues.create(true);
		db.insertJValue("Q1", at(10, 0), 1.5, Q.TIMEOUT);
		db.insertJValue("Q2", at(10, 30), 2.5);
		// Q% is matched as a pattern, and the earlier row, Q1 at 10:00, comes first.
		JValues first = db.getFirstJValueAfter("Q%", at(9, 0));
		assertEquals("Q1 Timeout", first.getId() + " " + first.getQuality());
		DBConnection.JValuesInDatetimeRanges ranges = db.getFirstJValuesInDatetimeRanges(List.of("Q1", "Q2"), List.of(at(10, 0)), at(11, 0), null, null);
		assertEquals(Q.TIMEOUT, ranges.getJValue(0, "q1").getQuality());
		assertEquals(Q.GOOD, ranges.getJValue(0, "Q2").getQuality());
	}
}
