/*
 * Runs Runnables after a delay on one background worker thread, keeping them in a list sorted by
 * due time. The static addAction overloads fill in defaults and call addAction0 on the single
 * instance. addAction0 either reschedules a matching pending entry or creates one, and wakes the
 * worker when the head of the list changes. The worker sleeps until the head is due and takes it
 * out under the instance lock. It then runs the action outside the lock: inline, on the event
 * dispatch thread, or through the MTActionRunner. Optional named queues let clearQueue cancel
 * entries as a group, and a shutdown hook runs whatever is still pending.
 */
package com.valmedex.pub;

import com.valmedex.util.AFLogger;
import com.valmedex.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This is a singleton. Scheduled actions may be restricted to a queue (see <code>Pendings.clearQueue(java.lang.String)</code>).
 */
public class Pendings extends Thread {
    /**
     * Created when the class is loaded, and its constructor starts the worker thread and registers
     * the shutdown hook, so the first use of any static method starts the scheduler.
     */
    private final static Pendings pendings = new Pendings();
    private final static AFLogger logger = new AFLogger("af.Pendings", "Pendings: ");
    /**
     * Source of "now" for every scheduling and due-time check; replacing it changes how
     * scheduledFor values already in the list compare against the clock.
     */
    private static SystemTimeProvider systemTimeProvider = SystemTimeProvider.Default.get();

    /**
     * Used only for actions that implement MT and are not marked for the event dispatch thread;
     * the default starts a fresh thread per action.
     */
    private static MTActionRunner mtActionRunner = new DefaultMTActionRunner();

    /**
     *  Alternative SystemTimeProvider
     * @param stp
     * @deprecated
     */

    @Deprecated
    public static void setSystemTimeProvider(SystemTimeProvider stp) {
        systemTimeProvider = stp;
    }

    /**
     * Sets the runner used for actions implementing {@link MT}
     * @param mtActionRunner
     */
    public static void setMtActionRunner(MTActionRunner mtActionRunner) {
        Pendings.mtActionRunner = mtActionRunner;
    }

    /**
     * With no maxDelay, each call pushes a matching pending action back by delay again, and
     * multipleInstances false means one pending entry per action class.
     */
    public static void addAction(Runnable action, int delay) {
        pendings.addAction0(action, delay, -1, false, false, null);
    }

    public static void addAction(Runnable action, int delay, int maxDelay) {
        pendings.addAction0(action, delay, maxDelay, false, false, null);
    }

    public static void addAction(Runnable action, int delay, boolean multipleInstances) {
        pendings.addAction0(action, delay, -1, multipleInstances, false, null);
    }

    public static void addAction(Runnable action, int delay, boolean multipleInstances, String queueId) {
        pendings.addAction0(action, delay, -1, multipleInstances, false, queueId);
    }

    public static void addAction(Runnable action, int delay, boolean multipleInstances, boolean execInEventDispatchThread) {
        pendings.addAction0(action, delay, -1, multipleInstances, execInEventDispatchThread, null);
    }

    public static void addAction(Runnable action, int delay, boolean multipleInstances, boolean execInEventDispatchThread, String queueId) {
        pendings.addAction0(action, delay, -1, multipleInstances, execInEventDispatchThread, queueId);
    }

    public static void addAction(Runnable action, int delay, int maxDelay, boolean multipleInstances) {
        pendings.addAction0(action, delay, maxDelay, multipleInstances, false, null);
    }

    public static void addAction(Runnable action, int delay, int maxDelay, boolean multipleInstances, String queueId) {
        pendings.addAction0(action, delay, maxDelay, multipleInstances, false, queueId);
    }

    public static void addAction(Runnable action, int delay, int maxDelay, boolean multipleInstances, boolean execInEventDispatchThread) {
        pendings.addAction0(action, delay, maxDelay, multipleInstances, execInEventDispatchThread, null);
    }

