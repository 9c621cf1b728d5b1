/*
 * Runs HistorianWriteCache against a real database table. Records wait in memory and are inserted
 * in batches once the oldest has waited 200 ms or the batch is full. When the server refuses them
 * they spill to a .rec file on disk, and the next cache that can connect replays them from there.
 * A fake clock drives batch timing, and a separate connection reads the table back to check what
 * landed.
 */
package com.valmedex.pub.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistorianWriteCacheTest {
    private static final String T = "historian_write_cache";
    /** reads the table; the caches write through connections of their own */
    private final SQLConnection db = TestDb.connection("j17-check");
    @TempDir
    File dir;

    /**
     * A record holding an id and a creation time; its DataOutput form must match what
     * Cache.getCacheValueFrom reads back, an int then a long.
     */
    static class Rec extends SQLResultRow implements HistorianWriteCache.SqlTypeCacheInterface<Rec> {
        final int id;
        final long created;

        Rec(int id, long created) {
            // No ResultSet is passed: the row is built in memory, not read from a query.
            super("rec", null);
            this.id = id;
            this.created = created;
        }

        /**
         * The cached value is the record itself.
         */
        public Rec getCachedValue(Object context) {
            return this;
        }

        public void writeTo(DataOutput out) throws IOException {
            out.writeInt(id);
            out.writeLong(created);
        }

        public long getCreationTime() {
            return created;
        }
    }

    /**
     * A cache writing Rec ids into T, on the time of clock: a field, which the handler thread reads
     * (the thread starts with the first addRecord, after the subclass's fields are set).
     */
    static class Cache extends HistorianWriteCache<Rec> {
        private final LongSupplier clock;

        Cache(SQLConnection connection, File dir, LongSupplier clock) {
            super(connection, null, dir, "rec");
            this.clock = clock;
            // A batch becomes due 200 ms after its oldest record, measured on clock.
            setProcessRecordMemoryCacheAfterMs(200);
        }

        Cache(SQLConnection connection, File dir) {
            this(connection, dir, System::currentTimeMillis);
        }

        void add(int... ids) {
            for(int id : ids) addRecord(new Rec(id, currentTimeMillis()));
        }

        void stop() throws InterruptedException {
            dispose();
            // Waits until the handler thread is no longer active, so later checks do not race a
            // write still in progress.
            waitFor(() -> !isRequestWriteHandlerActive());
        }

        protected Thread getNewThread(Runnable r, String caption) {
            return new Thread(r, caption);
        }

        protected Rec getCacheValueFrom(DataInput in) throws IOException {
            return new Rec(in.readInt(), in.readLong());
        }

        public String getTableName() {
            return T;
        }

        protected int getColumnCount() {
            return 1;
        }

        /**
         * Binds the single insert column; getColumnCount must agree with the parameters set here.
         */
        protected void setInsertPreparedStatementObjects(PreparedStatement st, Rec r) throws SQLException {
            st.setInt(1, r.id);
        }

        /**
         * Both the record stamps and the batch timing read this, so tests can move time by hand.
         */
        protected long currentTimeMillis() {
            return clock.getAsLong();
        }
    }

    @BeforeEach
    void createTable() throws SQLException {
        TestDb.execute("drop table if exists " + T, "create table " + T + " (id int primary key)");
    }

    @AfterEach
    void dropTable() throws SQLException {
        TestDb.execute("drop table if exists " + T);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 5 s.
        for(long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    private List<Integer> ids() {
        final List<Integer> ids = new ArrayList<>();
        try(ResultSet rs = db.makeQuery("select id from " + T + " order by id")) {
            while(rs.next()) ids.add(rs.getInt(1));
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    private Cache failing() {
        // A wrong password makes every write fail, which sends the batches to disk.
        return new Cache(new SQLConnection("j17down", null, TestDb.URL, TestDb.USER, TestDb.PASSWORD + "-wrong"), dir);
    }

    @Test
    void batchesSpillsWhileTheServerFailsAndReplaysLater() throws Exception {
        Cache up = new Cache(TestDb.connection("j17"), dir);
        long start = System.currentTimeMillis();
        up.add(1, 2, 3);
        waitFor(() -> ids().size() == 3);
        // With the real clock, the 200 ms wait keeps the first batch well under a second.
        assertTrue(System.currentTimeMillis() - start < 1000);
        up.stop();

        Cache down = failing();
        down.add(4, 5);
        waitFor(() -> dir.list().length == 1);
        down.stop();
        // The spill file is named by 15 digits plus the .rec suffix.
        assertTrue(dir.list()[0].matches("[0-9]{15}\\.rec"), dir.list()[0]);
        assertEquals(List.of(1, 2, 3), ids());

        // the spilled rows go first, then the new one
        Cache back = new Cache(TestDb.connection("j17"), dir);
        back.add(6);
        waitFor(() -> dir.list().length == 0 && ids().size() == 6);
        assertEquals(List.of(1, 2, 3, 4, 5, 6), ids());
        back.stop();
    }

    @Test
    void replayRetriesOneByOneSkippingDuplicates() throws Exception {
        TestDb.execute("insert into " + T + " values (2)");
        Cache down = failing();
        // The batch 2, 6, 7 spills; once replayed, it clashes with the 2 already stored.
        down.add(2, 6, 7);
        waitFor(() -> dir.list().length == 1);
        down.stop();

        Cache back = new Cache(TestDb.connection("j17"), dir);
        // A short retry time lets the failed batch be retried row by row quickly, which keeps 6
        // and 7 and skips 2.
        back.setFailedDBWriteRetryTime(50);
        back.add(8);
        waitFor(() -> dir.list().length == 0 && ids().size() == 4);
        assertEquals(List.of(2, 6, 7, 8), ids());
        back.stop();
    }

    @Test
    void batchWaitsForItsOldestRecordUnlessFullOrStopped(@TempDir File dir2) throws Exception {
        AtomicLong now = new AtomicLong(1000);
        Cache c = new Cache(TestDb.connection("j17"), dir, now::get);
        c.setDiskCacheDirectory2(dir2);
        c.add(1, 2);
        // Real time passes, but the fake clock still reads 1000, so nothing is due yet.
        Thread.sleep(500);
        assertEquals(List.of(), ids());
        // The clock now shows 200 ms since records 1 and 2 were added, so their batch goes.
        now.addAndGet(200);
        waitFor(() -> ids().size() == 2);

        // With room for three, adding three fills the batch, and it is written without waiting for
        // the clock.
        c.setMemoryCacheMaxRecords(3);
        c.add(3, 4, 5);
        waitFor(() -> ids().size() == 5);
        c.add(6);
        // Record 6 is not due yet, but stopping flushes it.
        c.stop();
        assertEquals(List.of(1, 2, 3, 4, 5, 6), ids());
        // every batch also went to the secondary folder, in one file
        assertEquals(List.of("000000000001200.rec"), List.of(dir2.list()));
        // The main folder ends empty because no write failed; the secondary file above is named by
        // the clock value 1200 padded to 15 digits.
        assertEquals(List.of(), List.of(dir.list()));
    }

    @Test
    void withoutDiskCacheAFailedBatchIsRetriedLater() throws Exception {
        // Without the table, every insert fails.
        TestDb.execute("drop table " + T);
        AtomicLong now = new AtomicLong(1000);
        // A null folder turns off disk spilling, so the failed batch has to stay in memory.
        Cache c = new Cache(TestDb.connection("j17"), null, now::get);
        // Failed writes wait 1000 ms on the clock before the next try.
        c.setFailedDBWriteRetryTime(1000);
        c.add(1);
        now.addAndGet(200);
        Thread.sleep(1000); // the batch is due and fails: no table
        TestDb.execute("create table " + T + " (id int primary key)");
        // Moves the clock past the retry wait so the kept batch is tried again against the new
        // table.
        now.addAndGet(1000);
        waitFor(() -> ids().size() == 1);
        c.stop();
    }
}
