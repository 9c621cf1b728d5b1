/*
 * Tests two views of the historian over a fixed data set: a formatter that turns recorded tag
 * values into separated text or table cells, and an event table model that lists the recorded
 * alarm and security events a filter matches. The @BeforeAll method registers groups and tags,
 * points the application directory at a temporary folder, and records three values and nine events
 * once for the class. Each test reads them back over a range measured from T0, so the expected
 * rows depend on the offsets chosen there.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.JSup.AlarmGroup;
import com.valmedex.JSup.Domain;
import com.valmedex.JSup.GSecurity;
import com.valmedex.JSup.HistoricalData;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.AlarmGroupRef;
import com.valmedex.JSupPublic.JSupInterface.AlarmStatistics;
import com.valmedex.JSupPublic.JSupInterface.HistDataFormatter;
import com.valmedex.JSupPublic.JSupInterface.HistEventFilter;
import com.valmedex.JSupPublic.JSupInterface.HistEventFilter.Alarms;
import com.valmedex.JSupPublic.JSupInterface.HistEventFilter.HistoricalEventTableModel;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupRtLib.Automi;
import com.valmedex.pub.UM;

/**
 * The test plays the host: it registers groups and tags and records values and events into the
 * stand-in's in-memory historian, in the event layout its class comment gives.
 */
public class HistoricalViewsTest {

    /**
     * Every value and event sits at an offset in ms from T0; MIN is one minute.
     */
    static final long T0 = 1_700_000_000_000L, MIN = 60_000;
    /**
     * Group tree: G1 under G under Plant, with H apart. The filters select groups by their place
     * in this tree.
     */
    static final AlarmGroup plant = new AlarmGroup("Plant", null), g = new AlarmGroup("G", plant),
            g1 = new AlarmGroup("G1", g), h = new AlarmGroup("H", null);

    @TempDir
    static Path appDir;

    /**
     * Joins the event fields with '|': the state character followed by the tag name, then the
     * group, the message, the user and the host. The tests show the states '1', 'S', 'A' and '0'
     * listed as active, signal on, acknowledged and normal.
     */
    static void alarm(long dt, String tag, char state, String group, String msg, String user, String host) {
        HistoricalData.recordHistoricalValueFromClientAlso(T0 + dt, HistoricalData.ALARM_EVENTS_ID_PREFIX + tag,
                state + tag + ".HH|" + group + "|10|" + msg + "|" + user + "|" + host + "|HH|");
    }

    /**
     * The last field is the message, which the event table shows in column 4.
     */
    static void security(long dt, String group, String msg) {
        HistoricalData.recordHistoricalValueFromClientAlso(T0 + dt, HistoricalData.SECURITY_EVENTS_ID,
                "cmd|ok|" + group + "|5|ann|pc1|" + msg);
    }

    @BeforeAll
    static void host() throws Exception {
        // Fixes the default locale, so locale-dependent formatting cannot change the expected
        // strings.
        Locale.setDefault(Locale.US);
        for (AlarmGroup a : new AlarmGroup[] {plant, g, g1, h}) Domain.shared.addAlarmGroup(a);
        GSecurity.Group ops = new GSecurity.Group("Ops", null);
        // Ops covers alarm group G. automi.txt below names Ops as the log group of automaton 1.
        ops.setProperty("alarmGroups", "G");
        Domain.shared.addSecurityGroup(ops);
        Domain.shared.addSecurityGroup(new GSecurity.Group("Other", null));
        Tag t1 = new Tag("T1", TagTypes.DOUBLE);
        t1.setUM(UM.m);
        Domain.shared.addTag(t1);
        Domain.shared.addTag(new Tag("AutomiAr", TagTypes.STRUCT, 1));
        Files.writeString(appDir.resolve("automi.txt"), "automa1.gruppoXLog=Ops\n");
        Main.setApplicationDir(appDir.toFile());

        double[] v = {1.5, 2.25, 3};
        // T1 gets 1.5, 2.25 and 3 at minutes 0, 1 and 2.
        for (int i = 0; i < 3; i++) HistoricalData.recordHistoricalValue(T0 + i * MIN, "T1", v[i], t1, null);
        alarm(1000, "LT1", '1', "G", "Level high", "", "");
        alarm(2000, "PT2", '1', "H", "Pressure high", "", "");
        alarm(3000, "LT3", '1', "G1", "Level low", "", "");
        security(4000, "Ops", "Automa 1 started");
        security(5000, "Other", "Backup");
        alarm(6000, "PW", '1', "Plant", "Power fail", "", "");
        // This 'S' entry is the row the no-signal filter drops, taking the G list from 4 rows to
        // 3.
        alarm(7000, "LT1", 'S', "G", "Level high", "", "");
        alarm(MIN + 1000, "LT1", 'A', "G", "Level high", "ann", "pc1");
        alarm(2 * MIN + 1000, "LT1", '0', "G", "Level high", "", "");
    }

    /**
     * With to = MIN, the events at MIN + 1000 and later fall outside the range.
     */
    static HistoricalEventTableModel table(HistEventFilter f, long to) {
        HistoricalEventTableModel m = new HistoricalEventTableModel();
        m.setTimeRange(T0, T0 + to);
        m.setEventFilter(f);
        return m;
    }

