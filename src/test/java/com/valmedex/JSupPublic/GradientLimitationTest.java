/*
 * Checks a limiter whose output moves toward each new input by at most a set change per 1000 ms
 * period, scaled by the time since the previous call. The first two tests drive it through a
 * subclass whose clock is a settable field. The last one uses the JSup clock and a real sleep.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A user runs the limiter by feeding each new input to process(double), which gives the limited output. */
public class GradientLimitationTest {

    /**
     * Overrides the clock with the field now, so at(t, in) first sets the time and then feeds one
     * input.
     */
    private static class Limiter extends JSupInterface.GradientLimitation {
        long now;
        Limiter(boolean percent, double up, double down) {super("L", percent, 1000, up, down);}
        @Override protected long currentTimeMillis() {return now;}
        double at(long t, double in) {now = t; return process(in);}
    }

    @Test
    public void aStepRisesByTheAllowedChangePerPeriod() {
        Limiter l = new Limiter(false, 10, -20);
        assertEquals(0, l.at(0, 0));
        // From 0, one full period allows +10. Half a period more allows +5, giving 15.
        assertEquals(10, l.at(1000, 100), 1e-9);
        assertEquals(15, l.at(1500, 100), 1e-9);
        // The downward limit is 20 per period, so 500 ms allows 10 and 15 falls to 5. A second
        // later the allowed +10 would reach 15, so the input 12 is reached exactly.
        assertEquals(5, l.at(2000, -100), 1e-9);
        assertEquals(12, l.at(3000, 12), 1e-9);
        assertEquals("L", l.toString());
    }

    @Test
    public void percentLimitsFollowTheOutput() {
        Limiter l = new Limiter(true, 10, 50);
        assertEquals(200, l.at(0, 200));
        // The expected 300 is 200 plus 10% of the input 1000.
        assertEquals(300, l.at(1000, 1000), 1e-9);
        assertEquals(150, l.at(2000, 0), 1e-9);
        // from an output of 0 the percentage is the input's
        assertEquals(0, l.at(100000, 0));
        // Five periods at 10% of the input 100 give 50.
        assertEquals(50, l.at(105000, 100), 1e-9);
    }

    @Test
    public void timeIsTheJSupClock() throws Exception {
        JSupInterface.GradientLimitation l = new JSupInterface.GradientLimitation("real", false, 1000, 10, 10);
        long t0 = JSupInterface.JSupUtility.jsupCurrentTimeMillis();
        l.process(0);
        Thread.sleep(100);
        double v = l.process(100);
        long elapsed = JSupInterface.JSupUtility.jsupCurrentTimeMillis() - t0;
        // The sleep is at least 100 ms, a tenth of a period, so about 1; the upper bound grants 10
        // for every 1000 ms measured.
        assertTrue(v >= 0.9 && v <= elapsed / 100.0, v + " after " + elapsed + " ms");
    }
}
