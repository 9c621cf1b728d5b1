/*
 * Stores and reads timestamped numeric samples ("jvalues") in a SQL table through a SQLConnection,
 * and runs a background logger that samples tag values into it. Every write goes through
 * insertJValue. In a shared domain context the sample is queued in a JValuesWriteCache, which is a
 * disk-backed HistorianWriteCache. Otherwise the sample is inserted directly while holding this
 * instance's lock. Reads return open result iterables, locally cached copies from
 * getFirstJValueAfter, or a JValuesInDatetimeRanges that groups the earliest sample of each id by
 * time range. The JValueLogger thread feeds insertJValue, and the write cache will not stop while
 * that thread is alive.
 */
package com.valmedex.JSupRtLib.sql;

import com.valmedex.JSup.Graph;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Pendings;
import com.valmedex.pub.Tools;
import com.valmedex.pub.sql.HistorianWriteCache;
import com.valmedex.pub.sql.SQLConnection;
import com.valmedex.pub.sql.SQLResultIterable;
import com.valmedex.util.AFLogger;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 *  Connector to a SQL database to manage JValues, with a JValue logging facility
 *  (it records the tag values according to the tag values changes).
 */
public class DBConnection implements JSupInterface {

	/**
	 * Static and shared by all instances; a change only affects URLs built by later calls to
	 * getStandardConnectionURLParameters.
	 */
	private static String defaultMySQLServerTimeZone = "Europe/Rome";
	
	public static void setDefaultMySQLServerTimeZone(String defaultMySQLServerTimeZone) {
		DBConnection.defaultMySQLServerTimeZone = defaultMySQLServerTimeZone;
	}

	public static String getDefaultMySQLServerTimeZone() {
		return defaultMySQLServerTimeZone;
	}

	/**
	 * CONVERT_TO_NULL makes zero dates read as null, and the server time zone comes from the
	 * static default. allowMultiQueries lets getFirstJValuesInDatetimeRanges send its several
	 * statements in one update.
	 */
	public static String getStandardConnectionURLParameters() {
		// With the default zone this yields
		// "zeroDateTimeBehavior=CONVERT_TO_NULL&serverTimezone=Europe/Rome&allowMultiQueries=true".
		return "zeroDateTimeBehavior=CONVERT_TO_NULL"
			+ "&serverTimezone=" + getDefaultMySQLServerTimeZone()
			+ "&allowMultiQueries=true";
	}
	
	private final SQLConnection connection;
		
	/**
	 * When true, each row carries a fourth quality column. createJValueRecord, the write cache's
	 * column count and parameter binding, and the range query all branch on this flag, so it has
	 * to match the real table layout.
	 */
	final boolean jvaluesHaveQuality;

	private final AFLogger logger;
	public final JValueLogger jvalueLogger = new JValueLogger();

	/**
	 * Null outside a shared domain context. The disk-cache and memory-cache accessors below
	 * dereference it, so they need a shared context.
	 */
	private final JValuesWriteCache jValuesWriteCache; //only in a shared domain context

	public DBConnection(String jdbcDriver, String connectionURL, String username, String password) {
		this("JSupDBConnection", jdbcDriver, connectionURL, username, password, false);
	}

	public DBConnection(String connectionName, String jdbcDriver, String connectionURL, String username, String password) {
		this(connectionName, jdbcDriver, connectionURL, username, password, false);
	}

	public DBConnection(String connectionName, String jdbcDriver, String connectionURL, String username, String password, boolean jvaluesHaveQuality) {
		this.connection = new SQLConnection(connectionName, jdbcDriver, connectionURL, username, password);
		this.jvaluesHaveQuality = jvaluesHaveQuality;
		boolean isSharedContext = false;
		// isSharedDomainContext throws JException when there is no domain; that case is treated as
		// not shared.
		try {
			isSharedContext = JSupInterface.JSupUtility.isSharedDomainContext();
		} catch (JException e) {
			//no Domain
		}
		// The logger must be assigned before the cache is built, because getJValueDiskCacheDir
		// logs through it.
		this.logger = new AFLogger(connection.getConnectionName(), connection.getConnectionName() + ": ");
		this.jValuesWriteCache = isSharedContext ?
			new JValuesWriteCache(connection, this, getJValueDiskCacheDir()):
			null; 
	}

