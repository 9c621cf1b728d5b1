package com.valmedex.JSupRtLib.sql;

import com.valmedex.pub.sql.TestDb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The jvalues table of the test database, made from the shipped schema. */
final class TestJValues {
	private TestJValues() {
	}

	/**
	 * Sets the default time zone to DBConnection's server time zone, creates the jvalues table
	 * anew and returns a DBConnection to it, with the URL parameters DBConnection gives.
	 */
	static DBConnection create(boolean withQuality) throws IOException, SQLException {
		// at() reads the default time zone, so this makes test times and stored datetimes agree.
		TimeZone.setDefault(TimeZone.getTimeZone(DBConnection.getDefaultMySQLServerTimeZone()));
		String schema;
		try (InputStream in = DBConnection.class.getResourceAsStream(withQuality ? "jvalues-quality.sql" : "jvalues.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Dropping first removes a table a failed earlier run left behind.
		TestDb.execute("drop table if exists jvalues", schema);
		return new DBConnection("jvalues-test", null, TestDb.url(DBConnection.getStandardConnectionURLParameters()),
			TestDb.USER, TestDb.PASSWORD, withQuality);
	}

	static void drop() throws SQLException {
		TestDb.execute("drop table if exists jvalues");
	}

	/** 2024-01-15 hour:minute in the default time zone */
	static long at(int hour, int minute) {
		// Months count from 0, so 0 is January. For example, at(10, 0) is 10:00 on that day.
		return new GregorianCalendar(2024, 0, 15, hour, minute).getTimeInMillis();
	}

	/** the rows as "id value", by datetime and value, read on a connection of their own */
	static List<String> rows() throws SQLException {
		List<String> rows = new ArrayList<>();
		// Ordering by value after datetime keeps rows with equal datetimes in a fixed order.
		try (Connection c = DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
			ResultSet rs = c.createStatement().executeQuery("select id, value from jvalues order by datetime, value")) {
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getDouble(2));
		}
		return rows;
	}
}
