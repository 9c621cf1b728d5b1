/*
 * Read-only view of one alarm event: its time, state byte, id, group, message and comment text,
 * acknowledging host and user, priority and status flags.
 */
package com.valmedex.automation.alarms;

public interface AlarmEventInterface {
    long getEventTime();

    byte getAlarmState();
    
    String getComment();
    
    String getEventId();
    
    String getGroupName();        
    
    String getHostame();

    String getMessage();
    
    int getPriority();
    
    String getUserName();
    
    boolean isActive();

    boolean isToAck();

    boolean isSignalOn();

    boolean isSignalOff();
}
