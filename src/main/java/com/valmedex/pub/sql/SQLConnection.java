package com.valmedex.pub.sql;

import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;

import java.io.InputStream;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * this class is intended to be a wrapper for best usability against a class supporting the standard java.sql.* structure.
 */
public class SQLConnection {
    private final String connectionName;
    private final String connectionURL;
    private final String user;
    private final String password;
    private final boolean driverOk;
    private Connection conn;
    private boolean lastFailed;
    private boolean logSelect;
    private boolean logUpdate;
    private boolean logInsert;
    private boolean logDelete;
    private final AFLogger logger;

    /**
     * @param connectionName
     * @param driverClassNameToLoad if null it isn't loaded. For postgreSQL is org.postgresql.Driver , for MSSQL is com.microsoft.sqlserver.jdbc.SQLServerDriver
     * @param connectionURL the jdbc connection url, including the credentials if needed
     */
    public SQLConnection(String connectionName, String driverClassNameToLoad, String connectionURL) {
        this(connectionName, driverClassNameToLoad, connectionURL, null, null);
    }

    /**
     * @param connectionName
     * @param driverClassNameToLoad if null it isn't loaded. For postgreSQL is org.postgresql.Driver , for MSSQL is com.microsoft.sqlserver.jdbc.SQLServerDriver
     * @param connectionURL the jdbc connection url
     * @param user if null the connection is made with connectionURL only
     * @param password
     */
    public SQLConnection(String connectionName, String driverClassNameToLoad, String connectionURL, String user, String password) {
        this.connectionName = connectionName;
        this.connectionURL = connectionURL;;
        this.user = user;
        this.password = password;

        logger = new AFLogger("SQLConnection-" + connectionName, connectionName);

        boolean ok = false;
        try {
            // A null driver class name skips loading and leaves driverOk true, relying on the
            // driver being found by DriverManager itself.
            if(driverClassNameToLoad != null) {
                Class.forName(driverClassNameToLoad);
            }
            ok = true;
        } catch(ClassNotFoundException e) {
            logger.logMethod(Level.WARNING, "!! cannot load SQLServerDriver");
        }
        // When the driver class fails to load, every later connect() throws "not driverOk" instead
        // of trying DriverManager.
        driverOk = ok;

        // Each instance registers its own shutdown hook, so the JVM closes every connection ever
        // created through this class on exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    disconnect();
                } catch(SQLException e) {
                    logger.logMethod(Level.WARNING, "sql at exit disconnect", e);
                }
            }
        });
    }

    /**
     * create a jdbc connection (disconnecting the current one, if active)
     * @throws java.sql.SQLException
     */
    private synchronized void connect() throws SQLException {
        if(!driverOk) throw new SQLException("not driverOk");
        if(conn != null) disconnect();
        
        if(user == null) {
            conn = DriverManager.getConnection(connectionURL);
        } else {
            conn = DriverManager.getConnection(connectionURL, user, password);
        }
    }

    /**
     * close the connection, if active
     * @throws java.sql.SQLException
     */
    private synchronized void disconnect() throws SQLException {
        if(conn != null) {
            conn.close();
            conn = null;
        }
        // Clearing lastFailed here means a freshly opened connection starts clean.
        lastFailed = false;
    }

    /**
     * connect if needed and get the current connection
     * @return
     * @throws java.sql.SQLException
     */
    private synchronized Connection connection() throws SQLException {
        // A connection flagged by failed() is closed and reopened here, on the next request,
        // rather than when the error happened.
        if(conn != null && lastFailed) disconnect();
        if(conn == null) connect();
        return conn;
    }

    /**
     * declare the current query failed (probabily because the connection in a wrong state)
     * @param e
     */
    private synchronized void failed(SQLException e) {
        lastFailed = true;
    }

    /**
     * run a generic READ SQL query, probabily a SELECT
     * @param query
     * @return non null ResultSet, associated to the query. This must be close after using.
     * @throws java.sql.SQLException
     */
    public ResultSet makeQuery(final String query) throws SQLException {
        // The Statement is not closed here; the caller closing the ResultSet is the only release
        // point, and on failure the Statement is left open.
        final Statement st = connection().createStatement();
        // The begin call happens before the try, but a failure in createStatement never reaches
        // it, so begin and end stay paired.
        Tools.ThreadContentionMonitor.longOperationBegin( "SQLConnection.makeQuery()" );
        if(logSelect) logger.log(Level.INFO, query);
        try {
            return st.executeQuery(query);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "query=" + query);
            throw e;
        } finally {
            Tools.ThreadContentionMonitor.longOperationEnd( "SQLConnection.makeQuery()" );
        }
    }
    
    /**
     * create a PreparedStatement
     * @param sql
     * @return a PreparedStatement to be executed ready to be run
     * @throws java.sql.SQLException
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement pst = connection().prepareStatement(sql);
        return pst;
    }
    
    /**
     * create a Statement
     * @return a Statement
     * @throws java.sql.SQLException
     */
    public Statement createStatement() throws SQLException {
        return connection().createStatement();
    }
    
    /**
     * create a PreparedStatement with the given sql and (eventually null) parameter values.
     * @param parameters is supposed to be of class same as the return value of getColumnType[Name] (SQL-to-Java mapping). Null entries are skipped. If setObject fails, the value's toString() is set instead.
     * @return a PreparedStatement to be executed ready to be run
     * @throws java.sql.SQLException
     */
    public PreparedStatement prepareStatement(String sql, Object[] parameters) throws SQLException {
        final PreparedStatement pst = connection().prepareStatement(sql);
        if(parameters != null) {
            for(int i = 0; i < parameters.length; i++) {
                // Null entries leave their placeholder unset, so the statement fails at execution
                // if that placeholder exists; use a non-null value to bind SQL NULL.
                if(parameters[i] == null) continue;
                try {
                    pst.setObject(i + 1, parameters[i]);
                } catch(SQLException e) {
                    pst.setObject(i + 1, parameters[i].toString());
                }
            }
        }
        return pst;
    }

    public<T extends SQLResultRow> SQLResultIterable<T> getSQLResults(final ResultSet rs, Class<T> rowClass) throws SQLException {
        try {
            // rowClass must have a public constructor taking a ResultSet; any reflection failure,
            // including one thrown by that constructor, is wrapped as SQLException.
            final T resultRow = rowClass.getConstructor(ResultSet.class).newInstance(rs);
            final SQLResultIterable<T> sqlResultIterable = new SQLResultIterable<>(rs, resultRow);
            return sqlResultIterable;
        } catch(Throwable e) {
            throw new SQLException("Can't create new instance of class " + rowClass.getName(), e);
        }
    }

    public<T extends SQLResultRow> T getFirstSQLResult(final ResultSet rs, final Class<T> rowClass) throws SQLException {
        // Advances rs by one row; null means the ResultSet was empty, and the caller still owns
        // and must close rs.
        if(!rs.next()) return null;
        
        try {
            final T resultRow = rowClass.getConstructor(ResultSet.class).newInstance(rs);
            return resultRow;
        } catch(Throwable e) {
            throw new SQLException("Can't create new instance of class " + rowClass.getName(), e);
        }
    }

    /**
     * get a ResultSet for rows from tableName with eventually (null) fieldList, where and ordering
     * @param tableName
     * @param fieldList eventually null, meaning "*"
     * @param where
     * @param whereParameters eventually null array of parameters for ? placehoders in where; null entries are skipped
     * @param groupBy eventually null: if non-null there must be at least one aggregation function in fieldList
     * @param order eventually null
     * @throws java.sql.SQLException
     * @return ResultSet for rows from tableName with eventually (null) fieldList, where and ordering
     */
    public ResultSet select(String tableName, String fieldList, String where, final Object[] whereParameters, String groupBy, String order) throws SQLException {
        try {
            return _select(tableName, fieldList, where, whereParameters, groupBy, order);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed query will be retryed: tableName=" + tableName + ", fieldList=" + fieldList + ", where=" + where + ": " + e.getMessage());
            try {
                return _select(tableName, fieldList, where, whereParameters, groupBy, order);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed query failed", e1);
                throw e1;
            }
        }
    }
    protected ResultSet _select(String tableName, String fieldList, String where, final Object[] whereParameters, String groupBy, String order) throws SQLException {
        // fieldList, where, groupBy and order are pasted into the SQL text as given; only
        // whereParameters are bound as values.
        if(fieldList == null) fieldList = "*";
        // Example: ("t", null, "a = ?", [5], null, "b") builds "select * from t where a = ? order
        // by b" with 5 bound to placeholder 1.
        final StringBuilder q = new StringBuilder("select ");
        q.append(fieldList);
        q.append(" from ").append(tableName);
        if(where != null) {
            q.append(" where ").append(where);
        }
        if(groupBy != null) {
            q.append(" group by ").append(groupBy);
        }
        if(order != null) {
            q.append(" order by ").append(order);
        }
        
        final PreparedStatement pst = prepareStatement(q.toString());
        
        if(whereParameters != null) {
            for(int i = 0; i < whereParameters.length; i++) {
                if(whereParameters[i] == null) continue;
                try {
                    pst.setObject(i + 1, whereParameters[i]);
                } catch(SQLException e) {
                    // first try setObject and then retry as whereParameters[i].toString
                    // this trick has benefit of type matching when possible
                    pst.setObject(i + 1, whereParameters[i].toString());
                }
            }
        }
        if(logSelect) logger.log(Level.INFO, pst.toString());
        // execute and return query result
        return pst.executeQuery();
    }
    
    /**
     * Same retry rule as the select taking parameters; a failure caused by ConnectException is
     * logged by message only, without the stack trace.
     */
    public ResultSet select(final String tableName, String fieldList, final String where, final String groupBy, final String order) throws SQLException {
        try {
            return _select(tableName, fieldList, where, groupBy, order);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed query will be retryed: tableName=" + tableName + ", fieldList=" + fieldList + ", where=" + where + ": " + e.getMessage());
            try {
                return _select(tableName, fieldList, where, groupBy, order);
            } catch(SQLException e1) {
                failed(e1);
                if(e1.getCause() instanceof ConnectException) {
                    logger.logMethod(Level.WARNING, "retryed query failed: " + e1.getMessage());
                } else {
                    logger.logMethod(Level.WARNING, "retryed query failed", e1);
                }
                throw e1;
            }
        }
    }
    public ResultSet _select(final String tableName, String fieldList, final String where, final String groupBy, final String order) throws SQLException {
        if(fieldList == null) fieldList = "*";
        final StringBuilder q = new StringBuilder("select ");
        q.append(fieldList);
        q.append(" from ").append(tableName);
        if(where != null) {
            q.append(" where ").append(where);
        }
        if(groupBy != null) {
            q.append(" group by ").append(groupBy);
        }
        if(order != null) {
            q.append(" order by ").append(order);
        }

        // Goes through makeQuery, so logging follows logSelect and the Statement stays open with
        // the returned ResultSet.
        return makeQuery(q.toString());
    }

    //------------------------------------
    // updates implementations

    /**
     * run a generic WRITE SQL query, probabily an UPDATE, DELETE or INSERT
     * @param query
     * @return number of rows affected, if applicable
     * @throws java.sql.SQLException
     */
    public int makeUpdate(String query) throws SQLException {
        final Statement st = connection().createStatement();
        if(logUpdate) logger.log(Level.INFO, query);

        try {
            return st.executeUpdate(query);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "query=" + query);
            throw e;
        } finally {
            st.close();
        }
    }



    private static final Pattern backslashPattern = Pattern.compile("\\\\");

    //--------------------
    //insert facilities
    
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private transient boolean performingBatchOperation;
    /**
     * Numbers go out unquoted, Calendar is turned into its Date, Timestamp keeps the time part
     * while any other Date keeps only the day; everything else is quoted with single quotes
     * doubled, so O'Brien becomes 'O''Brien'.
     */
    public static String dbQuote(Object value) {
        if(value instanceof Number) return value.toString();
        if(value instanceof Calendar) {
            value = ((Calendar)value).getTime();
        }
        if(value instanceof Timestamp) {
            // Timestamp is tested before Date because Timestamp is a subclass of Date and would
            // otherwise lose its time.
            synchronized(dateTimeFormat) {
                return "'" + dateTimeFormat.format((Date) value) + "'";
            }
        }
        if(value instanceof Date) {
            synchronized(dateFormat) {
                return "'" + dateFormat.format((Date) value) + "'";
            }
        }
        
        // A null value throws NullPointerException here.
        String s = value.toString();
        //escape single quotes by doubling them
        s = s.replaceAll("'", "''");
        return "'" + s + "'";
    }
    /**
     * insert a row in tableName with given fieldList (eventually null for all table fields) and values.
     * @param tableName
     * @param fieldList eventually null for all table fields
     * @param values a single value, converted to String by dbQuote
     * @return number of rows affected
     * @throws java.sql.SQLException
     */
    public int insert(String tableName, String fieldList, Object values) throws SQLException {
        final StringBuilder q = new StringBuilder("INSERT INTO ");
        q.append(tableName).append(" ");
        if(fieldList != null) {
            q.append("(").append(fieldList).append(") ");
        }
        q.append("VALUES (");

        // The single value is quoted into the SQL text itself, not bound as a parameter, so it
        // gives exactly one column value.
        q.append(dbQuote(values));

        q.append(")");
        return makeUpdate(q.toString());
    }

    /**
     * insert a row in tableName with given fieldList (eventually null for all table fields) and values.
     * @param tableName
     * @param fieldList eventually null for all table fields
     * @param valueAr one value for each field, set as PreparedStatement parameters
     * @return number of rows affected
     * @throws java.sql.SQLException
     */
    public int insert(String tableName, String fieldList, Object[] valueAr) throws SQLException {
        // Routes to the List overload, which binds each element as a parameter and retries once.
        return insert(tableName, fieldList, Arrays.asList(valueAr));
    }

    /**
     * insert a row in tableName with given fieldList (eventually null for all table fields) and values.
     * @param tableName
     * @param fieldList eventually null for all table fields
     * @param values one value for each field, set as PreparedStatement parameters
     * @return number of rows affected
     * @throws java.sql.SQLException
     */
    public int insert(String tableName, String fieldList, Vector<Object> values) throws SQLException {
        return insert(tableName, fieldList, (List<Object>) values);
    }

    /**
     * insert a row in tableName with given fieldsAndValues
     * @param tableName
     * @param fieldsAndValues
     * @return number of rows affected
     * @throws SQLException 
     */
    public int insert(String tableName, FieldsAndValues fieldsAndValues) throws SQLException {
        try {
            // The field list and values come from the same FieldsAndValues, so their order and
            // count match.
            return _insert(tableName, fieldsAndValues.getInsertFieldListString(), fieldsAndValues.getValues());
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: insert into " + tableName + ": " + e.getMessage());
            try {
                return _insert(tableName, fieldsAndValues.getInsertFieldListString(), fieldsAndValues.getValues());
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed insert failed", e1);
                throw e1;
            }
        }
    }

    /**
     * insert a row in tableName with given fieldList (eventually null for all table fields) and values.
     * @param tableName
     * @param fieldList eventually null for all table fields
     * @param values one value for each field, set with setObject (falling back to its toString)
     * @return number of rows affected
     * @throws java.sql.SQLException
     */
    public int insert(String tableName, String fieldList, List<Object> values) throws SQLException {
        try {
            return _insert(tableName, fieldList, values);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: insert into " + tableName + ": " + e.getMessage());
            try {
                return _insert(tableName, fieldList, values);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed insert failed", e1);
                throw e1;
            }
        }
    }

    private int _insert(String tableName, String fieldList, List<Object> values) throws SQLException {
        // One placeholder per value; with fieldList null the count must equal the table's column
        // count.
        final PreparedStatement pst = createInsertPreparedStatement(tableName, fieldList, values.size());
        try {
            return _insert(pst, values);
        } finally {
            pst.close();
        }
    }

    /**
     * Example: ("t", "a, b", 2) prepares "INSERT INTO t (a, b) VALUES (?, ?)".
     */
    public PreparedStatement createInsertPreparedStatement(String tableName, String fieldList, int nFields) throws SQLException {
        final StringBuilder q = new StringBuilder("INSERT INTO ");
        q.append(tableName).append(" ");
        if(fieldList != null) {
            q.append("(").append(fieldList).append(") ");
        }

        q.append("VALUES (");
        for(int i = 0; i < nFields; i++) {
            if(i > 0) q.append(", ");
            q.append("?");
        }
        q.append(")");

        return prepareStatement(q.toString());
    }

    /**
     * The retry reuses the same PreparedStatement, which belongs to the connection it was prepared
     * on, not to the one reopened after failed().
     */
    public int insert(final PreparedStatement pst, List<Object> values) throws SQLException {
        try {
            return _insert(pst, values);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: " + pst + ": " + e.getMessage());
            try {
                return _insert(pst, values);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed insert failed", e1);
                throw e1;
            }
        }
    }

    public int _insert(final PreparedStatement pst, List<Object> values) throws SQLException {
        for(int i = 0; i < values.size(); i++) {
            final Object obj = values.get(i);
            try {
                // InputStream values are bound as ASCII streams; a stream consumed by a failed
                // first attempt is not rewound for the retry.
                if(obj instanceof InputStream) {
                    pst.setAsciiStream(i + 1, (InputStream) obj);
                } else {
                    pst.setObject(i + 1, obj);
                }
            } catch(SQLException e) {
                // first try setting obj as is and then retry as obj.toString
                // this trick has benefit of type matching when possible
                pst.setObject(i + 1, obj.toString());
            }
        }
        if(logInsert) logger.log(Level.INFO, pst.toString());
        return pst.executeUpdate();
    }
    public int multiInsert(String tableName, String fieldList, List<List<Object>> valueList) throws SQLException {
        try {
            return _multiInsert(tableName, fieldList, valueList);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: multi insert into " + tableName + ": " + e.getMessage());
            try {
                return _multiInsert(tableName, fieldList, valueList);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed multi insert failed", e1);
                throw e1;
            }
        }
    }

    private int _multiInsert(String tableName, String fieldList, List<List<Object>> valueList) throws SQLException {
        // An empty list returns 0 without preparing anything or touching the connection.
        if(valueList.isEmpty()) return 0;

        // The first row fixes the number of placeholders; any later row of a different size aborts
        // the whole batch.
        final int nFields = valueList.get(0).size();

        // All rows go through one batch, so with autocommit on they are inserted all or none; the
        // statement is prepared inside it, so a retry prepares it again on the new connection.
        return doBatch(() -> {
                    final PreparedStatement pst = createInsertPreparedStatement(tableName, fieldList, nFields);
                    try {
                        int toRet = 0;
                        for(List<Object> values : valueList) {
                            if(values.size() != nFields) throw new SQLException("different number of fields between rows to insert");
                            toRet += _insert(pst, values);
                        }
                        return toRet;
                    } finally {
                        pst.close();
                    }
                }
        );
    }
    //--------------------
    //update facilities
    /**
     * update a value in fields tableName at rows filtered by where and return the number of affected rows  (0 on no match)
     * @param tableName
     * @param where
     * @param fieldName
     * @param value
     * @return the number of affected rows (0 on no match)
     * @throws java.sql.SQLException
     */
    public int update(String tableName, String where, String fieldName, Object value) throws SQLException {
        return update(tableName, where, null, fieldName, value);
    }

    /**
     * update a value in fields tableName at rows filtered by where and return the number of affected rows  (0 on no match)
     * @param tableName
     * @param where
     * @param whereParameters eventually null array of non-null parameters for ? placeholders in where
     * @param fieldName
     * @param value
     * @return the number of affected rows (0 on no match)
     * @throws java.sql.SQLException
     */
    public int update(String tableName, String where, Object[] whereParameters, String fieldName, Object value) throws SQLException {
        return update(tableName, null, where, whereParameters, fieldName, value);
    }

    public int update(String tableName, String fromAndJoin, String where, Object[] whereParameters, String fieldName, Object value) throws SQLException {
        try {
            return _update(tableName, fromAndJoin, where, whereParameters, fieldName, value);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: update " + tableName + ": " + e.getMessage());
            try {
                return _update(tableName, fromAndJoin, where, whereParameters, fieldName, value);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed updated failed", e1);
                throw e1;
            }
        }
    }

    protected int _update(String tableName, String where, Object[] whereParameters, String fieldName, Object value) throws SQLException {
        return _update(tableName, null, where, whereParameters, fieldName, value);
    }
    /**
     * update a value in fields tableName at rows filtered by where and return the number of affected rows  (0 on no match)
     * @param tableName
     * @param fromAndJoin eventually null if only one table
     * @param where
     * @param whereParameters
     * @param fieldName
     * @param value
     * @return the number of affected rows (0 on no match)
     * @throws java.sql.SQLException
     */
    protected int _update(String tableName, String fromAndJoin, String where, Object[] whereParameters, String fieldName, Object value) throws SQLException {
        final StringBuilder q = new StringBuilder("UPDATE ");
        q.append(tableName).append(" ");

        // The new value is always placeholder 1, so where's placeholders start at 2.
        q.append("SET ").append(fieldName).append(" = ?");
        
        // The FROM clause follows SET, the UPDATE ... FROM form used by PostgreSQL and SQL Server.
        if(fromAndJoin != null) {
            q.append(" FROM ").append(fromAndJoin);
        }

        if(where != null) {
            q.append(" WHERE ").append(where);
        }
        
        final PreparedStatement pst = prepareStatement(q.toString());
        
        try {
            // set values
            pst.setObject(1, value);
            // Unlike the other binders, null where parameters are not skipped: setObject gets null and
            // toString() on the fallback would throw.
            if(whereParameters != null) {
                for(int i = 0; i < whereParameters.length; i++) {
                    try {
                        pst.setObject(i + 2, whereParameters[i]);
                    } catch(SQLException e) {
                        pst.setObject(i + 2, whereParameters[i].toString());
                    }
                }
            }
            if(logUpdate) logger.log(Level.INFO, pst.toString());
            return pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    /**
     * update a value in fields tableName at rows filtered by where and return the number of affected rows  (0 on no match)
     * @param tableName
     * @param where
     * @param fieldValues
     * @return the number of affected rows (0 on no match)
     * @throws java.sql.SQLException
     */
    public int update(String tableName, String where, Map<String, Object> fieldValues) throws SQLException {
        return update(tableName, where, (Object[])null, fieldValues);
    }

    /**
     * update a value in fields tableName at rows filtered by where and return the number of affected rows  (0 on no match)
     * @param tableName
     * @param where
     * @param whereParameters eventually null array of non-null parameters for ? placeholders in where
     * @param fieldValues
     * @return the number of affected rows (0 on no match)
     * @throws java.sql.SQLException
     */
    public int update(String tableName, String where, Object[] whereParameters, Map<String, Object> fieldValues) throws SQLException {
        return update(tableName, null, where, whereParameters, fieldValues);
    }

    public int update(String tableName, String fromAndJoin, String where, Object[] whereParameters, Map<String, Object> fieldValues) throws SQLException {
        try {
            return _update(tableName, fromAndJoin, where, whereParameters, fieldValues);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: update " + tableName + ": " + e.getMessage());
            try {
                return _update(tableName, fromAndJoin, where, whereParameters, fieldValues);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed updated failed", e1);
                throw e1;
            }
        }
    }

    protected int _update(String tableName, String where, Object[] whereParameters, Map<String, Object> fieldValues) throws SQLException {
        return _update(tableName, null, where, whereParameters, fieldValues);
    }

    protected int _update(String tableName, String fromAndJoin, String where, Object[] whereParameters, Map<String, Object> fieldValues) throws SQLException {
        final Vector<Object> values = new Vector<>();
        final StringBuilder q = new StringBuilder("UPDATE ");
        q.append(tableName).append(" ");

        // An empty map is rejected before any SQL is built.
        if(fieldValues.size() == 0) throw new SQLException("Empty fieldValues");
        q.append("SET ");
        boolean flag = false;
        // Columns and values are collected in the map's iteration order, and that same order
        // numbers the placeholders.
        for(Map.Entry<String, Object> entry: fieldValues.entrySet()) {
            if(flag) q.append(", ");
            q.append(entry.getKey()).append(" = ?");
            values.add(entry.getValue());
            flag = true;
        }
        
        if(fromAndJoin != null) {
            q.append(" FROM ").append(fromAndJoin);
        }
        
        if(where != null) {
            q.append(" WHERE ").append(where);
        }
        
        final PreparedStatement pst = prepareStatement(q.toString());
        
        try {
            // set values
            int i = 0;
            // Null field values are bound as NULL.
            for(; i < values.size(); i++) {
                final Object obj = values.get(i);
                if(obj == null) {
                    pst.setObject(i + 1, null);
                    continue;
                }
                try {
                    pst.setObject(i + 1, obj);
                } catch(SQLException e) {
                    pst.setObject(i + 1, obj.toString());
                }
            }
            // i already equals the number of field values, so the pre-increment gives the first where
            // parameter index count+1. Example: two fields and one where parameter bind 1, 2 and 3.
            if(whereParameters != null) {
                for(final Object wp: whereParameters) {
                    i++;
                    pst.setObject(i, wp);
                }
            }
            
            if(logUpdate) logger.log(Level.INFO, pst.toString());
            return pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    public int update(String tableName, FieldsAndValues fieldsAndValues, String fromAndJoin, String where, Object[] whereParameters) throws SQLException {
        try {
            return _update(tableName, fieldsAndValues, fromAndJoin, where, whereParameters);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: update " + tableName + ": " + e.getMessage());
            try {
                return _update(tableName, fieldsAndValues, fromAndJoin, where, whereParameters);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed updated failed", e1);
                throw e1;
            }
        }
    }

    protected int _update(String tableName, FieldsAndValues fieldsAndValues, String fromAndJoin, String where, Object[] whereParameters) throws SQLException {
        final StringBuilder q = new StringBuilder("UPDATE ");
        q.append(tableName).append(" ");

        // Throws for an empty FieldsAndValues, so the isEmpty return below is never reached
        // through this path.
        fieldsAndValues.notEmpty();
        q.append("SET ");
        final List<String> fields = fieldsAndValues.getFields();
        // The list is copied only when whereParameters are present; it is only read here, so the
        // copy does not change the result.
        final List<Object> values = (whereParameters != null ? new ArrayList<>(fieldsAndValues.getValues()) : fieldsAndValues.getValues());
        if(fields.size() != values.size()) {
            throw new SQLException("fields.size()=" + fields.size() + " != values.size()=" + values.size());
        }
        if(fields.isEmpty()) return 0;
        boolean flag = false;
        for(String fieldName : fields) {
            if(flag) q.append(", ");
            q.append(fieldName).append(" = ?");
            flag = true;
        }
        
        if(fromAndJoin != null) {
            q.append(" FROM ").append(fromAndJoin);
        }
        
        if(where != null) {
            q.append(" WHERE ").append(where);
        }
        
        final PreparedStatement pst = prepareStatement(q.toString());
        
        try {
            // set values
            int i = 0;
            for(; i < values.size(); i++) {
                final Object obj = values.get(i);
                if(obj == null) {
                    pst.setObject(i + 1, null);
                    continue;
                }
                try {
                    pst.setObject(i + 1, obj);
                } catch(SQLException e) {
                    pst.setObject(i + 1, obj.toString());
                }
            }
            if(whereParameters != null) {
                for(final Object wp: whereParameters) {
                    i++;
                    pst.setObject(i, wp);
                }
            }
            
            if(logUpdate) logger.log(Level.INFO, pst.toString());
            return pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    //-----------------------------------
    // delete facilities

    /**
     * this method DELETES ALL DB ROWS matching the where caluse. REALLY USE IT WITH CARE!
     * @param tableName
     * @param where use ? placeholders with whereParameters, or dbQuote your values
     * @param whereParameters eventually null array of parameters for ? placeholders in where
     * @return number of rows deleted
     * @throws java.sql.SQLException
     */
    public int delete(final String tableName, String where, final Object[] whereParameters) throws SQLException {
        try {
            return _delete(tableName, where, whereParameters);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying: delete " + tableName + " where " + where + ": " + e.getMessage());
            try {
                return _delete(tableName, where, whereParameters);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed delete failed", e1);
                throw e1;
            }
        }
    }

    /**
     * whereParameters are used only when where is given; with where null every row of the table is
     * deleted.
     */
    public int _delete(final String tableName, String where, Object[] whereParameters) throws SQLException {
        final Vector<Object> values = new Vector<>();
        final StringBuilder q = new StringBuilder("DELETE FROM ");
        q.append(tableName);
        if(where != null) {
            q.append(" WHERE ").append(where);
            if(whereParameters != null) {
                for(Object wp: whereParameters) {
                    values.add(wp);
                }
            }
        }
        final String qs = q.toString();
        
        // The log shows the SQL with its ? placeholders, not the bound values.
        if(logDelete) logger.log(Level.INFO, qs);
        
        final PreparedStatement pst = prepareStatement(qs);
        
        try {
            // set values
            for(int i = 0; i < values.size(); i++) {
                final Object obj = values.get(i);
                if(obj == null) continue;
                try {
                    pst.setObject(i + 1, obj);
                } catch(SQLException e) {
                    pst.setObject(i + 1, obj.toString());
                }
            }
            
            return pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    //-----------------------------------
    // other facilities

    public void commit() throws SQLException {
        connection().commit();
    }
    protected boolean inBatch() {
        return performingBatchOperation;
    }

    private boolean inOuterTransaction() {
        if(performingBatchOperation) return true;
        try {
            return conn != null && !lastFailed && !conn.getAutoCommit();
        } catch(SQLException e) {
            return false;
        }
    }

    /**
     * synchronized on this
     * @param <V>
     * @param callable
     * @return value returned by callable.call()
     * @throws SQLException
     */
    public synchronized <V> V doBatch(Callable<V> callable) throws SQLException {
        return doBatch(callable, true);
    }

    /**
     * synchronized on this
     * @param <V>
     * @param callable
     * @param disableAutoCommitInBatch when false if autocommit is enabled will not be disabled inside callable execution
     * @return value returned by callable.call()
     * @throws SQLException
     */
    public synchronized <V> V doBatch(Callable<V> callable, boolean disableAutoCommitInBatch) throws SQLException {
        // Unless an outer batch or transaction is open, on the first failure the callable runs a
        // second time on a possibly new connection, so callable must tolerate being called twice;
        // its first attempt is rolled back only when this call opened the transaction or a
        // savepoint was taken.
        try {
            return _doBatch(callable, disableAutoCommitInBatch);
        } catch(SQLException e) {
            if(inOuterTransaction()) throw e;
            failed(e);
            logger.logMethod(Level.WARNING, "failed and retrying doBatch: " + e.getMessage());
            try {
                return _doBatch(callable, disableAutoCommitInBatch);
            } catch(SQLException e1) {
                failed(e1);
                logger.logMethod(Level.WARNING, "retryed doBatch failed", e1);
                throw e1;
            }
        }
    }

    /**
     * Runs callable inside one transaction when autocommit was on and disableAutoCommitInBatch is
     * true; otherwise, in an outer transaction, only a savepoint bounds the work, so a failure rolls
     * back to the savepoint and leaves earlier statements of that transaction in place.
     */
    private <V> V _doBatch(Callable<V> callable, boolean disableAutoCommitInBatch) throws SQLException {
        final Connection c = connection();

        Throwable throwingException = null;
        boolean startedTransaction = false;
        // Saved and restored in finally so that nested doBatch calls keep inBatch() true until the
        // outermost one ends.
        boolean performingBatchOperationOld = performingBatchOperation;
        Savepoint sp = null;
        try {
            // startedTransaction is true only when this call turned autocommit off, so only this
            // call commits, rolls back fully and turns autocommit back on.
            if(disableAutoCommitInBatch && c.getAutoCommit()) {
                c.setAutoCommit(false);
                startedTransaction = true;
            }
            performingBatchOperation = true;
            // The savepoint is taken only with autocommit off: with autocommit on each statement
            // commits by itself and there is nothing to roll back to.
            if(!c.getAutoCommit()) sp = c.setSavepoint();
            V toRet = callable.call();
            if(sp != null) {
                c.releaseSavepoint(sp);
                sp = null;
            }
            if(startedTransaction) c.commit();
            return toRet;
        } catch(SQLException e) {
            // Only a transaction this call opened marks the connection failed; inside an outer
            // transaction the connection is kept so the outer caller can still roll back on it.
            if(startedTransaction) failed(e);
            // A rollback failure is attached as suppressed so the original cause is the one
            // thrown.
            try {
                if(startedTransaction) {
                    c.rollback();
                } else if(sp != null) {
                    c.rollback(sp);
                }
            } catch(SQLException rollbackException) {
                e.addSuppressed(rollbackException);
            }
            throwingException = e;
            throw e;
        } catch(Throwable e) {
            // OutOfMemoryError is rethrown as is, with no rollback attempted and not wrapped in
            // SQLException.
            if(e instanceof OutOfMemoryError) throw (OutOfMemoryError) e; //we are going to die
            try {
                if(startedTransaction) {
                    c.rollback();
                } else if(sp != null) {
                    c.rollback(sp);
                }
            } catch(SQLException rollbackException) {
                e.addSuppressed(rollbackException);
            }
            throwingException = e;
            // Any other Throwable from callable, checked or not, reaches the caller as
            // SQLException, so doBatch retries it like a database error.
            throw new SQLException(e.getMessage(), e);
        } finally {
            performingBatchOperation = performingBatchOperationOld;
            // Autocommit is turned back on only if this call turned it off; if that fails while
            // another exception is already in flight, the failure is attached as suppressed
            // instead of replacing it.
            if(startedTransaction) {
                try {
                    c.setAutoCommit(true);
                } catch(SQLException e) {
                    if(throwingException == null) throw e;
                    throwingException.addSuppressed(e);
                }
            }
        }
    }

    //----------------------------
    // getter probably useful to subclasses

    @Override
    public String toString() {
        return "SQLConnection-" + connectionName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public boolean isDriverOk() {
        return driverOk;
    }

    public AFLogger getLogger() {
        return logger;
    }

    //----------------------------
    // setters

    public void setLogSelect(boolean logSelect) {
        this.logSelect = logSelect;
    }

    public void setLogUpdate(boolean logUpdate) {
        this.logUpdate = logUpdate;
    }

    public void setLogInsert(boolean logInsert) {
        this.logInsert = logInsert;
    }

    public void setLogDelete(boolean logDelete) {
        this.logDelete = logDelete;
    }

    //------------------------------------------
    // utility classes

    
    public FieldsAndValues newFieldsAndValues() {
        return new FieldsAndValues();
    }
    public static class FieldsAndValues {

        private final ArrayList<String> fieldList = new ArrayList<>();
        private final ArrayList<Object> values = new ArrayList<>();
        public FieldsAndValues() {
        }
        /**
         * Appends in call order; the field order is the column and placeholder order used by
         * insert and update.
         */
        public FieldsAndValues fv(String f, Object v) {
            fieldList.add(f);
            values.add(v);
            return this;
        }
        private List<String> getFields() {
            return fieldList;
        }
        public String getInsertFieldListString() {
            // Joins field names with ", ", for example "a, b", for the INSERT column list.
            return Tools.packArrayAsString(fieldList, ", ");
        }
        private List<Object> getValues() {
            return values;
        }
        public void notEmpty() throws SQLException {
            if(fieldList.isEmpty()) throw new SQLException("Empty FieldsAndValues");
        }
    }

    /**
     * stores ResultSet metadata (class name, column name and sql type of each column) with a column name to index lookup map
     */
    public static class ResultSetMetaDataStorage {

        /**
         * With duplicate column names, such as the same name from a join, the map keeps the last
         * index.
         */
        private final HashMap<String, Integer> colNameToColIndexMap = new HashMap<>();
        private final String[] classNames;
        private final String[] colNames;
        private final String[] sqlTypes;

        public ResultSetMetaDataStorage(ResultSet rs) throws SQLException {
            this(rs.getMetaData());
        }

        public ResultSetMetaDataStorage(ResultSetMetaData rsmd) throws SQLException {
            final int n = rsmd.getColumnCount();
            classNames = new String[n];
            colNames = new String[n];
            sqlTypes = new String[n];

            for(int i = 0; i < n; i++) {
                String colName = rsmd.getColumnName(i + 1);
                // Indices stored here are 0-based, while JDBC columns are 1-based.
                colNameToColIndexMap.put(colName, i);
                classNames[i] = rsmd.getColumnClassName(i + 1);
                colNames[i] = colName;
                sqlTypes[i] = rsmd.getColumnTypeName(i + 1);
            }
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int colIdx(String name) throws SQLException {
            Integer idx = colNameToColIndexMap.get(name);
            // Lookup matches the exact name the driver reported, including case.
            if(idx == null) throw new SQLException("invalid column name " + name);
            return idx;
        }

        public String colClass(String name) throws SQLException {
            return classNames[colIdx(name)];
        }

        public String colClass(int colIndex) {
            return classNames[colIndex];
        }

        public String colType(String name) throws SQLException {
            return sqlTypes[colIdx(name)];
        }

        public String colType(int colIndex) throws SQLException {
            return sqlTypes[colIndex];
        }
    }
}
