/*
 * Checks Pendings, a static scheduler of delayed Runnables. Re-adding an action moves it instead
 * of running it twice, and distinct instances can run separately when asked. A maximum delay caps
 * repeated postponing, and deleted or cleared actions are dropped. Actions can run on the event
 * dispatch thread or in a thread of their own, and pending actions still run when a program ends.
 * Each test records what ran in a thread-safe list and measures times from System.nanoTime.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PendingsTest {

    /** What ran, in order. */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /**
     * Each instance is a distinct object even when labels match, since equals is not overridden;
     * the tests rely on instance identity.
     */
    private class R implements Runnable {
        private final String label;

        R(String label) {
            this.label = label;
        }

        @Override
        public void run() {
            ran.add(label);
        }
    }

    @Test
    public void aReAddedActionRunsOnceAtItsNewTime() throws Exception {
        long t0 = System.nanoTime();
        Pendings.addAction(new R("first"), 300);
        Pendings.addAction(new R("second"), 500);
        // At 400 ms the first add, due at 300 ms, must not have run, because the second add
        // replaced it.
        Thread.sleep(400);
        assertEquals(List.of(), ran);
        long ms = waitForRuns(1, t0);
        // The run must come near the second delay of 500 ms, with a margin for scheduler and sleep
        // timing.
        assertTrue(ms >= 480 && ms < 1000, ms + " ms");
        // The extra wait shows that no second run follows.
        Thread.sleep(300);
        // which instance runs is left open
        assertEquals(1, ran.size(), ran.toString());
    }

    @Test
    public void sameInstanceMergesOtherInstancesRunApartWithMultipleInstances() throws Exception {
        long t0 = System.nanoTime();
        R a = new R("a");
        // The third argument lets different instances run separately, while the same instance
        // added twice still merges into one run.
        Pendings.addAction(a, 100, true);
        Pendings.addAction(a, 150, true);
        Pendings.addAction(new R("b"), 50, true);
        waitForRuns(2, t0);
        Thread.sleep(200);
        // b, due at 50 ms, runs first, and a runs only once.
        assertEquals(List.of("b", "a"), ran);
    }

    @Test
    public void maxDelayBoundsTheRescheduling() throws Exception {
        long t0 = System.nanoTime();
        Runnable r = () -> ran.add("r");
        // The loop pushes the 300 ms delay back every 100 ms and stops once the action has run;
        // the assertion below needs the 400 ms maximum to have cut this short.
        for (int i = 0; i < 8 && ran.isEmpty(); i++) {
            Pendings.addAction(r, 300, 400);
            Thread.sleep(100);
        }
        long ms = waitForRuns(1, t0);
        assertTrue(ms < 700, ms + " ms");
    }

    @Test
    public void deletedOrClearedActionsDoNotRun() throws Exception {
        Runnable d = () -> ran.add("deleted");
        Pendings.addAction(d, 100);
        // The second delete reports false because the action is already gone.
        assertTrue(Pendings.deleteAction(d));
        assertFalse(Pendings.deleteAction(d));
        // The last argument names a queue; clearing q drops both of its actions whatever their
        // instance flag, and leaves the queue named other alone.
        Pendings.addAction(new R("q1"), 100, true, "q");
        Pendings.addAction(() -> ran.add("q2"), 150, false, "q");
        Pendings.addAction(() -> ran.add("other"), 150, false, "other");
        assertTrue(Pendings.clearQueue("q"));
        // Clearing a queue that is already empty reports false.
        assertFalse(Pendings.clearQueue("q"));
        Thread.sleep(400);
        assertEquals(List.of("other"), ran);
    }

    @Test
    public void actionsRunInTheEventThreadOrTheirOwnThreadWhenAsked() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        Pendings.addAction(() -> {
            ran.add("edt " + SwingUtilities.isEventDispatchThread());
            done.countDown();
        }, 10, false, true);
        // Implementing the Pendings.MT marker makes the action run in a thread of its own,
        // recognised here by its name prefix.
        class Mt implements Runnable, Pendings.MT {
            public void run() {
                ran.add(Thread.currentThread().getName().startsWith("Pending action ") ? "own" : "shared");
                done.countDown();
            }
        }
        Pendings.addAction(new Mt(), 10);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertTrue(ran.containsAll(List.of("edt true", "own")), ran.toString());
    }

    /** A program that leaves an action pending and ends. */
    public static class ExitMain {
        public static void main(String[] args) {
            // The 60 s delay is far longer than the child program lives, so the output can only
            // come from pending actions being run at exit.
            Pendings.addAction(() -> System.out.println("ran at exit"), 60000);
        }
    }

    @Test
    public void aProgramEndsAndRunsItsPendingActionsOnTheWayOut(@TempDir Path dir) throws Exception {
        ChildJvm c = ChildJvm.run(dir, ExitMain.class.getName());
        assertEquals("ran at exit", c.out().trim());
    }

    /** Waits up to 2 s for n runs; returns the ms from t0 to the n-th. */
    private long waitForRuns(int n, long t0) throws InterruptedException {
        for (int i = 0; i < 400 && ran.size() < n; i++)
            Thread.sleep(5);
        assertTrue(ran.size() >= n, ran.toString());
        // Dividing by one million turns nanoseconds into whole milliseconds.
        return (System.nanoTime() - t0) / 1_000_000;
    }
}
