package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.JSupPublic.JSupInterface.ClientServer.CustomServiceProvider;

import java.awt.Paint;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for the host application's domain. The stand-in has one domain, shared: it holds
 * the loaded application's named objects (tags, windows, security groups, alarm groups, paint
 * templates, users), which a program that plays the host registers with the add... members, plus
 * the named locks, the scheduler's registrations and the custom services, which answer in process
 * (loop-back).
 */
public class Domain
{
	/** the one domain of the stand-in, unique id 0 */
	public static final Shared shared=new Shared();

	final int uniqueId;
	/** the listeners told when the domain stops (Main.exitRuntime) */
	final List<JSupInterface.RuntimeStartStopListener> startStopListeners=new CopyOnWriteArrayList<>();

	protected Domain(int uniqueId) {this.uniqueId=uniqueId;}

	public static class Shared extends Domain
	{
		final Map<String,JSupInterface.TagRef> tags=new ConcurrentHashMap<>();
		final Map<String,JSupInterface.WindowRef> windows=new ConcurrentHashMap<>();
		final Map<String,JSupInterface.SecurityGroupRef> securityGroups=new ConcurrentHashMap<>();
		final Map<String,JSupInterface.AlarmGroupRef> alarmGroups=new ConcurrentHashMap<>();
		final Map<String,Paint> paintTemplates=new ConcurrentHashMap<>();
		/** user name -> password and the security groups it belongs to */
		private final Map<String,User> users=new ConcurrentHashMap<>();
		private volatile String currentUser;
		/** the locked critical sections by name; also the monitor their waiters wait on */
		private final Map<String,SharedCriticalSection> criticalSections=new HashMap<>();
		final Map<String,JSupInterface.EventForScheduler> schedulerEvents=new ConcurrentHashMap<>();
		final Map<String,JSupInterface.TaskAnyRunnable> schedulableTasks=new ConcurrentHashMap<>();
		final List<JSupInterface.AlarmEventListener> alarmEventListeners=new CopyOnWriteArrayList<>();
		/** service id -> receivers of its unsolicited data */
		private final Map<String,List<CustomServiceProvider.AnswerReceiver>> unsolicitedDataReceivers=new ConcurrentHashMap<>();
		private final AtomicInteger queryIndex=new AtomicInteger();

		private Shared() {super(0);}

		/** registers t under its name, replacing an object of the same name */
		public void addTag(JSupInterface.TagRef t) {tags.put(nameOf(t::getName),t);}

		public void addWindow(JSupInterface.WindowRef w) {windows.put(nameOf(w::getName),w);}

		public void addSecurityGroup(JSupInterface.SecurityGroupRef g) {securityGroups.put(nameOf(g::getName),g);}

		public void addAlarmGroup(JSupInterface.AlarmGroupRef g) {alarmGroups.put(nameOf(g::getName),g);}

		public void addPaintTemplate(String name,Paint p) {paintTemplates.put(name,p);}

		/** a user, its password and the security groups it belongs to */
		public void addUser(String name,String password,JSupInterface.SecurityGroupRef... groups)
		{
			users.put(name,new User(password,new HashSet<>(Arrays.asList(groups))));
		}

		/** the logged-in user, null: nobody */
		public void setCurrentUser(String name) {currentUser=name;}

		String getCurrentUser() {return currentUser;}

		boolean checkUserPassword(String name,String password)
		{
			User u=name!=null ? users.get(name) : null;
			return u!=null && u.password.equals(password);
		}

		/** true when the user was added with group g */
		boolean userBelongsTo(String name,JSupInterface.SecurityGroupRef g)
		{
			User u=name!=null ? users.get(name) : null;
			return u!=null && u.groups.contains(g);
		}

		/**
		 * Locks the critical section name, waiting up to waitMs for it; a lock held longer than
		 * timeoutMs is freed.
		 */
		JSupInterface.CriticalSection lockCriticalSection(String name,long timeoutMs,long waitMs)
				throws JSupInterface.CriticalSection.CriticalSectionException
		{
			long deadline=System.currentTimeMillis()+waitMs;
			synchronized (criticalSections)
			{
				for (;;)
				{
					long now=System.currentTimeMillis();
					SharedCriticalSection held=criticalSections.get(name);
					if (held==null || now>=held.expireTime)
					{
						SharedCriticalSection cs=new SharedCriticalSection(name,timeoutMs>0 ? now+timeoutMs : Long.MAX_VALUE);
						criticalSections.put(name,cs);
						return cs;
					}
					if (now>=deadline)
						throw new JSupInterface.CriticalSection.CriticalSectionException("critical section "+name+" is locked");
					try {criticalSections.wait(Math.min(deadline,held.expireTime)-now);}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new JSupInterface.CriticalSection.CriticalSectionException("interrupted waiting for critical section "+name,e);
					}
				}
			}
		}

