/*
 * Exercises FutureValue, a holder that is filled once with either a result or an exception and is
 * read through the Future interface. The first test covers the supplier factory. The second covers
 * the set-once and cancel rules. The third checks that a timeout below one millisecond, or of
 * zero, still ends in TimeoutException.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java.time.Duration;
import org.junit.jupiter.api.Test;

public class FutureValueTest {

    @Test
    public void holdsWhatTheSupplierGivesOrThrows() throws Exception {
        assertEquals(42, FutureValue.asFuture(() -> 6 * 7).get());
        IllegalStateException cause = new IllegalStateException("no");
        FutureValue<Object> failing = FutureValue.asFuture(() -> {
            throw cause;
        });
        // An exception thrown by the supplier comes back from get as the cause of an
        // ExecutionException, and it is the same instance that getException returns.
        ExecutionException e = assertThrows(ExecutionException.class, failing::get);
        assertSame(cause, e.getCause());
        assertTrue(failing.isException());
        assertSame(cause, failing.getException());
    }

    @Test
    public void isSetOnceUnlessCancelled() throws Exception {
        FutureValue<String> f = new FutureValue<>();
        assertThrows(TimeoutException.class, () -> f.get(50, TimeUnit.MILLISECONDS));
        // Before anything is set, getException throws IllegalStateException rather than returning
        // null.
        assertThrows(IllegalStateException.class, f::getException);
        f.set("v");
        assertTrue(f.isDone());
        assertEquals("v", f.get(1, TimeUnit.MILLISECONDS));
        // A second set is refused, and once the value is done cancel reports false.
        assertThrows(IllegalStateException.class, () -> f.set("w"));
        assertFalse(f.cancel(true));

        FutureValue<String> c = new FutureValue<>();
        assertTrue(c.cancel(false));
        assertTrue(c.isCancelled());
        assertThrows(CancellationException.class, c::get);
        // A cancelled value cannot later take an exception.
        assertThrows(IllegalStateException.class, () -> c.setException(new Exception()));
    }

    @Test
    public void aTimeoutUnderOneMillisecondStillTimesOut() throws Exception {
        FutureValue<String> f = new FutureValue<>();
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
            // Both 500 microseconds and zero must end in TimeoutException; the preemptive
            // two-second limit turns a wait that never ends into a failure instead of a hang.
            assertThrows(TimeoutException.class, () -> f.get(500, TimeUnit.MICROSECONDS));
            assertThrows(TimeoutException.class, () -> f.get(0, TimeUnit.MILLISECONDS));
        });
        f.set("v");
        // A zero timeout still returns at once when the value is already there.
        assertEquals("v", f.get(0, TimeUnit.MILLISECONDS));
    }
}
