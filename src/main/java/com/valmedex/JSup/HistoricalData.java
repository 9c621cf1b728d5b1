package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.automation.alarms.AlarmEventInterface;
import com.valmedex.automation.alarms.AlarmStateConstants;
import com.valmedex.pub.AFAbstractTableModel;
import com.valmedex.pub.UM;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
* Interface to the Historical database
*/

public class HistoricalData
{
    // thrown by every member: this class only exposes the API
    private static final Error __isAStub = new Error("this is a stub class");

    /**
     * A compile-time constant, so any code guarded by it is dropped at compile time while it stays
     * false.
     */
    public static final boolean debug = false;

    /**
     * Three attempts in all; raising it lengthens how long a failing record can block the caller.
     */
    public static final int MAX_RECORD_RETRY = 3;
    /**
     * 86400000 ms is 24 hours (24 * 60 * 60 * 1000), so each archive spans one day of samples.
     */
    public static final long ARCHIVE_TIME_LENGTH_MS = 86400000L;
    /**
     * 3600000 ms is one hour (60 * 60 * 1000); keep it below ARCHIVE_TIME_LENGTH_MS, or an unused
     * archive could outlive the span it covers.
     */
    public static final long MAX_ARCHIVE_UNUSED_TIME_MS = 3600000L;
    public static String useTagDescAsDefaultTrend_PROPERTY;

    /**
     * Throws the shared Error, so no instance can exist; callers use the static members only.
     */
    public HistoricalData()
    {
        // One shared Error instance is thrown everywhere, so its stack trace points to class
        // loading, not to the failing call.
        throw __isAStub;
    }

    /**
     * Synchronized on the class, so init and dispose never run at the same time.
     */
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

    public static HistoricalDataSet getHistorianDataFor(String[] device, long fromTime, long toTime, long msDelta)
    {
        throw __isAStub;
    }

    /**
     * The listener and requester variant; without them the four-argument overload above applies.
     */
    public static HistoricalDataSet getHistorianDataFor(String[] device, long fromTime, long toTime, long msDelta, HistorianDataListener histDataListener, String requester)
    {
        throw __isAStub;
    }

    /**
     * The tag and criteria travel with the value so the record can follow the tag's log rules.
     */
    public static void recordHistoricalValue(long tm, String tagId, Object levelParam, Tag tag, LogDataCriteria ldc)
    {
        throw __isAStub;
    }

    public static String getAlarmStatistics(long fromTime, long toTime, String requester, String[] alarmGroups) throws IOException
    {
        throw __isAStub;
    }

    public static void recordHistoricalValueFromClientAlso(long tm, String tagId, String value)
    {
        throw __isAStub;
    }

    /**
     * Shares the class lock with init, so a dispose can't interleave with a setup in progress.
     */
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

    /**
     * Static helpers that build and combine event filters; the constructor throws, so it is never
     * instantiated.
     */
    public static class HistEventFilterUtility implements JSupInterface
    {
        public HistEventFilterUtility()
        {
            throw HistoricalData.__isAStub;
        }

        public static JSupInterface.HistEventFilter decodeFilter(String encoded)
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * Takes two filters and yields one; makeFilter does the same for any number of them.
         */
        public static JSupInterface.HistEventFilter composeFilter(JSupInterface.HistEventFilter first, JSupInterface.HistEventFilter second)
        {
            throw HistoricalData.__isAStub;
        }

        public static JSupInterface.HistEventFilter makeFilter(JSupInterface.HistEventFilter[] filters)
        {
            throw HistoricalData.__isAStub;
        }

        public static class SecurityEvents
        {
            public SecurityEvents()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnMessageText(String text)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter makeSecurityFilter(JSupInterface.HistEventFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnHostname(String hostname)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnUsername(String username)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnState(String state)
            {
                throw HistoricalData.__isAStub;
            }

            /**
             * inAccord and sAccord are passed through unchanged to the group rules below.
             */
            public static JSupInterface.HistEventFilter.Rule ruleOnGroupMix(Object[] groups, boolean inAccord, boolean sAccord)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnPriority(int priority)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnGroup(JSupInterface.SecurityGroupRef[] groups, boolean inAccord, boolean sAccord)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnAlarmGroup(JSupInterface.AlarmGroupRef[] alarmGroups, boolean inAccord, boolean sAccord)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnEventId(String eventId)
            {
                throw HistoricalData.__isAStub;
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
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnDescription(String s)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnUsername(String s)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnTagId(String[] tagIds)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter makeAlarmFilter(JSupInterface.HistEventFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnNormal()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnSignal()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnPriority(int np)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnGroup(JSupInterface.AlarmGroupRef[] alarmGroups, boolean inAccord, boolean sAccord)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnActive()
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnTag(JSupInterface.TagRef[] tags)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnType(String type, boolean inAccord)
            {
                throw HistoricalData.__isAStub;
            }

            public static JSupInterface.HistEventFilter.Rule ruleOnComment(String s)
            {
                throw HistoricalData.__isAStub;
            }
        }
    }

    /**
     * A subtype of HistDataException, so a catch of the base type also receives it.
     */
    public static class HistDataMinorException extends HistDataException
    {
        public HistDataMinorException(String message)
        {
            throw HistoricalData.__isAStub;
        }
    }

    /**
     * Also a HistDataException; getDataIterator declares it for a tag with no data.
     */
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
            // With (null, null, false, false), suppression is disabled and the stack trace is not
            // writable, so these exceptions carry no trace.
            super((String) null, (Throwable) null, false, false);
            throw HistoricalData.__isAStub;
        }