		/**
		 * Sends query to the provider registered for serviceId, in process; r gets its answer or
		 * exception, possibly on the calling thread.
		 */
		public void makeCustomQueryToServer(String serviceId,String query,CustomServiceProvider.AnswerReceiver r)
		{
			int index=queryIndex.incrementAndGet();
			CustomServiceProvider provider=CustomServiceManager.providers.get(serviceId);
			if (provider==null) r.gotException(serviceId,index,"no custom service provider for '"+serviceId+"'");
			else provider.query(query,index,r);
		}

		/** r receives the unsolicited data of the service serviceId */
		public void registerCustomServerUnsolicitedDataHanlder(String serviceId,CustomServiceProvider.AnswerReceiver r)
		{
			unsolicitedDataReceivers.computeIfAbsent(serviceId,id -> new CopyOnWriteArrayList<>()).add(r);
		}

		public InetAddress getServerAddress() {throw new UnsupportedOperationException("getServerAddress");}

		public Vector<InetAddress> getClientAddressList(int msTimeout) {throw new UnsupportedOperationException("getClientAddressList");}

		public Vector<String> getClientDescriptionList(int msTimeout) {throw new UnsupportedOperationException("getClientDescriptionList");}

		public int getServerBuildNumber() {throw new UnsupportedOperationException("getServerBuildNumber");}

		/** the custom-service providers, by service id */
		public static class CustomServiceManager
		{
			private static final Map<String,CustomServiceProvider> providers=new ConcurrentHashMap<>();

			/** keeps p under its service id; a provider already there is told it is replaced */
			public static void registerCustomServiceProvider(CustomServiceProvider p)
			{
				CustomServiceProvider old=providers.put(p.getServiceId(),p);
				if (old!=null && old!=p) old.replaced(p);
			}

			public static void unregisterCustomServiceProvider(CustomServiceProvider p)
			{
				providers.remove(p.getServiceId(),p);
			}

			/** hands data to every receiver of p's unsolicited data */
			public static void sendUnsolicitedData(CustomServiceProvider p,byte[] data)
			{
				String serviceId=p.getServiceId();
				List<CustomServiceProvider.AnswerReceiver> receivers=shared.unsolicitedDataReceivers.get(serviceId);
				if (receivers==null) return;
				int index=shared.queryIndex.incrementAndGet();
				for (CustomServiceProvider.AnswerReceiver r:receivers) r.gotAnswer(serviceId,index,data,false);
			}
		}

		/** a critical section locked in the shared domain */
		private class SharedCriticalSection implements JSupInterface.CriticalSection
		{
			private final String name;
			private final long expireTime;

			SharedCriticalSection(String name,long expireTime) {this.name=name;this.expireTime=expireTime;}

			/** frees the lock, unless it already expired and was granted to another */
			@Override
			public void release()
			{
				synchronized (criticalSections)
				{
					criticalSections.remove(name,this);
					criticalSections.notifyAll();
				}
			}

			@Override
			public boolean isTimedOut() {throw new UnsupportedOperationException("isTimedOut");}

			@Override
			public boolean isGranted() {throw new UnsupportedOperationException("isGranted");}

			@Override
			public void checkGranted() {throw new UnsupportedOperationException("checkGranted");}
		}

		private static class User
		{
			final String password;
			final Set<JSupInterface.SecurityGroupRef> groups;

			User(String password,Set<JSupInterface.SecurityGroupRef> groups) {this.password=password;this.groups=groups;}
		}

		/** how a registered object is named */
		private interface Named
		{
			String getName() throws JSupInterface.JException;
		}

		private static String nameOf(Named n)
		{
			try {return n.getName();}
			catch (JSupInterface.JException e) {throw new IllegalArgumentException(e.getMessage(),e);}
		}
	}
}
