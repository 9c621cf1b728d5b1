/*
 * Tests that JSupThread and JSupRunnable take the calling thread's code context and domain when
 * they are built, and apply them while they run on another thread. ThreadJSup reads and sets both
 * per thread. The tests set them on the test thread, build the objects, then record what is
 * current inside the runs.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSupPublic.JSupInterface.JSupRunnable;
import com.valmedex.JSupPublic.JSupInterface.JSupThread;
import com.valmedex.JSupPublic.JSupInterface.JavaCodeExecutionContext;

/** The test plays the host: it sets the calling thread's context and domain through ThreadJSup. */
public class JSupThreadTest {

    /**
     * Two distinct contexts, told apart by identity.
     */
    private static final JavaCodeExecutionContext CREATOR = () -> null, RUNNER = () -> null;

    /**
     * Appends the current context and then the current domain, so each run adds one pair.
     */
    private static void record(List<Object> seen) {
        seen.add(ThreadJSup.getCurrentThreadJavaCodeContext());
        seen.add(ThreadJSup.getCurrentThreadDomain());
    }

    /**
     * Fails instead of hanging if the thread has not ended within 5 s.
     */
    private static void runOn(Thread t) throws InterruptedException {
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void threadsAndRunnablesRunInTheirCreatorsContextAndDomain() throws Exception {
        ThreadJSup.setCurrentThreadJavaCodeContext(CREATOR);
        ThreadJSup.setCurrentThreadDomain(Domain.shared);
        // Written from the started threads, so a thread-safe list is used.
        List<Object> seen = new CopyOnWriteArrayList<>();
        JSupThread byTarget = new JSupThread(() -> record(seen), "target");
        JSupThread bySubclass = new JSupThread("subclass") {
            @Override public void jRun() {record(seen);}
        };
        JSupRunnable j = new JSupRunnable.J(() -> record(seen));
        JSupRunnable t = new JSupRunnable.T(() -> record(seen));
        runOn(byTarget);
        runOn(bySubclass);
        // the runnables run on a thread of a runner with a context of its own and no domain
        List<Object> after = new CopyOnWriteArrayList<>();
        runOn(new Thread(() -> {
            ThreadJSup.setCurrentThreadJavaCodeContext(RUNNER);
            j.run();
            t.run();
            record(after);
        }));
        // Four pairs in run order: the thread with a target, the subclassed thread, then the J and
        // T runnables. Each pair holds the creator's context and domain.
        assertEquals(List.of(CREATOR, Domain.shared, CREATOR, Domain.shared, CREATOR, Domain.shared, CREATOR, Domain.shared), seen);
        // Once both runnables return, the runner is back to its own context and to no domain.
        assertEquals(java.util.Arrays.asList(RUNNER, null), after);
    }

    @Test
    public void failuresArePrintedAndTheRunnerKeepsItsContext() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        JSupThread failing = new JSupThread(() -> {throw new IllegalStateException("boom");});
        failing.setUncaughtExceptionHandler((th, e) -> uncaught.add(e));
        runOn(failing);
        // The exception never reaches the uncaught-exception handler.
        assertEquals(List.of(), uncaught);

        // built where no context is set: a runnable does not clear the runner's context
        ThreadJSup.setCurrentThreadJavaCodeContext(null);
        ThreadJSup.setCurrentThreadDomain(null);
        List<Object> seen = new CopyOnWriteArrayList<>();
        JSupRunnable plain = new JSupRunnable.T(() -> record(seen));
        JSupRunnable throwing = new JSupRunnable.J(() -> {throw new JSupInterface.JException("no");});
        throwing.setJavaCodeExecutionContext(CREATOR);
        ThreadJSup.setCurrentThreadJavaCodeContext(RUNNER);
        plain.run();
        throwing.run();
        // The T runnable built with nothing set runs under the runner's context and no domain. The
        // J runnable given CREATOR returns normally despite its JException, and the test thread,
        // acting as runner, keeps RUNNER.
        assertEquals(java.util.Arrays.asList(RUNNER, null), seen);
        assertSame(RUNNER, ThreadJSup.getCurrentThreadJavaCodeContext());
    }
}
