/*
 * Samples one network interface's counters from tags on each processData call and turns them into
 * alarm flags and bandwidth figures. Counter tags are bound either one at a time through setters
 * or all together from the members of a structured tag, and a missing member is logged and left
 * unbound. Each processData call reads every counter, compares them with the values kept from the
 * previous call, and writes alarm and bits-per-second results to the optional output tags. It then
 * stores the current readings and time as the new baseline, so the first call only records that
 * baseline.
 */
package com.valmedex.JSupRtLib.net;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.UM;
import com.valmedex.util.AFLogger;

import java.util.logging.Level;

public class SwitchInterfaceMonitor implements JSupInterface {

    protected final AFLogger logger;
    protected final String description;

    /**
     * Structured tag that supplies the counter members; logNoTag reads its name, so it is assigned
     * before any member lookup.
     */
    JSupInterface.TagRef switchIfStructured;

    /**
     * When bound, processData runs only while this tag reads true; otherwise the sample is skipped
     * and the previous baseline is kept.
     */
    protected JSupInterface.TagRef switchReadEndTag;

    protected JSupInterface.TagRef ifOperStatusTag;
    protected JSupInterface.TagRef ifInOctetsTag;
    protected JSupInterface.TagRef ifInDiscardsTag;
    protected JSupInterface.TagRef ifInErrorsTag;
    protected JSupInterface.TagRef ifOutOctetsTag;
    protected JSupInterface.TagRef ifOutDiscardsTag;
    protected JSupInterface.TagRef ifOutErrorsTag;
    protected JSupInterface.TagRef portInBandwithTag;
    protected JSupInterface.TagRef portOutBandwithTag;
    protected JSupInterface.TagRef portAlarmTag;
	
    /**
     * Time of the previous accepted sample in milliseconds; it stays 0 until a processData call
     * passes the read-end check, and that 0 is what marks the call as baseline-only.
     */
    protected long lastTime;

    /**
     * Readings from the previous accepted sample, which the next one is compared against.
     */
    protected int ifOperStatusLast;
    protected long ifInErrorsLast;
    protected long ifInDiscardsLast;
    protected long ifInOctetsLast;
    protected long ifOutErrorsLast;
    protected long ifOutDiscardsLast;
    protected long ifOutOctetsLast;

    /**
     * Each alarm is true while its counter grew since the previous sample; the prior value is read
     * before it is overwritten to detect the rising edge.
     */
    private boolean operAlarm;
    private boolean inDiscardAlarm;
    private boolean inErrAlarm;
    private boolean outDiscardAlarm;
    private boolean outErrAlarm;

    /**
     * These count rising edges of the matching alarm, not samples in alarm, so a counter that
     * keeps growing over several samples adds one event.
     */
    private int inErrIncEvents;
    private int inDiscardIncEvents;
    private int outErrIncEvents;
    private int outDiscardIncEvents;

    private double inBytePerSecond;
    private double outBytePerSecond;

    /**
     * Value used for any counter whose tag is unbound, so that counter never raises an alarm and
     * its bandwidth stays 0.
     */
    private static final int NO = 0;

    public SwitchInterfaceMonitor(String description) {
        this.description = description;
	logger=new AFLogger(description, "switchIf:"+description);
    }

    public void setSwitchReadEndTag(JSupInterface.TagRef switchReadEndTag) {
        this.switchReadEndTag = switchReadEndTag;
    }

    /**
     * Only the exception from getName is caught, so a lookup failure is reported without stopping
     * the remaining member lookups.
     */
    private void logNoTag(String memberName) {
        try {
            logger.log(Level.WARNING, "In structured tag "+switchIfStructured.getName()+" the  member "+memberName+" is missing");
        } catch (JSupInterface.JException e) {
            logger.log(Level.SEVERE, "logNoTag exception", e);
        }
    }

