/*
 * Accumulates per-alarm statistics over the window from startTime to endTime, in epoch
 * milliseconds, and renders them as an Italian HTML report. A subclass sets the window, then
 * collectStatistics runs exactly once. First the subclass feeds events in time order into
 * addAlarmEventInTimeOrder, which updates one AlarmTot per event id plus per-host and per-user
 * counters. Then closeAlarmEventCollection charges intervals still open at endTime, and
 * compileHits sums the totals and fills the descending ranked lists. The getters and
 * getItalianHTML only read those results, so they are meaningful only after collectStatistics.
 */
package com.valmedex.automation.alarms;

import com.valmedex.pub.SortedList;
import com.valmedex.pub.SortedListInterface;
import com.valmedex.pub.Tools;
import com.valmedex.util.Utility;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AlarmStatisticsBase {

    /**
     * Window bounds in milliseconds; endTime must be set before collectStatistics because
     * closeAlarmEventCollection and the mean and per-hour figures all use it.
     */
    protected long startTime, endTime;
    /**
     * Time from which an alarm seen for the first time is assumed to have been active, or its raw
     * signal on; read only when an id's first event arrives.
     */
    protected long lastSystemStartTime;
    private boolean alreadyRun = false;

    /**
     * Running totals for one alarm id. Durations are milliseconds summed over closed intervals,
     * each measured from lastStart or lastSgnlOn to the event or time that ends it.
     */
    public static class AlarmTot {

        final String id;
        final String description;
        int count;
        int ackCount;
        long totDuration,  // Total time in alarm
                totUnack;      // Total time unacknowledged;
        int totSgnlOn;  // Total number of times the signal came on (unfiltered/unmasked)
        /**
         * totMaskedSgnlDuration is the part of totSgnlDuration during which the signal stayed
         * masked, meaning no ACTIVE event for this id came between its SIGNAL_ON and its end.
         */
        long totSgnlDuration,  // Total time of signal (unfiltered/unmasked)
                totMaskedSgnlDuration;
        /**
         * Start of the currently open raw-signal interval; 0 means no signal is open, which is why
         * the close paths test it against 0.
         */
        transient long lastSgnlOn;
        transient boolean lastSgnlMasked;   // Tells if the signal is masked at last time
        int totMaskedSignals;         // Number of times the signal happened and it was masked
        /**
         * Time the current activation began: the ACTIVE event time, or lastSystemStartTime when
         * the id's first event is NORMAL, UNACK or ACK.
         */
        long lastStart;
        /**
         * Only values 0 to 3 (NORMAL to ACTIVE) are ever stored; it starts at NORMAL and
         * first-event seeding may set a synthetic prior state.
         */
        byte lastState;

        AlarmTot(String id, String description) {
            super();
            this.id = id;
            this.description = description;
        };
    };

    /**
     * Also resets lastSystemStartTime, so alarms first seen in a non-active state are charged from
     * the window start unless addSystemStartEVent later moves that time.
     */
    protected void setStartTime(long startTime) {
        this.startTime = startTime;
        lastSystemStartTime = startTime;
    }

    protected void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Collect the statistics for the assigned alarm events between the set start time and the end time
     * 
     * It automatically calls the following protected methods:
     *   - {@link #addAlarmEventsInTimeOrder()}
     *   - {@link #closeAlarmEventCollection()}
     *   - {@link #compileHits()}
     */
    public void collectStatistics() {
        // A second run would add every AlarmTot to the ranked lists again and double the summed
        // totals, so it is refused.
        if (alreadyRun)
            throw new Error("collectStatistics called twice");
        alreadyRun = true;
        addAlarmEventsInTimeOrder();
        closeAlarmEventCollection();
        compileHits();
    }
    
    /**
     * Call {@link #addAlarmEventInTimeOrder(com.valmedex.automation.alarms.AlarmEventInterface)} for each 
     * alarm event  in time order.
     */
    protected abstract void addAlarmEventsInTimeOrder();
    
    /**
     * One AlarmTot per event id, created on the id's first event and never removed.
     */
    private final Map<String, AlarmTot> alarmTotals = new HashMap<String, AlarmTot>();

    /**
     * Event counts per host name and per user name, filled only for events that carry a non-empty
     * host name.
     */
    private final Map<String, Integer> ackPerTerminal = new HashMap<String, Integer>(), ackPerUser = new HashMap<String, Integer>();
    
    /**
     * Each ranked list puts the largest value first, because every comparator subtracts o1's value
     * from o2's.
     */
    private final SortedListInterface<AlarmTot> countHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return o2.count - o1.count;
        }
    }, true);

    private final SortedListInterface<AlarmTot> durationHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return Long.signum(o2.totDuration - o1.totDuration);
        }
    }, true);

    private final SortedListInterface<AlarmTot> unackHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return Long.signum(o2.totUnack - o1.totUnack);
        }
    }, true);

    /**
     * Ranks host names by ackPerTerminal, read at compare time, so a name must already be in that
     * map when added; compileHits adds only keys taken from the map.
     */
    private final SortedListInterface<String> terminalAckHit = new SortedList<String>(new Comparator<String>() {
        public int compare(String terminal1, String terminal2) {
            return ackPerTerminal.get(terminal2) - ackPerTerminal.get(terminal1);
        }
    }, true);
    
    private final SortedListInterface<String> userAckHit = new SortedList<String>(new Comparator<String>() {
        public int compare(String user1, String user2) {
            return ackPerUser.get(user2) - ackPerUser.get(user1);
        }
    }, true);
    
    private final SortedListInterface<AlarmTot> totSgnlOnHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return o2.totSgnlOn - o1.totSgnlOn;
        }
    }, true);

    private final SortedListInterface<AlarmTot> totMaskedSignalsHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return o2.totMaskedSignals - o1.totMaskedSignals;
        }
    }, true);

    private final SortedListInterface<AlarmTot> signalDurationHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return Long.signum(o2.totSgnlDuration - o1.totSgnlDuration);
        }
    }, true);

    private final SortedListInterface<AlarmTot> maskedSignalDurationHit = new SortedList<AlarmTot>(new Comparator<AlarmTot>() {
        public int compare(AlarmTot o1, AlarmTot o2) {
            return Long.signum(o2.totMaskedSgnlDuration - o1.totMaskedSgnlDuration);
        }
    }, true);

    /**
     * Sums over all AlarmTot entries, filled once by compileHits.
     */
    private int totCounts;
    private long totDuration, totUnack;

    /**
     * Signal that the system has just started 
     * 
     * The start time is usually set at startup, but sometime at the time of startup the system doesn't 
     * start immediately reading and processing the alarms, delaying the actual alarm management for few 
     * seconds/minutes. In this case this method is used to set again the time (from the last time at 
     * which the alarms are really processed)
     * 
     * @param time the time from which the alarms are actually processed
     */
    protected void addSystemStartEVent(long time) {
        // Only alarms whose first event arrives after this call use the new time; alarms already
        // in alarmTotals keep their lastStart.
        lastSystemStartTime = time;
    }

    /**
     * Closes every open raw-signal interval at the given time the way a SIGNAL_OFF event would,
     * counting it as masked if no ACTIVE event cleared the mask; alarm duration and unacknowledged
     * time are not charged here.
     */
    protected void addSystemStopEVent(long time) {
        for (Map.Entry<String, AlarmTot> entry: alarmTotals.entrySet()) {
            AlarmTot aTot = entry.getValue();
            switch (aTot.lastState) {
                case AlarmStateConstants.ALARM_STATE_NORMAL:
                case AlarmStateConstants.ALARM_STATE_UNACK:
                case AlarmStateConstants.ALARM_SIGNAL_ON:
                case AlarmStateConstants.ALARM_STATE_ACTIVE:
                case AlarmStateConstants.ALARM_STATE_ACK:
                    if (aTot.lastSgnlOn != 0) {
                        aTot.totSgnlDuration += time - aTot.lastSgnlOn;
                        if (aTot.lastSgnlMasked) {
                            aTot.totMaskedSignals++;
                            aTot.totMaskedSgnlDuration += time - aTot.lastSgnlOn;
                            aTot.lastSgnlMasked = false;
                        }
                        aTot.lastSgnlOn = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Add a single alarm event in a time ordered stream of calls<br>
     * At each call {@link #addAlarmEventInTimeOrder(com.valmedex.automation.alarms.AlarmEventInterface) } the statistics
     * relative to th given alarm are updated to include the current state.
     * 
     * @param ae The alarm event to add to the statistics 
     */
    protected void addAlarmEventInTimeOrder(AlarmEventInterface ae) {
        final String id = ae.getEventId();
        AlarmTot aTot = alarmTotals.get(id);
        final byte alarmState = ae.getAlarmState();
        final long eventTime = ae.getEventTime();
        if (aTot == null) { // First alarm event with this id
            aTot = new AlarmTot(id, ae.getMessage());
            alarmTotals.put(id, aTot);
            // An id first seen as NORMAL, UNACK or ACK must already have been active, so one
            // activation is counted from lastSystemStartTime and lastState is seeded so the main
            // switch below charges that interval.
            if (alarmState < AlarmStateConstants.ALARM_STATE_ACTIVE) {
                aTot.count = 1;
                aTot.lastStart = lastSystemStartTime;
                switch (alarmState) {
                    case AlarmStateConstants.ALARM_STATE_NORMAL:
                        // Seeding ACK makes the NORMAL branch charge eventTime - lastStart as
                        // duration; seeding UNACK, when the event carries a host name, charges it
                        // as unacknowledged time instead.
                        if (Tools.isEmpty(ae.getHostame())) {
                            aTot.lastState = AlarmStateConstants.ALARM_STATE_ACK;
                        }else {
                            aTot.lastState = AlarmStateConstants.ALARM_STATE_UNACK;
                            aTot.ackCount = 1;
                        }
                        break;
                    case AlarmStateConstants.ALARM_STATE_UNACK:
                        // A placeholder: the UNACK and ACK branches below do not read lastState,
                        // and lastState is overwritten after the switch.
                        aTot.lastState = AlarmStateConstants.ALARM_STATE_ACTIVE;
                        break;
                    case AlarmStateConstants.ALARM_STATE_ACK:
                        aTot.lastState = AlarmStateConstants.ALARM_STATE_ACTIVE;
                        break;
                }
            }
            // A first SIGNAL_OFF means the signal was already on: it is counted once and timed
            // from lastSystemStartTime, unmasked because lastSgnlMasked is still false.
            if (alarmState == AlarmStateConstants.ALARM_SIGNAL_OFF) {
                aTot.totSgnlOn = 1;
                aTot.lastSgnlOn = lastSystemStartTime;
            }
        }

        // Example with ACTIVE at 100: ACK at 110 adds 10 to totUnack, then NORMAL at 130 adds 30
        // to totDuration; instead UNACK at 120 adds 20 to totDuration, then NORMAL at 150 adds 50
        // to totUnack. Both intervals run from lastStart, the activation time.
        switch (alarmState) {
            case AlarmStateConstants.ALARM_STATE_NORMAL:
                // Precondition: an activation has been recorded, by seeding or an ACTIVE event;
                // Java asserts are checked only when enabled with -ea.
                assert(aTot.lastStart != 0);
                switch (aTot.lastState) {
                    case AlarmStateConstants.ALARM_STATE_UNACK:
                        aTot.ackCount++;
                        aTot.totUnack += eventTime - aTot.lastStart;
                        break;
                    case AlarmStateConstants.ALARM_STATE_ACK:
                    case AlarmStateConstants.ALARM_STATE_ACTIVE:
                        aTot.totDuration += eventTime - aTot.lastStart;
                        break;
                }
                break;
            case AlarmStateConstants.ALARM_STATE_UNACK:
                assert(aTot.lastStart != 0);
                aTot.totDuration += eventTime - aTot.lastStart;
                break;
            case AlarmStateConstants.ALARM_STATE_ACK:
                assert(aTot.lastStart != 0);
                aTot.ackCount++;
                aTot.totUnack += eventTime - aTot.lastStart;
                break;
            case AlarmStateConstants.ALARM_STATE_ACTIVE:
                // Re-activation while still UNACK closes the pending unacknowledged interval
                // before lastStart moves to the new activation.
                if (aTot.lastState == AlarmStateConstants.ALARM_STATE_UNACK) {
                    aTot.totUnack += eventTime - aTot.lastStart;
                }
                aTot.count++;
                aTot.lastStart = eventTime;
                // A new activation clears the mask flag, so a raw signal already on at this point
                // is not counted as masked when it goes off.
                aTot.lastSgnlMasked = false;
                break;
            case AlarmStateConstants.ALARM_SIGNAL_ON:
                // A SIGNAL_ON opens an interval that counts as masked until an ACTIVE event for
                // the same id clears the flag. Example: ON at 100 and OFF at 160 with no ACTIVE
                // between adds 60 to totSgnlDuration and to totMaskedSgnlDuration, and 1 to
                // totMaskedSignals.
                aTot.totSgnlOn++;
                aTot.lastSgnlOn = eventTime;
                aTot.lastSgnlMasked = true;
                break;
            case AlarmStateConstants.ALARM_SIGNAL_OFF:
                // An OFF with no open interval adds nothing.
                if (aTot.lastSgnlOn != 0) {
                    aTot.totSgnlDuration += eventTime - aTot.lastSgnlOn;
                    if (aTot.lastSgnlMasked) {
                        aTot.totMaskedSignals++;
                        aTot.totMaskedSgnlDuration += eventTime - aTot.lastSgnlOn;
                        aTot.lastSgnlMasked = false;
                    }
                    aTot.lastSgnlOn = 0;
                }
                break;
        }
        // Raw-signal events leave lastState, the alarm's own state, as it was.
        if (alarmState < AlarmStateConstants.ALARM_SIGNAL_ON)
            aTot.lastState = alarmState;
        // Any event with a non-empty host name counts toward that host and its user, whatever its
        // state; an empty user name is tallied as <unknown>.
        final String hostname = ae.getHostame();
        if (Tools.notEmpty(hostname)) {
            Integer perTerminalCount = ackPerTerminal.get(hostname);
            if (perTerminalCount == null) {
                perTerminalCount = 1;
            }else {
                perTerminalCount++;
            }
            ackPerTerminal.put(hostname, perTerminalCount);
            String user = ae.getUserName();
            if (Tools.isEmpty(user)) {
                user="<unknown>";
            }
            Integer perUserCount = ackPerUser.get(user);
            if (perUserCount == null) {
                perUserCount = 1;
            }else {
                perUserCount++;
            }
            ackPerUser.put(user, perUserCount);
        }
    }

    /**
     * This is called after all the {@link AlarmEventInterface} have been processed and
     * completes the statistics considering the last state of each alarm at the {@link #endTime}.
     */
    protected void closeAlarmEventCollection() {
        for (AlarmTot aTot : alarmTotals.values()) {
            // Charges each alarm's open interval up to endTime by the same rules as the event
            // switch: ACTIVE adds to both duration and unacknowledged time, ACK to duration only,
            // UNACK to unacknowledged time only. Example: ACTIVE at 100 with endTime 500 adds 400
            // to each.
            switch (aTot.lastState) {
                case AlarmStateConstants.ALARM_STATE_NORMAL:
                case AlarmStateConstants.ALARM_SIGNAL_OFF:
                    break;
                case AlarmStateConstants.ALARM_STATE_UNACK:
                    aTot.totUnack += endTime - aTot.lastStart;
                    break;
                case AlarmStateConstants.ALARM_STATE_ACK:
                    aTot.totDuration += endTime - aTot.lastStart;
                    break;
                case AlarmStateConstants.ALARM_STATE_ACTIVE:
                    aTot.totDuration += endTime - aTot.lastStart;
                    aTot.totUnack += endTime - aTot.lastStart;
                    break;
            }

            // A raw signal still open at endTime adds its time up to endTime; totMaskedSignals
            // rises only when a signal closes, so an open masked signal adds time but no count.
            if (aTot.lastSgnlOn != 0) {
                aTot.totSgnlDuration += endTime - aTot.lastSgnlOn;
                if (aTot.lastSgnlMasked) {
                    aTot.totMaskedSgnlDuration += endTime - aTot.lastSgnlOn;
                }
            }
        }
    }
    
    /**
     * Called by {@link #collectStatistics() } after {@link #addAlarmEventsInTimeOrder() } 
     * and {@link #closeAlarmEventCollection() } to recompute some totals
     */
    private void compileHits() {
        // Each AlarmTot is added to each of the seven ranked lists and its totals are summed.
        for (AlarmTot aTot : alarmTotals.values()) {
            totCounts += aTot.count;
            totDuration += aTot.totDuration;
            totUnack += aTot.totUnack;
            
            countHit.add(aTot);
            durationHit.add(aTot);
            unackHit.add(aTot);
            totSgnlOnHit.add(aTot);
            totMaskedSignalsHit.add(aTot);
            signalDurationHit.add(aTot);
            maskedSignalDurationHit.add(aTot);
        }
        // Host and user names are added only now, after all events, because their comparators read
        // the final counts from the maps.
        for (String terminal: ackPerTerminal.keySet()) {
            terminalAckHit.add(terminal);
        }
        for (String user: ackPerUser.keySet()) {
            userAckHit.add(user);
        }
    }

    public int getTotCounts() {
        return totCounts;
    }

    /**
     * Total active time divided by window length gives the average number of alarms active at
     * once: two alarms active 30 minutes each in a 60-minute window give 1.0. An empty window
     * divides by zero, which for double yields infinity or NaN rather than an exception.
     */
    public double getMeanActiveAlarms() {
        return (double) totDuration / (endTime - startTime);
    }

    /**
     * Same as getMeanActiveAlarms, using unacknowledged time.
     */
    public double getMeanUnackAlarms() {
        return (double) totUnack / (endTime - startTime);
    }

    /**
     * Activations per millisecond scaled by 3,600,000 ms per hour: 6 activations in a 2-hour
     * window (7,200,000 ms) give 6 / 7,200,000 * 3,600,000 = 3.0.
     */
    public double getAlarmsPerHour() {
        return (double) totCounts / (endTime - startTime) * 1000.0 * 60 * 60;
    }

    /**
     * These getters return the lists held by this object, not copies.
     */
    public SortedListInterface<AlarmTot> getCountHit() {
        return countHit;
    }

    public SortedListInterface<AlarmTot> getDurationHit() {
        return durationHit;
    }
    
    public SortedListInterface<AlarmTot> getUnackHit() {
        return unackHit;
    }
    
    public SortedListInterface<AlarmTot> getTotSgnlOnHit() {
        return totSgnlOnHit;
    }

    public SortedListInterface<AlarmTot> getTotMaskedSignalsHit() {
        return totMaskedSignalsHit;
    }

    public SortedListInterface<AlarmTot> getSignalDurationHit() {
        return signalDurationHit;
    }
    
    public SortedListInterface<AlarmTot> getMaskedSignalDurationHit() {
        return maskedSignalDurationHit;
    }
    
    public SortedListInterface<String> getTerminalAckHit() {
        return terminalAckHit;
    }

    public SortedListInterface<String> getUserAckHit() {
        return userAckHit;
    }
    
    
    
    /**
     * Builds the report in Italian: period and means, the ten top entries of each alarm ranking,
     * the raw-signal rankings, the full user and host rankings, then whatever appendMoreStatistics
     * adds.
     */
    public String getItalianHTML() {
        final StringBuilder s = new StringBuilder();
        // Short date with long time in the default locale.
        final DateFormat dateF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
        s.append("<html><body><h1>Statistiche allarmi</h1>");
        s.append("Da " + dateF.format(new Date(startTime)) + " a " + dateF.format(new Date(endTime)) + " (durata totale " + getHoursAndMinutes(endTime - startTime) + ").<br>");
        s.append(String.format("Numero di allarmi mediamente attivi: %.2f<br>", getMeanActiveAlarms()));
        s.append(String.format("Numero di allarmi mediamente da acquisire: %.2f<br>", getMeanUnackAlarms()));
        s.append(String.format("Numero medio di allarmi per ora: %.3f<br>", getAlarmsPerHour()));
        
        s.append("<hr>");
        s.append("<b>Allarmi più frequenti:</b><br>");
        // n numbers the rows and stops each AlarmTot ranking after ten entries.
        int n = 0;
        for (AlarmTot at: getCountHit()) {
            s.append(++n + ") " + at.id + ": " + at.count + " - " + Utility.textToHtml(at.description) + "<br>");
            if (n>=10) break;
        }
        s.append("<br>");

        s.append("<b>Allarmi più persistenti (tempo totale allarme attivo):</b><br>");
        n = 0;
        for (AlarmTot at: getDurationHit()) {
            s.append(String.format("%d) %s: %s - %s<br>", ++n, at.id, getHoursAndMinutes(at.totDuration), Utility.textToHtml(at.description)));
            if (n>=10) break;
        }
        s.append("<br>");
        
        s.append("<b>Allarmi rimasti non acquisiti più tempo totale:</b><br>");
        n = 0;
        for (AlarmTot at: getUnackHit()) {
            s.append(String.format("%d) %s: %s - %s<br>", ++n, at.id, getHoursAndMinutes(at.totUnack), Utility.textToHtml(at.description)));
            if (n>=10) break;
        }
        s.append("<br>");
        
        s.append("<hr>");
        // The raw-signal section appears only when the first entry of the descending signal count
        // ranking has a count above zero, i.e. some alarm had a counted raw signal.
        if (! getTotSgnlOnHit().isEmpty() && getTotSgnlOnHit().get(0).totSgnlOn > 0) {
        
            s.append("<b>Segnali grezzi di allarme (non filtrati/mascherati) più frequenti:</b><br>");
            n = 0;
            for (AlarmTot at: getTotSgnlOnHit()) {
                s.append(String.format("%d) %s: %d - %s<br>", ++n, at.id, at.totSgnlOn, Utility.textToHtml(at.description)));
                if (n>=10) break;
            }
            s.append("<br>");
        
            s.append("<b>Segnali grezzi di allarme (non filtrati/mascherati) rimasti attivi per più tempo totale:</b><br>");
            n = 0;
            for (AlarmTot at: getSignalDurationHit()) {
                s.append(String.format("%d) %s: %s - %s<br>", ++n, at.id, getHoursAndMinutes(at.totSgnlDuration), Utility.textToHtml(at.description)));
                if (n>=10) break;
            }
            s.append("<br>");
        
            s.append("<b>Segnali grezzi di allarme (non filtrati/mascherati) rimasti mascherati più volte:</b><br>");
            n = 0;
            for (AlarmTot at: getTotMaskedSignalsHit()) {
                s.append(String.format("%d) %s: %d - %s<br>", ++n, at.id, at.totMaskedSignals, Utility.textToHtml(at.description)));
                if (n>=10) break;
            }
            s.append("<br>");
        
            s.append("<b>Segnali grezzi di allarme (non filtrati/mascherati) rimasti mascherati per più tempo totale:</b><br>");
            n = 0;
            for (AlarmTot at: getMaskedSignalDurationHit()) {
                s.append(String.format("%d) %s: %s - %s<br>", ++n, at.id, getHoursAndMinutes(at.totMaskedSgnlDuration), Utility.textToHtml(at.description)));
                if (n>=10) break;
            }
            s.append("<br>");
        
            s.append("<hr>");
        }
        
        // User and host rankings are not capped at ten; the counts shown come from the maps.
        s.append("<b>Utenti che hanno maggiormente acquisito allarmi:</b><br>");
        n = 0;
        for (String userName: getUserAckHit()) {
            s.append(String.format("%d) %s: %d ack<br>", ++n, userName, ackPerUser.get(userName)));
        }
        s.append("<br>");
        
        s.append("<b>Terminali dai quali sono stati  maggiormente acquisiti allarmi:</b><br>");
        n = 0;
        for (String terminal: getTerminalAckHit()) {
            s.append(String.format("%d) %s: %d ack<br>", ++n, terminal, ackPerTerminal.get(terminal)));
        }
        s.append("<br>");

        // Subclass hook; it runs before the closing body tag so its HTML lands inside the body.
        this.appendMoreStatistics(s);
        
        s.append("</body>");
        
        return s.toString();
    }
    
    /**
     * This method can be overridden in current implementations to append more infos to the statistics 
     * @param s HTML section of the current statistics
     */
    protected void appendMoreStatistics(StringBuilder s) {
    }

    /**
     * Like getHoursAndMinutes but appends leftover seconds when positive. Example: 90,061,000 ms
     * is 1501 minutes, giving 1 day, 1 hour, 1 minute and 90,061 - 60 - 3,600 - 86,400 = 1 second,
     * so the result is 1d 1h 01' 01" with a trailing space.
     */
    public static String _getHoursAndMinutes(long duration) {
        final StringBuilder s = new StringBuilder();
        // Adding 5 ms before the integer division still truncates to whole minutes, except in the
        // last 5 ms of a minute, which round up.
        long minutes = (int) ((duration + 5) / 60000);
        int days;
        if (minutes >= 60 * 24) {
            days = (int) (minutes / (60 * 24));

            s.append(String.format("%dd ", days));

            minutes -= days * 60 * 24;
        }else
            days = 0;
        final int hours = (int) (minutes/ 60);
        s.append(String.format("%dh ", hours));
        minutes -= hours * 60;
        s.append(String.format("%02d' ", minutes));
        // Seconds are recomputed from the raw duration minus whole days, hours and minutes; when
        // the 5 ms adjustment rounds up a minute, as for 59,996 ms, this gives -1 and is left out.
        long seconds = duration/1000 - minutes*60 - hours*60L*60 - days*24L*60*60;
        if (seconds > 0)
            s.append(String.format("%02d\" ", seconds));
        
        return s.toString();
    }
    
    /**
     * Formats milliseconds as days (only from 24 hours on), hours and two-digit minutes, each
     * followed by a space, dropping seconds. Example: 5,400,000 ms is 90 minutes, giving 1h 30' ;
     * 90,061,000 ms gives 1d 1h 01' .
     */
    public static String getHoursAndMinutes(long duration) {
        final StringBuilder s = new StringBuilder();
        // From here on, duration holds whole minutes instead of milliseconds.
        duration = (int) ((duration + 5) / 60000);
        if (duration >= 60 * 24) {
            final int days = (int) (duration / (60 * 24));

            s.append(String.format("%dd ", days));

            duration -= days * 60 * 24;
        }
        final int hours = (int) (duration/ 60);
        s.append(String.format("%dh ", hours));
        duration -= hours * 60;
        s.append(String.format("%02d' ", duration));

        return s.toString();
    }
}
