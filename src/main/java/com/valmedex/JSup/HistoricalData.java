/*
 * Keeps historical values in memory. recordHistoricalValueFromClientAlso files each entry as text
 * under its id, in time order, and entries under an alarm-prefixed id or the security id also go
 * into one shared event list. getHistorianDataFor builds a HistoricalDataSet that copies each
 * requested id's samples once; an id that decodes as a filter yields the matching events instead,
 * parsed into alarm or security samples. Filters and their rules encode to text and back, and
 * group rules name groups by their index in a shared list. DataTableModel buckets numeric samples
 * into rows, and HistorianEventsRequesterBase shows event samples as table rows.
 */
package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.automation.alarms.AlarmEventInterface;
import com.valmedex.automation.alarms.AlarmStateConstants;
import com.valmedex.pub.AFAbstractTableModel;
import com.valmedex.pub.UM;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
* Interface to the Historical database
* <p>
* Plain stand-in for the host application: the historian keeps its entries in memory, in time
* order, fed by {@link #recordHistoricalValue} and {@link #recordHistoricalValueFromClientAlso}.
* The stand-in's own layout of event entries (only it writes and reads them; '|' separates fields):
* <ul>
* <li>an alarm event of tag T is recorded under {@link #ALARM_EVENTS_ID_PREFIX}+T as the state
* char of {@link AlarmConstants} followed by
* {@code <eventId>|<group>|<priority>|<message>|<user>|<host>|<type>|<comment>};</li>
* <li>a security event is recorded under {@link #SECURITY_EVENTS_ID} as
* {@code <eventId>|<state>|<group>|<priority>|<user>|<host>|<message>}.</li>
* </ul>
* Working members: those two, getHistorianDataFor(String[], long, long, long), the filters and
* rules of HistEventFilterUtility (makeFilter, decodeFilter, Alarms, SecurityEvents) with match,
* toString, getDescription and the alarm filters' include-signal flag, the entry and sample
* constructors with the sample getters that AlarmStatistics and the event table read, the event
* decoders, HistoricalDataSet (getStartTime, getEndTime, getHistorianDataList, addTimeInterval,
* matchTagId) with its DataTableModel, and HistorianEventsRequesterBase. Every other member is a
* stub.
*/

public class HistoricalData
{
    // thrown by every member: this class only exposes the API
    private static final Error __isAStub = new Error("this is a stub class");

    /** stand-in: the alarm events of a tag are recorded under this prefix followed by the tag id */
    public static final String ALARM_EVENTS_ID_PREFIX = "#alarm:";
    /** stand-in: the security events are recorded under this id */
    public static final String SECURITY_EVENTS_ID = "#security";
    /** stand-in: the alarm state chars, in the order of the AlarmStateConstants values 0..5 */
    private static final String ALARM_STATE_CHARS = "0UA1SN";
    /**
     * Indexed by getAlarmState, which is a char's position in ALARM_STATE_CHARS, so both must keep
     * the same order; for example state char 'A' sits at index 2 and gives "acknowledged".
     */
    private static final String[] ALARM_STATE_NAMES = {"normal", "unacknowledged", "acknowledged", "active", "signal on", "signal off"};
    /** stand-in: the entries per id, and all event entries, each in time order; guarded by entries */
    private static final Map<String, List<HistoricalDataEntry>> entries = new HashMap<>();
    /**
     * An event entry is stored twice, as the same object: once in its own id's list in entries and
     * once here. samples reads this list for filter ids, so one filter covers the alarms of all
     * tags and the security events together.
     */
    private static final List<HistoricalDataEntry> eventEntries = new ArrayList<>();
    /** stand-in: the groups named by the group rules; a group's number is its index */
    private static final Vector numberedGroups = new Vector();

    public static final boolean debug = false;

    public static final int MAX_RECORD_RETRY = 3;
    public static final long ARCHIVE_TIME_LENGTH_MS = 86400000L;
    public static final long MAX_ARCHIVE_UNUSED_TIME_MS = 3600000L;
    public static String useTagDescAsDefaultTrend_PROPERTY;

    public HistoricalData()
    {
        throw __isAStub;
    }

    public synchronized static void init()
    {
        throw __isAStub;
    }

    protected static void debug(String s)
    {
        throw __isAStub;
    }

    public static boolean useTagDescAsDefaultTrend()
    {
        throw __isAStub;
    }

    public static String getTagTrendDescription(Tag t)
    {
        throw __isAStub;
    }

    /**
     * The set reads its samples once, in its constructor. msDelta does not change what is read; it
     * only sets the row width of a DataTableModel built on the set later.
     */
    public static HistoricalDataSet getHistorianDataFor(String[] device, long fromTime, long toTime, long msDelta)
    {
        return new HistoricalDataSet(device, fromTime, toTime, msDelta);
    }

    /**
     * stand-in: the samples of id in [from, to]; an id that decodeFilter accepts gives the decoded
     * event entries that the filter matches
     */
    private static List<AbstractHistorianDataSample> samples(String id, long from, long to)
    {
        // Stays null for a plain tag id. An id counts as a filter only when each of its '|' parts
        // is "security", optionally followed by rules, or is "alarms;true" or "alarms;false",
        // optionally followed by rules; anything else makes decodeFilter throw.
        JSupInterface.HistEventFilter filter = null;
        try
        {
            filter = HistEventFilterUtility.decodeFilter(id);
        }
        catch (IllegalArgumentException e)
        {
            // a tag id: its value samples
        }
        List<HistoricalDataEntry> recorded;
        synchronized (entries)
        {
            // Copies the chosen list while holding the lock, so the loop below runs without the
            // lock and entries recorded meanwhile cannot disturb it. An id with no recorded
            // entries gives an empty copy and so an empty result.
            recorded = new ArrayList<>(filter != null ? eventEntries : entries.getOrDefault(id, List.of()));
        }
        List<AbstractHistorianDataSample> ret = new ArrayList<>();
        for (HistoricalDataEntry e : recorded)
        {
            // Both bounds are inclusive: with from 100 and to 200, entries at 100 and at 200 are
            // kept. For a filter, an entry that it does not match is skipped as well.
            if (e.time < from || e.time > to || filter != null && !filter.match(e)) continue;
            // Decoding here does not throw: AlarmFilter and SecurityEventFilter only match entries
            // that alarmOf or securityOf can decode, and an or-filter from makeFilter only matches
            // what one of them matches.
            ret.add(filter == null ? new HistorianDataSample(e.time, e.value)
                : EventHistorianDataSample.decodeEventHistorianDataSample(e.tagId, e.time, e.value));
        }
        return ret;
    }

    public static HistoricalDataSet getHistorianDataFor(String[] device, long fromTime, long toTime, long msDelta, HistorianDataListener histDataListener, String requester)
    {
        throw __isAStub;
    }

    /**
     * levelParam is stored as its String.valueOf text, so a null value is recorded as the text
     * "null" and later reads as NaN through HistorianDataSample.getMean.
     */
    public static void recordHistoricalValue(long tm, String tagId, Object levelParam, Tag tag, LogDataCriteria ldc)
    {
        // stand-in: levelParam is the value; tag and ldc are not needed in memory
        recordHistoricalValueFromClientAlso(tm, tagId, String.valueOf(levelParam));
    }

    public static String getAlarmStatistics(long fromTime, long toTime, String requester, String[] alarmGroups) throws IOException
    {
        throw __isAStub;
    }

    public static void recordHistoricalValueFromClientAlso(long tm, String tagId, String value)
    {
        // stand-in: any entry as text, event entries under the ids of the class comment
        HistoricalDataEntry e = new HistoricalDataEntry(tm, tagId, value);
        // Both lists change under the one lock that samples also takes, so a reader copies either
        // list before or after an insert, never halfway through it.
        synchronized (entries)
        {
            // computeIfAbsent creates an id's list on its first entry.
            insertInTimeOrder(entries.computeIfAbsent(tagId, k -> new ArrayList<>()), e);
            // Event entries are recognised by id alone and are not checked here; an entry whose
            // text does not parse is stored anyway and is later passed over by every filter, since
            // alarmOf and securityOf return null for it.
            if (tagId.startsWith(ALARM_EVENTS_ID_PREFIX) || tagId.equals(SECURITY_EVENTS_ID)) insertInTimeOrder(eventEntries, e);
        }
    }

    /**
     * Scans back from the end, so appending in time order costs one comparison. The strict '>'
     * puts an entry after others with the same time: inserting 20 into times [10, 20, 30] stops at
     * index 2 and gives [10, 20, 20(new), 30].
     */
    private static void insertInTimeOrder(List<HistoricalDataEntry> l, HistoricalDataEntry e)
    {
        int i = l.size();
        while (i > 0 && l.get(i - 1).time > e.time) i--;
        l.add(i, e);
    }

    private static String enc(String s)
    {
        // URL form encoding turns ':', ',', ';' and '|' into percent escapes, so rule texts cannot
        // break the separators that filter codes are split on.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String[] decList(String s)
    {
        // The empty check is needed because "".split(",") yields one empty element, which would
        // decode to one empty name. For example "a,b%2Cc" decodes to ["a", "b,c"].
        return s.isEmpty() ? new String[0] : Arrays.stream(s.split(",")).map(HistoricalData::dec).toArray(String[]::new);
    }

    /** stand-in: the rules of an encoded filter, from its field first on */
    private static Vector decodeRules(boolean alarms, String[] encodedRules, int first)
    {
        // Fields before first are the filter's head: decodeFilter passes 1 for security filters
        // (the kind) and the AlarmFilter constructor passes 2 (kind and signal flag).
        Vector rules = new Vector();
        for (int i = first; i < encodedRules.length; i++)
        {
            // The limit -1 keeps trailing empty fields, so "comment:" splits into ["comment", ""]
            // and yields an empty search text rather than a missing one.
            String[] p = encodedRules[i].split(":", -1);
            // A rule without a ':' field, such as "active", gets a null text, which its decodeRule
            // ignores.
            String text = p.length > 1 ? dec(p[1]) : null;
            rules.add(alarms ? HistoricalDataEntry.AlarmFilter.decodeRule(p, text)
                : HistoricalDataEntry.SecurityEventFilter.decodeRule(p, text));
        }
        return rules;
    }

    /** stand-in: the numbers of the groups (AlarmGroupRef or SecurityGroupRef), numbering new ones */
    private static short[] numberGroups(Object[] groups)
    {
        // A group's number is its index in numberedGroups, so numbers are only meaningful against
        // this same list; decoding a group rule elsewhere needs the list to hold the same groups
        // at the same positions.
        short[] ret = new short[groups.length];
        // contains, add and indexOf run under one lock so two threads cannot both add the same new
        // group and then read different indexes.
        synchronized (numberedGroups)
        {
            for (int i = 0; i < groups.length; i++)
            {
                // contains and indexOf compare with equals, so an equal group ref given twice gets
                // the same number; for groups [G1, G2, G1] on an empty list the result is [0, 1,
                // 0].
                if (!numberedGroups.contains(groups[i])) numberedGroups.add(groups[i]);
                // The cast to short wraps once the list passes Short.MAX_VALUE groups.
                ret[i] = (short) numberedGroups.indexOf(groups[i]);
            }
        }
        return ret;
    }

    /** stand-in: the text of a filter, its head and then its rules, each after ';' */
    private static String filterCode(String head, Object[] rules)
    {
        // Each rule's toString follows a ';'; for example head "alarms;true" with an Active rule
        // and Priority(3) gives "alarms;true;active;priority:3".
        return head + Arrays.stream(rules).map(r -> ";" + r).collect(Collectors.joining());
    }

    private static String filterDescription(String what, JSupInterface.HistEventFilter.Rule[] rules)
    {
        // With rules [Active, Priority(3)] this gives "alarm events with state active and priority
        // <= 3"; with no rules only the first word group remains.
        return what + (rules.length == 0 ? "" : " with "
            + Arrays.stream(rules).map(JSupInterface.HistEventFilter.Rule::getDescription).collect(Collectors.joining(" and ")));
    }

    private static short[] decodeGroupNumbers(String s)
    {
        // Reuses decList, so "0,2" gives [0, 2] and an empty field gives no groups; a non-numeric
        // element makes Short.parseShort throw, which decodeFilter turns into
        // IllegalArgumentException.
        String[] a = decList(s);
        short[] ret = new short[a.length];
        for (int i = 0; i < a.length; i++) ret[i] = Short.parseShort(a[i]);
        return ret;
    }

    private static String groupCode(short[] groups, boolean parentAlso, boolean childrenAlso)
    {
        // Numbers need no encoding; groups {0, 2} with parentAlso true and childrenAlso false give
        // "group:0,2:true:false", which decodeRule reads back as p[1], p[2] and p[3].
        return "group:" + StringUtils.join(groups, ',') + ":" + parentAlso + ":" + childrenAlso;
    }

    private static String groupDescription(short[] groups, boolean parentAlso, boolean childrenAlso)
    {
        List<String> names = new ArrayList<>();
        // Each number must be an index into numberedGroups or get throws; a group whose name
        // cannot be read contributes the text "null".
        for (short g : groups) names.add(groupName(numberedGroups.get(g)));
        return "group " + String.join(", ", names) + (parentAlso ? ", or a parent" : "") + (childrenAlso ? ", or a child" : "");
    }

    /**
     * stand-in: whether the group named name is one of the numbered groups or, as the flags say, an
     * ancestor or a descendant of one
     */
    private static boolean groupMatches(short[] groups, boolean parentAlso, boolean childrenAlso, String name)
    {
        // Tries the groups in order and returns on the first that accepts the name, so the result
        // is true when any one group matches.
        for (short n : groups)
        {
            Object g = numberedGroups.get(n);
            // An event without a group name matches no group rule.
            if (name == null) break;
            // A direct name match counts whatever the flags; with childrenAlso the name may also
            // belong to any group below g, searched through isDescendant.
            if (name.equals(groupName(g)) || childrenAlso && isDescendant(name, g)) return true;
            // With parentAlso the test runs the other way: the event's group is looked up by name,
            // of the same kind as g, and matches when g's name lies somewhere below it, that is,
            // when the event's group is an ancestor of g.
            if (parentAlso && groupName(g) != null)
            {
                try
                {
                    Object named = g instanceof JSupInterface.AlarmGroupRef ? JavaCodeBase.getAlarmGroup(name) : JavaCodeBase.getSecurityGroup(name);
                    if (isDescendant(groupName(g), named)) return true;
                }
                catch (JSupInterface.JException e)
                {
                    // not a registered group: no parent of g
                }
            }
        }
        return false;
    }

    /**
     * Returns null both for objects that are neither kind of group ref and for refs whose getName
     * throws, so callers treat an unreadable name as no name.
     */
    private static String groupName(Object g)
    {
        try
        {
            if (g instanceof JSupInterface.AlarmGroupRef) return ((JSupInterface.AlarmGroupRef) g).getName();
            return g instanceof JSupInterface.SecurityGroupRef ? ((JSupInterface.SecurityGroupRef) g).getName() : null;
        }
        catch (JSupInterface.JException e)
        {
            return null;
        }
    }

    /**
     * Depth-first search through children() of g and, recursively, of each child, returning on the
     * first child whose name equals name.
     */
    private static boolean isDescendant(String name, Object g)
    {
        try
        {
            Enumeration children = g instanceof JSupInterface.AlarmGroupRef ? ((JSupInterface.AlarmGroupRef) g).children()
                : g instanceof JSupInterface.SecurityGroupRef ? ((JSupInterface.SecurityGroupRef) g).children() : null;
            while (children != null && children.hasMoreElements())
            {
                Object c = children.nextElement();
                if (name.equals(groupName(c)) || isDescendant(name, c)) return true;
            }
        }
        catch (JSupInterface.JException e)
        {
            // no children
        }
        return false;
    }

    /** stand-in: the alarm event an entry holds; null when it holds none */
    private static AlarmHistorianDataSample alarmOf(HistoricalDataEntry e)
    {
        try
        {
            // Rules call alarmOf again for each test, so one entry is parsed once by the filter
            // and again by each rule that reads it.
            return EventHistorianDataSample.decodeAlarmHistorianDataSample(e.tagId, e.time, e.value);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

    /** stand-in: the security event an entry holds; null when it holds none */
    private static SecurityHistorianDataSample securityOf(HistoricalDataEntry e)
    {
        try
        {
            // Accepts only entries whose id is exactly SECURITY_EVENTS_ID and whose text has the
            // seven security fields.
            return EventHistorianDataSample._decodeSecurityHistorianDataSample(e.tagId, e.time, e.value);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

    public synchronized static void dispose()
    {
        throw __isAStub;
    }

    public static void switchToRuntime()
    {
        throw __isAStub;
    }

    public static void recordTagRemoved(long tm, String fullTagName, Tag t)
    {
        throw __isAStub;
    }

    public static class HistEventFilterUtility implements JSupInterface
    {
        public HistEventFilterUtility()
        {
            throw HistoricalData.__isAStub;
        }

        public static JSupInterface.HistEventFilter decodeFilter(String encoded)
        {
            // stand-in: the filters that toString() joins with '|', each "alarms;<include signal
            // entries>;<rule>;..." or "security;<rule>;...", each rule "<kind>[:<parameter>...]"
            try
            {
                // A part cannot contain a stray '|', since rule texts are URL encoded and group
                // and priority fields are numbers, so this split separates exactly the filters
                // that makeFilter joined.
                String[] parts = encoded.split("\\|");
                JSupInterface.HistEventFilter[] filters = new JSupInterface.HistEventFilter[parts.length];
                for (int i = 0; i < parts.length; i++)
                {
                    String[] f = parts[i].split(";", -1);
                    // Any head other than "security" goes to AlarmFilter, whose constructor
                    // rejects heads that are not "alarms;true" or "alarms;false".
                    filters[i] = f[0].equals("security") ? new HistoricalDataEntry.SecurityEventFilter(decodeRules(false, f, 1))
                        : new HistoricalDataEntry.AlarmFilter(parts[i]);
                }
                // A single part comes back as its own filter, not wrapped, so its toString gives
                // the same text again.
                return filters.length == 1 ? filters[0] : makeFilter(filters);
            }
            catch (RuntimeException e)
            {
                // Any RuntimeException from parsing, such as an unknown rule kind, a missing field
                // index or a bad number, becomes IllegalArgumentException; samples relies on that
                // type to tell tag ids from filters.
                throw new IllegalArgumentException("not a filter: " + encoded, e);
            }
        }

        public static JSupInterface.HistEventFilter composeFilter(JSupInterface.HistEventFilter first, JSupInterface.HistEventFilter second)
        {
            throw HistoricalData.__isAStub;
        }

        public static JSupInterface.HistEventFilter makeFilter(JSupInterface.HistEventFilter[] filters)
        {
            // stand-in: matches an entry that any of the filters matches
            return new JSupInterface.HistEventFilter()
            {
                public boolean match(HistoricalDataEntry e)
                {
                    // An or over the filters: an empty array matches no entry, since anyMatch on
                    // an empty stream is false.
                    return Arrays.stream(filters).anyMatch(f -> f.match(e));
                }

                public String getDescription()
                {
                    return Arrays.stream(filters).map(JSupInterface.HistEventFilter::getDescription).collect(Collectors.joining(" or "));
                }

                public String toString()
                {
                    // Joined with '|' to match decodeFilter's split. A nested or-filter prints its
                    // own parts joined the same way, so the text decodes back to one flat
                    // or-filter.
                    return Arrays.stream(filters).map(Object::toString).collect(Collectors.joining("|"));
                }
            };
        }

        public static class SecurityEvents
        {
            public SecurityEvents()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnMessageText(String text)
            {
                return new HistoricalDataEntry.SecurityEventFilter.MessageText(text);
            }

            public static JSupInterface.HistEventFilter makeSecurityFilter(JSupInterface.HistEventFilter.Rule[] rules)
            {
                // The rules are copied into a Vector and then into the filter's own array; each
                // must be a SecurityEventFilter.Rule or toArray throws ArrayStoreException.
                return new HistoricalDataEntry.SecurityEventFilter(new Vector(Arrays.asList(rules)));
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnHostname(String hostname)
            {
                return new HistoricalDataEntry.SecurityEventFilter.Hostname(hostname);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnUsername(String username)
            {
                return new HistoricalDataEntry.SecurityEventFilter.Username(username);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnState(String state)
            {
                return new HistoricalDataEntry.SecurityEventFilter.State(state);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnGroupMix(Object[] groups, boolean inAccord, boolean sAccord)
            {
                // numberGroups registers any new groups; inAccord becomes parentAlso and sAccord
                // becomes childrenAlso in the Group rule.
                return new HistoricalDataEntry.SecurityEventFilter.Group(numberGroups(groups), inAccord, sAccord);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnPriority(int priority)
            {
                // priority is a maximum: the rule keeps events whose priority is at most this
                // value.
                return new HistoricalDataEntry.SecurityEventFilter.Priority(priority);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnGroup(JSupInterface.SecurityGroupRef[] groups, boolean inAccord, boolean sAccord)
            {
                // Security and alarm group refs go through the same numbering list, so a security
                // rule can name alarm groups too; groupMatches looks up parents by the kind of
                // each numbered group.
                return ruleOnGroupMix(groups, inAccord, sAccord);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnAlarmGroup(JSupInterface.AlarmGroupRef[] alarmGroups, boolean inAccord, boolean sAccord)
            {
                return ruleOnGroupMix(alarmGroups, inAccord, sAccord);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnEventId(String eventId)
            {
                return new HistoricalDataEntry.SecurityEventFilter.EventId(eventId);
            }
        }

        public static class Alarms
        {
            public Alarms()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnAcknowledge()
            {
                return new HistoricalDataEntry.AlarmFilter.Acknowledge();
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnDescription(String s)
            {
                return new HistoricalDataEntry.AlarmFilter.Description(s);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnUsername(String s)
            {
                return new HistoricalDataEntry.AlarmFilter.Username(s);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnTagId(String[] tagIds)
            {
                // Matched against the tag part of an alarm event id, after ALARM_EVENTS_ID_PREFIX
                // is removed, so ids are given without the prefix.
                return new HistoricalDataEntry.AlarmFilter.TagRule(tagIds);
            }

            public static JSupInterface.HistEventFilter makeAlarmFilter(JSupInterface.HistEventFilter.Rule[] rules)
            {
                // Each rule must be an AlarmFilter.Rule or toArray in the constructor throws
                // ArrayStoreException; a filter built here includes signal entries until
                // setIncludeSignalEntries says otherwise.
                return new HistoricalDataEntry.AlarmFilter(new Vector(Arrays.asList(rules)));
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnNormal()
            {
                return new HistoricalDataEntry.AlarmFilter.Normal();
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnSignal()
            {
                return new HistoricalDataEntry.AlarmFilter.Signal();
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnPriority(int np)
            {
                // np is a maximum: events with priority at most np match.
                return new HistoricalDataEntry.AlarmFilter.Priority(np);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnGroup(JSupInterface.AlarmGroupRef[] alarmGroups, boolean inAccord, boolean sAccord)
            {
                // inAccord becomes parentAlso and sAccord becomes childrenAlso; see groupMatches
                // for how each widens the match.
                return new HistoricalDataEntry.AlarmFilter.Group(numberGroups(alarmGroups), inAccord, sAccord);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnActive()
            {
                return new HistoricalDataEntry.AlarmFilter.Active();
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnTag(JSupInterface.TagRef[] tags)
            {
                String[] tagIds = new String[tags.length];
                try
                {
                    // All ids are read before any rule is built, so one tag whose id cannot be
                    // read makes the whole call fail.
                    for (int i = 0; i < tags.length; i++) tagIds[i] = tags[i].getUniqueTagID();
                }
                catch (JSupInterface.JException.TagException e)
                {
                    // Turned into an unchecked exception with the TagException as its cause.
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                return ruleOnTagId(tagIds);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnType(String type, boolean inAccord)
            {
                // inAccord true asks for an exact, case-insensitive match of the type; false asks
                // only that the type contain the text.
                return new HistoricalDataEntry.AlarmFilter.AlarmType(type, inAccord);
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnComment(String s)
            {
                return new HistoricalDataEntry.AlarmFilter.Comment(s);
            }
        }
    }

    public static class HistDataMinorException extends HistDataException
    {
        public HistDataMinorException(String message)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistDataNotFound extends HistDataException
    {
        public HistDataNotFound()
        {
            throw HistoricalData.__isAStub;
        }

        public HistDataNotFound(String message)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistDataException extends Exception
    {
        public HistDataException()
        {
            super((String) null, (Throwable) null, false, false);
            throw HistoricalData.__isAStub;
        }

        public HistDataException(String message)
        {
            super((String) null, (Throwable) null, false, false);
            throw HistoricalData.__isAStub;
        }
    }

    /**
     * LogDataType Constants
     */
    public static interface LogDataType
    {
        static final String[] TYPE_StringAr = null;
        static final String[] TYPE_shortStringAr = null;
        static final int[] TYPE_IntAr = null;

        static final String[] TYPEw0_StringAr = null;
        static final int[] TYPEw0_IntAr = null;

        /**
         * DataTableModel treats MIN_ONLY and MAX_ONLY specially and falls back to the mean for
         * MEAN_ONLY and for any other code, including ALL and NOT_SPECIFIED.
         */
        static final int ALL = 3;
        static final int MEAN_ONLY = 0;
        static final int MIN_ONLY = 1;
        static final int MAX_ONLY = 2;

        static final int NOT_SPECIFIED = -1;
    }

    public static class HistoricalDataEntry
    {
        public static final short HISTORICAL_START_INDEX = -2;
        public static final short HISTORICAL_STOP_INDEX = -3;
        public final long time;
        public final String tagId;
        /**
         * The value is held as text; for event ids it carries the '|'-separated layouts that the
         * event decoders parse.
         */
        public final String value;

        public HistoricalDataEntry(long time_, String tagId_, String value_)
        {
            time = time_;
            tagId = tagId_;
            value = value_;
        }

        protected HistoricalDataEntry(DataInput dataInput, String[] strings1, Vector[] vectors2) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        /**
        * @param o value that this is compared with
        */
        public boolean matches(Object o)
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dataoutput, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isHistorianStartedMark()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isHistorianStopMark()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isHistorianBadStopMark()
        {
            throw HistoricalData.__isAStub;
        }

        public static class AlarmFilter extends JSupInterface.HistEventFilter
        {
            // stand-in: an alarm entry matches when every rule does
            private final Rule[] rules;
            /**
             * True unless the encoded form says "alarms;false" or the setter changes it; the
             * Vector constructor leaves it true.
             */
            private boolean includeSignalEntries = true;

            /** stand-in: the rule that toString() of a rule gives, split on ':'; text is its decoded parameter */
            static Rule decodeRule(String[] p, String text)
            {
                // p is the rule's text split on ':'. "type" also reads p[2] and "group" reads p[2]
                // and p[3]; a missing field throws ArrayIndexOutOfBoundsException, which
                // decodeFilter wraps.
                switch (p[0])
                {
                    case "description": return new Description(text);
                    case "comment": return new Comment(text);
                    case "username": return new Username(text);
                    case "type": return new AlarmType(text, Boolean.parseBoolean(p[2]));
                    // Uses the raw p[1] rather than text: TagRule encodes each id and joins them
                    // with ',', so the list is split first and each id decoded afterwards.
                    case "tag": return new TagRule(decList(p[1]));
                    case "signal": return new Signal();
                    case "normal": return new Normal();
                    case "ack": return new Acknowledge();
                    case "active": return new Active();
                    case "priority": return new Priority(Integer.parseInt(p[1]));
                    case "group":
                        return new Group(decodeGroupNumbers(p[1]), Boolean.parseBoolean(p[2]), Boolean.parseBoolean(p[3]));
                    default: throw new IllegalArgumentException("not an alarm rule: " + p[0]);
                }
            }

            public AlarmFilter(String encoded) throws IllegalArgumentException
            {
                // this(...) has to come first, so rules are decoded from field 2 on before the
                // head is checked; "alarms;false;active" gives one Active rule and then passes the
                // check.
                this(decodeRules(true, encoded.split(";", -1), 2));
                if (!encoded.matches("alarms;(true|false)(;.*)?")) throw new IllegalArgumentException("not an alarm filter: " + encoded);
                // The pattern above has already limited the flag to exactly "true" or "false", so
                // this prefix test reads it.
                includeSignalEntries = encoded.startsWith("alarms;true");
            }

            public AlarmFilter(Vector rules)
            {
                this.rules = (Rule[]) rules.toArray(new Rule[0]);
            }

            public AlarmFilter(AlarmFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public String toString()
            {
                // Rebuilds the same text that the String constructor accepts; for example
                // "alarms;false;ack;priority:2".
                return filterCode("alarms;" + includeSignalEntries, rules);
            }

            public boolean match(HistoricalDataEntry eval)
            {
                AlarmHistorianDataSample a = alarmOf(eval);
                // The entry must decode as an alarm; without signal entries, states at or above
                // ALARM_SIGNAL_ON are dropped; then every rule must match, so with no rules every
                // decodable alarm matches.
                return a != null && (includeSignalEntries || a.getAlarmState() < AlarmStateConstants.ALARM_SIGNAL_ON)
                    && Arrays.stream(rules).allMatch(r -> r.match(eval));
            }

            public String getDescription()
            {
                // For example "alarm events with state active, without signal entries".
                return filterDescription("alarm events", rules) + (includeSignalEntries ? "" : ", without signal entries");
            }

            public boolean getIncludeSignalEntries()
            {
                return includeSignalEntries;
            }

            public void setIncludeSignalEntries(boolean include)
            {
                // The flag is read by match and written by toString, so changing it also changes
                // the filter's encoded text.
                includeSignalEntries = include;
            }

            public static class Description extends TextSearchBase
            {
                public Description(String description)
                {
                    super(description, 'c', "description");
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    // Rule.match has already checked that alarmOf is non-null before this runs.
                    return alarmOf(startEntry).getMessage();
                }
            }

            public static class Comment extends TextSearchBase
            {
                public Comment(String comment)
                {
                    super(comment, 'c', "comment");
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    return alarmOf(startEntry).getComment();
                }
            }

            public static class Username extends TextSearchBase
            {
                public Username(String username)
                {
                    super(username, 'c', "username");
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    return alarmOf(startEntry).getUserName();
                }
            }

            public abstract static class TextSearchBase extends AlarmFilter.Rule
            {
                // stand-in: the text searched for, ignoring case, and the rule's kind; mode is not used
                private final String text, method;

                public TextSearchBase(String text, char mode, String method)
                {
                    this.text = text;
                    this.method = method;
                }

                public String toString()
                {
                    // The text is URL encoded so it may contain separators: Comment("a:b") gives
                    // "comment:a%3Ab".
                    return method + ":" + enc(text);
                }

                public String getDescription()
                {
                    return method + " contains \"" + text + "\"";
                }

                public final boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // containsIgnoreCase is false when either side is null, so a rule decoded
                    // without text matches nothing, while an empty search text matches any
                    // non-null field.
                    return StringUtils.containsIgnoreCase(getTextToMatch(eval), text);
                }

                protected abstract String getTextToMatch(HistoricalDataEntry startEntry);
            }

            public static class AlarmType extends AlarmFilter.Rule
            {
                // stand-in: the type field of the alarm entry, equal (exact) or containing the type, ignoring case
                private final String type;
                private final boolean exact;

                public AlarmType(String type, boolean accord)
                {
                    this.type = type;
                    exact = accord;
                }

                public String toString()
                {
                    return "type:" + enc(type) + ":" + exact;
                }

                public String getDescription()
                {
                    return "type " + (exact ? "is" : "contains") + " \"" + type + "\"";
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // Field 6 of the alarm event text holds the type; the private fields array is
                    // reachable because both classes share one top-level class.
                    String t = alarmOf(eval).fields[6];
                    // With exact set, "HI" matches "hi" but not "HIHI"; without it, "HI" matches
                    // both.
                    return exact ? type.equalsIgnoreCase(t) : StringUtils.containsIgnoreCase(t, type);
                }
            }

            public static class TagRule extends AlarmFilter.Rule
            {
                private final String[] tagIds;

                public TagRule(String[] tags)
                {
                    // The clone keeps later changes to the caller's array out of the rule.
                    tagIds = tags.clone();
                }

                public String toString()
                {
                    // Each id is encoded before joining, so {"a,b", "c"} gives "tag:a%2Cb,c" and
                    // decodes back to the same two ids.
                    return "tag:" + Arrays.stream(tagIds).map(HistoricalData::enc).collect(Collectors.joining(","));
                }

                public String getDescription()
                {
                    return "tag in " + String.join(", ", tagIds);
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // The sample's tagId is the event id with ALARM_EVENTS_ID_PREFIX removed.
                    return Arrays.asList(tagIds).contains(alarmOf(eval).tagId);
                }
            }

            public static class AlarmIdRule extends AlarmFilter.Rule
            {
                public AlarmIdRule(String[] alarmIds)
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                public String getDescription()
                {
                    throw HistoricalData.__isAStub;
                }

                protected boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Signal extends AlarmFilter.Rule implements AlarmConstants
            {
                public Signal()
                {
                    // stand-in: nothing to set
                }

                public String toString()
                {
                    return "signal";
                }

                public String getDescription()
                {
                    return "signal entries";
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // Matches the signal states; combined in a filter whose signal entries are
                    // excluded, this rule can match nothing.
                    return alarmOf(eval).getAlarmState() >= ALARM_SIGNAL_ON;
                }
            }

            public static class Normal extends StateRule
            {
                public Normal()
                {
                    super(ALARM_STATE_NORMAL_CH);
                }

                public String toString()
                {
                    return "normal";
                }

                public String getDescription()
                {
                    return "state normal";
                }
            }

            public static class Acknowledge extends StateRule
            {
                public Acknowledge()
                {
                    super(ALARM_STATE_ACK_CH);
                }

                public String toString()
                {
                    return "ack";
                }

                public String getDescription()
                {
                    return "state acknowledged";
                }
            }

            public static class Active extends StateRule
            {
                public Active()
                {
                    super(ALARM_STATE_ACTIVE_CH);
                }

                public String toString()
                {
                    return "active";
                }

                public String getDescription()
                {
                    return "state active";
                }
            }

            /**
            * Abstract implementation of alarm state filter.
            */
            public abstract static class StateRule extends AlarmFilter.Rule implements AlarmConstants
            {
                private final char state;

                protected StateRule(char state)
                {
                    this.state = state;
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // Compares only the state char, the first char of the entry text: for
                    // "Aev1|G|2|msg|u|h|HI|c" the char is 'A', so Acknowledge matches and Normal
                    // and Active do not.
                    return alarmOf(eval).alarmStateChars[0] == state;
                }
            }

            public static class Priority extends AlarmFilter.Rule
            {
                // stand-in: after the public name (maxPriority), events whose priority is at most this
                private final int maxPriority;

                public Priority(int greater_equal_than)
                {
                    maxPriority = greater_equal_than;
                }

                public String toString()
                {
                    return "priority:" + maxPriority;
                }

                public String getDescription()
                {
                    return "priority <= " + maxPriority;
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // With maxPriority 2, events of priority 1 and 2 match and priority 3 does
                    // not.
                    return alarmOf(eval).getPriority() <= maxPriority;
                }
            }

            public static class Group extends AlarmFilter.Rule
            {
                // stand-in: the numbers of the groups (numberGroups) and whether parents and children count
                private final short[] groups;
                private final boolean parentAlso, childrenAlso;

                public Group(short[] groups, boolean inAccord, boolean sAccord)
                {
                    this.groups = groups.clone();
                    parentAlso = inAccord;
                    childrenAlso = sAccord;
                }

                public String toString()
                {
                    return groupCode(groups, parentAlso, childrenAlso);
                }

                public String getDescription()
                {
                    return groupDescription(groups, parentAlso, childrenAlso);
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    // The event's group name is field 1 of its text.
                    return groupMatches(groups, parentAlso, childrenAlso, alarmOf(eval).getGroupName());
                }
            }

            public abstract static class Rule implements JSupInterface.HistEventFilter.Rule
            {
                public Rule()
                {
                    // stand-in: nothing to set
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                public final boolean match(HistoricalDataEntry eval)
                {
                    // Decodes first, so subclasses only ever see entries that parse as alarms; any
                    // other entry fails the rule.
                    return alarmOf(eval) != null && matchAlarmEvent(eval);
                }

                protected abstract boolean matchAlarmEvent(HistoricalDataEntry eval);
            }
        }

        public static class SecurityEventFilter extends JSupInterface.HistEventFilter
        {
            // stand-in: a security entry matches when every rule does
            private final Rule[] rules;

            /** stand-in: the rule that toString() of a rule gives, split on ':'; text is its decoded parameter */
            static Rule decodeRule(String[] p, String text)
            {
                // p is the rule's text split on ':'; only "priority" and "group" read p directly,
                // the rest use the decoded text.
                switch (p[0])
                {
                    case "state": return new State(text);
                    case "eventId": return new EventId(text);
                    case "message": return new MessageText(text);
                    case "hostname": return new Hostname(text);
                    case "username": return new Username(text);
                    case "priority": return new Priority(Integer.parseInt(p[1]));
                    case "group":
                        return new Group(decodeGroupNumbers(p[1]), Boolean.parseBoolean(p[2]), Boolean.parseBoolean(p[3]));
                    default: throw new IllegalArgumentException("not a security rule: " + p[0]);
                }
            }

            public SecurityEventFilter(Vector rules)
            {
                // The elements must be SecurityEventFilter.Rule instances, else toArray throws
                // ArrayStoreException.
                this.rules = (Rule[]) rules.toArray(new Rule[0]);
            }

            public SecurityEventFilter(SecurityEventFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public String toString()
            {
                // For example "security;hostname:pc1;priority:5".
                return filterCode("security", rules);
            }

            public boolean match(HistoricalDataEntry eval)
            {
                // With no rules any entry that decodes as a security event matches.
                return securityOf(eval) != null && Arrays.stream(rules).allMatch(r -> r.match(eval));
            }

            public String getDescription()
            {
                return filterDescription("security events", rules);
            }

            public static class State extends TextSearchBase
            {
                public State(String state)
                {
                    super(state, 'c', "state");
                }

                /**
                 * The record is built by SecurityHistorianDataSample from field 1 of the event
                 * text.
                 */
                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    return record.state;
                }
            }

            public static class EventId extends TextSearchBase
            {
                public EventId(String eventIdP)
                {
                    super(eventIdP, 'c', "eventId");
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    return record.eventId;
                }
            }

            public static class MessageText extends TextSearchBase
            {
                public MessageText(String text)
                {
                    super(text, 'c', "message");
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    return record.message;
                }
            }

            public static class Hostname extends TextSearchBase
            {
                public Hostname(String hostname)
                {
                    super(hostname, 'c', "hostname");
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    return record.hostname;
                }
            }

            public static class Username extends TextSearchBase
            {
                public Username(String username)
                {
                    super(username, 'c', "username");
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    return record.userName;
                }
            }

            public abstract static class TextSearchBase extends SecurityEventFilter.Rule
            {
                // stand-in: the text searched for, ignoring case, and the rule's kind; mode is not used
                private final String text, method;

                public TextSearchBase(String text, char mode, String method)
                {
                    this.text = text;
                    this.method = method;
                }

                public String toString()
                {
                    return method + ":" + enc(text);
                }

                protected final boolean match(GSecurity.HistoricalLogRecord record)
                {
                    // Case-insensitive containment, false when the record field or the search text
                    // is null.
                    return StringUtils.containsIgnoreCase(getTextToMatch(record), text);
                }

                public String getDescription()
                {
                    return method + " contains \"" + text + "\"";
                }

                protected abstract String getTextToMatch(GSecurity.HistoricalLogRecord record);
            }

            public static class Priority extends SecurityEventFilter.Rule
            {
                // stand-in: after the public name (maxPriority), events whose priority is at most this
                private final int maxPriority;

                public Priority(int greater_equal_than)
                {
                    maxPriority = greater_equal_than;
                }

                public String toString()
                {
                    return "priority:" + maxPriority;
                }

                protected boolean match(GSecurity.HistoricalLogRecord record)
                {
                    // A maximum, as in the alarm Priority rule: with 5, priorities up to 5 match.
                    return record.priority <= maxPriority;
                }

                public String getDescription()
                {
                    return "priority <= " + maxPriority;
                }
            }

            public static class Group extends SecurityEventFilter.Rule
            {
                // stand-in: the numbers of the groups (numberGroups) and whether parents and children count
                private final short[] groups;
                private final boolean parentAlso, childrenAlso;

                public Group(short[] groups, boolean inAccord, boolean sAccord)
                {
                    this.groups = groups.clone();
                    parentAlso = inAccord;
                    childrenAlso = sAccord;
                }

                public String toString()
                {
                    return groupCode(groups, parentAlso, childrenAlso);
                }

                protected boolean match(GSecurity.HistoricalLogRecord record)
                {
                    // record.group comes from field 2 of the security event text.
                    return groupMatches(groups, parentAlso, childrenAlso, record.group);
                }

                public String getDescription()
                {
                    return groupDescription(groups, parentAlso, childrenAlso);
                }
            }

            public abstract static class Rule implements JSupInterface.HistEventFilter.Rule
            {
                public Rule()
                {
                    // stand-in: nothing to set
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                public final boolean match(HistoricalDataEntry eval)
                {
                    // Decodes the entry twice; the first call's null check means the second
                    // returns a sample, and non-security entries fail the rule.
                    return securityOf(eval) != null && match(securityOf(eval).secLogRecord);
                }

                protected abstract boolean match(GSecurity.HistoricalLogRecord record);
            }
        }
    }

    public static class HistorianDataWasStartedMark extends AbstractHistorianDataSample
    {
        public HistorianDataWasStartedMark(long time_)
        {
            super(time_);
            throw HistoricalData.__isAStub;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isSpecialMark()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistorianDataWasStoppedMark extends AbstractHistorianDataSample
    {
        public HistorianDataWasStoppedMark(long time_, boolean bad_)
        {
            super(time_);
            throw HistoricalData.__isAStub;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isBad()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isSpecialMark()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class BadQualityDataSample extends AbstractHistorianDataSample
    {
        public static final String value = null;

        public BadQualityDataSample(long time_)
        {
            super(time_);
            throw HistoricalData.__isAStub;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistorianDataSample extends AbstractHistorianDataSample implements NumericDataSample
    {
        public final String value;

        public HistorianDataSample(long time_, String value_)
        {
            super(time_);
            value = value_;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }

        public double getMax()
        {
            // A raw sample holds one value, so minimum, maximum and mean are the same number.
            return getMean();
        }

        public double getMin()
        {
            return getMean();
        }

        public double getMean()
        {
            // stand-in: the value as a number; NaN when it is none
            return NumberUtils.toDouble(value, Double.NaN);
        }
    }

    public static class SummarizedHistorianDataSample extends AbstractHistorianDataSample implements NumericDataSample
    {
        public final double min = 0.0;
        public final double mean = 0.0;
        public final double max = 0.0;
        public final double last = 0.0;

        public SummarizedHistorianDataSample(long time_lowerBound, double value, boolean debug)
        {
            super(time_lowerBound);
            throw HistoricalData.__isAStub;
        }

        public SummarizedHistorianDataSample(long time, double min, double mean, double max, double last)
        {
            super(time);
            throw HistoricalData.__isAStub;
        }

        public SummarizedHistorianDataSample(long time, double min, double mean, double max, double last, boolean debug)
        {
            super(time);
            throw HistoricalData.__isAStub;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public double getLast()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean hasSummaryInfo()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isRecordQueueEntryCloned()
        {
            throw HistoricalData.__isAStub;
        }

        public double getMax()
        {
            throw HistoricalData.__isAStub;
        }

        public double getMin()
        {
            throw HistoricalData.__isAStub;
        }

        public double getMean()
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class AlarmHistorianDataSample extends EventHistorianDataSample implements AlarmConstants, AlarmEventInterface
    {
        /**
         * Holds exactly one char, the state, set from the first char of the entry text.
         */
        public final char[] alarmStateChars;
        // stand-in: the fields of strCodeWithSep
        private final String[] fields;

        public AlarmHistorianDataSample(String tagId_, long time, char alarmStateChars_, String strCodeWithSep) throws ParseException
        {
            super(time, tagId_);
            // stand-in: strCodeWithSep is "<eventId>|<group>|<priority>|<message>|<user>|<host>|<type>|<comment>"
            alarmStateChars = new char[] {alarmStateChars_};
            // The limit 8 keeps any further '|' inside the last field: "ev1|G|3|High|u|h|HI|a|b"
            // has comment "a|b". String.valueOf turns null into "null", which then fails the
            // length check.
            fields = String.valueOf(strCodeWithSep).split("\\|", 8);
            // Rejects text with fewer than eight fields, a state char outside ALARM_STATE_CHARS,
            // or a priority field that is not an optional minus sign followed by digits.
            if (fields.length < 8 || ALARM_STATE_CHARS.indexOf(alarmStateChars_) < 0 || !fields[2].matches("-?\\d+"))
                throw new ParseException("not an alarm event: " + strCodeWithSep, 0);
        }

        public boolean equals(String value, long time, String description)
        {
            throw HistoricalData.__isAStub;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public String getMessage()
        {
            return fields[3];
        }

        public int getPriority()
        {
            return Integer.parseInt(fields[2]);
        }

        public String getComment()
        {
            return fields[7];
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isToAck()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isActive()
        {
            throw HistoricalData.__isAStub;
        }

        public AlarmGroup.Alarm getAlarm()
        {
            throw HistoricalData.__isAStub;
        }

        public String getStateString()
        {
            // For example state char 'U' is at index 1 and gives "unacknowledged".
            return ALARM_STATE_NAMES[getAlarmState()];
        }

        public String getUserName()
        {
            return fields[4];
        }

        public String getHostame()
        {
            return fields[5];
        }

        public String getUserComment()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isSignalOn()
        {
            throw HistoricalData.__isAStub;
        }

        public long getEventTime()
        {
            return time;
        }

        public byte getAlarmState()
        {
            // The constructor only accepts chars found in ALARM_STATE_CHARS, so the index is
            // between 0 and 5.
            return (byte) ALARM_STATE_CHARS.indexOf(alarmStateChars[0]);
        }

        public boolean isSignalOff()
        {
            throw HistoricalData.__isAStub;
        }

        public String getGroupName()
        {
            return fields[1];
        }

        public String getEventId()
        {
            return fields[0];
        }
    }

    public static class SecurityHistorianDataSample extends EventHistorianDataSample
    {
        public final GSecurity.HistoricalLogRecord secLogRecord;

        public SecurityHistorianDataSample(long time_, String tagId, String value)
        {
            super(time_, tagId);
            // stand-in: value is "<eventId>|<state>|<group>|<priority>|<user>|<host>|<message>"
            String[] f = String.valueOf(value).split("\\|", 7);
            // Throws IllegalArgumentException, the type securityOf catches, for text with fewer
            // than seven fields or a priority field that is not an optional minus sign followed by
            // digits.
            if (f.length < 7 || !f[3].matches("-?\\d+")) throw new IllegalArgumentException("not a security event: " + value);
            // Passes the time and message field 6 first, then fields 0 and 1, the parsed priority,
            // fields 4 and 5, and group field 2 last.
            secLogRecord = new GSecurity.HistoricalLogRecord(time_, f[6], f[0], f[1], Integer.parseInt(f[3]), f[4], f[5],
                f[2]);
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public String getMessage()
        {
            return secLogRecord.message;
        }

        public int getPriority()
        {
            return secLogRecord.priority;
        }

        public String getComment()
        {
            // The security layout has no comment field, so the events table shows null in its
            // Comment column for these rows.
            return null;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public String getStateString()
        {
            return secLogRecord.state;
        }

        public String getUserName()
        {
            return secLogRecord.userName;
        }

        public String getHostame()
        {
            return secLogRecord.hostname;
        }

        public String getGroupName()
        {
            return secLogRecord.group;
        }

        public String getEventId()
        {
            return secLogRecord.eventId;
        }
    }

    public static abstract class EventHistorianDataSample extends AbstractHistorianDataSample
    {
        protected final String tagId;

        public EventHistorianDataSample(long time_, String tagId_)
        {
            super(time_);
            tagId = tagId_;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public boolean equals(String value, long time, String description)
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public abstract String getMessage();
        public abstract int getPriority();
        public abstract String getComment();

        public static SecurityHistorianDataSample _decodeSecurityHistorianDataSample(String tag, long time, String value) throws IllegalArgumentException
        {
            // Only the exact id is accepted, which keeps tag ids and alarm ids out.
            if (!SECURITY_EVENTS_ID.equals(tag)) throw new IllegalArgumentException("not a security event id: " + tag);
            return new SecurityHistorianDataSample(time, tag, value);
        }

        public abstract String getStateString();
        public abstract String getUserName();
        public abstract String getHostame();
        public abstract String getGroupName();
        public abstract String getEventId();

        public boolean canFollow(AbstractHistorianDataSample prev)
        {
            throw HistoricalData.__isAStub;
        }

        public static EventHistorianDataSample decodeEventHistorianDataSample(String tag, long time, String value) throws IllegalArgumentException
        {
            // The security id goes to the security decoder; every other id is tried as an alarm,
            // which throws for ids without ALARM_EVENTS_ID_PREFIX.
            if (SECURITY_EVENTS_ID.equals(tag)) return _decodeSecurityHistorianDataSample(tag, time, value);
            return decodeAlarmHistorianDataSample(tag, time, value);
        }

        public static AlarmHistorianDataSample decodeAlarmHistorianDataSample(String tag, long time, String value) throws IllegalArgumentException
        {
            // An empty value is rejected here because charAt(0) below needs a first char.
            if (!tag.startsWith(ALARM_EVENTS_ID_PREFIX) || value == null || value.isEmpty())
                throw new IllegalArgumentException("not an alarm event: " + tag);
            try
            {
                // Splits the entry into the tag without the prefix, the state char and the
                // remaining fields: id "#alarm:Pump1" with value "Uev3|G|1|Trip|||HI|" gives tag
                // "Pump1", state 'U' and eight fields, the empty ones included.
                return new AlarmHistorianDataSample(tag.substring(ALARM_EVENTS_ID_PREFIX.length()), time, value.charAt(0), value.substring(1));
            }
            catch (ParseException e)
            {
                // The checked ParseException becomes IllegalArgumentException so that all decoders
                // fail with one unchecked type.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    public abstract static class AbstractHistorianDataSample
    {
        public final long time;

        public AbstractHistorianDataSample(long time_)
        {
            time = time_;
        }

        public boolean equals(Object obj)
        {
            throw HistoricalData.__isAStub;
        }

        public boolean equals(String value, long time, String description)
        {
            throw HistoricalData.__isAStub;
        }

        public int hashCode()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isSpecialMark()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean hasSummaryInfo()
        {
            throw HistoricalData.__isAStub;
        }

        abstract public boolean canFollow(AbstractHistorianDataSample prev);

        public boolean isRecordQueueEntryCloned()
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistoricalDataSet
    {
        // stand-in: the ids, the slot width, the range covered and each id's samples
        private final String[] device;
        private final long msDelta;
        private long startTime, endTime;
        private final Map<String, SampleList> lists = new LinkedHashMap<>();

        public HistoricalDataSet(String[] device, long fromTime, long toTime, long msDelta)
        {
            // The clone keeps the columns and matchTagId independent of later changes to the
            // caller's array.
            this.device = device.clone();
            this.msDelta = msDelta;
            startTime = fromTime;
            endTime = toTime;
            // Samples are read once, here; entries recorded later inside this range are not seen,
            // and only addTimeInterval reads more, outside the range already covered. A repeated
            // id keeps one list, replaced by the last read.
            for (String id : device) lists.put(id, new SampleList(samples(id, fromTime, toTime)));
        }

        /** stand-in: one id's samples in time order */
        private static class SampleList implements HistorianDataList
        {
            private final List<AbstractHistorianDataSample> samples;
            private HistorianDataListener listener;

            SampleList(List<AbstractHistorianDataSample> samples)
            {
                // CopyOnWriteArrayList lets the table and DataTableModel read without locks while
                // addTimeInterval inserts; each insert copies the backing array.
                this.samples = new CopyOnWriteArrayList<>(samples);
            }

            /** adds s at index and tells the listener, as added before or after the samples listed so far */
            void add(int index, AbstractHistorianDataSample s, boolean before)
            {
                // The listener is told after the insert, with the new sample's index, once for
                // each sample added.
                samples.add(index, s);
                HistorianDataListener l = listener;
                if (l != null && before) l.historicalSampleAddedBefore(index);
                if (l != null && !before) l.historicalSampleAddedAfter(index);
            }

            public void setHistorianDataListener(HistorianDataListener hdl)
            {
                listener = hdl;
            }

            /** the index of the first sample at or after t; size() when there is none */
            public int getIndexForTime(long t)
            {
                // Binary search, which needs the samples in time order. For times [10, 20, 20,
                // 30]: t = 20 gives 1, and t = 35 gives 4, the size. The unsigned shift keeps the
                // midpoint from overflowing.
                int lo = 0, hi = samples.size();
                while (lo < hi)
                {
                    int mid = (lo + hi) >>> 1;
                    if (samples.get(mid).time < t) lo = mid + 1;
                    else hi = mid;
                }
                return lo;
            }

            public AbstractHistorianDataSample getSample(int index) throws IndexOutOfBoundsException
            {
                return samples.get(index);
            }

            public int size()
            {
                return samples.size();
            }

            public Iterator iterator(long from0)
            {
                // Filters the whole list rather than starting at getIndexForTime, and iterates
                // over a snapshot, so samples added later are not included.
                return samples.stream().filter(s -> s.time >= from0).iterator();
            }
        }

        public HistoricalDataSet(String[] device, long fromTime, long toTime, long msDelta, HistorianDataListener histDataListener, String requester)
        {
            throw HistoricalData.__isAStub;
        }

        protected void finalize() throws Throwable
        {
            throw HistoricalData.__isAStub;
        }

        public String toString()
        {
            throw HistoricalData.__isAStub;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public synchronized HistorianDataList getHistorianDataList(String tagId)
        {
            // Null for an id that was not requested when the set was built.
            return lists.get(tagId);
        }

        public long getMinSampleDistance()
        {
            throw HistoricalData.__isAStub;
        }

        public long getMaxNumberOfSample()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean hasMoreData()
        {
            throw HistoricalData.__isAStub;
        }

        public Map getStatistics(String tagId, long from, long to)
        {
            throw HistoricalData.__isAStub;
        }

        public int getDataSize(int index)
        {
            throw HistoricalData.__isAStub;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public void addTimeInterval(long from, long to) throws HistDataException
        {
            // stand-in: adds the samples of the widened range; the samples listed so far stay
            for (Map.Entry<String, SampleList> e : lists.entrySet())
            {
                SampleList l = e.getValue();
                // Locks the list so that two widenings of the same set do not interleave their
                // inserts into one list.
                synchronized (l)
                {
                    // Reads up to startTime - 1 so a sample at startTime, already listed, is not
                    // read twice: with startTime 1000 and from 500 it reads 500..999.
                    List<AbstractHistorianDataSample> before = from < startTime ? samples(e.getKey(), from, startTime - 1) : List.of();
                    // Inserting at 0, 1, 2, ... in order keeps the earlier samples ahead of the
                    // existing ones and in time order; each insert reports as added before.
                    for (int i = 0; i < before.size(); i++) l.add(i, before.get(i), true);
                    // Reads from endTime + 1 for the same reason and appends at the end, reported
                    // as added after.
                    if (to > endTime) for (AbstractHistorianDataSample s : samples(e.getKey(), endTime + 1, to)) l.add(l.size(), s, false);
                }
            }
            // The range only grows: a call inside the current range changes nothing.
            startTime = Math.min(startTime, from);
            endTime = Math.max(endTime, to);
        }

        public synchronized Iterator getDataIterator(String tagId, long from) throws HistDataNotFound
        {
            throw HistoricalData.__isAStub;
        }

        public boolean matchTagId(String[] device)
        {
            // Compares ids in order, so ["a", "b"] and ["b", "a"] do not match.
            return Arrays.equals(this.device, device);
        }

        /**
         * An inner (non-static) class, so an instance needs an enclosing HistoricalDataSet.
         */
        public class DataTableModel extends AbstractTableModel
        {
            // stand-in: the time of each row, and the value of each row and id
            private final long[] times;
            private final double[][] values;

            public DataTableModel(long from, long to, int[] dataType)
            {
                // stand-in: a row per slot of msDelta from 'from' up to 'to' or, with msDelta 0, per
                // distinct sample time; a value is the mean, min or max of the slot's samples
                TreeSet<Long> slots = new TreeSet<>();
                // With from 0, to 250 and msDelta 100 the rows start at 0, 100 and 200.
                if (msDelta > 0) for (long t = from; t <= to; t += msDelta) slots.add(t);
                else for (SampleList l : lists.values())
                    for (AbstractHistorianDataSample s : l.samples) if (s.time >= from && s.time <= to) slots.add(s.time);
                times = slots.stream().mapToLong(Long::longValue).toArray();
                values = new double[times.length][device.length];
                for (int i = 0; i < device.length; i++)
                {
                    HistorianDataList l = lists.get(device[i]);
                    // A missing or null dataType entry gives the mean for that column.
                    int type = dataType != null && i < dataType.length ? dataType[i] : LogDataType.MEAN_ONLY;
                    for (int row = 0; row < times.length; row++)
                    {
                        // A row covers its start up to the next row's start; the last row runs to
                        // 'to' inclusive, so with rows at 0, 100 and 200 and 'to' 250 it covers
                        // 200..250.
                        long end = row + 1 < times.length ? times[row + 1] : to + 1;
                        DoubleSummaryStatistics st = new DoubleSummaryStatistics();
                        // Starts at the first sample at or after the row's start instead of
                        // scanning from the beginning; every requested id has a list, so l is not
                        // null.
                        for (int k = l.getIndexForTime(times[row]); k < l.size() && l.getSample(k).time < end; k++)
                        {
                            // Event samples are not numeric and are skipped, so a column requested
                            // by a filter id holds NaN in every row.
                            if (!(l.getSample(k) instanceof NumericDataSample)) continue;
                            NumericDataSample s = (NumericDataSample) l.getSample(k);
                            // Picks each sample's minimum, maximum or mean by type, then
                            // aggregates them the same way below: samples "4" and "6" in one row
                            // give a mean of 5.0.
                            st.accept(type == LogDataType.MIN_ONLY ? s.getMin() : type == LogDataType.MAX_ONLY ? s.getMax() : s.getMean());
                        }
                        // A row without numeric samples gives NaN. A sample whose text is not a
                        // number contributes NaN, which makes the row's average, minimum or
                        // maximum NaN.
                        values[row][i] = st.getCount() == 0 ? Double.NaN
                            : type == LogDataType.MIN_ONLY ? st.getMin() : type == LogDataType.MAX_ONLY ? st.getMax() : st.getAverage();
                    }
                }
            }

            public double getValue(int row, int column)
            {
                return values[row][column];
            }

            public int getColumnCount()
            {
                // One more column than ids, for the time column at index 0.
                return device.length + 1;
            }

            public Object getValueAt(int rowIndex, int columnIndex)
            {
                // Column 0 is the row's time as a boxed long; column c shows id c - 1.
                return columnIndex == 0 ? (Object) times[rowIndex] : (Object) values[rowIndex][columnIndex - 1];
            }

            public long getTime(int rowIndex)
            {
                return times[rowIndex];
            }

            public UM getUM(int columnIndex)
            {
                try
                {
                    // The unit comes from the tag looked up by the column's id; the time column
                    // and a lookup that throws JException give null.
                    return columnIndex == 0 ? null : JavaCodeBase.getTag(device[columnIndex - 1]).getUM();
                }
                catch (JSupInterface.JException e)
                {
                    return null;
                }
            }

            public int getRowCount()
            {
                return times.length;
            }

            public String getColumnName(int columnIndex)
            {
                return columnIndex == 0 ? "Time" : device[columnIndex - 1];
            }

            public long timeFromIndex(int rowIndex)
            {
                return times[rowIndex];
            }

            public int indexFromTime(long tm)
            {
                throw HistoricalData.__isAStub;
            }
        }
    }

    /**
    * Table Model for displaying historical events on JTables
    */
    public static class HistorianEventsRequesterBase extends AFAbstractTableModel implements HistorianDataListener
    {
        public static final boolean debug = false;
        protected long fromTime;
        protected long toTime;
        protected HistorianDataList hdl;

        public HistorianEventsRequesterBase()
        {
            // stand-in: a row per event sample
            super(new Class[] {Date.class, String.class, Integer.class, String.class, String.class, String.class, String.class, String.class},
                new String[] {"Time", "State", "Priority", "Group", "Message", "User", "Host", "Comment"});
        }

        protected static void log(String s)
        {
            throw HistoricalData.__isAStub;
        }

        protected static void debug(String s)
        {
            // Logs at FINE through Main.log.
            Main.log(Level.FINE, s);
        }

        public Object getValueAt(int row, int column)
        {
            // stand-in: column -1 is the row's EventHistorianDataSample
            EventHistorianDataSample s = (EventHistorianDataSample) hdl.getSample(row);
            switch (column)
            {
                // Column -1 lies outside the table's columns and hands the whole event sample to
                // callers that need more than one column.
                case -1: return s;
                case 0: return new Date(s.time);
                case 1: return s.getStateString();
                case 2: return s.getPriority();
                case 3: return s.getGroupName();
                case 4: return s.getMessage();
                case 5: return s.getUserName();
                case 6: return s.getHostame();
                // Column 7, and any other column number, shows the comment.
                default: return s.getComment();
            }
        }

        public void linkTo(HistorianDataList hdl_)
        {
            // Detaches this model from the old list so that list's inserts no longer reach this
            // table.
            if (hdl != null) hdl.setHistorianDataListener(null);
            hdl = hdl_;
            // hdl_ must not be null: it is dereferenced here after hdl has already been replaced.
            hdl_.setHistorianDataListener(this);
            // Tells the table that all rows changed, since the new list may differ in size and
            // content.
            fireTableDataChanged();
        }

        public synchronized void historicalSampleAddedAfter(int indexAdded)
        {
            // Each notification covers one row, matching SampleList.add, which reports one sample
            // per call.
            fireTableRowsInserted(indexAdded, indexAdded);
        }

        public synchronized void historicalSampleRemovedAfter(int indexRemoved)
        {
            fireTableRowsDeleted(indexRemoved, indexRemoved);
        }

        public synchronized void historicalSampleRemovedBefore(int indexRemoved)
        {
            fireTableRowsDeleted(indexRemoved, indexRemoved);
        }

        public synchronized void historicalSampleAddedBefore(int indexAdded)
        {
            fireTableRowsInserted(indexAdded, indexAdded);
        }

        public synchronized int getRowCount()
        {
            // No rows until linkTo has supplied a list.
            return hdl == null ? 0 : hdl.size();
        }

        public boolean setTimeRange(long from, long to)
        {
            // Only stores the range; the return value tells whether it differs, so (0, 100) set
            // twice returns false the second time.
            boolean changed = from != fromTime || to != toTime;
            fromTime = from;
            toTime = to;
            return changed;
        }

        public synchronized void historicalDataSwitched(HistorianDataList hdl_)
        {
            throw HistoricalData.__isAStub;
        }

        public void setTableColumnWidth(JTable tableAr)
        {
            throw HistoricalData.__isAStub;
        }

        protected String clearHostnameField(String fullname)
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static interface AlarmConstants extends AlarmStateConstants
    {
        /**
         * The same chars in the same order as ALARM_STATE_CHARS, so a sample whose char is
         * ALARM_STATE_ACK_CH has getAlarmState 2.
         */
        char ALARM_STATE_NORMAL_CH = '0';
        char ALARM_STATE_UNACK_CH = 'U';
        char ALARM_STATE_ACK_CH = 'A';
        char ALARM_STATE_ACTIVE_CH = '1';
        char ALARM_SIGNAL_ON_CH = 'S';
        char ALARM_SIGNAL_OFF_CH = 'N';
    }

    /**
     * SampleList calls the add methods once per inserted sample, passing the sample's index after
     * the insert.
     */
    public static interface HistorianDataListener
    {
        void historicalDataSwitched(HistorianDataList hdl);
        void historicalSampleAddedAfter(int indexAdded);
        void historicalSampleRemovedAfter(int indexRemoved);
        void historicalSampleRemovedBefore(int indexRemoved);
        void historicalSampleAddedBefore(int indexAdded);
    }

    public static interface HistoricalDataSetProvider
    {
        HistoricalDataSet getHistoricalDataSet();
    }

    /**
     * DataTableModel reads these per sample; a raw HistorianDataSample returns its single value
     * from all three.
     */
    public static interface NumericDataSample
    {
        double getMax();
        double getMin();
        double getMean();
    }

    public static interface LogDataCriteria
    {
        int getLogDataType();

        Integer getLogDataMaxRate();
    }

    public static interface HistorianDataList
    {
        void setHistorianDataListener(HistorianDataListener hdl);

        /**
         * Returns the index of the first sample at or after t, or size() when there is none; the
         * samples must be in time order.
         */
        int getIndexForTime(long t);

        AbstractHistorianDataSample getSample(int index) throws IndexOutOfBoundsException;

        int size();

        Iterator iterator(long from0);
    }
}