        public HistDataException(String message)
        {
            // The message argument is not passed to super; the message goes in as null.
            super((String) null, (Throwable) null, false, false);
            throw HistoricalData.__isAStub;
        }
    }

    /**
     * LogDataType Constants
     */
    public static interface LogDataType
    {
        /**
         * The arrays are null here; any index into them throws NullPointerException.
         */
        static final String[] TYPE_StringAr = null;
        static final String[] TYPE_shortStringAr = null;
        static final int[] TYPE_IntAr = null;

        static final String[] TYPEw0_StringAr = null;
        static final int[] TYPEw0_IntAr = null;

        /**
         * ALL is 3, one past MIN_ONLY and MAX_ONLY; keep MEAN_ONLY to MAX_ONLY at 0..2 if code
         * indexes by these values.
         */
        static final int ALL = 3;
        static final int MEAN_ONLY = 0;
        static final int MIN_ONLY = 1;
        static final int MAX_ONLY = 2;

        /**
         * -1 sits outside 0..3, so it can't be confused with a real type.
         */
        static final int NOT_SPECIFIED = -1;
    }

    public static class HistoricalDataEntry
    {
        /**
         * Negative markers keep the start and stop entries apart from any real index of 0 or
         * above: -2 means started.
         */
        public static final short HISTORICAL_START_INDEX = -2;
        /**
         * -3 means stopped; it must stay distinct from HISTORICAL_START_INDEX.
         */
        public static final short HISTORICAL_STOP_INDEX = -3;
        public final long time = 0L;
        public final String tagId = null;
        public final String value = null;

        public HistoricalDataEntry(long time_, String tagId_, String value_)
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * Reads an entry back from a stream; the arrays are shared lookup tables supplied by the
         * caller.
         */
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

        /**
         * version0 selects the stream layout, so reader and writer must agree on it.
         */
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

        /**
         * Holds a list of Rule objects and is built from an encoded string, a Vector or an array.
         */
        public static class AlarmFilter extends JSupInterface.HistEventFilter
        {
            /**
             * Declares IllegalArgumentException for an encoded string it can't decode.
             */
            public AlarmFilter(String encoded) throws IllegalArgumentException
            {
                throw HistoricalData.__isAStub;
            }

            public AlarmFilter(Vector rules)
            {
                throw HistoricalData.__isAStub;
            }