    static List<Object> column(HistoricalEventTableModel m, int col) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < m.getRowCount(); i++) l.add(m.getValueAt(i, col));
        return l;
    }

    /**
     * An alarm filter with one rule on a single group; parents and children widen it to the groups
     * above or below that group.
     */
    static HistEventFilter onGroup(AlarmGroupRef grp, boolean parents, boolean children) {
        return Alarms.makeAlarmFilter(new HistEventFilter.Rule[] {Alarms.ruleOnGroup(new AlarmGroupRef[] {grp}, parents, children)});
    }

    @Test
    public void theFormatterHasARowPerRecordedValue() throws Exception {
        HistoricalData.HistoricalDataSet ds = HistoricalData.getHistorianDataFor(new String[] {"T1"}, T0, T0 + 2 * MIN, 0);
        HistDataFormatter f = new HistDataFormatter(ds, T0, T0 + 2 * MIN, null, true, true, false, true, false);
        assertEquals(3, f.getRowCount());
        // Tab between fields and newline after each record; times are raw ms and the header
        // carries the unit.
        assertEquals("Time [ms]\tT1 [m]\n" + T0 + "\t1.5\n" + (T0 + MIN) + "\t2.25\n" + (T0 + 2 * MIN) + "\t3\n", f.getOutput());
        assertEquals(T0 + MIN, f.getValueAt(1, 0));

        // one-minute slots over three minutes: the empty slot is an empty field
        ds = HistoricalData.getHistorianDataFor(new String[] {"T1"}, T0, T0 + 3 * MIN, MIN);
        f = new HistDataFormatter(ds, T0, T0 + 3 * MIN, null, false, true, true, false, false);
        f.setFieldSeparator(";");
        f.setRecordSeparator("|");
        // The unit header m is followed by four slots, the last with no value. Every record ends
        // with the separator, hence the closing ||.
        assertEquals("m|1.5|2.25|3||", f.getOutput());
        assertEquals(1, f.getColumnCount());

        f = new HistDataFormatter(ds, T0, T0 + 3 * MIN, null, true, false, false, true, true);
        assertEquals(List.of("Time", "Date/time", "T1"), List.of(f.getColumnName(0), f.getColumnName(1), f.getColumnName(2)));
        // The same time is a Date in column 1 and a long in column 0; the value comes back as a
        // Double.
        assertEquals(new Date(T0), f.getValueAt(0, 1));
        assertEquals(T0, f.getValueAt(0, 0));
        assertEquals(1.5, f.getValueAt(0, 2));
    }

    @Test
    public void theEventTableListsWhatItsFilterMatches() throws Exception {
        HistoricalEventTableModel m = table(onGroup(g, false, false), 10 * MIN);
        // The four LT1 entries of G in time order. H, G1 and Plant are left out because parents
        // and children are off.
        assertEquals(List.of("active", "signal on", "acknowledged", "normal"), column(m, 1));
        assertEquals(List.of("G", "G", "G", "G"), column(m, 3));
        HistEventFilter noSignals = onGroup(g, false, false);
        noSignals.setIncludeSignalEntries(false);
        m.setEventFilter(noSignals);
        assertEquals(3, m.getRowCount());
        // Up to T0 + MIN, G1's Level low joins when children are on, and Plant's Power fail when
        // parents are on.
        assertEquals(List.of("G", "G1", "G"), column(table(onGroup(g, false, true), MIN), 3));
        assertEquals(List.of("G", "Plant", "G"), column(table(onGroup(g, true, false), MIN), 3));

        // the filter's text is its id in the historian
        HistEventFilter decoded = HistEventFilter.decodeFilter(noSignals.toString());
        assertEquals(noSignals.toString(), decoded.toString());
        assertFalse(decoded.getIncludeSignalEntries());
        assertThrows(IllegalArgumentException.class, () -> HistEventFilter.decodeFilter("T1"));
    }

    @Test
    public void widerRangesAddRowsAndStatisticsCountTheAlarms() throws Exception {
        HistoricalEventTableModel m = table(onGroup(g, false, true), MIN);
        List<Integer> inserted = new ArrayList<>();
        m.addTableModelListener(e -> {if (e.getType() == TableModelEvent.INSERT) inserted.add(e.getFirstRow());});
        assertEquals(3, m.getRowCount());
        m.setTimeRange(T0, T0 + 10 * MIN);
        assertEquals(5, m.getRowCount());
        // Widening to 10 minutes appends the two later LT1 entries, each announced by its own
        // insert event, at rows 3 and 4.
        assertEquals(List.of(3, 4), inserted);

        AlarmStatistics stats = new AlarmStatistics(m);
        stats.collectStatistics();
        // The five rows hold two activations ('1'), for LT1 and LT3, and the count is 2. The
        // acknowledgement lists take the user and host fields of the 'A' entry.
        assertEquals(2, stats.getTotCounts());
        assertEquals("ann", stats.getUserAckHit().get(0));
        assertEquals("pc1", stats.getTerminalAckHit().get(0));
    }

    @Test
    public void anAutomatonsFilterJoinsItsSecurityAndAlarmGroups() throws Exception {
        HistEventFilter f = Automi.getHistEventFilterForAutoma(1);
        HistoricalEventTableModel m = table(f, MIN);
        // Events of G, its child G1 and its parent Plant, plus the Ops security event, in time
        // order. H's alarm and Other's security event are left out.
        assertEquals(List.of("Level high", "Level low", "Automa 1 started", "Power fail", "Level high"), column(m, 4));
        assertNull(Automi.getHistEventFilterForAutoma(2));
        assertTrue(new HistEventFilter.FilterDescriptionWrapper(f).toString().contains("group Ops"));
    }
}
