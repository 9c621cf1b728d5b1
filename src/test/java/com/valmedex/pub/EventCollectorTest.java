/*
 * Tests EventCollector through the Collector subclass. Its processEvents records each batch it is
 * given as a string in batches, and leaves in the list only events whose key is in leaveOnce,
 * removing the key so each such event is left once. The tests cover batching delays, the
 * repetition limit, the event filter and state handler, shutdown with and without processing, and
 * saving and loading event states across a restart. awaitBatches polls for the expected number of
 * batches.
 */
package com.valmedex.pub;

import static com.valmedex.pub.EventCollector.Event.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EventCollectorTest {

    /**
     * sameEvent compares keys only. writeTo and readField carry the key and the time, so the
     * notification state is not part of the stream.
     */
    public static class Ev extends GStreamable.ObjReaderAdapter implements EventCollector.Event {
        private String key;
        private long time;
        private int state;

        public Ev() {
        }

        Ev(String key, long time) {
            this.key = key;
            this.time = time;
        }

        public boolean sameEvent(EventCollector.Event e) {
            return key.equals(e.getEventKey());
        }

        public Object getEventKey() {
            return key;
        }

        public int getNotificationState() {
            return state;
        }

        public void setNotificationState(int state) {
            this.state = state;
        }

        public boolean isValid() {
            return true;
        }

        public long getEventTime() {
            return time;
        }

        @Override
        public String toString() {
            return key + "@" + time;
        }

        @Override
        public void writeTo(ObjWriter w) throws GStreamException {
            w.write("key", key);
            w.write("time", time);
        }

        /**
         * Returns false for a field name it does not know, and true once it has read key or time.
         */
        @Override
        public boolean readField(ObjReader r, String k) {
            if (k.equals("key"))
                key = r.getStringV();
            else if (k.equals("time"))
                time = r.getLongV();
            else
                return false;
            return true;
        }
    }

    /** The batches handed to processEvents, as strings. */
    private final List<String> batches = new CopyOnWriteArrayList<>();
    /** Keys of events processEvents leaves in the list, once each. */
    private final Set<String> leaveOnce = new HashSet<>();

    private class Collector extends EventCollector<Ev> {
        private final File stateFile;

        Collector(int minWait, int maxWait, File stateFile) {
            super("test", minWait, maxWait);
            this.stateFile = stateFile;
        }

        Collector(int minWait, int maxWait) {
            this(minWait, maxWait, null);
        }

        @Override
        protected void processEvents(List<Ev> events) {
            batches.add(events.toString());
            // An event is kept only if its key was still in leaveOnce. The remove call takes the
            // key out, so the event that was left is taken back and processed one more time, but
            // not a third time.
            events.removeIf(e -> !leaveOnce.remove(e.key));
        }

        @Override
        protected File getEventStateFile() {
            return stateFile;
        }
    }

    @Test
    public void batchesEventsAndTakesBackTheOnesLeftInTheList() throws Exception {
        Collector c = new Collector(100, 200);
        leaveOnce.add("e1");
        long t0 = System.nanoTime();
        c.addEvent(new Ev("e1", 1));
        awaitBatches(1);
        // The first batch arrives within 300 ms. e1 was left in the list, so it comes back in a
        // second batch, and with leaveOnce now empty no third batch follows.
        assertTrue(System.nanoTime() - t0 < 300_000_000L);
        awaitBatches(2);
        assertEquals(List.of("[e1@1]", "[e1@1]"), batches);
        Thread.sleep(300);
        assertEquals(2, batches.size());
        c.shutdown(false);
    }

    @Test
    public void aTooRepeatedEventWaitsForABatchSomethingElseStarts() throws Exception {
        long[] now = { 0 };
        Collector c = new Collector(50, 100);
        // The clock is the test's own array value. With a 1000 ms window and a limit of 2, the
        // second "k" at time 10 starts no batch. A new "k" at time 5000 does start one, and the
        // held k@2 goes into it.
        c.setSystemTimeProvider(() -> now[0]);
        c.setRepetitionCheckTimeLen(1000);
        c.setRepetitionMaxCount(2);
        c.addEvent(new Ev("k", 1));
        awaitBatches(1);
        now[0] = 10;
        c.addEvent(new Ev("k", 2));
        Thread.sleep(300);
        assertEquals(1, batches.size());
        now[0] = 5000;
        c.addEvent(new Ev("k", 3));
        awaitBatches(2);
        assertEquals("[k@2, k@3]", batches.get(1));
        c.shutdown(false);
    }

    @Test
    public void theStateHandlerDecidesWhenAnEventIsNotified() throws Exception {
        Collector c = new Collector(50, 100);
        c.setEventStateEvaluationPeriod(50);
        c.setEventFilter(e -> !e.key.equals("filtered"));
        // "forget" and "hold" never reach processEvents, and "filtered" is dropped by the filter.
        // "later" becomes waiting when new and is notified at the next evaluation, 50 ms on, so it
        // is the only event processed.
        c.setEventStateHandler((e, state) -> switch (e.key) {
            case "forget" -> STATE_forget;
            case "hold" -> STATE_hold;
            case "later" -> state == STATE_new ? STATE_waiting : STATE_notify;
            default -> STATE_notify;
        });
        for (String key : new String[] { "later", "forget", "hold", "filtered" })
            c.addEvent(new Ev(key, 1));
        awaitBatches(1);
        Thread.sleep(300);
        assertEquals(List.of("[later@1]"), batches);
        c.shutdown(false);
    }

    @Test
    public void shutdownProcessesOrDropsWhatIsQueued() {
        // The 5000 ms waits keep anything from being processed before the shutdown call.
        // shutdown(true) processes the queued "a", and a second shutdown after a late add throws
        // Error. shutdown(false) on d drops "b", so batches is unchanged.
        Collector c = new Collector(5000, 5000);
        c.addEvent(new Ev("a", 1));
        c.shutdown(true);
        assertEquals(List.of("[a@1]"), batches);
        c.addEvent(new Ev("late", 2));
        assertThrows(Error.class, () -> c.shutdown(true));
        Collector d = new Collector(5000, 5000);
        d.addEvent(new Ev("b", 1));
        d.shutdown(false);
        assertEquals(List.of("[a@1]"), batches);
    }

    @Test
    public void eventsInEvaluationSurviveARestart(@TempDir File dir) throws Exception {
        // The file sits in a subdirectory that does not exist yet, and saveEventStates is still
        // expected to return true.
        File states = new File(dir, "states/events.txt");
        Collector before = new Collector(50, 100, states);
        // A one-minute evaluation period keeps "w" waiting when it is saved. The second collector
        // reloads it and notifies it after 50 ms.
        before.setEventStateEvaluationPeriod(60000);
        before.setEventStateHandler((e, state) -> STATE_waiting);
        before.addEvent(new Ev("w", 7));
        assertTrue(before.saveEventStates());
        before.shutdown(false);

        Collector after = new Collector(50, 100, states);
        after.setEventStateEvaluationPeriod(50);
        after.setEventStateHandler((e, state) -> STATE_notify);
        assertTrue(after.loadEventStates());
        awaitBatches(1);
        assertEquals(List.of("[w@7]"), batches);
        after.shutdown(false);
        // Loading from a file that does not exist returns false.
        assertFalse(new Collector(50, 100, new File(dir, "none")).loadEventStates());
    }

    private void awaitBatches(int n) throws InterruptedException {
        // Polls every 5 ms for at most 400 rounds, roughly 2 s, then asserts that the count was
        // reached.
        for (int i = 0; i < 400 && batches.size() < n; i++)
            Thread.sleep(5);
        assertTrue(batches.size() >= n, batches.toString());
    }

    @Test
    public void anEventAddedWhileSavingWaitsForTheSave(@TempDir File dir) throws Exception {
        Collector c = new Collector(50, 100, new File(dir, "states/events.txt"));
        c.setEventStateEvaluationPeriod(60000);
        c.setEventStateHandler((e, state) -> STATE_waiting);
        // While "a" is being written, another thread adds "b" and the writer waits at most 300 ms
        // for it. The save must still finish and return true, and the bounded join keeps an
        // addEvent that blocks until the save ends from stalling it.
        c.addEvent(new Ev("a", 1) {
            @Override
            public void writeTo(ObjWriter w) throws GStreamException {
                Thread t = new Thread(() -> c.addEvent(new Ev("b", 2)));
                t.start();
                try {
                    t.join(300);
                } catch (InterruptedException e) {
                }
                super.writeTo(w);
            }
        });
        c.addEvent(new Ev("z", 3));
        assertTrue(c.saveEventStates());
        c.shutdown(false);
    }
}