            public AlarmFilter(AlarmFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public String toString()
            {
                throw HistoricalData.__isAStub;
            }

            public boolean match(HistoricalDataEntry eval)
            {
                throw HistoricalData.__isAStub;
            }

            public String getDescription()
            {
                throw HistoricalData.__isAStub;
            }

            public boolean getIncludeSignalEntries()
            {
                throw HistoricalData.__isAStub;
            }

            public void setIncludeSignalEntries(boolean include)
            {
                throw HistoricalData.__isAStub;
            }

            public static class Description extends TextSearchBase
            {
                public Description(String description)
                {
                    // The super call must come first in Java; the arguments it passes here are
                    // placeholders, since the constructor then throws.
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Comment extends TextSearchBase
            {
                public Comment(String comment)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Username extends TextSearchBase
            {
                public Username(String username)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(HistoricalDataEntry startEntry)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            /**
             * Subclasses supply only the text to search; matchAlarmEvent is final so all text
             * rules match the same way.
             */
            public abstract static class TextSearchBase extends AlarmFilter.Rule
            {
                public TextSearchBase(String text, char mode, String method)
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

                public final boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }

                protected abstract String getTextToMatch(HistoricalDataEntry startEntry);
            }

            public static class AlarmType extends AlarmFilter.Rule
            {
                public AlarmType(String type, boolean accord)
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

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class TagRule extends AlarmFilter.Rule
            {
                public TagRule(String[] tags)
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

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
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

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            /**
             * Normal, Acknowledge and Active each pass a state char to StateRule; see the chars in
             * AlarmConstants.
             */
            public static class Normal extends StateRule
            {
                public Normal()
                {
                    super('\0');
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
            }

            public static class Acknowledge extends StateRule
            {
                public Acknowledge()
                {
                    super('\0');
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
            }

            public static class Active extends StateRule
            {
                public Active()
                {
                    super('\0');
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
            }

            /**
            * Abstract implementation of alarm state filter.
            */
            public abstract static class StateRule extends AlarmFilter.Rule implements AlarmConstants
            {
                /**
                 * Protected, so only subclasses choose the state char.
                 */
                protected StateRule(char state)
                {
                    throw HistoricalData.__isAStub;
                }

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Priority extends AlarmFilter.Rule
            {
                /**
                 * The parameter name suggests a greater-or-equal test on priority.
                 */
                public Priority(int greater_equal_than)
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

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Group extends AlarmFilter.Rule
            {
                public Group(short[] groups, boolean inAccord, boolean sAccord)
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

                public boolean matchAlarmEvent(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            /**
             * match is final and hands off to matchAlarmEvent, so subclasses can't skip the shared
             * step.
             */
            public abstract static class Rule implements JSupInterface.HistEventFilter.Rule
            {
                public Rule()
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                public final boolean match(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }

                protected abstract boolean matchAlarmEvent(HistoricalDataEntry eval);
            }
        }

        public static class SecurityEventFilter extends JSupInterface.HistEventFilter
        {
            public SecurityEventFilter(Vector rules)
            {
                throw HistoricalData.__isAStub;
            }

            public SecurityEventFilter(SecurityEventFilter.Rule[] rules)
            {
                throw HistoricalData.__isAStub;
            }

            public String toString()
            {
                throw HistoricalData.__isAStub;
            }

            public boolean match(HistoricalDataEntry eval)
            {
                throw HistoricalData.__isAStub;
            }

            public String getDescription()
            {
                throw HistoricalData.__isAStub;
            }

            public static class State extends TextSearchBase
            {
                public State(String state)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class EventId extends TextSearchBase
            {
                public EventId(String eventIdP)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class MessageText extends TextSearchBase
            {
                public MessageText(String text)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Hostname extends TextSearchBase
            {
                public Hostname(String hostname)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Username extends TextSearchBase
            {
                public Username(String username)
                {
                    super((String) null, '\0', (String) null);
                    throw HistoricalData.__isAStub;
                }

                protected String getTextToMatch(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }
            }

            /**
             * Same layout as the alarm TextSearchBase, but it matches against a security log
             * record.
             */
            public abstract static class TextSearchBase extends SecurityEventFilter.Rule
            {
                public TextSearchBase(String text, char mode, String method)
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                protected final boolean match(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }

                public String getDescription()
                {
                    throw HistoricalData.__isAStub;
                }

                protected abstract String getTextToMatch(GSecurity.HistoricalLogRecord record);
            }

            public static class Priority extends SecurityEventFilter.Rule
            {
                public Priority(int greater_equal_than)
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                protected boolean match(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }

                public String getDescription()
                {
                    throw HistoricalData.__isAStub;
                }
            }

            public static class Group extends SecurityEventFilter.Rule
            {
                public Group(short[] groups, boolean inAccord, boolean sAccord)
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                protected boolean match(GSecurity.HistoricalLogRecord record)
                {
                    throw HistoricalData.__isAStub;
                }

                public String getDescription()
                {
                    throw HistoricalData.__isAStub;
                }
            }

            /**
             * The final match(HistoricalDataEntry) hands off to the overload that takes a security
             * record.
             */
            public abstract static class Rule implements JSupInterface.HistEventFilter.Rule
            {
                public Rule()
                {
                    throw HistoricalData.__isAStub;
                }

                public String toString()
                {
                    throw HistoricalData.__isAStub;
                }

                public final boolean match(HistoricalDataEntry eval)
                {
                    throw HistoricalData.__isAStub;
                }

                protected abstract boolean match(GSecurity.HistoricalLogRecord record);
            }
        }
    }

    /**
     * A special mark sample; canFollow decides which sample it may come after.
     */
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
        /**
         * bad_ marks a stop that is reported through isBad.
         */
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
        /**
         * A static field, so all bad-quality samples share the same value.
         */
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
        public final String value = null;

        public HistorianDataSample(long time_, String value_)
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

    public static class SummarizedHistorianDataSample extends AbstractHistorianDataSample implements NumericDataSample
    {
        public final double min = 0.0;
        public final double mean = 0.0;
        public final double max = 0.0;
        public final double last = 0.0;

        /**
         * This constructor takes a single value, while the others take min, mean, max and last
         * separately.
         */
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

        /**
         * Overrides the base answer so a summary sample can report itself as a cloned queue entry.
         */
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
        public final char[] alarmStateChars = null;

        /**
         * Throws ParseException when strCodeWithSep can't be parsed.
         */
        public AlarmHistorianDataSample(String tagId_, long time, char alarmStateChars_, String strCodeWithSep) throws ParseException
        {
            super(time, tagId_);
            throw HistoricalData.__isAStub;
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
            throw HistoricalData.__isAStub;
        }

        public int getPriority()
        {
            throw HistoricalData.__isAStub;
        }

        public String getComment()
        {
            throw HistoricalData.__isAStub;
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
            throw HistoricalData.__isAStub;
        }

        public String getUserName()
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * The name is spelled getHostame, and the abstract declaration in EventHistorianDataSample
         * uses the same spelling; renaming one breaks the override.
         */
        public String getHostame()
        {
            throw HistoricalData.__isAStub;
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
            throw HistoricalData.__isAStub;
        }

        public byte getAlarmState()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean isSignalOff()
        {
            throw HistoricalData.__isAStub;
        }

        public String getGroupName()
        {
            throw HistoricalData.__isAStub;
        }

        public String getEventId()
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class SecurityHistorianDataSample extends EventHistorianDataSample
    {
        public final GSecurity.HistoricalLogRecord secLogRecord = null;

        public SecurityHistorianDataSample(long time_, String tagId, String value)
        {
            super(time_, tagId);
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
            throw HistoricalData.__isAStub;
        }

        public int getPriority()
        {
            throw HistoricalData.__isAStub;
        }

        public String getComment()
        {
            throw HistoricalData.__isAStub;
        }

        public void writeTo(DataOutput dout, short version0) throws IOException
        {
            throw HistoricalData.__isAStub;
        }

        public String getStateString()
        {
            throw HistoricalData.__isAStub;
        }

        public String getUserName()
        {
            throw HistoricalData.__isAStub;
        }

        public String getHostame()
        {
            throw HistoricalData.__isAStub;
        }

        public String getGroupName()
        {
            throw HistoricalData.__isAStub;
        }

        public String getEventId()
        {
            throw HistoricalData.__isAStub;
        }
    }

    /**
     * The base class for alarm and security events, which share the tag id and text accessors.
     */
    public static abstract class EventHistorianDataSample extends AbstractHistorianDataSample
    {
        protected final String tagId = null;

        public EventHistorianDataSample(long time_, String tagId_)
        {
            super(time_);
            throw HistoricalData.__isAStub;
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
            throw HistoricalData.__isAStub;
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

        /**
         * Throws IllegalArgumentException on a value it can't decode; the Alarm and Security
         * variants do the same.
         */
        public static EventHistorianDataSample decodeEventHistorianDataSample(String tag, long time, String value) throws IllegalArgumentException
        {
            throw HistoricalData.__isAStub;
        }

        public static AlarmHistorianDataSample decodeAlarmHistorianDataSample(String tag, long time, String value) throws IllegalArgumentException
        {
            throw HistoricalData.__isAStub;
        }
    }

    /**
     * The root of all sample kinds; time is the one field every kind carries.
     */
    public abstract static class AbstractHistorianDataSample
    {
        public final long time = 0L;

        public AbstractHistorianDataSample(long time_)
        {
            throw HistoricalData.__isAStub;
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

        /**
         * Each subclass states which previous sample it may follow, which lets a sequence be
         * checked for order.
         */
        abstract public boolean canFollow(AbstractHistorianDataSample prev);

        public boolean isRecordQueueEntryCloned()
        {
            throw HistoricalData.__isAStub;
        }
    }

    public static class HistoricalDataSet
    {
        public HistoricalDataSet(String[] device, long fromTime, long toTime, long msDelta)
        {
            throw HistoricalData.__isAStub;
        }

        public HistoricalDataSet(String[] device, long fromTime, long toTime, long msDelta, HistorianDataListener histDataListener, String requester)
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * finalize runs, if at all, at the garbage collector's timing; don't count on it to
         * release resources promptly.
         */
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
            throw HistoricalData.__isAStub;
        }

        /**
         * Synchronized with getDataIterator, so lookups on the same set run one at a time.
         */
        public synchronized HistorianDataList getHistorianDataList(String tagId)
        {
            throw HistoricalData.__isAStub;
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
            throw HistoricalData.__isAStub;
        }

        /**
         * Throws HistDataException if the interval can't be added.
         */
        public void addTimeInterval(long from, long to) throws HistDataException
        {
            throw HistoricalData.__isAStub;
        }

        public synchronized Iterator getDataIterator(String tagId, long from) throws HistDataNotFound
        {
            throw HistoricalData.__isAStub;
        }

        public boolean matchTagId(String[] device)
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * An inner (non-static) class, so an instance needs an enclosing HistoricalDataSet as well
         * as the h argument.
         */
        public class DataTableModel extends AbstractTableModel
        {
            public DataTableModel(HistoricalDataSet h, long from, long to, int[] dateFormatIndex)
            {
                throw HistoricalData.__isAStub;
            }

            public double getValue(int row, int column)
            {
                throw HistoricalData.__isAStub;
            }

            public int getColumnCount()
            {
                throw HistoricalData.__isAStub;
            }

            public Object getValueAt(int rowIndex, int columnIndex)
            {
                throw HistoricalData.__isAStub;
            }

            public long getTime(int rowIndex)
            {
                throw HistoricalData.__isAStub;
            }

            public UM getUM(int columnIndex)
            {
                throw HistoricalData.__isAStub;
            }

            public int getRowCount()
            {
                throw HistoricalData.__isAStub;
            }

            public String getColumnName(int columnIndex)
            {
                throw HistoricalData.__isAStub;
            }

            /**
             * timeFromIndex and indexFromTime map between rows and times.
             */
            public long timeFromIndex(int rowIndex)
            {
                throw HistoricalData.__isAStub;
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
            // The super call must come first; the arguments here are placeholders, since the
            // constructor then throws.
            super((Class[]) null, (String[]) null);
            throw HistoricalData.__isAStub;
        }

        protected static void log(String s)
        {
            throw HistoricalData.__isAStub;
        }

        protected static void debug(String s)
        {
            throw HistoricalData.__isAStub;
        }

        public Object getValueAt(int row, int column)
        {
            throw HistoricalData.__isAStub;
        }

        public void linkTo(HistorianDataList hdl_)
        {
            throw HistoricalData.__isAStub;
        }

        /**
         * The four sample callbacks and getRowCount are synchronized, so the row count can't
         * change while one of them runs.
         */
        public synchronized void historicalSampleAddedAfter(int indexAdded)
        {
            throw HistoricalData.__isAStub;
        }

        public synchronized void historicalSampleRemovedAfter(int indexRemoved)
        {
            throw HistoricalData.__isAStub;
        }

        public synchronized void historicalSampleRemovedBefore(int indexRemoved)
        {
            throw HistoricalData.__isAStub;
        }

        public synchronized void historicalSampleAddedBefore(int indexAdded)
        {
            throw HistoricalData.__isAStub;
        }

        public synchronized int getRowCount()
        {
            throw HistoricalData.__isAStub;
        }

        public boolean setTimeRange(long from, long to)
        {
            throw HistoricalData.__isAStub;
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
         * One char per state, each distinct: '0' normal, 'U' unacknowledged, 'A' acknowledged, '1'
         * active.
         */
        char ALARM_STATE_NORMAL_CH = '0';
        char ALARM_STATE_UNACK_CH = 'U';
        char ALARM_STATE_ACK_CH = 'A';
        char ALARM_STATE_ACTIVE_CH = '1';
        /**
         * 'S' and 'N' mark signal on and off; don't reuse them for a state.
         */
        char ALARM_SIGNAL_ON_CH = 'S';
        char ALARM_SIGNAL_OFF_CH = 'N';
    }

    public static interface HistorianDataListener
    {
        /**
         * Called when the whole list is replaced, as opposed to the single-index changes below.
         */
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

    public static interface NumericDataSample
    {
        double getMax();
        double getMin();
        double getMean();
    }

    public static interface LogDataCriteria
    {
        int getLogDataType();

        /**
         * Returns an Integer rather than an int, so the value can be null.
         */
        Integer getLogDataMaxRate();
    }

    public static interface HistorianDataList
    {
        void setHistorianDataListener(HistorianDataListener hdl);

        int getIndexForTime(long t);

        /**
         * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
         */
        AbstractHistorianDataSample getSample(int index) throws IndexOutOfBoundsException;

        int size();

        /**
         * Starts iterating at time from0 rather than at an index.
         */
        Iterator iterator(long from0);
    }
}