    /**
     * Each member is looked up on its own; a missing one is logged and its field keeps its
     * previous binding, which is null unless a setter set it earlier.
     */
    public void setSwitchStructuredTag(JSupInterface.TagRef switchIfStructured) throws JSupInterface.JException {
        this.switchIfStructured = switchIfStructured;
        try {
            this.ifOperStatusTag = switchIfStructured.getTagMember("ifOperStatus");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifOperStatus");
        }
        try {
            this.ifInOctetsTag = switchIfStructured.getTagMember("ifInOctets");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifInOctets");
        }
        try {
            this.ifInDiscardsTag = switchIfStructured.getTagMember("ifInDiscards");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifInDiscards");
        }
        try {
            this.ifInErrorsTag = switchIfStructured.getTagMember("ifInErrors");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifInErrors");
        }
        try {
            this.ifOutOctetsTag = switchIfStructured.getTagMember("ifOutOctets");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifOutOctets");
        }
        try {
            this.ifOutDiscardsTag = switchIfStructured.getTagMember("ifOutDiscards");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifOutDiscards");
        }
        try {
            this.ifOutErrorsTag = switchIfStructured.getTagMember("ifOutErrors");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("ifOutErrors");
        }
        try {
            this.portInBandwithTag = switchIfStructured.getTagMember("inBandwidth");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("inBandwidth");
        }
        try {
            this.portOutBandwithTag = switchIfStructured.getTagMember("outBandwidth");
        } catch (JSupInterface.JException.TagException e) {
            logNoTag("outBandwidth");
        }
    }

    /**
     * When the tag reports itself retentive, its current reading also seeds the stored previous
     * error count.
     */
    public void setIfInErrorsTag(JSupInterface.TagRef portErrCountTag) throws JSupInterface.JException.TagException {
        this.ifInErrorsTag = portErrCountTag;
        if (portErrCountTag != null && portErrCountTag.isRetentive())
            this.ifInErrorsLast = portErrCountTag.longValue();
    }

    public void setIfInOctetsTag(JSupInterface.TagRef portByteCountTag) throws JSupInterface.JException {
        this.ifInOctetsTag = portByteCountTag;
        if (portByteCountTag != null && portByteCountTag.isRetentive())
            this.ifInOctetsLast = portByteCountTag.longValue();
    }

    public void setPortInBandwithTag(JSupInterface.TagRef portBandwithTag) {
        this.portInBandwithTag = portBandwithTag;
    }

    public void setPortOutBandwithTag(JSupInterface.TagRef portOutBandwithTag) {
        this.portOutBandwithTag = portOutBandwithTag;
    }

    public void setPortErrAlarmTag(JSupInterface.TagRef portErrAlarmTag) {
        this.portAlarmTag = portErrAlarmTag;
    }

    public int getErrIncEvents() {
        return inErrIncEvents;
    }

    public double getInBytePerSecond() {
        return inBytePerSecond;
    }

    public String getDescription() {
	return description;
    }

    public boolean isInErrAlarm() {
        return inErrAlarm;
    }

    /**
     * Clock for processData; a subclass can override it to supply its own time source.
     */
    protected long currentTimeMillis() {
	return JSupUtility.jsupCurrentTimeMillis();
    }

