/*
 * Drives SwitchInterfaceMonitor through processData on a clock the test sets, checking byte rates,
 * bandwidth tags, error alarms and event counts. The counters come either from one STRUCT tag
 * holding the if* members and two bandwidth members, or from separate tags. Each poll compares the
 * counters with the previous poll over the time between them. The alarm target can be one BOOL tag
 * or a STRUCT with one member per alarm. An optional read-end tag holds processing back while it
 * is false.
 */
package com.valmedex.JSupRtLib.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.pub.UM;

import org.junit.jupiter.api.Test;

public class SwitchInterfaceMonitorTest {

    /** a monitor on a clock the test moves */
    static class Monitor extends SwitchInterfaceMonitor {
        long now;

        /**
         * The description given here is what getDescription returns.
         */
        Monitor() { super("sw1-port3"); }

        /**
         * Replacing the clock lets each poll fix the time used for the rates.
         */
        @Override
        protected long currentTimeMillis() { return now; }

        void poll(long time) throws Exception {
            now = time;
            processData();
        }
    }

    static final String[] MEMBERS = {"ifOperStatus", "ifInOctets", "ifInDiscards", "ifInErrors", "ifOutOctets",
            "ifOutDiscards", "ifOutErrors"};

    static Tag port() {
        Tag port = new Tag("Port3", TagTypes.STRUCT);
        for (String m : MEMBERS)
            port.addMember(m, TagTypes.LONG);
        port.addMember("inBandwidth", TagTypes.DOUBLE);
        port.addMember("outBandwidth", TagTypes.DOUBLE);
        return port;
    }

    static void set(Tag port, String member, long v) throws Exception {
        // The value is narrowed to int; every count used here fits.
        port.getTagMember(member).write((int) v, Q.GOOD);
    }

    @Test
    public void ratesAndErrorAlarm() throws Exception {
        Tag port = port(), alarm = new Tag("Port3_alarm", TagTypes.BOOL);
        Monitor m = new Monitor();
        m.setSwitchStructuredTag(port);
        m.setPortErrAlarmTag(alarm);
        // The first poll only records the counters, so no rate comes from it.
        m.poll(1000);
        set(port, "ifInOctets", 1000);
        set(port, "ifInErrors", 5);
        set(port, "ifOutOctets", 250);
        m.poll(2000);
        // 1000 octets in 1000 ms is 1000 B/s.
        assertEquals(1000, m.getInBytePerSecond());
        Tag bandwidth = (Tag) port.getTagMember("inBandwidth");
        // The bandwidth tag gets bits: 1000 * 8 = 8000 bps in, and 250 * 8 = 2000 bps out.
        assertEquals(8000, bandwidth.doubleValue(), 1e-9);
        assertSame(UM.bps, bandwidth.getUM());
        assertEquals(2000, port.getTagMember("outBandwidth").doubleValue(), 1e-9);
        // Errors grew by 5, so the alarm is on and one event is counted.
        assertTrue(m.isInErrAlarm());
        assertEquals(1, m.getErrIncEvents());
        assertTrue(alarm.booleanValue());
        // no new errors: the alarm clears; growing again: a second event
        m.poll(3000);
        assertFalse(m.isInErrAlarm());
        assertFalse(alarm.booleanValue());
        assertEquals(0, m.getInBytePerSecond());
        set(port, "ifInErrors", 6);
        // Errors grow at 4000, raising the alarm again as the second event. The growth at 5000
        // keeps it on without a third event.
        m.poll(4000);
        set(port, "ifInErrors", 8);
        m.poll(5000);
        assertTrue(m.isInErrAlarm());
        assertEquals(2, m.getErrIncEvents());
        // a counter that went back gives no rate; a poll at the same time is not compared
        set(port, "ifInOctets", 2500);
        m.poll(7000);
        // (2500-1000) / 2 s = 750 B/s.
        assertEquals(750, m.getInBytePerSecond());
        set(port, "ifInOctets", 100);
        m.poll(8000);
        // The counter fell from 2500 to 100, so the rate is 0.
        assertEquals(0, m.getInBytePerSecond());
        set(port, "ifInOctets", 5100);
        m.poll(8000);
        // A poll at the same time as the last one gives no rate, yet its reading of 5100 becomes
        // the base: 6100-5100 over 1 s gives 1000 at 9000.
        assertEquals(0, m.getInBytePerSecond());
        set(port, "ifInOctets", 6100);
        m.poll(9000);
        assertEquals(1000, m.getInBytePerSecond());
        assertEquals("sw1-port3", m.getDescription());
    }

    @Test
    public void structuredAlarmTagAndReadEnd() throws Exception {
        Tag port = port(), alarms = new Tag("Port3_alarms", TagTypes.STRUCT), readEnd = new Tag("ReadEnd", TagTypes.BOOL);
        for (String a : new String[] {"a_InDiscard", "a_InErr", "a_OutDiscard", "a_OutErr"})
            alarms.addMember(a, TagTypes.BOOL);
        Monitor m = new Monitor();
        m.setSwitchStructuredTag(port);
        m.setPortErrAlarmTag(alarms);
        m.setSwitchReadEndTag(readEnd);
        // Processing runs only while the read-end tag is true.
        readEnd.write(true);
        m.poll(1000);
        set(port, "ifOutDiscards", 3);
        set(port, "ifOperStatus", 2);
        readEnd.write(false);
        m.poll(2000); // the switch is still being read
        assertFalse(alarms.getTagMember("a_OutDiscard").booleanValue());
        readEnd.write(true);
        // Once reading ends, the growth in output discards turns on a_OutDiscard alone. The change
        // of ifOperStatus turns on none of the four members.
        m.poll(3000);
        assertTrue(alarms.getTagMember("a_OutDiscard").booleanValue());
        assertFalse(alarms.getTagMember("a_InErr").booleanValue());
        assertFalse(alarms.getTagMember("a_InDiscard").booleanValue());
        assertFalse(alarms.getTagMember("a_OutErr").booleanValue());
    }

    @Test
    public void singleTagsAndMissingMembers() throws Exception {
        Tag octets = new Tag("Octets", TagTypes.LONG), errors = new Tag("Errors", TagTypes.LONG), bw = new Tag("Bw", TagTypes.DOUBLE);
        // A B/s unit keeps the bandwidth in bytes: 2000 octets over 2 s gives 1000, not 8000.
        bw.setUM(UM.Base.forSymbolOrMakeDerived("B/s"));
        octets.setRetentive(true);
        // The octets tag holds 4000 before the first poll, which takes it as the base.
        octets.write(4000, Q.GOOD);
        Monitor m = new Monitor();
        m.setIfInOctetsTag(octets);
        m.setIfInErrorsTag(errors);
        m.setPortInBandwithTag(bw);
        m.poll(1000);
        octets.write(6000, Q.GOOD);
        m.poll(3000);
        assertEquals(1000, m.getInBytePerSecond());
        assertEquals(1000, bw.doubleValue(), 1e-9);
        // a struct without the members is only logged
        Monitor partial = new Monitor();
        partial.setSwitchStructuredTag(new Tag("Empty", TagTypes.STRUCT));
        partial.poll(1000);
        partial.poll(2000);
        // Polls on a struct lacking every member throw nothing and leave the rate at 0.
        assertEquals(0, partial.getInBytePerSecond());
    }
}
