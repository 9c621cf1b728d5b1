package com.valmedex.pub.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A row of a query result, read through typed getters by column name. The getters read the
 * current row of {@link #rs}, so one instance follows the ResultSet as it advances. Subclasses have
 * a public constructor taking the ResultSet, through which rows are built reflectively.
 */
public abstract class SQLResultRow
{
    /** Label of the kind of row, used in error messages. */
    protected final String name;
    /** The rows read; null for a row that holds its values by itself. */
    protected final ResultSet rs;

    protected SQLResultRow(String name, ResultSet rs)
    {
        this.name = name;
        this.rs = rs;
    }

    /**
     * The getters declare no SQLException: one, such as for an unknown column, is rethrown wrapped
     * in an unchecked exception naming the row and the column.
     */
    public String getString(String column)
    {
        return read(column, rs::getString);
    }

    public Timestamp getTimestamp(String column)
    {
        return read(column, rs::getTimestamp);
    }

    public double getDouble(String column)
    {
        return read(column, rs::getDouble);
    }

    public int getInt(String column)
    {
        return read(column, rs::getInt);
    }

    /** One of the ResultSet getters by column name. */
    private interface ColumnGetter<T>
    {
        T get(String column) throws SQLException;
    }

    private <T> T read(String column, ColumnGetter<T> getter)
    {
        try {
            return getter.get(column);
        } catch (SQLException e) {
            // The cause is kept, and its message is repeated in the new one.
            throw new RuntimeException(name + ": can't read column " + column + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies the current row of {@link #rs} into a one-row result held in memory, which stays valid
     * after rs moves on or is closed. The copy is positioned on its row, with the same column
     * labels, types and values.
     */
    public ResultSet getMemoryCopyOfRS() throws SQLException
    {
        final ResultSetMetaData md = rs.getMetaData();
        final int n = md.getColumnCount();
        final RowSetMetaDataImpl copyMd = new RowSetMetaDataImpl();
        copyMd.setColumnCount(n);
        for (int i = 1; i <= n; i++) {
            // Columns are looked up by their label, as in the source ResultSet.
            copyMd.setColumnName(i, md.getColumnLabel(i));
            copyMd.setColumnLabel(i, md.getColumnLabel(i));
            copyMd.setColumnType(i, md.getColumnType(i));
            copyMd.setColumnTypeName(i, md.getColumnTypeName(i));
            // Every column is marked nullable, so that a null in the source row can be set in the
            // copy.
            copyMd.setNullable(i, ResultSetMetaData.columnNullable);
        }
        final CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
        copy.setMetaData(copyMd);
        // Rows are added to a CachedRowSet through its insert row: values are set there, then
        // inserted as one row.
        copy.moveToInsertRow();
        for (int i = 1; i <= n; i++) {
            // Values are copied by index, 1 to n, as the objects the source driver returns for
            // them.
            copy.updateObject(i, rs.getObject(i));
        }
        copy.insertRow();
        // Leaves the insert row, then puts the cursor on the one row, so the copy can be read at
        // once without a call to next.
        copy.moveToCurrentRow();
        copy.beforeFirst();
        copy.next();
        return copy;
    }
}