    public void processData() throws JSupInterface.JException {
	if(switchReadEndTag != null && !switchReadEndTag.booleanValue())
	    return;
	long now = currentTimeMillis();
	int currentOperStatus;
	long currentInDiscardsCount;
	long currentInErrCount;
	long currentInOctectsCount;
	long currentOutDiscardsCount;
	long currentOutErrCount;
	long currentOutOctectsCount;
	// All counters are read before any comparison, so every alarm and rate of one call uses the
	// same snapshot.
	currentOperStatus = ifOperStatusTag!=null ? ifOperStatusTag.intValue() : NO;
	currentInDiscardsCount = ifInDiscardsTag!=null ? ifInDiscardsTag.longValue() : NO;
	currentInErrCount = ifInErrorsTag!=null ? ifInErrorsTag.longValue() : NO;
	currentInOctectsCount = ifInOctetsTag!=null ? ifInOctetsTag.longValue() : NO;
	currentOutDiscardsCount = ifOutDiscardsTag!=null ? ifOutDiscardsTag.longValue() : NO;
	currentOutErrCount = ifOutErrorsTag!=null ? ifOutErrorsTag.longValue() : NO;
	currentOutOctectsCount = ifOutOctetsTag!=null ? ifOutOctetsTag.longValue() : NO;

	// Needs a previous sample and a positive elapsed time; when the clock has not moved forward,
	// alarms and rates keep their old values but the baseline below is still updated.
	if(lastTime > 0 && now > lastTime) { // not the first time
	    long elapsed = now - lastTime;

	    if(currentOperStatus!=ifOperStatusLast) 
		logger.log(Level.WARNING, "ifOperStatus changed from "+ifOperStatusLast+" ["+ifOperStatusTag.getProperty(ifOperStatusLast+"")+"]"+" -> "+currentOperStatus+" ["+ifOperStatusTag.translateWithProperties()+"]");
	    // True for any status value of 3 or more, whether or not the status changed.
	    operAlarm = currentOperStatus >= 3;
	    {
		// doEvent is true only if the alarm was off in the previous sample, so counting and
		// logging happen on the off-to-on change. Example: discard counts 10 (baseline), 12 (alarm
		// on, event 1), 15 (still on, no event), 15 (off), 16 (on, event 2).
		boolean doEvent = !inDiscardAlarm;
		inDiscardAlarm = currentInDiscardsCount > ifInDiscardsLast;
		if(inDiscardAlarm && doEvent) {
		    ++inDiscardIncEvents;
		    logger.log(Level.WARNING, "a_InDiscard alarm for ifInDiscardsLast @_@_@"+ifInDiscardsLast+" -> "+currentInDiscardsCount+" (inDiscardIncEvents="+inDiscardIncEvents+")");
		}
	    }
	    {
		boolean doEvent = !inErrAlarm;
		inErrAlarm = currentInErrCount > ifInErrorsLast;    
		if(inErrAlarm && doEvent) {
		    ++inErrIncEvents;
		    logger.log(Level.WARNING, "a_InErr alarm for ifInErrorsLast @_@_@"+ifInErrorsLast+" -> "+currentInErrCount+" (inErrIncEvents="+inErrIncEvents+")");
		}
	    }
	    {
		boolean doEvent = !outDiscardAlarm;
		outDiscardAlarm = currentOutDiscardsCount > ifOutDiscardsLast;
		if(outDiscardAlarm && doEvent) {
		    ++outDiscardIncEvents;
		    logger.log(Level.WARNING, "a_OutDiscard alarm for ifOutDiscardsLast @_@_@"+ifOutDiscardsLast+" -> "+currentOutDiscardsCount+" (outDiscardIncEvents="+outDiscardIncEvents+")");
		}
	    }
	    {
		boolean doEvent = !outErrAlarm;
		outErrAlarm = currentOutErrCount > ifOutErrorsLast;    
		if(outErrAlarm && doEvent) {
		    ++outErrIncEvents;
		    logger.log(Level.WARNING, "a_OutErr alarm for ifOutErrorsLast @_@_@"+ifOutErrorsLast+" -> "+currentOutErrCount+" (outErrIncEvents="+outErrIncEvents+")");
		}
	    }
	    // A tag of type 0 gets one combined flag, the OR of the four alarms; any other type is
	    // treated as structured and each alarm goes to its named member.
	    if(portAlarmTag != null) {
		if(portAlarmTag.getType() == 0) {
		    portAlarmTag.write(inDiscardAlarm | inErrAlarm | outDiscardAlarm | outErrAlarm);
		}
		else {
		    portAlarmTag.getTagMember("a_InDiscard").write(inDiscardAlarm);
		    portAlarmTag.getTagMember("a_InErr").write(inErrAlarm);
		    portAlarmTag.getTagMember("a_OutDiscard").write(outDiscardAlarm);
		    portAlarmTag.getTagMember("a_OutErr").write(outErrAlarm);
		}
	    }
		
	    // Bytes per second from the counter delta over elapsed milliseconds; a counter that went
	    // down gives 0 instead of a negative rate. Example: 1,000,000 to 1,250,000 over 5000 ms
	    // gives 250,000 / 5000 * 1000 = 50,000 B/s.
	    inBytePerSecond = currentInOctectsCount>=ifInOctetsLast ? (double)(currentInOctectsCount - ifInOctetsLast)/(double)elapsed*1000.0 : 0;
	    // The tag receives bits per second, hence the factor 8: 50,000 B/s is written as 400,000
	    // bps.
	    if(portInBandwithTag != null) 
		portInBandwithTag.write(new UM.Value(inBytePerSecond * 8.0, UM.bps));

	    outBytePerSecond = currentOutOctectsCount>=ifOutOctetsLast ? (double)(currentOutOctectsCount - ifOutOctetsLast)/(double)elapsed*1000.0 : 0;
	    if(portOutBandwithTag != null) 
		portOutBandwithTag.write(new UM.Value(outBytePerSecond * 8.0, UM.bps));

	}

        // Runs on every call that gets past the read-end check, including the first and those with
        // no elapsed time, so the next call always compares against this snapshot.
        ifOperStatusLast = currentOperStatus;
	ifInDiscardsLast = currentInDiscardsCount;
        ifInErrorsLast = currentInErrCount;
        ifInOctetsLast = currentInOctectsCount;
	ifOutDiscardsLast = currentOutDiscardsCount;
        ifOutErrorsLast = currentOutErrCount;
        ifOutOctetsLast = currentOutOctectsCount;

        lastTime = now;
    }
}
