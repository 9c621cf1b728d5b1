/*
 * Tests two parts of JValues. A cached value must survive a round trip through its data-stream
 * form. DiffTableModel must give each row the change of a tag between the row's start and end.
 * HourModel fixes the rows, the column ids and the clock, so the test controls what counts as now.
 * When the stored end value is missing, the current tag value fills in, but only for a limited
 * time after the row ends.
 */
package com.valmedex.JSupRtLib.sql;

import static com.valmedex.JSupRtLib.sql.TestJValues.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

class JValuesTest {
	@Test
	void cachedJValueWrittenAndReadBack() throws Exception {
		// a Timestamp, as DBConnection builds them; read back it is a Date
		JValues.CachedJValue good = new JValues.CachedJValue("T1", new java.sql.Timestamp(at(10, 0)), 2.5, Q.GOOD);
		// A second record with a negative value and a different quality, written right after the
		// first.
		JValues.CachedJValue timeout = new JValues.CachedJValue("T2", new Date(at(10, 1)), -1, Q.TIMEOUT);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		good.writeTo(out);
		timeout.writeTo(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Records are read back in the order they were written.
		for (JValues.CachedJValue jv : new JValues.CachedJValue[]{ good, timeout }) {
			JValues.CachedJValue back = new JValues.CachedJValue(in);
			assertEquals(jv, back);
			assertEquals(jv.getQuality(), back.getQuality());
			assertEquals(jv.getCreationTime(), back.getCreationTime());
		}
		// The two records use up all the written bytes, so neither read stops short or runs over.
		assertEquals(0, in.available());
		// equality leaves the quality out
		assertEquals(good, new JValues.CachedJValue("T1", new Date(at(10, 0)), 2.5, Q.TIMEOUT));
		// A different value alone breaks equality.
		assertNotEquals(good, new JValues.CachedJValue("T1", new Date(at(10, 0)), 2.6));
	}

	/** Hourly rows from 10:00 to 12:00, a label column and one of T1; the current value is tag's. */
	static class HourModel extends JValues.DiffTableModel {
		final Tag tag = new Tag("T1", TagTypes.DOUBLE);
		/**
		 * Returned by currentTimeMillis, so the test decides how long ago each row ended.
		 */
		long now;

		HourModel(DBConnection db) {
			// Pairs of column type and header: a String label column "Hour", then a Double column
			// "T1".
			super(db, new Object[]{ String.class, "Hour", Double.class, "T1" });
		}

		protected void loadRowInfos() {
			rowInfoList.add(new RowInfo("10", at(10, 0), at(11, 0), false));
			rowInfoList.add(new RowInfo("11", at(11, 0), at(12, 0), true));
		}

		protected String getJValueIdForColumn(int column) {
			// Column 0 is the label and has no value id. Every other column reads T1.
			return column == 0 ? null : "T1";
		}

		protected JSupInterface.TagRef getTagForJValueId(String id) {
			return tag;
		}

		protected long currentTimeMillis() {
			return now;
		}
	}

	@Test
	void aFailedRowLoadLetsTheNextUpdateRun() throws Exception {
		DBConnection db = TestJValues.create(false);
		try {
			db.insertJValue("T1", at(10, 0), 5);
			db.insertJValue("T1", at(11, 0), 8);
			// A one-element array lets the anonymous subclass read a flag the test changes later.
			boolean[] fail = { true };
			HourModel model = new HourModel(db) {
				@Override
				protected void loadRowInfos() {
					if (fail[0]) throw new IllegalStateException("rows not ready");
					super.loadRowInfos();
				}
			};
			model.now = at(12, 10);
			// The first update fails inside loadRowInfos. The second, with the flag cleared, must
			// still load and report data, so the failure leaves no state that blocks updates.
			assertThrows(IllegalStateException.class, model::updateData);
			fail[0] = false;
			assertTrue(model.updateData());
		} finally {
			TestJValues.drop();
		}
	}

	@Test
	void diffTableModelShowsTheChangeOfEachRow() throws Exception {
		DBConnection db = TestJValues.create(false);
		try {
			db.insertJValue("T1", at(10, 0), 5);
			db.insertJValue("T1", at(11, 0), 8);
			HourModel model = new HourModel(db);
			model.tag.write(9.5, Q.GOOD);
			model.now = at(12, 10);
			assertTrue(model.updateData());
			assertEquals(2, model.getRowCount());
			assertEquals("10", model.getValueAt(0, 0));
			// Row "10" runs from 10:00 to 11:00: 8 minus 5 gives 3.0.
			assertEquals(3.0, model.getValueAt(0, 1));
			// no value at 12:00 yet: the row ended less than 30 minutes ago, the tag gives it
			assertEquals(1.5, model.getValueAt(1, 1));
			// 11:30 falls inside row "11", which runs from 11:00 to 12:00.
			assertEquals(1, model.getTimeRow(at(11, 30)));
			// At 12:10 both rows have ended, so no row holds the current time.
			assertEquals(-1, model.getCurrentTimeRow());
			model.now = at(12, 30);
			// At 12:30 the row ended 30 minutes ago, and the tag value is no longer used.
			assertNull(model.getValueAt(1, 1));

			model.clear();
			assertEquals(0, model.getRowCount());
		} finally {
			TestJValues.drop();
		}
	}
}
