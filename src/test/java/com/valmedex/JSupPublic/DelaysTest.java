/*
 * Tests on/off delays whose output follows the input only after it has held for a set time.
 * Constructed with false, the delay counts process calls, traced in the first test; constructed
 * with true, it measures time through currentTimeMillis, which Clocked lets the test set.
 * Callbacks run when the output turns on or off.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.valmedex.JSupPublic.JSupInterface.Delays;

public class DelaysTest {

    /** an on/off delay whose clock the test sets */
    private static class Clocked extends Delays.TOnOff {
        /**
         * Clock value returned to the delay in place of the system time.
         */
        long now;
        Clocked(int on, int off) {super(on, off, true);}
        @Override protected long currentTimeMillis() {return now;}
    }

    private static List<Boolean> feed(Delays.TOnOff d, boolean... inputs) {
        List<Boolean> out = new ArrayList<>();
        for (boolean in : inputs) out.add(d.process(in));
        return out;
    }

    @Test
    public void countedDelayTurnsOnAfterTheSetNumberOfCalls() {
        Delays.TOnOff d = new Delays.TOnOff(2, 1, false);
        // Before the first process call there is no input or output, and both getters throw.
        assertThrows(IllegalStateException.class, d::getOutput);
        assertThrows(IllegalStateException.class, d::getInput);
        AtomicInteger on = new AtomicInteger(), off = new AtomicInteger();
        d.setOnTrueRunnable(on::incrementAndGet);
        d.setOnFalseRunnable(off::incrementAndGet);
        // Trace with on = 2: the first false is copied; the trues are counted and the output turns
        // on only at the third consecutive true, firing the on callback once.
        assertEquals(List.of(false, false, false, true, true), feed(d, false, true, true, true, true));
        assertEquals(1, on.get());
        assertTrue(d.getOutput());
        // a false that does not last leaves the output on, and the count starts again
        assertEquals(List.of(true, true, true, false), feed(d, false, true, false, false));
        assertEquals(1, off.get());
        assertFalse(d.getInput());
    }

    /**
     * Sets the clock before each call, so a call's time is t.
     */
    private static boolean at(Clocked d, long t, boolean in) {
        d.now = t;
        return d.process(in);
    }

    @Test
    public void timedDelayAndTheFirstCall() {
        // the first call copies the input at once
        Clocked d = new Clocked(1000, 500);
        // At 499 ms the false has lasted less than the 500 ms off delay, so the output stays on;
        // at 999 ms it has lasted 500 ms and turns off.
        assertTrue(at(d, 0, true));
        assertTrue(at(d, 499, false));
        assertFalse(at(d, 999, false));
        d = new Clocked(1000, 500);
        // The callback throws, yet process still returns true at 1010 ms, so the failure must not
        // reach the caller.
        d.setOnTrueRunnable(() -> {throw new IllegalStateException("printed, not thrown");});
        assertFalse(at(d, 0, false));
        assertFalse(at(d, 10, true));
        // true began at 10 ms: 999 ms later still off, at 1000 ms on; the false from 1200 ms turns
        // it off at 1700 ms.
        assertFalse(at(d, 1009, true));
        assertTrue(at(d, 1010, true));
        assertTrue(at(d, 1200, false));
        assertFalse(at(d, 1700, false));
    }
}
