package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Plain stand-in for the host application's alarm group (the stand-in AlarmGroupRef): a name, a
 * parent, its children and its properties; there is no alarm manager. Working members: getName,
 * getParent, children, getProperty; the others are only declared. Groups are equal only to
 * themselves.
 */
public class AlarmGroup implements JSupInterface.AlarmGroupRef
{
	private final String name;
	private final AlarmGroup parent;
	private final Vector<AlarmGroup> children=new Vector<>();
	private final Properties properties=new Properties();

	/** a group named name, child of parent (null: a root group) */
	public AlarmGroup(String name,AlarmGroup parent)
	{
		this.name=name;
		this.parent=parent;
		if (parent!=null) parent.children.add(this);
	}

	public void setProperty(String key,String value) {properties.setProperty(key,value);}

	@Override
	public String getName() {return name;}

	/** null for a root group */
	@Override
	public JSupInterface.AlarmGroupRef getParent() {return parent;}

	@Override
	public Enumeration children() {return Collections.enumeration(children);}

	@Override
	public String getProperty(String key) {return properties.getProperty(key);}

	@Override
	public String toString() {return name;}

	@Override
	public void ack(String ack,boolean oper) {throw new UnsupportedOperationException("ack");}

	@Override
	public JSupInterface.AlarmRef[] getActiveAlarmArray(boolean showSuppressed) {throw new UnsupportedOperationException("getActiveAlarmArray");}

	@Override
	public JSupInterface.AlarmRef[] getToBeAckAlarmArray(boolean showSuppressed) {throw new UnsupportedOperationException("getToBeAckAlarmArray");}

	@Override
	public void showRelatedWindows() {throw new UnsupportedOperationException("showRelatedWindows");}

	@Override
	public boolean hasRelatedWindows() {throw new UnsupportedOperationException("hasRelatedWindows");}

	@Override
	public void logSecurityAction(String message,String eventId,String state,int priority) {throw new UnsupportedOperationException("logSecurityAction");}

	/** an alarm of a group: a type only */
	public static class Alarm
	{
	}
}
