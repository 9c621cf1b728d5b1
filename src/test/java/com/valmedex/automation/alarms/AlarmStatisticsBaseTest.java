/*
 * Tests the alarm statistics over a one-hour window, starting at 0 and with times counted in
 * minutes. Ev is a fixed event at a given minute. Stats collects Ev events, plus an optional
 * system start, and feeds them to the base class in list order, so each test must add them in time
 * order. Assertions check counts, mean active and unacknowledged alarms, raw signal and masked
 * signal durations, hit lists, and the Italian HTML report. One test replaces the event feed to
 * add a system stop.
 */
package com.valmedex.automation.alarms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AlarmStatisticsBaseTest {

    /**
     * Milliseconds in a minute; event minutes and durations are multiplied by it.
     */
    private static final long MIN = 60000;

    @BeforeAll
    public static void asciiDigits() {
        // Fixes the default locale so numbers in the HTML report are formatted the same on any
        // machine.
        Locale.setDefault(Locale.US);
    }

    /** One alarm event at a minute of the hour. */
    static class Ev implements AlarmEventInterface {
        final String id;
        final long time;
        final byte state;
        final String host, user;

        Ev(String id, long minute, int state, String host, String user) {
            this.id = id;
            // Minutes from the window start, converted to milliseconds.
            this.time = minute * MIN;
            this.state = (byte) state;
            this.host = host;
            this.user = user;
        }

        public long getEventTime() { return time; }
        public byte getAlarmState() { return state; }
        public String getComment() { return null; }
        public String getEventId() { return id; }
        public String getGroupName() { return null; }
        public String getHostame() { return host; }
        /**
         * Gives each alarm id a message the report shows, so it can be matched in the HTML.
         */
        public String getMessage() { return id.equals("A1") ? "Pump fault" : "Valve fault"; }
        public int getPriority() { return 1; }
        public String getUserName() { return user; }
        public boolean isActive() { return state == AlarmStateConstants.ALARM_STATE_ACTIVE; }
        public boolean isToAck() { return false; }
        public boolean isSignalOn() { return state == AlarmStateConstants.ALARM_SIGNAL_ON; }
        public boolean isSignalOff() { return state == AlarmStateConstants.ALARM_SIGNAL_OFF; }
    }

    /** Statistics over the first hour of the given events. */
    static class Stats extends AlarmStatisticsBase {
        final List<Ev> events = new ArrayList<>();
        /**
         * A negative value means no system start event is sent.
         */
        long systemStart = -1;

        Stats add(String id, long minute, int state) {
            return add(id, minute, state, null, null);
        }

        Stats add(String id, long minute, int state, String host, String user) {
            events.add(new Ev(id, minute, state, host, user));
            return this;
        }

        Stats collect() {
            // A window from minute 0 to minute 60 is set before collecting.
            setStartTime(0);
            setEndTime(60 * MIN);
            collectStatistics();
            return this;
        }

        protected void addAlarmEventsInTimeOrder() {
            // The start event goes in before any alarm event, keeping time order.
            if (systemStart >= 0)
                addSystemStartEVent(systemStart);
            for (Ev e : events)
                addAlarmEventInTimeOrder(e);
        }
    }

    @Test
    public void alarmStatisticsAndReport() {
        Stats s = new Stats().add("A1", 10, 3).add("A1", 15, 2, "hmi1", "bob").add("A1", 40, 0).collect();
        // A1 from minute 10 to 40 is active 30 of 60 minutes, giving 0.5. It is unacknowledged
        // from 10 until bob's event at 15, 5 of 60 minutes. The hour holds one alarm.
        assertEquals(1, s.getTotCounts());
        assertEquals(0.5, s.getMeanActiveAlarms(), 1e-9);
        assertEquals(5.0 / 60, s.getMeanUnackAlarms(), 1e-9);
        assertEquals(1.0, s.getAlarmsPerHour(), 1e-9);
        String html = s.getItalianHTML();
        assertTrue(html.contains("A1: 1 - Pump fault"), html);
        assertTrue(html.contains("bob: 1 ack"), html);
        assertTrue(html.contains("hmi1: 1 ack"), html);
        // No raw signal events here, so the report leaves out its raw-signal section.
        assertFalse(html.contains("Segnali grezzi"), html);
    }

    @Test
    public void rawSignalsAreTimedApartFromTheAlarmState() {
        Stats s = new Stats().add("A1", 10, 3).add("A1", 15, 2, "hmi1", "bob").add("A1", 20, 4).add("A1", 40, 0)
                .add("A1", 50, 5).collect();
        assertEquals(0.5, s.getMeanActiveAlarms(), 1e-9);
        AlarmStatisticsBase.AlarmTot a1 = s.getSignalDurationHit().get(0);
        assertEquals(1, a1.totSgnlOn);
        // The signal runs from minute 20 to 50, 30 minutes. The alarm's 0.5 mean from 10 to 40 is
        // unchanged.
        assertEquals(30 * MIN, a1.totSgnlDuration);
        assertTrue(s.getItalianHTML().contains("Segnali grezzi"));
    }

    @Test
    public void aSignalWithoutAnAlarmCountsAsMasked() {
        Stats s = new Stats().add("A1", 10, 4).add("A1", 20, 5).add("A2", 30, 4).add("A2", 35, 3).add("A2", 40, 5).collect();
        AlarmStatisticsBase.AlarmTot first = s.getTotMaskedSignalsHit().get(0);
        // A1's signal, from 10 to 20, has no alarm during it and counts as one masked signal of 10
        // minutes. A2's alarm at 35 falls inside its 30 to 40 signal, so A2 has none.
        assertEquals("A1", first.id);
        assertEquals(1, first.totMaskedSignals);
        assertEquals(10 * MIN, first.totMaskedSgnlDuration);
        assertEquals(0, s.getTotMaskedSignalsHit().get(1).totMaskedSignals);
    }

    @Test
    public void alarmsOnAtEitherEndAreCountedFromSystemStartOrUntilTheEnd() {
        Stats before = new Stats().add("A1", 30, 0);
        before.systemStart = 10 * MIN;
        // The alarm ending at 30 is counted from the system start at 10, giving 20 of 60 minutes.
        before.collect();
        assertEquals(1, before.getTotCounts());
        assertEquals(20.0 / 60, before.getMeanActiveAlarms(), 1e-9);
        Stats after = new Stats().add("A1", 30, 3).add("A2", 40, 3).add("A2", 45, 0).add("A2", 50, 3).collect();
        // A1 from 30 to the window end is 30 minutes. A2 adds 40 to 45 and 50 to the end, 5 + 10.
        // Total: 45 of 60 minutes.
        assertEquals((30 + 5 + 10) / 60.0, after.getMeanActiveAlarms(), 1e-9);
        // A2 leads by count with two alarms; A1 leads by duration with 30 minutes against 15.
        assertEquals("A2", after.getCountHit().get(0).id);
        assertEquals("A1", after.getDurationHit().get(0).id);
        // Collecting a second time on the same object throws an Error.
        assertThrows(Error.class, after::collectStatistics);
    }

    @Test
    public void durationsFormatAsDaysHoursAndMinutes() {
        // 90,000,000 ms is 25 hours, shown as one day and one hour. Minutes are padded to two
        // digits.
        assertEquals("1d 1h 00' ", AlarmStatisticsBase.getHoursAndMinutes(90_000_000));
        assertEquals("0h 05' ", AlarmStatisticsBase.getHoursAndMinutes(5 * MIN));
    }

    @Test
    public void aStopClosesTheSignalOfAnActiveAlarm() {
        Stats s = new Stats() {
            protected void addAlarmEventsInTimeOrder() {
                addAlarmEventInTimeOrder(new Ev("A1", 10, 3, null, null));
                addAlarmEventInTimeOrder(new Ev("A1", 15, 4, null, null));
                // The stop at minute 20 closes the signal that started at 15, giving 5 minutes.
                addSystemStopEVent(20 * MIN);
            }
        }.collect();
        assertEquals(5 * MIN, s.getSignalDurationHit().get(0).totSgnlDuration);
    }
}
