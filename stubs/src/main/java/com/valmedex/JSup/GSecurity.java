package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Plain stand-in for the host application's security: a security group is a name, a parent, its
 * children and its properties; a user belongs to the groups it was added with
 * (Domain.shared.addUser). Security-log lines are kept in HistoricalLogRecord.
 */
public class GSecurity
{
	/**
	 * The stand-in SecurityGroupRef. Working members: checkGranted, children, getName,
	 * getProperty; the others are only declared. Groups are equal only to themselves.
	 */
	public static class Group implements JSupInterface.SecurityGroupRef
	{
		private final String name;
		private final Group parent;
		private final Vector<Group> children=new Vector<>();
		private final Properties properties=new Properties();

		/** a group named name, child of parent (null: a root group) */
		public Group(String name,Group parent)
		{
			this.name=name;
			this.parent=parent;
			if (parent!=null) parent.children.add(this);
		}

		public void setProperty(String key,String value) {properties.setProperty(key,value);}

		/** returns when the current user of Domain.shared belongs to this group */
		@Override
		public void checkGranted() throws JSupInterface.JException
		{
			String user=Domain.shared.getCurrentUser();
			if (!Domain.shared.userBelongsTo(user,this))
				throw new JSupInterface.JException("user "+user+" is not granted by security group "+name);
		}

		@Override
		public Enumeration children() {return Collections.enumeration(children);}

		@Override
		public String getName() {return name;}

		@Override
		public String getProperty(String key) {return properties.getProperty(key);}

		@Override
		public String toString() {return name;}

		@Override
		public boolean isGranted() {throw new UnsupportedOperationException("isGranted");}

		@Override
		public void requireLoginFor(JSupInterface.UserLoginListener listener) {throw new UnsupportedOperationException("requireLoginFor");}

		@Override
		public boolean performAction(JSupInterface.JSupRunnable runnable,JSupInterface.JSupRunnable onGrantDenied) {throw new UnsupportedOperationException("performAction");}

		@Override
		public void logSecurityAction(String msg,int priority) {throw new UnsupportedOperationException("logSecurityAction");}

		@Override
		public void logSecurityAction(String msg,String eventId,String state,int priority) {throw new UnsupportedOperationException("logSecurityAction");}

		@Override
		public JSupInterface.SecurityGroupRef getParent() {throw new UnsupportedOperationException("getParent");}
	}

	/**
	 * One line of the security log: when, what, who, from where and in which security group.
	 */
	public static class HistoricalLogRecord
	{
		public final long time;
		public final String message;
		public final String eventId;
		public final String state;
		public final int priority;
		public final String userName;
		public final String hostname;
		/** the name of the security group */
		public final String group;

		public HistoricalLogRecord(long time,String message,String eventId,String state,int priority,String userName,String hostname,String group)
		{
			this.time=time;
			this.message=message;
			this.eventId=eventId;
			this.state=state;
			this.priority=priority;
			this.userName=userName;
			this.hostname=hostname;
			this.group=group;
		}
	}
}