	public SQLConnection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		return "DBConnection-" + connection.getConnectionName();
	}

	@Override
	protected void finalize() throws Throwable {
		System.err.println("DBConnection.finalize()");
		if (jValuesWriteCache != null)
			jValuesWriteCache.dispose();
		super.finalize();
	}
	
	
	public boolean haveJvaluesQuality() {
		return jvaluesHaveQuality;
	}
		
	/**
	 * A datetime of 0 means "now" on the JSup clock.
	 */
	protected void recordTagInJValues(TagRef tag, long datetime) throws JException.TagException, SQLException {
		if (datetime == 0)
			datetime = JSupInterface.JSupUtility.jsupCurrentTimeMillis();
		insertJValue(tag.getName(), datetime, tag.doubleValue(), tag.getValueQuality());
	}

	/**
	 * Builds positional values in table column order: id, timestamp, value and, only with quality,
	 * the quality code. They are passed to insert with a null column list, so this order has to
	 * follow the schema.
	 */
	protected List createJValueRecord(String id, long datetime, double value, ValueQuality.Q quality) {
		List v = new ArrayList();
		v.add(id);
		v.add(new Timestamp(datetime));
		v.add(value);
		if (jvaluesHaveQuality)
			v.add(Integer.valueOf(quality.qValue));
		return v;
	}

	/**
	 * Stores the sample with GOOD quality.
	 */
	public synchronized void insertJValue(String id, long datetime, double value) throws SQLException {
		insertJValue(id, datetime, value, ValueQuality.Q.GOOD);
	}

	/**
	 * The method itself is not synchronized. The cached path relies on addRecord, and it returns
	 * once the sample is queued, before the row reaches the database. The direct path locks this
	 * instance around building and inserting the row.
	 */
	public void insertJValue(String id, long datetime, double value, ValueQuality.Q quality) throws SQLException {
		if (jValuesWriteCache != null) {
			JValues.CachedJValue jv = new JValues.CachedJValue(id, new Timestamp(datetime), value, quality);
			jValuesWriteCache.addRecord(jv);
		} else {
			synchronized (this) {
				List v = createJValueRecord(id, datetime, value, quality);
				connection.insert("jvalues", null, v);
			}
		}
	}

	/**
	 * Resolves <historical dir>/jvalues/<connection name passed through fullPathToFileName> and
	 * creates it if missing. Returns null, which then becomes the cache directory, when the
	 * directory can't be created or the historical dir is invalid.
	 */
	private File getJValueDiskCacheDir() {
		File diskCacheDir;
		try {
			File histDir = Graph.getHistoricalDataDirAsFile();
			File jvaluesDir = new File(histDir, "jvalues");
			diskCacheDir = new File(jvaluesDir, Tools.Files.fullPathToFileName(this.connection.getConnectionName()));
			if (!diskCacheDir.isDirectory()) {
				if (!diskCacheDir.mkdirs()) {
					logger.log(Level.SEVERE, "Can't create JValues cache file directory " + diskCacheDir);
					diskCacheDir = null;
				} else {
					logger.log(Level.INFO, "Created JValues cache file directory " + diskCacheDir);
				}
			}
		} catch (FileNotFoundException e) {
			logger.log(Level.WARNING, "Invalid historical dir, no cache files will be used");
			diskCacheDir = null;
		}
		return diskCacheDir;
	}

	public File getJValueDiskCacheDirectory() {
		return jValuesWriteCache.getDiskCacheDirectory();
	}

	public void setJValueDiskCacheDirectory2(File diskCacheDirectory2) {
		jValuesWriteCache.setDiskCacheDirectory2(diskCacheDirectory2);
	}

	public void deleteJValuesBefore(int days) throws SQLException {
		// The cutoff is aligned to the start of today. For example, days=7 on the 10th at 15:00
		// gives the 3rd at 00:00, so rows from the 3rd are kept and rows from the 2nd and earlier
		// are deleted.
		Date date = Tools.Dates.dateMove(Tools.Dates.beginOfDay(new Date()), null, Calendar.DAY_OF_MONTH, -days);
		Timestamp datetime = new Timestamp(date.getTime());
		connection.delete("jvalues", "datetime < ?", new Object[]{ datetime });
		logger.log(Level.INFO, "successfully delete JValues older than " + days + " days (before " + date + ")");
	}

	/**
	 * Unlike the int overload, the cutoff is used exactly as given, with no day alignment; only
	 * rows strictly earlier are removed.
	 */
	public void deleteJValuesBefore(Date date) throws SQLException {
		Timestamp datetime = new Timestamp(date.getTime());
		connection.delete("jvalues", "datetime < ?", new Object[]{ datetime });
		logger.log(Level.INFO, "successfully delete JValues older than " + date);
	}


	/**
	 * Binds the generic historian cache to the jvalues table. It supplies the writer thread type,
	 * how to read queued records back from disk, the column count and the parameter binding. It
	 * also listens for runtime start and stop so that leaving runtime asks the writer to stop.
	 */
	private class JValuesWriteCache extends HistorianWriteCache<JValues.CachedJValue>
		implements RuntimeStartStopListener {

		JValuesWriteCache(SQLConnection conn, DBConnection jValuesContext, File cacheDir) {
			super(conn, jValuesContext, cacheDir, "jvalues");
			JSupInterface.JSupUtility.addRuntimeStartStopListener(this);
		}

		@Override
		protected Thread getNewThread(Runnable runnable, String threadName) {
			return new JSupThread(runnable, threadName);
		}

		@Override
		protected JValues.CachedJValue getCacheValueFrom(DataInput dis) throws IOException {
			return new JValues.CachedJValue(dis);
		}

		@Override
		public String getTableName() {
			return "jvalues";
		}

		@Override
		protected int getColumnCount() {
			// Must equal the number of parameters set in setInsertPreparedStatementObjects: 3
			// without quality, 4 with it.
			return jvaluesHaveQuality ? 4:3;
		}

		@Override
		protected void setInsertPreparedStatementObjects(PreparedStatement pst, JValues.CachedJValue jv) throws SQLException {
			pst.setObject(1, jv.getId());
			pst.setObject(2, new Timestamp(jv.getDatetime().getTime()));
			pst.setObject(3, jv.getValue());
			if (jvaluesHaveQuality)
				pst.setObject(4, jv.getQuality().qValue);
		}

		@Override
		protected long currentTimeMillis() {
			// The cache's own timing uses the system clock, while sample timestamps come from
			// jsupCurrentTimeMillis.
			return JSupInterface.JSupUtility.systemCurrentTimeMillis();
		}

		@Override
		public void aboutToSwitchToRuntime() {
			//nothing
		}

		@Override
		public void switchedToRuntime() {
			//nothing
		}

		@Override
		public void aboutToExitFromRuntime() {
			//nothing to do
		}

		@Override
		public void exitedFromRuntime() {
			// Of the four runtime events, only the exit event does anything.
			requestWriteHandlerStop();
		}

		@Override
		protected boolean haveToStop() {
			// Stopping is held back while the logger thread still runs, because its shutdown pass
			// inserts final samples after runtime has ended.
			return super.haveToStop() && jvalueLogger.loggerThread == null;
		}
	}

	/**
	 * This and the three accessors below delegate to the write cache and need a shared domain
	 * context.
	 */
	public void setProcessJValuesMemoryCacheAfterMs(int processJValuesMemoryCacheAfterMs) {
		jValuesWriteCache.setProcessRecordMemoryCacheAfterMs(processJValuesMemoryCacheAfterMs);
	}

	public int getProcessJValuesMemoryCacheAfterMs() {
		return jValuesWriteCache.getProcessRecordMemoryCacheAfterMs();
	}

	public void setJValuesMemoryCacheMaxRecords(int jvaluesMemoryCacheMaxRecords) {
		jValuesWriteCache.setMemoryCacheMaxRecords(jvaluesMemoryCacheMaxRecords);
	}

	public int getJValuesMemoryCacheMaxRecords() {
		return jValuesWriteCache.getMemoryCacheMaxRecords();
	}

	/**
	 * Removes every row with this exact id and timestamp. Returns true if at least one row
	 * matched.
	 */
	public synchronized boolean deleteJValue(String id, long datetime) throws SQLException {
		return connection.delete("jvalues", 
			"id = ? and datetime = ?",
			new Object[]{ id, new Timestamp(datetime) }) != 0;
	}
	
	public synchronized boolean updateJValue(String id, long datetime, double value) throws SQLException {
		return updateJValue(id, datetime, value, ValueQuality.Q.GOOD);
	}
	
	/**
	 * Deletes the old row and inserts the new one inside a single doBatch, going straight to the
	 * connection rather than through the write cache. Returns whether an old row existed, so false
	 * means it was a plain insert.
	 */
	public synchronized boolean updateJValue(final String id, final long datetime, final double value, final ValueQuality.Q quality) throws SQLException {
		Callable<Boolean> callable = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				boolean ret = deleteJValue(id, datetime);
				List v = createJValueRecord(id, datetime, value, quality);
				connection.insert("jvalues", null, v);
				return ret;
			}
		};
		return connection.doBatch(callable);
	}

	/**
	 * where, groupBy and order are raw SQL fragments. The returned iterable wraps the still-open
	 * ResultSet.
	 */
	public SQLResultIterable<JValues> queryJValues(String where, String groupBy, String order) throws SQLException {
		ResultSet rs = connection.select("jvalues", null, where, groupBy, order);
		SQLResultIterable<JValues> values = new SQLResultIterable<JValues>(rs, new JValues(rs));
		return values;
	}

	public SQLResultIterable<JValues> queryJValues(String where, Object[] whereParameters, String groupBy, String order) throws SQLException {
		ResultSet rs = connection.select("jvalues", null, where, whereParameters, groupBy, order);
		SQLResultIterable<JValues> values = new SQLResultIterable<JValues>(rs, new JValues(rs));
		return values;
	}

	/**
	 * The earliest sample at or after datetime, found with "order by datetime limit 1". An id
	 * containing % is matched with LIKE instead of equality. A hit in jvaluesCache skips the
	 * query, and later inserts do not refresh cached entries; only clearJValueCache does. If
	 * nothing is found, it throws SQLException rather than returning null.
	 */
	public synchronized JValues getFirstJValueAfter(String id, long datetime) throws SQLException {
		String cacheKey = JValues.CachedJValue.keyFor(id, datetime);
		JValues.CachedJValue cacheCopy = jvaluesCache.get(cacheKey);
		if (cacheCopy != null)
			return cacheCopy;
		Object[] whereParameters = { id, new Timestamp(datetime) };
		ResultSet rs = connection.select("jvalues", 
			null,
			id.indexOf('%') >= 0 ? "id like ? and datetime >= ?" : "id = ? and datetime >= ?",
			whereParameters, null, 
			"datetime limit 1");
		JValues jv = connection.getFirstSQLResult(rs, JValues.class);
		if (jv == null)
			throw new SQLException("No value");
		JValues.CachedJValue copy = jv.createCacheCopy(jvaluesHaveQuality);
		jvaluesCache.put(cacheKey, copy);
		return copy;
	}

	/**
	 * Each row is copied through createCacheCopy, so the list does not depend on the result set's
	 * cursor.
	 */
	public synchronized List<JValues> jvalueResultSetAsAList(ResultSet rs) {
		ArrayList<JValues> jvV = new ArrayList<>();
		for (JValues jv : new SQLResultIterable<JValues>(rs, new JValues(rs)))
			jvV.add(jv.createCacheCopy(jvaluesHaveQuality));
		return jvV;
	}

	public synchronized List<String> getJValuesIdList(Date startTime, Date endTime, String likePattern) throws SQLException {
		getConnection();
		// Grouping by id gives one entry per distinct id that has samples in [startTime, endTime)
		// and matches the LIKE pattern, sorted by id.
		ResultSet rs = connection.select("jvalues", "id", "id like ? and datetime >= ? and datetime < ?",
			new Object[]{ likePattern, startTime, endTime }, "id", "id");
		ArrayList<String> idV = new ArrayList<>();
		for (JValues jv : new SQLResultIterable<JValues>(rs, new JValues(rs)))
			idV.add(jv.getId());
		return idV;
	}

	//upper bound (2999-12-31) of the last datetime range
	private static final long MAX_DATE = new Date(1099, 11, 31).getTime();
	
	/**
	 * Create a JValuesInDatetimeRanges object (a list of a List of JValues 
	 * in by datetime).
	 * the datetimeList VALUES are used as "floor" datetime that must be valid 
	 * datetimes for "datetime" field of the "jvalues" table.
	 * The real datetime is the minimun datetime in the current range.
	 * 
	 * @param idList JValue id list
	 * @param datetimeList a list of datetime floor in milliseconds from epoch  
	 * @param maxDatetime the maximum datetime to consider in milliseconds from epoch
	 * @param moreWhere an additional where condition, or null
	 * @param moreWhereParams not supported: must be null or empty
	 * @return the first JValues of each datetime range
	 * @throws SQLException
	 */
	public synchronized JValuesInDatetimeRanges getFirstJValuesInDatetimeRanges(
		final List<String> idList, final List<Long> datetimeList, final long maxDatetime,
		String moreWhere, Object[] moreWhereParams) throws SQLException {

		// A random suffix keeps each call's temporary table names distinct.
		String rndId = Tools.generateUniqueId(10);//random id to avoid time table conflicts
		final String tt1 = "timeGroupTable_" + rndId;
		final String tt2 = "timeIdTable_" + rndId;

		Callable<SQLResultIterable<JValues>> callable = new Callable<SQLResultIterable<JValues>>() {
			@Override
			public SQLResultIterable<JValues> call() throws Exception {
				StringBuilder sql = new StringBuilder();
				// The script builds tt1 with one 1-based row per range [da, a). It then fills tt2
				// with the earliest datetime of each id in each range. The follow-up query joins
				// tt2 back to jvalues to fetch the value at that datetime.
				sql.append("create TEMPORARY TABLE " + tt1 + " ("
				+ "  indice INT,"
				+ "  da datetime,"
				+ "  a datetime ) ENGINE=MEMORY;\n");
				
				sql.append("insert into " + tt1 + " values ");
				for (int i=0; i<datetimeList.size(); i++) {
					if (i > 0)
						sql.append(",");
					Date d1 = new Date(datetimeList.get(i));
					// Each range ends where the next one starts, and the last range ends at
					// MAX_DATE. For example, [t0, t1, t2] becomes (1, t0, t1), (2, t1, t2), (3,
					// t2, MAX_DATE).
					Date d2 = new Date(i < datetimeList.size()-1 ? datetimeList.get(i+1) : MAX_DATE);
					// Every format call in this method locks the shared static formatter.
					synchronized (SQLConnection.dateTimeFormat) {
					sql.append("(")
						.append(i+1).append(",'")
						.append(SQLConnection.dateTimeFormat.format(d1)).append("','")
						.append(SQLConnection.dateTimeFormat.format(d2)).append("')");
					}
				}
				sql.append(";\n");
				
				sql.append("create TEMPORARY TABLE " + tt2 + " ("
				+ "  indice INT,"
				+ "  id VARCHAR(20) NOT NULL, "
				+ "  mintime datetime ) ENGINE=MEMORY;\n");
				
				// The correlated subquery maps each sample's datetime to the index of the range
				// that contains it. tt2.id is VARCHAR(20), which matches the 20-character id limit
				// enforced in LogInfo.
				sql.append("insert into " + tt2
				+ " (indice, id, mintime) "
				+ "select (select indice from " + tt1 + " where datetime >= da and datetime < a) indice, "
				+ "id, min( datetime ) dttm "
				+ "from jvalues ");
				
				sql.append("where ");
				if (idList != null && !idList.isEmpty()) {
					// Ids are embedded as quoted literals through dbQuote rather than bound as
					// parameters. A null or empty idList adds no id filter.
					sql.append("id in ( ");
					boolean flag=false;
					for (String id : idList) {
						if (flag)
							sql.append(", ");
						sql.append(SQLConnection.dbQuote(id));
						flag = true;
					}
					sql.append(" ) and ");
				}
				// datetimeList must be non-empty. Its first element is the lower bound, and
				// maxDatetime is an inclusive upper bound.
				Date dateFrom = new Date(datetimeList.get(0));
				Date dateTo = new Date(maxDatetime);
				synchronized (SQLConnection.dateTimeFormat) {
				sql.append("datetime >= '" + SQLConnection.dateTimeFormat.format(dateFrom) 
					+ "' and datetime <= '" + SQLConnection.dateTimeFormat.format(dateTo)
					+ "' ");
				}

				// moreWhere is appended as raw SQL. Parameters are rejected, and this happens only
				// after the script has been partly built.
				if (moreWhere != null) {
					sql.append(" and ").append(moreWhere).append(" ");
					if (moreWhereParams != null && moreWhereParams.length>0)
						throw new UnsupportedOperationException("moreWhereParams not supported yet");
				}
				// Grouping by (indice, id) keeps one minimum datetime per id per range.
				sql.append("group by indice, id order by id, dttm;");
				connection.makeUpdate(sql.toString());

				// Rows come back ordered by id and datetime. The indice column is read by
				// JValuesInDatetimeRanges to choose each row's bucket.
				ResultSet rs = connection.makeQuery(
					"select idtable.id, idtable.mintime datetime, jvalues.value, "
					+ (jvaluesHaveQuality ? "jvalues.quality, ":"")
					+ "indice "
					+ "from " + tt2 + " idtable "
					+ "join jvalues on jvalues.id = idtable.id and jvalues.datetime=mintime " 
					+ "order by id, datetime;");
				connection.makeUpdate("drop table if exists " + tt1 + ", " + tt2);
				return new SQLResultIterable<JValues>(rs, new JValues(rs));
			}
			
		};
		// The constructor consumes the whole iterable and copies every row, so the result stays
		// usable after the batch ends.
		return new JValuesInDatetimeRanges(datetimeList, connection.doBatch(callable, false), jvaluesHaveQuality);
	}
	/**
	 * One list of samples per entry of datetimeList. List position i holds the rows whose SQL
	 * indice was i+1.
	 */
	public static class JValuesInDatetimeRanges {
		
		final List<Long> datetimeList;
		
		final ArrayList<List<JValues.CachedJValue>> jvaluesLL;
		
		JValuesInDatetimeRanges(List<Long> datetimeList, SQLResultIterable<JValues> jvIterable, boolean withQuality) {
			this.datetimeList = datetimeList;
			int n = datetimeList.size();
			jvaluesLL = new ArrayList<>(n);
			for (int i=0; i<n; i++)
				jvaluesLL.add(new ArrayList<JValues.CachedJValue>());
			for (JValues jv : jvIterable) {
				int indice = jv.getInt("indice");
				// SQL indices start at 1 and list positions at 0, hence the -1.
				jvaluesLL.get(indice-1).add(jv.createCacheCopy(withQuality));
			}
		}
		
		/**
		 * Scans forward from range indice through all later ranges and returns the first matching
		 * sample. A trailing % turns the id into a case-insensitive prefix, so "TK1%" matches
		 * "tk12"; otherwise the comparison is case-insensitive equality.
		 */
		public JValues getJValue(int indice, String id) {
			boolean isPrefix = id.endsWith("%");
			String id0 = (isPrefix ? id.substring(0, id.length()-1):id).toUpperCase();
			for (; indice<jvaluesLL.size(); indice++) {
				for (JValues jv : jvaluesLL.get(indice)) {
					if (isPrefix) {
						if (jv.getId().toUpperCase().startsWith(id0))
							return jv;
					} else if (jv.getId().equalsIgnoreCase(id0))
						return jv;
				}
			}
			return null;
		}

		/**
		 * Same matching as getJValue, but scans from range indice back toward range 0, checking
		 * indice itself first.
		 */
		public JValues getJValueBackward(int indice, String id) {
			boolean isPrefix = id.endsWith("%");
			String id0 = (isPrefix ? id.substring(0, id.length()-1):id).toUpperCase();
			for (; indice>=0; indice--) {
				for (JValues jv : jvaluesLL.get(indice)) {
					if (isPrefix) {
						if (jv.getId().toUpperCase().startsWith(id0))
							return jv;
					} else if (jv.getId().equalsIgnoreCase(id0))
						return jv;
				}
			}
			return null;
		}

		/**
		 * datetime has to be exactly one of the datetimeList values; anything else returns null.
		 */
		public JValues getJValue(long datetime, String id) {
			int indice = datetimeList.indexOf(datetime);
			if (indice < 0)
				return null;
			return getJValue(indice, id);
		}
		
		/**
		 * Returns the value change scaled to the requested interval: (v2-v1)*(dt2-dt1)/(t2-t1).
		 * For example, dt1=0, dt2=3600000, jv1 at 60000 with value 10 and jv2 at 3660000 with
		 * value 70 give 60*3600000/3600000 = 60. Returns null when no start sample is usable.
		 * Throws MissingJV2Exception when a start sample exists but no later end sample does.
		 */
		public Double getValueDiff(String id, long dt1, long dt2) throws MissingJV2Exception {
			int idx1 = datetimeList.indexOf(dt1);
			if (idx1 < 0)
				return null;
			JValues jv1 = getJValue(idx1, id);
			if (jv1==null)
				return null;
			// A start sample at or after dt2 came from a later range. In that case the search
			// falls back to earlier ranges and accepts a sample only if it is no later than dt2.
			if (jv1.getDatetime().getTime() >= dt2) {
				if (idx1 == 0)
					return null;
				jv1 = getJValueBackward(idx1, id);
				if (jv1 == null)
					return null;
				if (jv1.getDatetime().getTime() > dt2)
					return null;//jv1 out of range
			}
			int idx2 = datetimeList.indexOf(dt2);
			// The exception carries jv1 so the caller can still compute a difference against a
			// current value.
			if (idx2 < 0)
				throw new MissingJV2Exception(id, dt1, dt2, jv1);
			JValues jv2 = getJValue(idx2, id);
			if (jv2 == null)
				throw new MissingJV2Exception(id, dt1, dt2, jv1);
			long t1 = jv1.getDatetime().getTime();
			long t2 = jv2.getDatetime().getTime();
			if (t2 <= t1)
				throw new MissingJV2Exception(id, dt1, dt2, jv1);
			double v1 = jv1.getValue();
			double v2 = jv2.getValue();
			return (v2-v1)*(dt2-dt1)/(t2-t1);
		}
		
		public class MissingJV2Exception extends Exception {
			
			private final JValues jv1;
			private final String id;
			private final long dt1;
			private final long dt2;
			
			private MissingJV2Exception(String id, long dt1, long dt2, JValues jv1) {
				this.id = id;
				this.dt1 = dt1;
				this.dt2 = dt2;
				this.jv1 = jv1;
			}
			
			/**
			 * Used when no end sample exists. The change from jv1 to the current value is scaled
			 * by the ratio of the requested interval to elapsed time.
			 */
			public Double getDiffForCurrentValue(double currentValue, long currentValueTime) {
				// Same scaling as getValueDiff, with the current reading as the end sample. For
				// example, jv1 = 5 at 1000 and a current 15 at 6000, over dt2-dt1 = 10000, gives
				// 10*10000/5000 = 20. Returns null if the current time is not after jv1.
				long t1 = jv1.getDatetime().getTime();
				long t2 = currentValueTime;
				double v1 = jv1.getValue();
				double v2 = currentValue;
				if (t2 <= t1)
					return null;
				return (v2-v1)*(dt2-dt1)/(t2-t1);
			}

			public JValues getJV1() {
				return jv1;
			}
		}
		
		public JValues.CachedJValue replaceJValue(long datetime, String id, JValues.CachedJValue jv) throws IllegalArgumentException {
			int indice = datetimeList.indexOf(datetime);
			if (indice < 0)
				throw new IllegalArgumentException("datetime " + datetime + " not found interface datetimeList");
			return replaceJValue(indice, id, jv);
		}
		
		/**
		 * Looks only in range indice, with the same id matching as getJValue. The first match is
		 * replaced, or removed when jvToReplaceWith is null, and the old entry is returned. With
		 * no match, a non-null replacement is appended and null is returned.
		 */
		public JValues.CachedJValue replaceJValue(int indice, String id, JValues.CachedJValue jvToReplaceWith) {
			boolean isPrefix = id.endsWith("%");
			String id0 = (isPrefix ? id.substring(0, id.length()-1):id).toUpperCase();
			List<JValues.CachedJValue> jvList = jvaluesLL.get(indice);
			for (int i=0; i<jvList.size(); i++) {
				JValues jv = jvList.get(i);
				if (isPrefix ?
						jv.getId().toUpperCase().startsWith(id0):
						jv.getId().equalsIgnoreCase(id0))
					if (jvToReplaceWith != null)
						return jvList.set(i, jvToReplaceWith);
					else
						return jvList.remove(i);
			}
			if (jvToReplaceWith != null)
				jvList.add(jvToReplaceWith);
			return null;
		}
		
		/**
		 * Exposes the range's internal list directly; the index is 0-based.
		 */
		@Deprecated
		public Iterable<? extends JValues> getJValues(int indice) {
			return jvaluesLL.get(indice);
		}

		@Deprecated
		public Iterable<? extends JValues> getJValues(long datetime) {
			int indice = datetimeList.indexOf(datetime);
			if (indice < 0)
				return null;
			return jvaluesLL.get(indice);
		}
	}
	/**
	 * WeakHashMap is not thread-safe on its own. It is only touched inside methods synchronized on
	 * this instance.
	 */
	private final Map<String, JValues.CachedJValue> jvaluesCache = new WeakHashMap<>();

	public synchronized void clearJValueCache() {
		jvaluesCache.clear();
	}
	

	//
	// JValue Logger class
	//
	public class JValueLogger implements Runnable {
		
		/**
		 * Used only by the logger thread, for the rate and percentage figures in the statistics.
		 */
		private final NumberFormat jvPerHourFormatter = new DecimalFormat("#,##0.0");
		
		/**
		 * Prefix for the tag properties <prefix>.id, <prefix>.deadband and
		 * <prefix>.minSampleDistance. Having a <prefix>.id property is what puts a tag in the
		 * logged set.
		 */
		private String propertyPrefix = "jvalue";
	
		/**
		 * In milliseconds. Used only when neither the tag property nor the tag class supplies a
		 * value.
		 */
		private int defaultMinSampleDistance = 5 * 1000;
	
		/**
		 * After this many milliseconds a sample is logged even if the value has not changed: 15
		 * minutes by default.
		 */
		private long maxSampleDistance = 15 * 60 * 1000L;
	
		/**
		 * Milliseconds slept after each full polling pass, so one cycle takes the pass time plus
		 * this.
		 */
		private int logCheckTime = 1000;

		private final Vector<LogInfo> loggedTagInfoV = new Vector<LogInfo>();

		/**
		 * Set when the thread starts and cleared in run's finally. JValuesWriteCache.haveToStop
		 * reads it to delay its own stop.
		 */
		private JSupThread loggerThread;

		private long loggerStartTime;
	
		/**
		 * Shared by every LogInfo; it is the denominator of each tag's percentage in the
		 * statistics.
		 */
		private int totalLogCount;

		public void setPropertyPrefix(String propertyPrefix) {
			this.propertyPrefix = propertyPrefix;
		}
	
		public String getPropertyPrefix() {
			return propertyPrefix;
		}
	
		/**
		 * Set the default minimum sample distance  
		 * @param defaultMinSampleDistance The minimum time between two JValues inserts in milliseconds
		 */
		public void setDefaultMinSampleDistance(int defaultMinSampleDistance) {
			// LogInfo copies this value in its constructor, so only tags loaded afterwards see the
			// change.
			this.defaultMinSampleDistance = defaultMinSampleDistance;
		}
	
		public int getDefaultMinSampleDistance() {
			return defaultMinSampleDistance;
		}
	
		public void setMaxSampleDistance(long maxSampleDistance) {
			this.maxSampleDistance = maxSampleDistance;
		}
	
		public long getMaxSampleDistance() {
			return maxSampleDistance;
		}
	
		public void setLogCheckTime(int logCheckTime) {
			this.logCheckTime = logCheckTime;
		}
	
		public int getLogCheckTime() {
			return logCheckTime;
		}
	
		private void loadTagToLog() throws JException {
			// Rebuilds the list from scratch. A LogInfo constructor that throws aborts the load
			// and leaves a partial list.
			loggedTagInfoV.clear();
			System.err.println(this + " logged tag list:");
			for (TagRef tag : JSupUtility.getTagsWithProperty(propertyPrefix + ".id", null)) {
				LogInfo logInfo = new LogInfo(tag);
				loggedTagInfoV.add(logInfo);
				System.err.println("  " + logInfo);
			}
		}
	
		@Override
		public String toString() {
			return DBConnection.this + ".JValueLogger";
		}
	
		public void startLogger(int afterMs) throws JException {
			// The tag list is reloaded even when the method then throws because the logger is
			// running. Before the delayed action fires, loggerThread is still null, so a second
			// call gets through; the check inside the action then drops the extra start.
			loadTagToLog();
			if (loggerThread != null)
				throw new Error(this + ".startLogger() called twice");
			Pendings.addAction(new Runnable() {
				@Override
				public void run() {
					if (loggerThread != null)
						return; //already started
					loggerThread = new JSupThread(JValueLogger.this, JValueLogger.this.toString());
					loggerThread.start();
				}
			}, afterMs);
		}

		public class LogInfo {
			private final String id;
			private final TagRef tag;
			private final double deadBand;
			private final int minSampleDistance;
			private double lastLoggedValue;
			private long lastLoggedTime;
			private int logCount;

			/**
			 * Each setting is resolved in this order: the tag property, then the tag class value,
			 * then a default (0.1 deadband, or defaultMinSampleDistance). An unparsable property
			 * throws JException instead of falling back.
			 */
			public LogInfo(TagRef tag) throws JException {
				this.tag = tag;

				this.id = tag.getProperty(propertyPrefix + ".id", tag.getName());
				// Ids are limited to 20 characters, matching the VARCHAR(20) id column of the
				// range query's temporary table.
				if (id.length() > 20)
					throw new JException("The JValue id len is > 0 for tag " + tag + " (can be shorted with the " + propertyPrefix + ".id tag property");

				Number deadBandN;
				String deadBandS = tag.getProperty(propertyPrefix + ".deadband");
				if (Tools.notEmpty(deadBandS)) {
					try {
						deadBandN = Double.parseDouble(deadBandS);
					} catch (NumberFormatException e) {
						throw new JException("Invalid " + propertyPrefix + ".deadband property (" + deadBandS + ") for tag " + tag);
					}
				} else {
					deadBandN = tag.getTagClass().getLogDeadband();
					if (deadBandN == null)
						deadBandN = 0.1;
				}
				this.deadBand = deadBandN.doubleValue();

				Number minSampleDistanceN;
				String minSampleDistanceS = tag.getProperty(propertyPrefix + ".minSampleDistance");
				if (Tools.notEmpty(minSampleDistanceS)) {
					try {
						minSampleDistanceN = Integer.parseInt(minSampleDistanceS);
					} catch (NumberFormatException e) {
						throw new JException("Invalid int " + propertyPrefix + ".minSampleDistance property (" + minSampleDistanceS + ") for tag " + tag);
					}
				} else {
					minSampleDistanceN = tag.getTagClass().getLogDataMaxRate();
					if (minSampleDistanceN == null)
						minSampleDistanceN = defaultMinSampleDistance;
				}
				this.minSampleDistance = minSampleDistanceN.intValue();
			}

			/**
			 * With the defaults (max 900000 ms, min 5000 ms, deadband 0.1): 3000 ms since the last
			 * log gives false; 6000 ms with a change of 0.05 gives false; 6000 ms with a change of
			 * 0.2 gives true; 1000000 ms gives true regardless of the value. Since lastLoggedTime
			 * starts at 0, the first check always logs.
			 */
			public boolean haveToLog() {
				long now = JSupUtility.jsupCurrentTimeMillis();
				long diffT = now - lastLoggedTime;
				if (diffT > maxSampleDistance)
					return true;
				if (diffT < minSampleDistance)
					return false;
				try {
					// A failed value read is logged and treated as "don't log", so the tag is
					// simply checked again on the next pass.
					double diffV = Math.abs(tag.doubleValue() - lastLoggedValue);
					return diffV > deadBand;
				} catch (JException e) {
					logger.log(Level.SEVERE, e.getMessage() + " x tag " + tag);
					return false;
				}
			}

			/**
			 * At shutdown, only elapsed time counts: the deadband is ignored, so a tag logged less
			 * than minSampleDistance ago is skipped.
			 */
			public boolean needOnShutdownLog() {
				long now = JSupUtility.jsupCurrentTimeMillis();
				long diffT = now - lastLoggedTime;
				return diffT >= minSampleDistance;
			}

			public void logJValue() throws JException.TagException, SQLException {
				double v = tag.doubleValue();
				long time = JSupUtility.jsupCurrentTimeMillis();
				// lastLoggedTime and lastLoggedValue are updated only after insertJValue returns.
				// A failed insert leaves them unchanged, so the next pass tries again.
				insertJValue(id, time, v, tag.getValueQuality());
				lastLoggedTime = time;
				lastLoggedValue = v;
				totalLogCount++;
				logCount++;
			}

			@Override
			public String toString() {
				return tag + ": deadBand=" + Tools.removeTrailDotZero(deadBand) + ", minSampleDistance=" + Tools.removeTrailDotZero(minSampleDistance);
			}

			public void appendStatisticsTo(StringBuilder s, long elapsed) {
				// The hourly rate is logCount*3600000/elapsed, so 120 logs over 1800000 ms gives
				// 240.0 jvalues/h. The percentage is this tag's share of totalLogCount.
				s.append(tag)
					.append(" logged ").append(logCount)
					.append(" times (").append(jvPerHourFormatter.format(logCount*1000.0*3600.0/elapsed)).append(" jvalues/h): ")
					.append(jvPerHourFormatter.format((double)logCount/totalLogCount*100)).append('%');
			}
		}
	
		@Override
		public void run() {
			try {
				logger.log(Level.INFO, "JValueLogger  started");
				loggerStartTime = JSupUtility.jsupCurrentTimeMillis();
	
				// Polling continues until the JSup runtime ends; the shutdown pass below then runs
				// once.
				while (JSupUtility.isRuntime()) {
					for (LogInfo logInfo : loggedTagInfoV)
						if (logInfo.haveToLog())
							try {
								logInfo.logJValue();
							} catch (JException | SQLException e) {
								logger.log(Level.WARNING, "JValueLogger can't log jvalue for " + logInfo.toString(), e);
							}
					Tools.sleep(logCheckTime);
				}
				//on shutdown, log the tags not logged within their minimum sample distance
				for (LogInfo logInfo : loggedTagInfoV)
					if (logInfo.needOnShutdownLog())
						try {
							logInfo.logJValue();
						} catch (JException | SQLException e) {
							logger.log(Level.WARNING, "Can't log final jvalue for " + logInfo.toString(), e);
						}
			} catch (Throwable e) {
				// Catching Throwable ensures the statistics in finally are reported however the
				// loop ended.
				logger.log(Level.SEVERE, "JValueLogger cought an unexpected exception", e);
			} finally {
				try {
					long elapsed = JSupUtility.jsupCurrentTimeMillis() - loggerStartTime;
					StringBuilder statS = new StringBuilder();
					statS.append("JValueLogger statistics: recorded ").append(totalLogCount).append(" JValues in ").
						append(Tools.msToHumanFormatNoMs(elapsed)).append(' ').append(jvPerHourFormatter.format(1000.0*totalLogCount*3600/elapsed)).append(" jvalues/h:");
					for (LogInfo logInfo : loggedTagInfoV) {
						statS.append("\n  ");
						logInfo.appendStatisticsTo(statS, elapsed);
					}
					logger.log(Level.INFO, statS.toString());
				} finally {
					// The inner finally clears loggerThread even if building the statistics fails.
					// This lets the write cache stop and lets startLogger run again.
					loggerThread = null;
				}
			}
		}
	}
}
