/*
 * Byte codes for alarm states and raw signal edges, compared against getAlarmState values.
 */
package com.valmedex.automation.alarms;

public interface AlarmStateConstants {
    byte ALARM_STATE_NORMAL = 0;
    byte ALARM_STATE_UNACK = 1;
    byte ALARM_STATE_ACK = 2;
    byte ALARM_STATE_ACTIVE = 3;
    byte ALARM_SIGNAL_ON = 4;
    byte ALARM_SIGNAL_OFF = 5;
}
