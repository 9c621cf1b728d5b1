package com.valmedex.pub.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database the tests use, from the environment variable AFLIBS_TEST_DB,
 * "&lt;jdbc-url&gt; &lt;user&gt; &lt;password&gt;" separated by blanks; unset or blank means {@link #DEFAULT}.
 */
public final class TestDb {
    public static final String DEFAULT = "jdbc:mariadb://localhost:3306/aflibs_test aflibs aflibs";
    public static final String URL;
    public static final String USER;
    public static final String PASSWORD;

    static {
        String setting = System.getenv("AFLIBS_TEST_DB");
        if(setting == null || setting.isBlank()) setting = DEFAULT;
        // The limit of 3 lets the password contain blanks.
        final String[] parts = setting.trim().split("\\s+", 3);
        // A setting with fewer than three parts fails class initialisation, and with it every test
        // that uses TestDb.
        if(parts.length != 3) throw new IllegalArgumentException("AFLIBS_TEST_DB is not \"<jdbc-url> <user> <password>\": " + setting);
        URL = parts[0];
        USER = parts[1];
        PASSWORD = parts[2];
    }

    private TestDb() {
    }

    /** URL with the given parameters appended ("a=1&b=2"). */
    public static String url(String parameters) {
        // "jdbc:x/db" with "a=1" gives "jdbc:x/db?a=1"; "jdbc:x/db?s=1" with "a=1" gives
        // "jdbc:x/db?s=1&a=1".
        return URL + (URL.indexOf('?') < 0 ? "?" : "&") + parameters;
    }

    /** A new SQLConnection to the test database; the driver is found by DriverManager. */
    public static SQLConnection connection(String name) {
        return new SQLConnection(name, null, URL, USER, PASSWORD);
    }

    /** Runs each statement on a connection of its own. */
    public static void execute(String... sql) throws SQLException {
        // Kept apart from the SQLConnection under test, and closed again after the statements.
        try(Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            for(String s : sql) st.execute(s);
        }
    }
}
