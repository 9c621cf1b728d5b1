/*
 * Checks GMTDate, a day-precision date built from dd/MM/yyyy strings, together with its nested
 * working-day helpers: day arithmetic, Easter, holidays, working-day counts, SQL and VBA
 * formatting, comparison and parsing. The default time zone is moved west of GMT before the class
 * loads and is switched inside tests, so the results must not depend on the JVM zone. The saved
 * zone is restored after all tests. The last test round-trips dates from four threads at once.
 */
package com.valmedex.pub;

import static com.valmedex.pub.GMTDate.GiorniLavorativi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class GMTDateTest {

    /**
     * Captured at class load, before westOfGmt changes the default, so that restoreZone can put it
     * back.
     */
    private static final TimeZone saved = TimeZone.getDefault();

    /** West of GMT before GMTDate initialises, so its formatters are made in that zone. */
    @BeforeAll
    static void westOfGmt() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @AfterAll
    static void restoreZone() {
        TimeZone.setDefault(saved);
    }

    private static GMTDate d(String s) {
        return new GMTDate(s);
    }

    @Test
    public void countsDaysAndWorkingDaysInAnyZone() {
        // Each assertion carries the zone name as its message, so a failure shows which zone broke
        // it.
        for (String zone : new String[] { "America/New_York", "UTC", "Asia/Tokyo" }) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            assertEquals(d("13/01/2013"), d("12/01/2013").addDMY(1, 0, 0), zone);
            // pasqua gives Easter Sunday of the year; these three years fall on dates spread over
            // March and April.
            assertEquals(d("31/03/2024"), pasqua(2024), zone);
            assertEquals(d("19/04/1981"), pasqua(1981), zone);
            assertEquals(d("18/04/2049"), pasqua(2049), zone);
            // 1 April 2024 is the Monday after Easter Sunday on 31 March and counts as a holiday;
            // 24 December does not.
            assertTrue(isFestivo(d("01/04/2024")), zone);
            assertTrue(isFestivo(d("25/12/2024")), zone);
            assertFalse(isFestivo(d("24/12/2024")), zone);
            // Friday 11 January 2013 plus one working day skips the weekend and lands on Monday
            // the 14th.
            assertEquals(d("14/01/2013"), d("11/01/2013").addGiorniLavorativi(1), zone);
            // The preemptive five-second limit makes a counting loop that never ends fail instead
            // of hang.
            assertEquals(4, assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> nrGiorniLavoritiviTraDate(d("01/04/2024"), d("08/04/2024"))), zone);
            assertEquals("20130112", d("12/01/2013").toSQLDate(), zone);
            assertEquals("#2013-01-12#", d("12/01/2013").toVBAUDF(), zone);
            // minDate prints as the first day of 1980.
            assertEquals("01/01/1980", GMTDate.minDate.toString(), zone);
            // Rebuilding a date from the epoch milliseconds of getDate gives an equal GMTDate.
            assertEquals(d("12/01/2013"), new GMTDate(d("12/01/2013").getDate().getTime()), zone);
        }
    }

    @Test
    public void addsDaysThenMonthsThenYearsClampingTheMonthEnd() {
        // One month after 31 January is clamped to the end of the leap-year month, 29 February.
        assertEquals("29/02/2024", d("31/01/2024").addDMY(0, 1, 0).toString());
        // Days are added before months: 31 January plus one day is 1 February, and one month after
        // that is 1 March.
        assertEquals("01/03/2024", d("31/01/2024").addDMY(1, 1, 0).toString());
        // One year after 29 February 2024 is clamped to 28 February 2025.
        assertEquals("28/02/2025", d("29/02/2024").addDMY(0, 0, 1).toString());
        // dayDiff is the receiver minus the argument, so the earlier receiver here gives minus the
        // 31 days of March.
        assertEquals(-31, d("01/03/2024").dayDiff(d("01/04/2024")));
        assertEquals("11/01/2013", d("14/01/2013").addGiorniLavorativi(-1).toString());
        // Swapping the arguments negates the count.
        assertEquals(-4, nrGiorniLavoritiviTraDate(d("08/04/2024"), d("01/04/2024")));
    }

    @Test
    public void comparesWithOtherDateTypesAndParsesStrictlyOrLeniently() throws ParseException {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        GMTDate day = d("12/01/2013");
        assertEquals(0, day.compareTo(day.getDate()));
        // A time one hour into the same day still compares equal, so comparison is by day and not
        // by instant.
        assertEquals(0, day.compareTo(day.getDate().getTime() + 3_600_000L));
        Calendar cal = Calendar.getInstance();
        cal.set(2013, Calendar.JANUARY, 13);
        assertTrue(day.compareTo(cal) < 0);
        // parseGMTDate trims surrounding blanks but throws ParseException on text that is not in
        // dd/MM/yyyy form.
        assertEquals(day, GMTDate.parseGMTDate(" 12/01/2013 "));
        assertThrows(ParseException.class, () -> GMTDate.parseGMTDate("Jan 12"));
        // The constructor does not throw on bad text; it gives an empty date that prints as an
        // empty string and is not valid.
        GMTDate empty = d("Jan 12");
        assertEquals("", empty.toString());
        assertFalse(empty.isValid());
        assertTrue(day.isValid());
        // A well-formed date in 2100 is also reported as not valid.
        assertFalse(d("01/01/2100").isValid());
    }

    @Test
    public void aPatronSaintDayIsAHoliday() {
        assertFalse(isFestivo(d("29/06/2023")));
        // setPatronoMMDD takes a month and day as MMdd and is shared static state, so the finally
        // block clears it for the other tests.
        setPatronoMMDD("0629");
        try {
            assertTrue(isFestivo(d("29/06/2023")));
            // With 29 June a holiday, one working day after Wednesday the 28th is Friday the 30th.
            assertEquals(d("30/06/2023"), d("28/06/2023").addGiorniLavorativi(1));
        } finally {
            setPatronoMMDD("");
        }
    }

    @Test
    public void formatsAndParsesFromManyThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> wrong = new ArrayList<>();
            for (int t = 10; t < 14; t++) {
                // Builds 10/01/2010, 11/02/2011, 12/03/2012 and 13/04/2013, one string per task.
                String s = t + "/0" + (t - 9) + "/20" + t;
                wrong.add(pool.submit(() -> {
                    // Each task round-trips its own date 20000 times and returns the first
                    // mismatch, or an empty string if there is none.
                    for (int i = 0; i < 20000; i++)
                        if (!d(s).toString().equals(s)) return s + " -> " + d(s);
                    return "";
                }));
            }
            // Every task must return an empty string, meaning no round trip in any thread went
            // wrong.
            for (Future<String> w : wrong) assertEquals("", w.get(60, TimeUnit.SECONDS));
        } finally {
            pool.shutdownNow();
        }
    }
}
