/*
 * Wraps one row of the jvalues table (id, datetime, value and an optional quality column) and
 * turns it into immutable CachedJValue copies that a historian write cache can serialize with
 * writeTo and read back through the DataInput constructor. CachedJValue keeps its own fields and
 * overrides every getter, so it works without a ResultSet. DiffTableModel is a Swing table model:
 * a subclass defines time-range rows, the model queries values at every row boundary, and each
 * cell shows the value at a row's end minus the value at its start. Updates run on the calling
 * thread and are published on the event dispatch thread, with an updatingData flag under a lock to
 * stop overlapping updates and to let clear() discard a pending result.
 */
package com.valmedex.JSupRtLib.sql;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.AFAbstractTableModel;
import com.valmedex.pub.SortedVector;
import com.valmedex.pub.Tools;
import com.valmedex.pub.sql.HistorianWriteCache;
import com.valmedex.pub.sql.SQLResultRow;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class JValues extends SQLResultRow implements HistorianWriteCache.CachableSQLResultRow<JValues.CachedJValue> {

    public static final String tableName = "jvalues";
    public static final String requestedFieldList = "id,datetime,value";

    public JValues(ResultSet rs) {
        super("JValue", rs);
    }

    public String getId() {
        return getString("id");
    }

    public Date getDatetime() {
        return getTimestamp("datetime");
    }

    public double getValue() {
        return getDouble("value");
    }
    
    /**
     * Quality is read straight from the result set. A missing column or failed read (SQLException)
     * gives GOOD, while a number that forQValue rejects gives UNKNOWN. The int is narrowed to a
     * byte first, so 300 becomes 44 before the lookup.
     */
    public JSupInterface.ValueQuality.Q getQuality() {
        try {
            int qValue = this.rs.getInt("quality");
            try {
                return JSupInterface.ValueQuality.Q.forQValue((byte)qValue);
            } 
            catch (Throwable e) {
                return JSupInterface.ValueQuality.Q.UNKNOWN;
            }
        }
        catch (SQLException e) {
            return JSupInterface.ValueQuality.Q.GOOD;
        }
    }
    
    /**
     * When withQuality is false the quality column is never read and the copy is marked GOOD.
     */
    public CachedJValue createCacheCopy(boolean withQuality) {
        return new CachedJValue(getId(), getDatetime(), getValue(), withQuality ? getQuality() : JSupInterface.ValueQuality.Q.GOOD);
    }

    /**
     * SimpleDateFormat is not thread safe, and this instance is shared by every toString call, so
     * it is used under its own lock.
     */
    static private final DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Override
    public String toString() {
        synchronized (datetimeFormat) { return datetimeFormat.format(getDatetime()) + ": " + getId() + " = " + getValue(); }
    }
    
    @Override
    public CachedJValue getCachedValue(Object context) {
        // Quality is copied only when the context is a DBConnection whose jvaluesHaveQuality flag
        // is set; any other context, null included, gives GOOD.
        final boolean jvaluesHaveQuality = context instanceof DBConnection ? ((DBConnection)context).jvaluesHaveQuality : false;
        return new CachedJValue(this, jvaluesHaveQuality);
    }

    /**
     * Passes a null result set to the parent and overrides every getter, so the inherited
     * toString, equals partner code and cache interfaces all see the stored fields.
     */
    public static class CachedJValue extends JValues implements HistorianWriteCache.SqlTypeCacheInterface<CachedJValue> {
        private final String id;
        private final Date datetime;
        private final double value;
        private final JSupInterface.ValueQuality.Q quality;
        private final long creationTime;
        
        /**
         * Builds the key from the millisecond time, a dash and the id, so keyFor("T1", 1000) gives
         * "1000-T1".
         */
        public static String keyFor(String id, long datetime) {
            return datetime + "-" + id;
        }

        public CachedJValue(String id, Date datetime, double value) {
            this(id, datetime, value, JSupInterface.ValueQuality.Q.GOOD);
        }
        public CachedJValue(String id, Date datetime, double value, JSupInterface.ValueQuality.Q quality) {
            super(null);
            this.id = id;
            this.datetime = datetime;
            this.value = value;
            this.quality = quality;
            // The creation time is stamped when the copy is built; the DataInput constructor
            // restores it from the stream instead, so it survives a write and read.
            this.creationTime = JSupInterface.JSupUtility.systemCurrentTimeMillis();
        }
        public CachedJValue(JValues jvalue, boolean withQuality) {
            super(null);
            this.id = jvalue.getId();
            this.datetime = jvalue.getDatetime();
            this.value = jvalue.getValue();
            this.quality = withQuality ? jvalue.getQuality() : JSupInterface.ValueQuality.Q.GOOD;
            this.creationTime = JSupInterface.JSupUtility.systemCurrentTimeMillis();
        }

        /**
         * Reads fields in exactly the order writeTo writes them: UTF id, long millis, double
         * value, quality byte, long creation time. A quality byte that forQValue rejects falls
         * back to GOOD here, not UNKNOWN.
         */
        public CachedJValue(DataInput dis) throws IOException {
            super(null);
            this.id = dis.readUTF();
            this.datetime = new Date(dis.readLong());
            this.value = dis.readDouble();
            JSupInterface.ValueQuality.Q q;
            try {
                q = JSupInterface.ValueQuality.Q.forQValue(dis.readByte());
            }
            catch (Throwable e) {
                q = JSupInterface.ValueQuality.Q.GOOD;
            }
            this.quality = q;
            this.creationTime = dis.readLong();
        }

        @Override
        public CachedJValue getCachedValue(Object context) {
            // Already a cached copy, so the context is ignored and no new object is made.
            return this;
        }

        @Override
        public void writeTo(DataOutput dos) throws IOException {
            // The id and datetime must be non-null, since writeUTF and getTime cannot take null.
            dos.writeUTF(this.id);
            dos.writeLong(this.datetime.getTime());
            dos.writeDouble(this.value);
            dos.writeByte(this.quality.qValue);
            dos.writeLong(creationTime);
        }

        @Override
        public long getCreationTime() {
            return this.creationTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof JValues)) {
                return false;
            }
            JValues jv = (JValues)obj;
            // Equality takes any JValues, cached or row-backed, and compares datetime (its instant in
            // ms, a Date or a Timestamp alike), value and id, but not quality or creation time.
            Date jvDatetime = jv.getDatetime();
            return Objects.equals(this.datetime == null ? null : this.datetime.getTime(), jvDatetime == null ? null : jvDatetime.getTime()) && this.value == jv.getValue() && 0 == Tools.compare(this.id, jv.getId());
        }

        @Override
        public int hashCode() {
            // Hashes only id and datetime with the usual 7 and 53 multiply-add; value and quality
            // do not affect the hash.
            int hash = 7;
            hash = 53 * hash + Objects.hashCode(this.id);
            hash = 53 * hash + Objects.hashCode(this.datetime);
            return hash;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Date getDatetime() {
            return datetime;
        }

        @Override
        public double getValue() {
            return value;
        }

        @Override
        public JSupInterface.ValueQuality.Q getQuality() {
            return this.quality;
        }

    }

    /**
     * A subclass fills rowInfoList in loadRowInfos and maps columns to ids. rowInfoList is the
     * working list built during an update, while activeRowInfoList is what the table shows and is
     * replaced only on the event dispatch thread.
     */
    public static abstract class DiffTableModel extends AFAbstractTableModel {

        protected final DBConnection tableModelDBConnection;
        /**
         * Null means no data is loaded, which makes getRowCount report zero rows.
         */
        private DBConnection.JValuesInDatetimeRanges jvaluesInDatetimeRanges;
        private final Vector<RowInfo> activeRowInfoList = new Vector<>();
        protected final Vector<RowInfo> rowInfoList = new Vector<>();
        /**
         * Holds every row's start and end time in sorted order; these are the instants queried
         * from the database.
         */
        private final SortedVector<Long> datetimeList = new SortedVector<>();
        /**
         * True while an update or a clear is in progress; it is set under updatingDataSyncObj so
         * only one of them claims it.
         */
        private boolean updatingData;

        public DiffTableModel(DBConnection jValuesDBConnection, Object[] classesAndTitle) {
            super(classesAndTitle);
            this.tableModelDBConnection = jValuesDBConnection;
        }
        
        protected abstract void loadRowInfos() throws JSupInterface.JException;

        protected abstract String getJValueIdForColumn(int column);

        protected abstract JSupInterface.TagRef getTagForJValueId(String id);

        protected void onNewDBData() {
        }

        /**
         * A row covers the half-open range from fromTime up to but not including toTime, as
         * getTimeRow shows.
         */
        public static class RowInfo {

            public final long fromTime;
            public final long toTime;
            public final String label;
            /**
             * Rows flagged here are repainted by refreshRowsToRefresh.
             */
            final boolean toBeRefreshed;
            public Object customData;

            public RowInfo(String label, long fromTime, long toTime, boolean toBeRefreshed) {
                this.label = label;
                this.fromTime = fromTime;
                this.toTime = toTime;
                this.toBeRefreshed = toBeRefreshed;
            }

            public RowInfo setCustomData(Object customData) {
                this.customData = customData;
                return this;
            }
        }

        /**
         * An index outside the shown rows, negative or too large, gives null instead of an
         * exception.
         */
        public RowInfo getRowInfo(int row) {
            try {
                return activeRowInfoList.get(row);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return null;
            }
        }
        
        protected DBConnection.JValuesInDatetimeRanges getJValuesInDatetimeRanges() {
            return this.jvaluesInDatetimeRanges;
        }

        private final Object updatingDataSyncObj = new Object();
        // Set when clear() runs during an update, so the pending update result is discarded
        private boolean clearExecuted = false;

        /**
         * Always runs on the event dispatch thread. If an update holds the flag, the shown rows
         * are emptied at once and clearExecuted makes that update drop its result; otherwise clear
         * takes the flag itself while it works. A second clear while clearExecuted is still set
         * does nothing.
         */
        public void clear() {
            if (!SwingUtilities.isEventDispatchThread()) {
                Tools.invokeInEventDispatchThread(new Runnable() {
                    @Override
                    public void run() {
                        clear();
                    }
                });
                return;
            }
            synchronized (updatingDataSyncObj) {
                if (clearExecuted) {
                    return;
                }
                if (updatingData) {
                    activeRowInfoList.clear();
                    jvaluesInDatetimeRanges = null;
                    clearExecuted = true;
                } else {
                    updatingData = true;
                }
            }
            if (clearExecuted) {
                fireTableDataChanged();
                onNewDBData();
            } else {
                try {
                    activeRowInfoList.clear();
                    jvaluesInDatetimeRanges = null;
                    fireTableDataChanged();
                    onNewDBData();
                } finally {
                    updatingData = false;
                }
            }
        }

        /**
         * Returns false when an update or clear already holds the flag, or when the rows give no
         * time boundaries; returns true once the new data is queued for the event dispatch thread.
         * Every failure path releases the flag before returning or throwing.
         */
        public boolean updateData() throws JSupInterface.JException {
            synchronized (updatingDataSyncObj) {
                if (updatingData) {
                    return false;
                }
                updatingData = true;
            }
            // The working list is emptied so loadRowInfos starts from nothing.
            rowInfoList.clear();
            // loadRowInfos is expected to fill rowInfoList. An exception thrown here releases
            // the updating flag and then propagates.
            try {
                loadRowInfos();
            } catch (JSupInterface.JException | RuntimeException e) {
                synchronized (updatingDataSyncObj) {
                    updatingData = false;
                }
                throw e;
            }
            final DBConnection.JValuesInDatetimeRanges newJValues;
            try {
                newJValues = obtainDataSet();
            } catch (SQLException e) {
                synchronized (updatingDataSyncObj) {
                    updatingData = false;
                }
                // A database error is wrapped in a JException; any other throwable becomes an
                // "Unhandled exception" JException below.
                throw new JSupInterface.JException("Errore leggendo i dati dal database", e);
            } catch (Throwable e) {
                synchronized (updatingDataSyncObj) {
                    updatingData = false;
                }
                throw new JSupInterface.JException("Unhandled exception", e);
            }
            // Null means loadRowInfos produced no rows, so there were no boundaries to query.
            if (newJValues == null) {
                synchronized (updatingDataSyncObj) {
                    updatingData = false;
                }
                return false;
            }
            Tools.invokeInEventDispatchThread(new JSupInterface.JSupRunnable() {
                @Override
                public void jRun() throws JSupInterface.JException {
                    try {
                        // A clear ran during this update: its result is dropped and the marker
                        // reset so the next update publishes normally.
                        if (clearExecuted) {
                            clearExecuted = false;
                        } else {
                            // Locked because getTimeRow clones this list under the same lock and
                            // may run on another thread.
                            synchronized (activeRowInfoList) {
                                activeRowInfoList.clear();
                                activeRowInfoList.addAll(rowInfoList);
                            }
                            // The new data set is assigned only after the rows are swapped, and
                            // both happen before listeners are told.
                            jvaluesInDatetimeRanges = newJValues;
                            fireTableDataChanged();
                            onNewDBData();
                        }
                    } 
                    finally {
                        synchronized (updatingDataSyncObj) {
                            updatingData = false;
                        }
                    }
                }
            });
            return true;
        }

        public void refreshRowsToRefresh() {
            if (!SwingUtilities.isEventDispatchThread()) {
                Tools.invokeInEventDispatchThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshRowsToRefresh();
                    }
                });
                return;
            }
            // Each flagged row is reported on its own, so unflagged rows between them are not
            // repainted.
            int n = activeRowInfoList.size();

            for (int i = 0; i < n; i++) {
                if (activeRowInfoList.get(i).toBeRefreshed) {
                    fireTableRowsUpdated(i, i);
                }
            }
        }

        public int getCurrentTimeRow() {
            long time = currentTimeMillis();
            return getTimeRow(time);
        }

        /**
         * Scans a clone taken under the lock, so the scan never sees a half-swapped list. With
         * rows from 0 to 100 and from 100 to 200, time 100 gives row 1 and time 200 gives -1.
         */
        public int getTimeRow(long time) {
            Vector<RowInfo> riV;
            synchronized (activeRowInfoList) {
                if (activeRowInfoList.isEmpty()) {
                    return -1;
                }
                riV = (Vector<RowInfo>) activeRowInfoList.clone();
            }
            int n = riV.size();

            for (int i = 0; i < n; ++i) {
                RowInfo ri = riV.get(i);
                if (time >= ri.fromTime && time < ri.toTime) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns null when there are no boundaries. The query's upper limit is the last, and so
         * largest, boundary plus one day: a last boundary of 1,000,000 ms gives 87,400,000 ms.
         */
        private DBConnection.JValuesInDatetimeRanges obtainDataSet() throws SQLException {
            final long maxDateTime;
            synchronized (datetimeList) {
                calculateDatetimeList();
                if (datetimeList.isEmpty()) {
                    return null;
                }
                // one day past the last row boundary
                maxDateTime = datetimeList.get(datetimeList.size() - 1) + 86400000L;
            }
            return tableModelDBConnection.getFirstJValuesInDatetimeRanges(null, datetimeList, maxDateTime, null, null);
        }

        /**
         * Rebuilds the sorted boundary list from the working rows, adding both ends of each row.
         */
        private void calculateDatetimeList() {
            synchronized (datetimeList) {
                datetimeList.clear();
                for (RowInfo rowInfo : rowInfoList) {
                    datetimeList.add(rowInfo.fromTime);
                    datetimeList.add(rowInfo.toTime);
                }
            }
        }

        @Override
        public int getRowCount() {
            // Rows are reported only once data has been loaded, even if row infos already exist.
            return this.jvaluesInDatetimeRanges != null ? activeRowInfoList.size() : 0;
        }

        protected Object getValueForNullIdColumn(int row, int column, RowInfo rowInfo) {
            return rowInfo.label;
        }

        /**
         * Used when no stored value was found for a row's end. The live tag value stands in only
         * if the row is recent enough, the tag exists and it has changed at least once (last
         * change time not zero); a JException also gives null.
         */
        protected Double getValueForNullJV2(int row, int column, String id, RowInfo rowInfo) {
            if (currentValueCanBeSuppliedAsJV2(row, column, rowInfo)) {
                final JSupInterface.TagRef tag = getTagForJValueId(id);
                try {
                    if (tag == null || tag.getLastTagChangeTime() == 0L) {
                        return null;
                    }
                    return tag.doubleValue();
                } catch (JSupInterface.JException ex) {
                    return null;
                }
            }
            return null;
        }

        /**
         * With toTime at 0 ms, a clock of 1,200,000 ms gives true because 1,800,000 is later, and
         * a clock of 2,000,000 ms gives false.
         */
        protected boolean currentValueCanBeSuppliedAsJV2(int row, int column, RowInfo rowInfo) {
            // row ends less than 30 minutes before now
            return rowInfo.toTime + 1800000L > currentTimeMillis();
        }

        @Override
        public Object getValueAt(int row, int column) {
            final RowInfo rowInfo;
            try {
                rowInfo = activeRowInfoList.get(row);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return null;
            }
            String id = getJValueIdForColumn(column);
            // Copied to a local so a clear or update replacing the field cannot change it between
            // the null check and its use.
            DBConnection.JValuesInDatetimeRanges jvalues = jvaluesInDatetimeRanges;
            if (jvalues == null) {
                return null;
            }
            if (id == null) {
                return getValueForNullIdColumn(row, column, rowInfo);
            }
            JValues jv1 = jvalues.getJValue(rowInfo.fromTime, id);
            JValues jv2 = jvalues.getJValue(rowInfo.toTime, id);

            if (jv1 == null) {
                return null;
            }
            double v1 = jv1.getValue(), v2;
            if (jv2 == null) {
                Double _v2 = getValueForNullJV2(row, column, id, rowInfo);
                if (_v2 == null) {
                    return null;
                }
                v2 = _v2.doubleValue();
            } else if (jv2.getDatetime().equals(jv1.getDatetime())) {
                return null;
            } else {
                v2 = jv2.getValue();
            }
            return v2 - v1;
        }

        /**
         * Overridable clock used by getCurrentTimeRow and by the recency check for live values.
         */
        protected long currentTimeMillis() {
            return JSupInterface.JSupUtility.jsupCurrentTimeMillis();
        }

    }

}
