/*
 * Exercises AFLogger against an in-memory stream. It covers muting of repeated lines and how the
 * repeat key is formed, the count reset after an hour of quiet, level filtering and the layout of
 * each printed line. Every test reads the output back as lines.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.pub.SystemTimeProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

public class AFLoggerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The PrintStream flushes on each line, so the output can be read right after each call.
     */
    private final AFLogger log = new AFLogger("t", new PrintStream(out, true), null);

    private List<String> lines() {
        return out.toString().lines().toList();
    }

    @Test
    public void tenthRepeatIsMarkedLaterOnesDroppedAndMarkerNeverPrinted() {
        for (int i = 0; i < 11; i++) {
            // Calls 1 to 9 print "M", call 10 prints "M [MUTING]", and call 11 prints nothing.
            log.log("M");
        }
        // The RD marker is removed from the printed line, giving "keyvar".
        assertTrue(log.log(Level.WARNING, "SRC", "key" + AFLogger.RD + "var"));
        List<String> l = lines();
        assertEquals(11, l.size());
        assertEquals("M", l.get(8));
        assertEquals("M [MUTING]", l.get(9));
        assertEquals("SRC: keyvar", l.get(10));
    }

    @Test
    public void repeatKeyIsSourceWithTextBeforeMarkerOrLineCutAtLimit() {
        log.setLongLineLimitForRepeat(5);
        for (int i = 0; i <= 10; i++) {
            // key "Sk", its own key per source, never counted, key "abcde"
            assertEquals(i < 10, log.log(Level.INFO, "S", "k" + AFLogger.RD + i));
            assertEquals(i < 10, log.log(Level.INFO, "T", "k" + AFLogger.RD + i));
            // Text that starts with the marker has an empty key and is never counted, so it always
            // prints.
            assertTrue(log.log(AFLogger.RD + i));
            // With a limit of 5, "abcde0" through "abcde10" share the key "abcde".
            assertEquals(i < 10, log.log("abcde" + i));
        }
        List<String> l = lines();
        assertEquals(41, l.size());
        assertEquals("S: k9 [MUTING]", l.get(36));
        assertEquals("9", l.get(38));
        assertEquals("abcde9 [MUTING]", l.get(39));
        assertEquals("10", l.get(40));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void quietPeriodOverAnHourResetsTheCount() {
        long[] now = {0};
        SystemTimeProvider old = AFLogger.timeProvider;
        // The time provider is static, so the finally block restores it for other tests.
        AFLogger.setTimeProvider(() -> now[0]);
        try {
            for (int i = 0; i < 11; i++) {
                log.log("Q");
            }
            now[0] += 3600_000;
            // Exactly one hour after the muted run, the key stays muted.
            assertFalse(log.log("Q"));
            // One millisecond more than an hour after the previous call resets the count, so ten
            // more lines print and the tenth is marked.
            now[0] += 3600_001;
            for (int i = 0; i < 10; i++) {
                assertTrue(log.log("Q"));
            }
        } finally {
            AFLogger.setTimeProvider(old);
        }
        List<String> l = lines();
        assertEquals(20, l.size());
        assertEquals("Q", l.get(10));
        assertEquals("Q [MUTING]", l.get(19));
    }

    @Test
    public void filteredLevelsPrintNothingAndBuildNoMessage() {
        log.setFilterLevel(Level.WARNING);
        // Below the filter level the supplier is never called, because fail would throw.
        assertFalse(log.info(() -> fail("supplier called")));
        assertFalse(log.log(Level.INFO, "i"));
        assertFalse(log.logf(Level.FINE, "%d", 1));
        assertFalse(log.log(Level.SEVERE, (String) null));
        assertTrue(log.warn(() -> "w"));
        assertEquals(List.of("w"), lines());
    }

    @Test
    public void lineIsDatePrefixSourceMessageThenStackTrace() {
        log.setPrefix("P> ");
        // The quoted pattern prints the literal "D " as the date.
        log.setDateTimeFormat(new SimpleDateFormat("'D '"));
        log.logf("S", Level.INFO, new IllegalStateException("boom"), "%s=%d", "n", 3);
        log.logMethod("m");
        List<String> l = lines();
        assertEquals("D P> S: n=3", l.get(0));
        assertEquals("java.lang.IllegalStateException: boom", l.get(1));
        // logMethod names the calling class and method as its source.
        assertEquals("D P> " + getClass().getName() + ".lineIsDatePrefixSourceMessageThenStackTrace: m",
                l.get(l.size() - 1));
    }
}