    public static void addAction(Runnable action, int delay, int maxDelay, boolean multipleInstances, boolean execInEventDispatchThread, String queueId) {
        pendings.addAction0(action, delay, maxDelay, multipleInstances, execInEventDispatchThread, queueId);
    }

    /**
     * Removes at most one entry: the first pending one of the same class as action, or with
     * multipleInstances true the one holding this exact instance; returns whether one was found.
     */
    public static boolean deleteAction(Runnable action) {
        return pendings.deleteAction0(action, false);
    }

    public static boolean deleteAction(Runnable action, boolean multipleInstances) {
        return pendings.deleteAction0(action, multipleInstances);
    }

    /**
     * @param queueId not null
     * @return <true> if the method actually removed one (or more) pending action
     * @see {@linkplain #addAction(Runnable, int, int, boolean, boolean, String)}
     */
    public static boolean clearQueue(String queueId) {
        return pendings.clearQueue0(queueId);
    }

    /**
     * Kept ordered by PendingAction.compareTo, so index 0 is treated as the next action due.
     */
    private final SortedVector<PendingAction> pendingActions = new SortedVector<PendingAction>();
    /**
     * Maps a queueId to the entries added with it; such an entry sits both here and in
     * pendingActions, and every removal must update both.
     */
    private final Map<String, Vector<PendingAction>> queues = new HashMap<String, Vector<PendingAction>>();
    /**
     * Set by the shutdown hook; after that, addAction calls are ignored and the worker loop ends.
     */
    private static boolean exitRequest;

    public static boolean hasExitRequest() {
        return exitRequest;
    }

