/*
 * Tests SQLConnection's helpers against a live table of people. It covers inserts from field lists
 * or FieldsAndValues, multi-row inserts, updates, deletes, and selects read back as Row objects
 * through getSQLResults. Batches run all-or-nothing and can nest. The tests also check quoting by
 * value type, binding order, NULL updates and recovery after the server ends the session.
 */
package com.valmedex.pub.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLConnectionTest {
    private static final String T = "sqlconnection_people";
    private SQLConnection c;

    /**
     * Gives getSQLResults a public constructor taking only the ResultSet; the bare SQLResultRow
     * class is refused as a row type.
     */
    public static class Row extends SQLResultRow {
        public Row(ResultSet rs) {
            super("people", rs);
        }
    }

    @BeforeEach
    void createTable() throws SQLException {
        TestDb.execute("drop table if exists " + T, "create table " + T + " (id int primary key, name varchar(40))");
        c = TestDb.connection("j16");
    }

    @AfterEach
    void dropTable() throws SQLException {
        TestDb.execute("drop table if exists " + T);
    }

    private List<Integer> ids() throws SQLException {
        final List<Integer> ids = new ArrayList<>();
        // Selects with the condition id > 0, its 0 bound to the placeholder.
        for(Row r : c.getSQLResults(c.select(T, null, "id > ?", new Object[]{ 0 }, null, "id"), Row.class))
            ids.add(r.getInt("id"));
        return ids;
    }

    @Test
    void insertUpdateBatchSelectDelete() throws SQLException {
        // The apostrophe is stored intact, as the later read of names shows.
        assertEquals(1, c.insert(T, new SQLConnection.FieldsAndValues().fv("id", 1).fv("name", "O'Brien")));
        assertEquals(1, c.insert(T, "id, name", new Object[]{ 2, "Rossi" }));
        assertEquals(2, c.multiInsert(T, "id, name", List.of(List.of(3, "Bianchi"), List.of(4, "Verdi"))));
        // The map form of update sets name where id = 4.
        assertEquals(1, c.update(T, "id = ?", new Object[]{ 4 }, Map.of("name", "Neri")));

        // The delete runs inside the batch, and then the lambda throws. The batch surfaces an
        // SQLException with the same message, and the count that follows shows the delete was
        // rolled back.
        SQLException abort = assertThrows(SQLException.class, () -> c.doBatch(() -> {
            c.delete(T, null, null);
            throw new RuntimeException("abort");
        }));
        assertEquals("abort", abort.getMessage());

        assertEquals(List.of(1, 2, 3, 4), ids());
        ArrayList<Row> rows = c.getSQLResults(c.select(T, "name", null, null, null, "id"), Row.class).toList();
        assertEquals(List.of("O'Brien", "Rossi", "Bianchi", "Neri"), rows.stream().map(r -> r.getString("name")).toList());
        assertEquals(2, c.delete(T, "id >= ?", new Object[]{ 3 }));
        assertEquals(List.of(1, 2), ids());
        assertEquals("'O''Brien'", SQLConnection.dbQuote("O'Brien"));
    }

    @Test
    void rowsOfDifferentSizesInsertNothing() throws SQLException {
        // A short second row makes the whole call fail before any row is kept.
        SQLException e = assertThrows(SQLException.class, () -> c.multiInsert(T, "id, name", List.of(List.of(5, "a"), List.of(6))));
        assertEquals("different number of fields between rows to insert", e.getMessage());
        assertEquals(List.of(), ids());
    }

    @Test
    void updateBindsFieldsBeforeWhereParameters() throws SQLException {
        c.multiInsert(T, "id, name", List.of(List.of(1, "a"), List.of(2, "b")));
        // SET values are bound before WHERE values: id 7 and name x go to the row with id 2 and
        // name b.
        assertEquals(1, c.update(T, new SQLConnection.FieldsAndValues().fv("id", 7).fv("name", "x"), null, "id = ? and name = ?", new Object[]{ 2, "b" }));
        assertEquals(1, c.update(T, "id = ?", new Object[]{ 1 }, "name", "y"));
        // group_concat joins id and name for each row in id order, giving "1y,7x".
        ResultSet rs = c.makeQuery("select group_concat(id, name order by id) from " + T);
        rs.next();
        assertEquals("1y,7x", rs.getString(1));
    }

    @Test
    void droppedConnectionIsReopened() throws SQLException {
        ResultSet rs = c.makeQuery("select connection_id()");
        rs.next();
        // Ends the server session behind c.
        TestDb.execute("kill connection " + rs.getLong(1));
        // select retries at once on a new connection
        assertEquals(List.of(), ids());

        rs = c.makeQuery("select connection_id()");
        rs.next();
        TestDb.execute("kill connection " + rs.getLong(1));
        // makeQuery does not retry: it fails, and the next call reconnects
        assertThrows(SQLException.class, () -> c.makeQuery("select 1"));
        rs = c.makeQuery("select 1");
        rs.next();
        assertEquals(1, rs.getInt(1));
    }

    @Test
    void rowClassWithoutResultSetConstructor() throws SQLException {
        assertThrows(SQLException.class, () -> c.getSQLResults(c.select(T, null, null, null, null), SQLResultRow.class));
    }

    @Test
    void dbQuoteByType() {
        // Numbers go unquoted.
        assertEquals("12.5", SQLConnection.dbQuote(12.5));
        Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 13, 14, 15);
        // A Calendar gives only its date, quoted; a Timestamp keeps the time as well, in the local
        // zone.
        assertEquals("'2024-03-05'", SQLConnection.dbQuote(cal));
        assertEquals("'2024-03-05 13:14:15'", SQLConnection.dbQuote(new Timestamp(cal.getTimeInMillis())));
    }

    @Test
    void aFailedInnerBatchLeavesTheOuterOneOnItsConnection() throws SQLException {
        c.doBatch(() -> {
            c.insert(T, "id, name", new Object[]{ 1, "outer" });
            // Key 1 already exists, so the inner batch and the multi-insert fail, yet the outer
            // batch goes on and commits both its rows.
            assertThrows(SQLException.class, () -> c.doBatch(() -> c.insert(T, "id, name", new Object[]{ 1, "inner" })));
            assertThrows(SQLException.class, () -> c.multiInsert(T, "id, name", List.of(List.of(1, "inner"))));
            return c.insert(T, "id, name", new Object[]{ 2, "outer" });
        });
        ArrayList<Row> rows = c.getSQLResults(c.select(T, "name", null, null, null, "id"), Row.class).toList();
        assertEquals(List.of("outer", "outer"), rows.stream().map(r -> r.getString("name")).toList());
    }

    @Test
    void updateSetsNull() throws SQLException {
        c.insert(T, "id, name", new Object[]{ 1, "a" });
        // Map.of rejects null values, so a HashMap carries the null.
        Map<String, Object> name = new HashMap<>();
        name.put("name", null);
        assertEquals(1, c.update(T, "id = ?", new Object[]{ 1 }, name));
        c.insert(T, "id, name", new Object[]{ 2, "b" });
        // A null field in FieldsAndValues also writes NULL.
        assertEquals(1, c.update(T, new SQLConnection.FieldsAndValues().fv("name", null), null, "id = ?", new Object[]{ 2 }));
        ResultSet rs = c.makeQuery("select count(*) from " + T + " where name is null");
        rs.next();
        assertEquals(2, rs.getInt(1));
    }

    @Test
    void aDroppedConnectionWhileReadingRowsIsAnError() throws SQLException {
        ResultSet rs = c.makeQuery("select connection_id()");
        rs.next();
        final long id = rs.getLong(1);
        // 100000 rows of 1000 characters each, taken from a generated sequence table.
        PreparedStatement pst = c.prepareStatement("select seq, repeat('x', 1000) from seq_1_to_100000");
        // The fetch size of 100 asks the driver to fetch in chunks, so most rows are still unread
        // when the session is killed.
        pst.setFetchSize(100);
        SQLResultIterable<Row> rows = c.getSQLResults(pst.executeQuery(), Row.class);
        TestDb.execute("kill connection " + id);
        // Reading the rest must raise SQLException rather than return a short list.
        assertThrows(SQLException.class, rows::toList);
    }
}
