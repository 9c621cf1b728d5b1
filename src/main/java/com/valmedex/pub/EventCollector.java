/*
 * Buffers events of type T and hands them in batches, ordered by event time and then by key text,
 * to the subclass's processEvents when Pendings runs this object as a Runnable. Without a state
 * handler, an added event is marked for notification at once. With a handler, it waits in an
 * evaluation list that a repeated task passes through the handler until the event reaches a notify
 * state or is dropped; that list is saved to and loaded from the subclass's state file. Before
 * queuing, each event passes the optional filter, and a per-key repetition counter decides whether
 * it schedules a new run. Events that processEvents leaves in its list are put back for a later
 * run. The lists and the repetition map are guarded by the instance monitor, but processEvents
 * runs outside it.
 */
package com.valmedex.pub;

import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class EventCollector<T extends EventCollector.Event> implements Runnable {
    private SystemTimeProvider stp = SystemTimeProvider.Default.get();

    /**
     * Length of the short repetition window: 3600*1000, one hour if the provider's clock counts
     * milliseconds.
     */
    private long repetitionCheckTimeLen = 3600*1000;
    /**
     * A value of 0 turns short repetition filtering off, because filtering needs a maximum greater
     * than 0.
     */
    private long repetitionMaxCount = 0;
    /**
     * A value of 0 turns long filtering off; otherwise long filtering starts when this many events
     * for one key arrive within one unbroken repetition.
     */
    private long longRepetitionMaxCount = 0;
    private long repetitionCheckTimeLenOnLongRepetition = 4*3600*1000;
    /**
     * While long filtering is on, the maximum is compared with a count that is always at least 1,
     * so the default of 1 reports every event as repeated too often.
     */
    private long repetitionMaxCountOnLongRepetition = 1;
    private boolean debugEventStates = false;
    private final String collectorName;
    private Map<Object,RepetitionInfo> repetitionMap = new HashMap<>();

    /**
     * Ties on time are broken by the key's string form, so events with equal time and equal key
     * text compare as 0.
     */
    private final Comparator<Event> eventTimeComparator = new Comparator<Event>() {
        @Override
        public int compare(Event o1, Event o2) {
            int d=Long.compare(o1.getEventTime(),o2.getEventTime());
            if(d!=0)return d;
            return o1.getEventKey().toString().compareTo(o2.getEventKey().toString());
        }
    };

    /**
     * Holds events that still wait for the state handler; collectedEvents holds events that are
     * ready for processEvents.
     */
    private final SortedVector<T> stateEvalutationV = new SortedVector<>(eventTimeComparator);
    private final SortedVector<T> collectedEvents = new SortedVector<>(eventTimeComparator);
    private EventFilter<T> eventFilter;
    private EventStateHandler<T> eventStateHandler;
    /**
     * The minimum and maximum wait are passed to Pendings each time a processing run is scheduled.
     */
    private int minWaitTime;
    private int maxWaitTime;

    /**
     * Set only by shutdown; after it is set, addEvent drops events.
     */
    private boolean closed;

    protected EventCollector(String collectorName,int minWaitTime,int maxWaitTime){
        this.collectorName=collectorName;
        this.minWaitTime=minWaitTime;
        this.maxWaitTime=maxWaitTime;
    }

    protected void log(String msg){
        System.err.println("EventCollector-"+collectorName+": "+msg);
    }

    public void setEventFilter(EventFilter<T> eventFilter){
        this.eventFilter = eventFilter;
    }

    public void setDebugEventStates(boolean debugEventStates) {
        this.debugEventStates = debugEventStates;
    }

    public void setEventStateHandler(EventStateHandler<T> eventStateHandler){
        this.eventStateHandler = eventStateHandler;
    }

    public void setMinWaitTime(int minWaitTime){
        this.minWaitTime = minWaitTime;
    }

    public void setMaxWaitTime(int maxWaitTime){
        this.maxWaitTime = maxWaitTime;
    }

    public void setSystemTimeProvider(SystemTimeProvider stp){
        this.stp=stp;
    }

    public synchronized void setRepetitionCheckTimeLen(long checkTime){
        repetitionCheckTimeLen=checkTime;
    }

    public synchronized void setRepetitionMaxCount(int maxCount){
        repetitionMaxCount=maxCount;
    }

    public void setLongRepetitionMaxCount(long longRepetitionMaxCount) {
        this.longRepetitionMaxCount = longRepetitionMaxCount;
    }

    public void setRepetitionCheckTimeLenOnLongRepetition(long repetitionCheckTimeLenOnLongRepetition) {
        this.repetitionCheckTimeLenOnLongRepetition = repetitionCheckTimeLenOnLongRepetition;
    }

    public synchronized void setRepetitionMaxCountOnLongRepetition(int repetitionMaxCountOnLongRepetition) {
        this.repetitionMaxCountOnLongRepetition = repetitionMaxCountOnLongRepetition;
    }

    public synchronized void addEvent(T event){
        if(closed){
            log("discarded event after shutdown "+event);
            return;
        }
        if(eventStateHandler==null){
            event.setNotificationState(Event.STATE_notify);
            addEventForNotification(event);
        } else {
            stateEvalutationV.add(event);
            makeEventStateEvaluationPending();
        }
    }

    /**
     * Used as both delay arguments when the evaluation task is scheduled.
     */
    private int eventStateEvaluationPeriod=1000;
    public void setEventStateEvaluationPeriod(int eventStateEvaluationPeriod) {
        this.eventStateEvaluationPeriod = eventStateEvaluationPeriod;
    }

    private void makeEventStateEvaluationPending(){
        if(eventStateHandler!=null){
            Pendings.addAction(evaluateEventStateRunnable,eventStateEvaluationPeriod,eventStateEvaluationPeriod,true);
        }
    }

    private final Runnable evaluateEventStateRunnable = new Runnable() {
        @Override
        public void run() {
            evaluateEventStates();
        }
    };

    /**
     * Gives each waiting event to the handler with its current state. If the handler throws, the
     * event keeps its previous state. Events that change to a notify state are gathered and queued
     * after the loop, so addEventForNotification never runs while the list is being iterated. The
     * task schedules itself again while events remain, and it schedules a save when any state
     * changed.
     */
    private synchronized void evaluateEventStates(){
        boolean stateChanges=false;
        List<T> eventsToAddForNotification = new ArrayList<>();
        for(Iterator<T> iter = stateEvalutationV.iterator();iter.hasNext();){
            T event=iter.next();
            int prevState=event.getNotificationState();
            int newState=prevState;
            try {
                newState = eventStateHandler.handleEvent(event,prevState);
            }catch(Throwable e){
                log("eventStateHandler thrown an unhandled exception: "+e.getMessage());
                e.printStackTrace();
            }
            // A handler that returns STATE_new moves the event to waiting, so an evaluated event
            // never stays new.
            if(newState==Event.STATE_new)newState=Event.STATE_waiting;
            if(newState != prevState){
                if(debugEventStates)System.err.println("EventCollector: changed from state "+prevState+" to "+newState+": "+event);
                event.setNotificationState(newState);
                stateChanges=true;
                // The notify cases have no break: they fall into the forget case, so notified
                // events also leave the evaluation list. Any other new state keeps the event in
                // the list.
                switch(newState){
                    case Event.STATE_notify:
                    case Event.STATE_notifyNoTrig:
                        eventsToAddForNotification.add(event);
                    case Event.STATE_forget:
                        iter.remove();
                        if(debugEventStates)System.err.println("EventCollector: removed from state evaluation: "+event);
                }
            }
        }
        for(T eventToAdd:eventsToAddForNotification){
            if(debugEventStates)System.err.println("EventCollector: is to be notified: "+eventToAdd);
            addEventForNotification(eventToAdd);
        }
        if(!stateEvalutationV.isEmpty()){
            makeEventStateEvaluationPending();
        }
        if(stateChanges){
            makeSaveEventStatesPending();
        }
    }

    private final Runnable saveEventStatesRunnable = new Runnable() {
        @Override
        public void run() {
            saveEventStates();
        }
    };

    /**
     * A save asked for again while one is pending is passed to Pendings with the same runnable,
     * delays 2000 and 10000.
     */
    protected void makeSaveEventStatesPending(){
        Pendings.addAction(saveEventStatesRunnable,2000,10000,true);
    }

    protected abstract File getEventStateFile();

    /**
     * Parsed events are appended to the evaluation list through EventStateGStreamable.readField,
     * which does not clear the list first. The finally block runs on success and on failure, so it
     * always logs the count and restarts evaluation when events are present.
     */
    protected synchronized boolean loadEventStates() {
        File f = getEventStateFile();
        if(f==null){
            log("!! can't load event states from file");
            return false;
        }
        try {
            ObjReader r = ObjReader.createFileInstance(f);
            EventStateGStreamable eventStateGStreamable = new EventStateGStreamable();
            r.parseSingleObjectAndClose("eventStateGStreamable", eventStateGStreamable);
            return true;
        } catch(GStreamException.NotFound e){
            // entro qui se non esiste il file
            return false;
        } catch (GStreamException e) {
            log("Can't load event states from file: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            log("loaded "+stateEvalutationV.size()+" event(s) in evaluation");
            if(!stateEvalutationV.isEmpty()){
                makeEventStateEvaluationPending();
            }
        }
    }

    protected synchronized boolean saveEventStates(){
        File f = getEventStateFile();
        if(f==null){
            log("!! can't save event states to file");
            return false;
        }
        // The parent directory is created when it is missing; if that fails, nothing is written
        // and false is returned.
        if(!f.getParentFile().isDirectory()){
            if(!f.getParentFile().mkdirs()){
                log("!! can't create directory "+f.getParentFile());
                return false;
            }
        }
        try {
            ObjWriter w = ObjWriter.createFileInstance(f);
            EventStateGStreamable eventStateGStreamable = new EventStateGStreamable();
            w.writeSingleObjectAndClose("eventStateGStreamable",eventStateGStreamable);
        } catch(GStreamException e){
            log("Can't save event states to file: "+e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the evaluation list as repeated "eventInEvaluation" entries and reads them back into
     * the same list, skipping events whose isValid is false. No other field or key is recognised.
     */
    private class EventStateGStreamable implements GStreamable {
        public void readFrom(ObjReader r) throws GStreamException {
            r.defaultReadFrom(this);
        }

        public boolean readField(ObjReader r, String key) throws GStreamException {
            return false;
        }

        public boolean readField(String key,Object obj)throws GStreamException{
            if(key.equals("eventInEvaluation")){
                // The cast is unchecked; an object of a different type fails only when it is used
                // as T.
                T elem = (T)obj;
                if(elem.isValid())stateEvalutationV.add(elem);
                return true;
            }
            return false;
        }

        public void writeTo(ObjWriter w) throws GStreamException {
            for(T elem:stateEvalutationV){
                w.write("eventInEvaluation",elem);
            }
        }

        public void setContainer(Object container){

        }

        public void discarded(){

        }
    }

    /**
     * A rejected event is dropped. An accepted event is queued before the repetition check, so the
     * check decides only whether this event schedules a run. The first event for a key creates its
     * RepetitionInfo and schedules a run. A STATE_notifyNoTrig event is queued but never schedules
     * a run.
     */
    private synchronized void addEventForNotification(T event) {
        EventFilter<T> ef = eventFilter;
        if (ef != null && !ef.canAccept(event)) {
            log("evento filtrato " + event);
            return;
        }
        collectedEvents.add(event);
        Object key = event.getEventKey();
        RepetitionInfo ri = repetitionMap.get(key);
        if (ri != null) {
            if (ri.hasNewEventToBeDiscarded(event)){
                log("troppo ripetuto " + event);
                return;
            }
        } else {
            ri = new RepetitionInfo(key);
            repetitionMap.put(key, ri);
        }
        log("aggiunto nuovo evento " + event);
        if(event.getNotificationState()!=Event.STATE_notifyNoTrig) {
            Pendings.addAction(this, minWaitTime, maxWaitTime, true);
        }
    }

    /**
     * Subclasses can override this; held events stay in the evaluation list during a run.
     */
    protected boolean isEventToHold(T event) {
        return event.getNotificationState()==Event.STATE_hold;
    }

    /**
     * Takes a snapshot under the lock and then calls processEvents without it, so addEvent is not
     * blocked while events are processed. Events that remain in the list after processEvents are
     * treated as unprocessed and put back.
     */
    public final void run() {
        boolean haveToSaveEventStates=false;
        SortedVector<T> eventToProcess = new SortedVector<>(eventTimeComparator);
        synchronized (this) {
            eventToProcess.addAll(collectedEvents);
            collectedEvents.clear();
            if(eventStateHandler!=null){
                 // Every event in evaluation that is not held goes to processing, whatever its
                 // state, and the evaluation list changes, so a save is needed.
                 for(Iterator<T> iter = stateEvalutationV.iterator();iter.hasNext();){
                     T event=iter.next();
                     if(isEventToHold(event))continue;
                     eventToProcess.add(event);
                     haveToSaveEventStates=true;
                     iter.remove();
                 }
            }
       }
       int n1=eventToProcess.size();

        processEvents(eventToProcess);

        // Compared with the size before processing only to decide whether "reinserted" is logged.
        boolean unchanged=eventToProcess.size()==n1;
        if (eventToProcess.size() > 0) {
            synchronized (this) {
                boolean toReschedule = false;
                boolean toRescheduleStateEvaluation = false;
                for (int i = 0; i < eventToProcess.size(); i++) {
                    T event = eventToProcess.get(i);
                    int state=event.getNotificationState();
                    if (state == Event.STATE_notify || state == Event.STATE_notifyNoTrig) {
                        Object key = event.getEventKey();
                        RepetitionInfo ri = repetitionMap.get(key);
                        if (ri == null) {
                            ri = new RepetitionInfo(key);
                            repetitionMap.put(key, ri);
                        }
                        // A run is scheduled again only if at least one put-back event has a key
                        // that is not currently filtered.
                        if (!ri.isFiltering()) toReschedule = true;
                        if (!unchanged) log("reinserito evento " + event);
                        // The sorted list puts it back in event-time order among the events that
                        // arrived meanwhile.
                        collectedEvents.add(event);
                    } else if(eventStateHandler!=null){
                        log("reinserito evento"+event+" in stateEvalutationV");
                        stateEvalutationV.add(event);
                        toRescheduleStateEvaluation=true;
                    } else {
                        log("dovrei reinserire evento " + event + " ma non so dove, state="+event.getNotificationState());
                    }
                }
                if (toReschedule) {
                    Pendings.addAction(this, minWaitTime, maxWaitTime, true);
                }
                if (toRescheduleStateEvaluation) {
                    makeEventStateEvaluationPending();
                }
            }
        }
        if(haveToSaveEventStates)makeSaveEventStatesPending();
    }

    protected abstract void processEvents(List<T> eventsToProcess);

    /**
     * A second call throws Error. Only the collected queue is drained; the evaluation list is left
     * as it is. Queued events are processed only when a run was still pending and
     * processQueueEvents is true; otherwise they are logged as discarded.
     */
    public void shutdown(boolean processQueueEvents) {
        Vector<T> eventToProcess = new Vector<>();
        boolean wasPending;
        synchronized (this) {
            if (closed) throw new Error("Shutdown already given for EventCollector-" + collectorName);
            closed = true;
            eventToProcess.addAll(collectedEvents);
            collectedEvents.clear();
            repetitionMap.clear();
            wasPending = Pendings.deleteAction(this, true);
        }
        if (eventToProcess.size() > 0) {
            if (wasPending && processQueueEvents) {
                processEvents(eventToProcess);
                if (eventToProcess.size() > 0) {
                    for (T event : eventToProcess) {
                        log("event not processed on shutdown " + event);
                    }
                }
            } else {
                for (T event : eventToProcess) {
                    log("event discarded on shutdown " + event);
                }
            }
        }
    }

    private boolean sameEvent(T e1,T e2){
        return e1.sameEvent(e2);
    }

    /**
     * Per-key counters: count is the number of events in the current short window, and longCount
     * grows across consecutive windows while the repetition continues.
     */
    private class RepetitionInfo {
        private long firstEventTime, lastEventTime;
        private int count;
        private int longCount;

        private final Object key;
        private boolean filtering;
        private boolean longFiltering;

        /**
         * The event that creates the entry counts as the first one, so count and longCount both
         * start at 1.
         */
        public RepetitionInfo(Object key){
            long now = stp.currentTimeMillis();
            this.key=key;
            reset(now);
            longCount = 1;
        }

        /**
         * Example with repetitionMaxCount 3 and a one-hour window: the first event creates the
         * entry with count 1, an event at +10 min gives count 2, and an event at +20 min gives
         * count 3, which is at least 3, so it returns true.
         */
        public boolean hasNewEventToBeDiscarded(T event){
            long now=stp.currentTimeMillis();
            long repCheckTimeLen = longFiltering ? repetitionCheckTimeLenOnLongRepetition : EventCollector.this.repetitionCheckTimeLen;
            if(now-firstEventTime > repCheckTimeLen){
                // A gap longer than the window ends the repetition and resets long filtering.
                if(now-lastEventTime > repCheckTimeLen){ // non sono più sotto ripetizione
                    if(longFiltering) {
                        log("end long filtering "+event);
                    }
                    longCount = 1;
                    longFiltering=false;
                }
                // Example with a 60-minute window: first event at 0, last at 50 min, now at 70
                // min, not filtering; 70 is over 60 but the 20-minute gap is not, so the window
                // restarts at 50 min with count 2. In this branch longCount is not increased.
                if(filtering || now - lastEventTime > repCheckTimeLen) // ho finito di filtrare: riparto da capo
                    reset(now);
                else {
                    firstEventTime=lastEventTime;
                    count = 2;
                }
            }else { // la ripetizione è in corso
                count++;
                longCount ++;
            }
            boolean wasLangFiltering=longFiltering;
            // Long filtering switches both the window length and the maximum count to their
            // long-repetition values.
            longFiltering= longRepetitionMaxCount > 0 && longCount >= longRepetitionMaxCount;
            if(!wasLangFiltering && longFiltering) {
                log("start long filtering "+event);
            }
            long maxCount = longFiltering ? repetitionMaxCountOnLongRepetition : EventCollector.this.repetitionMaxCount;
            filtering = (maxCount > 0 && count >= maxCount);
            lastEventTime=now;
            return filtering;
        }

        private void reset(long now) {
            firstEventTime = now;
            lastEventTime = now;
            count = 1;
            filtering = false;
        }

        /**
         * Reflects the last event checked; run uses it to decide whether to reschedule.
         */
        public boolean isFiltering() {
            return filtering;
        }
    }

    /**
     * forget drops an event from evaluation; notify and notifyNoTrig send it to processing, and
     * only notify schedules a run; hold keeps it out of runs. Values from STATE_FIRST_CUSTOM up
     * are free for handlers.
     */
    public static interface Event extends GStreamable {
        public static final int
                STATE_new = 0,
                STATE_forget = -1,
                STATE_waiting = 1,
                STATE_hold=5,
                STATE_notifyNoTrig=9,
                STATE_notify = 10,
                STATE_FIRST_CUSTOM=100;

        public boolean sameEvent(Event event);

        /**
         * The key is used as a HashMap key for repetition, so equals and hashCode matter, and its
         * toString breaks ordering ties.
         */
        public Object getEventKey();

        public int getNotificationState();

        public void setNotificationState(int i);

        /**
         * Checked when events are loaded; invalid events are skipped.
         */
        public boolean isValid();

        /**
         * Primary sort key for both event lists.
         */
        public long getEventTime();
    }

    public static interface EventFilter<T extends Event> {
        public boolean canAccept(T event);
    }

    public static interface EventStateHandler<T extends Event> {
        /**
         * Returns the event's new state; returning currentState leaves the event unchanged for
         * this pass.
         */
        public int handleEvent(T event,int currentState);
    }
}