    private Pendings() {
        super("Pending action handler");
        // The hook runs the remaining actions at JVM exit, since the daemon worker does not keep
        // the JVM alive.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                runAllPendings();
            }
        });
        setDaemon(true);
        start();
    }

    /**
     * Each pass waits until the head entry is due or a notify arrives, then tries to run one
     * action; an early wake-up finds nothing due and loops.
     */
    public void run() {
        while (!exitRequest) {
            synchronized (this) {
                try {
                    wait(neededDelay());
                } catch (InterruptedException e) {
                }
            }
            if (!exitRequest) {
                processPendingAction();
            }
        }
    }

    private PendingAction getPendingAction(int index) {
        return pendingActions.get(index);
    }

    /**
     * Removes the entry from the sorted list and, by identity, from its queue list, keeping the
     * two structures in step; returns the removed entry.
     */
    private PendingAction removePendingAction(int index) {
        PendingAction pe = pendingActions.remove(index);
        if (pe != null && pe.queueId!=null) {
            Vector<PendingAction> queue = queues.get(pe.queueId);
            if (queue!=null) {
                Iterator<PendingAction> iter = queue.iterator();
                while (iter.hasNext()) {
                    if (iter.next()==pe) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
        return pe;
    }

    private synchronized void addAction0(Runnable action, int delay, int maxDelay, boolean multipleInstances, boolean execInEventDispatchThread, String queueId) {
        // Calls that arrive after shutdown has started are dropped silently.
        if (exitRequest) return;
        long now = systemTimeProvider.currentTimeMillis();
        // A match is removed and updated rather than duplicated, so repeated adds act as a
        // debounce.
        int existingIndex = getIndexFor(action, multipleInstances);
        PendingAction pe;
        if (existingIndex >= 0) {
            pe = removePendingAction(existingIndex);
            // A reused entry keeps its original Runnable and its earlier deadline, unless the new
            // maxDelay gives a sooner one.
            if ((maxDelay >= 0) && ((pe.maxSchedule < 0) || (now + maxDelay < pe.maxSchedule))) {
                pe.maxSchedule = now + maxDelay;
            }
        } else {
            pe = new PendingAction();
            pe.action = action;
            pe.maxSchedule = maxDelay >= 0 ? now + maxDelay : -1;
        }
        pe.delay = delay;
        // Example: at 1000 with delay 500 and maxDelay 2000, the entry gets maxSchedule 3000 and
        // runs at 1500; re-adding at 1400 moves it to 1900, and re-adding at 2900 caps it at 3000
        // instead of 3400.
        pe.scheduledFor = pe.maxSchedule >= 0 ? Math.min(now + delay, pe.maxSchedule) : now + delay;
        pe.execInEventDispatchThread = execInEventDispatchThread;
        // Refreshed on every add; processPendingAction compares it to prune older entries of the
        // same queue.
        pe.whenQueued = now;
        if (queueId!=null) {
            pe.queueId = queueId;
            Vector<PendingAction> queue = queues.get(queueId);
            if (queue==null) {
                queue = new Vector<PendingAction>();
                queues.put(queueId, queue);
            }
            queue.add(pe);
        }
        int index = pendingActions.addAndReturnIndex(pe);
        // Only a new head can shorten the worker's current wait, so index 0 triggers notify; a -1
        // from addAndReturnIndex also notifies.
        if (index == 0 || index == -1) notify();
    }

    private synchronized boolean deleteAction0(Runnable action, boolean multipleInstances) {
        int existingIndex = getIndexFor(action, multipleInstances);
        if (existingIndex >= 0) {
            removePendingAction(existingIndex);
            return true;
        }

        return false;
    }

    /**
     * Returns the first match in due order, or -1; the class test treats any two instances of one
     * class as the same action.
     */
    private synchronized int getIndexFor(Runnable action, boolean multipleInstances) {
        if (multipleInstances) {
            for (int i = 0; i < pendingActions.size(); i++) {
                if (getPendingAction(i).action == action) return i;
            }
        } else {
            for (int i = 0; i < pendingActions.size(); i++) {
                if (getPendingAction(i).action.getClass() == action.getClass()) return i;
            }
        }
        return -1;
    }

    /**
     * Returns false when nothing is due, and the caller simply waits again.
     */
    private boolean processPendingAction() {
        PendingAction pe;
        synchronized (this) {
            long now = systemTimeProvider.currentTimeMillis();
            if (pendingActions.size() == 0) return false;
            pe = getPendingAction(0);
            if (pe.scheduledFor > now) return false;
            pendingActions.remove(0);
            if (pe.queueId!=null) { // A pending item has been taken out of the queue....
                // so, I clear all older pending items from that queue:
                Vector<PendingAction> queue = queues.get(pe.queueId);
                if (queue!=null) {
                    Iterator<PendingAction> iter = queue.iterator();
                    while (iter.hasNext()) {
                        PendingAction pe2 = iter.next();
                        // Entries whose whenQueued is up to this one's, pe included, leave only
                        // the queue list; they stay in pendingActions and still run, but
                        // clearQueue no longer cancels them.
                        if (pe2.whenQueued<=pe.whenQueued) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        // The action runs after the lock is released, so it may call addAction or deleteAction
        // without blocking; an inline action still delays every later one until it returns.
        if (pe.execInEventDispatchThread) {
            Utility.invokeReallyLaterInEventDispatchThread(pe.action);
        } else if (pe.action instanceof MT) {
            mtActionRunner.run("Pending action " + pe.action.getClass().getName() + " " + pe.delay + "ms", pe.action);
        } else  {
            try {
                pe.action.run();
            } catch (Throwable e) {
                // Catching Throwable stops one failing action from ending the worker thread.
                logger.logMethod(Level.WARNING, "error running a pending action", e);
            }
        }
        return true;
    }

    /**
     * Cancels every pending entry still listed in the queue, matched by identity, then empties the
     * list; returns true whenever the list was non-empty and false for an unknown queueId.
     */
    private synchronized boolean clearQueue0(String queueId) {
        Vector<PendingAction> queue = queues.get(queueId);
        if (queue!=null && queue.size()>0) {
            Iterator<PendingAction> iter = pendingActions.iterator();
            while (iter.hasNext()) {
                PendingAction pe1 = iter.next();
                for (PendingAction pe2 : queue) {
                    if (pe1==pe2) {
                        iter.remove();
                        break;
                    }
                }
            }
            queue.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the shutdown hook thread. The flag stops new adds and the worker loop, then the
     * remaining entries run here in due order, MT ones included, while event-dispatch entries are
     * dropped. The final notify wakes the worker so it sees the flag and ends.
     */
    private void runAllPendings() {
        synchronized (this) {
            exitRequest = true;
        }

        while (pendingActions.size() > 0) {
            PendingAction pe = pendingActions.remove(0);
            if (!pe.execInEventDispatchThread) {
                try {
                    pe.action.run();
                } catch (Throwable e) {
                    logger.logMethod(Level.WARNING, "error running a pending action", e);
                }
            }
        }

        synchronized (this) {
            notify();
        }
    }

    /**
     * One scheduled run; delay is kept only for the MT thread name, and maxSchedule is -1 when no
     * deadline applies.
     */
    private static class PendingAction implements Comparable {
        Runnable action;
        int delay;
        long scheduledFor;
        long maxSchedule;
        boolean execInEventDispatchThread;
        String queueId;
        long whenQueued;
        private long random;

        /**
         * Orders by due time, then enqueue time, then hashCode, then a lazily drawn random number,
         * so two distinct entries compare equal only if even their random values match.
         */
        public int compareTo(Object o) {
            PendingAction pe = (PendingAction) o;
            if (o == this)  return 0;
            int ret = new Long(scheduledFor).compareTo(new Long(pe.scheduledFor));
            if (ret != 0)  return ret;
            ret = new Long(whenQueued).compareTo(new Long(pe.whenQueued));
            if (ret != 0)  return ret;
            // scheduledFor and whenQueued are both equal at this point
            ret = hashCode() - o.hashCode();
            if (ret != 0)  return ret;
            // scheduledFor, whenQueued and hashCode are all equal at this point
            System.err.println("!!! PendingAction.compareTo(): same hashcode");
            ensureHasRandom(pe.random);
            pe.ensureHasRandom(random);
            ret = new Long(random).compareTo(pe.random);
            if (ret != 0)  return ret;
            System.err.println("!!!!! PendingAction.compareTo(): same random");
            return 0;
        }

        /**
         * Zero marks a value not yet drawn; the loop draws until it gets a nonzero value different
         * from the other entry's, so the pair differs whenever one side draws here.
         */
        private synchronized void ensureHasRandom(long notEqualTo) {
            if (random != 0) return;
            do {
                random = randomGenerator.nextLong();
            } while (random==0 || random==notEqualTo);
        }
        
        private final static Random randomGenerator = new Random();

    }

    /** Marker for actions to be run through the {@link MTActionRunner}
     */
    public static interface MT {
    }
    
    /**
     * Starts a new thread per action with the name the caller gives, and logs any Throwable the
     * action throws.
     */
    private static class DefaultMTActionRunner implements MTActionRunner {
        public void run(final String threadName, final Runnable runnable) {
            new Thread(threadName) {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        logger.logMethod(Level.WARNING, "error running a pending action", e);
                    }
                }
            }.start();
        }
    }
    
    public static interface MTActionRunner {
        void run(String threadName, Runnable runnable);
    }
    
    /**
     * Milliseconds until the head is due: a head at 5000 with now at 4200 gives 800. An empty list
     * gives 10000, and an overdue head gives 1, because wait(0) would wait with no timeout.
     */
    private long neededDelay() {
        synchronized (this) {
            if (pendingActions.size() == 0) {
                return 10000;
            }

            PendingAction pe = getPendingAction(0);
            long ret = pe.scheduledFor - systemTimeProvider.currentTimeMillis();
            if (ret <= 0) return 1;
            return ret;
        }
    }

}
