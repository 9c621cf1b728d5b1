package com.valmedex.JSup.vantage;

import com.valmedex.JSup.Channel;
import com.valmedex.JSup.Tag;
import com.valmedex.JSup.interfaces.NotExportable;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.FutureValue;
import com.valmedex.pub.SortedVector;
import com.valmedex.util.AFLogger;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements NotExportable, so definitions are marked as objects that cannot be exported; they are
 * persisted through writeTo and readFrom.
 * <p>
 * Plain stand-in for the host application: the Infusion controller is a device and is not rebuilt.
 * A definition built with {@link #InfusionImportDefinition(String)} and registered with
 * {@link #addDefinition} stands in for the controller reached through its prefix: it keeps the
 * command lines it gets ({@link #getReceivedLines}) and answers each invocation with the reply set
 * with {@link #setReply}. Working members: that constructor, setReply, getReceivedLines, setTimeout,
 * addDefinition, getPropertyValuePrefix, getImportDefinitionThatMatchPrefix, infusionWrite,
 * invokeMethod and, in InvokeBase, the constructor, getAddress, write and getTimeout. Every other
 * member is a stub.
 */
public class InfusionImportDefinition implements NotExportable
{
	/** stand-in: the registered definitions by prefix */
	private static final Map<String, InfusionImportDefinition> registered = new ConcurrentHashMap<>();

	// stand-in: the prefix, and the controller's lines got, replies by method and reply timeout
	private final String propertyValuePrefix;
	private final List<String> receivedLines = new ArrayList<>();
	private final Map<String, String> replies = new ConcurrentHashMap<>();
	private int timeout = 5000;

	/** common prerequisites to infusion commands */
	public static final SortedVector infusionUtilitydotFields = null;

	/**
	 * Two parent modes, area or parent; the int, string and description arrays below are declared
	 * null here and would need matching indexes.
	 */
	public static final int PARENTMODE_AREA = 0;
	public static final int PARENTMODE_PARENT = 1;
	public static final int[] PARENTMODE_intAr = null;
	public static final String[] PARENTMODE_stringAr = null;
	public static final String[] PARENTMODE_descAr = null;

	public InfusionImportDefinition() {
		throw new Error("this is a stub class");
	}

	/** stand-in: the controller reached by the targets that begin with propertyValuePrefix */
	public InfusionImportDefinition(String propertyValuePrefix) {
		this.propertyValuePrefix = propertyValuePrefix;
	}

	/** stand-in: the reply of the controller to interfaceName.methodName; without one, the invocation times out */
	public void setReply(String interfaceName, String methodName, String reply) {
		replies.put(interfaceName + "." + methodName, reply);
	}

	/** stand-in: the command lines the controller got, oldest first */
	public synchronized List<String> getReceivedLines() {
		return new ArrayList<>(receivedLines);
	}

	/** stand-in: how long an invocation waits for its reply, in ms (default 5000) */
	public void setTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}

	/** stand-in: hands each target's command line, built by a write of inv, to its definition's controller */
	private static void send(String semicolunmAndCommaList, InvokeBase inv, String command, String method) throws JSupInterface.JException {
		for (String target : StringUtils.split(StringUtils.defaultString(semicolunmAndCommaList), ";,")) {
			InfusionImportDefinition definition = getImportDefinitionThatMatchPrefix(target.trim(), true);
			inv.target = target.trim().substring(definition.propertyValuePrefix.length());
			inv.command = command;
			inv.timeout = definition.timeout;
			StringBuilder line = new StringBuilder(definition.propertyValuePrefix);
			inv.write(line);
			// the controller keeps the line and completes inv with the reply set for the method
			synchronized (definition) {
				definition.receivedLines.add(line.toString());
			}
			String reply = method == null ? null : definition.replies.get(method);
			if (reply != null && inv.getAddress() != null && !inv.isDone()) inv.set(reply);
		}
	}

	@Override
	public String toString() {
		throw new Error("this is a stub class");
	}
	

	/**
	 * Finds the registered definition whose property value prefix matches; throwEX chooses whether
	 * a miss raises JException.
	 */
	public static InfusionImportDefinition getImportDefinitionThatMatchPrefix(String propertyValuePrefix, boolean throwEX) throws JSupInterface.JException {
		// stand-in: the definition with the longest prefix that begins the given text
		InfusionImportDefinition found = registered.values().stream().filter(d -> propertyValuePrefix.startsWith(d.propertyValuePrefix))
			.max((a, b) -> a.propertyValuePrefix.length() - b.propertyValuePrefix.length()).orElse(null);
		if (found == null && throwEX)
			throw new JSupInterface.JException("no Infusion import definition for the prefix of '" + propertyValuePrefix + "'");
		return found;
	}

	public void writeTo(ObjWriter objw) throws GStreamException {
		throw new Error("this is a stub class");
	}

	public boolean edit(Window w) {
		throw new Error("this is a stub class");
	}

	public void readFrom(ObjReader objr) throws GStreamException {
		throw new Error("this is a stub class");
	}

	/** the property value prefix of this definition */
	public String getPropertyValuePrefix() {
		return propertyValuePrefix;
	}


	/**
	 * Lets the user pick a definition in a dialog owned by w, starting from the one passed in.
	 */
	public static InfusionImportDefinition selectImportDefinition(Window w, InfusionImportDefinition definition) {
		throw new Error("this is a stub class");
	}


	public void setContainer(Object infusionCodeRoot) {
		throw new Error("this is a stub class");
	}

	public void discarded() {
		throw new Error("this is a stub class");
	}

	/**
	 * The target list is split on semicolons and commas; onErrorPropValue names the value written
	 * when the write fails.
	 */
	public static void infusionWrite(String semicolunmAndCommaList, String propName, String onErrorPropValue) throws JSupInterface.JException {
		// stand-in: one line "<prefix><target> <propName>[=<value>]" per target
		send(semicolunmAndCommaList, new InvokeBase() {}, onErrorPropValue == null ? propName : propName + "=" + onErrorPropValue, null);
	}

	/**
	 * Calls methodName on each target of the list through inv, passing params; errPrefixAND is
	 * given to build error messages.
	 */
	public static void invokeMethod(InvokeBase inv, String semicolunmAndCommaList, String methodName, String errPrefixAND, Object...params) throws JSupInterface.JException {
		// stand-in: the callers (JSupInterface.Infusion) pass the interface name, then the method
		// name; one line "<prefix><target> <interface>.<method>(<params>)" per target
		String method = methodName + "." + errPrefixAND;
		send(semicolunmAndCommaList, inv, method + "(" + StringUtils.join(params, ',') + ")", method);
	}


	public static void addDefinition(InfusionImportDefinition definition) {
		registered.put(definition.getPropertyValuePrefix(), definition);
	}


	public static void editDefinitions(Window w) {
		throw new Error("this is a stub class");
	}

	
	/**
	 * Extends FutureValue, so an invocation carries a result obtained later, with a quality, a
	 * timeout and an id.
	 */
	public static abstract class InvokeBase extends FutureValue
	{
		protected static final AFLogger invokeLogger = null;
		
		public InvokeBase() {}

		// stand-in: the target (without prefix) and the command of the current line, and the reply timeout, set by send
		private String target, command;
		private int timeout;
		
		@Override
		public String toString() {
			throw new Error("this is a stub class");
		}
		
		/** stand-in: the target the reply comes from; null when no reply is awaited */
		public String getAddress() {
			return target;
		}

		/** stand-in: appends "<target> <command>" to the line begun with the prefix */
		public boolean write(StringBuilder prefix) {
			prefix.append(target).append(' ').append(command);
			return true;
		}

		public boolean read(String address) {
			throw new Error("this is a stub class");
		}


		public boolean isReadOnly() {
			throw new Error("this is a stub class");
		}


		public boolean isWriteOnly() {
			throw new Error("this is a stub class");
		}


		public boolean readRequest(StringBuilder buf) {
			throw new Error("this is a stub class");
		}

		public boolean isTagListened() {
			throw new Error("this is a stub class");
		}
		
		public JSupInterface.ValueQuality.Q getValueQuality() {
			throw new Error("this is a stub class");
		}


		public void setValueQuality(JSupInterface.ValueQuality.Q valueQuality) throws UnsupportedOperationException {
			throw new Error("this is a stub class");
		}


		/**
		 * True when a read was requested but no value has arrived yet.
		 */
		public boolean requestedButNeverNotified() {
			throw new Error("this is a stub class");
		}

		/**
		 * Declares DriverException, so a bad address is reported by the channel driver.
		 */
		public void setItem(String address) throws Channel.Driver.DriverException {
			throw new Error("this is a stub class");
		}


		public Tag getTag() {
			throw new Error("this is a stub class");
		}


		public boolean isDoubleQuotedValue() {
			throw new Error("this is a stub class");
		}


		public boolean isNoAutoIO() {
			throw new Error("this is a stub class");
		}


		public void setNoAutoIO() {
			throw new Error("this is a stub class");
		}


		public boolean isReadWrite() {
			throw new Error("this is a stub class");
		}


		public void setEWResult(boolean result) {
			throw new Error("this is a stub class");
		}


		public String getInvokeId() {
			throw new Error("this is a stub class");
		}


		public int getTimeout() {
			return timeout;
		}


	}


	/**
	 * Raw Iterable over the registered definitions; elements must be cast by callers.
	 */
	public static Iterable definitions() {
		throw new Error("this is a stub class");
	}
	
	/**
	 * Two ways to load one field by name, from a stream or from a value already read; the boolean
	 * reports whether the field was recognised.
	 */
	public boolean readField(ObjReader r, String fld) throws GStreamException {
		throw new Error("this is a stub class");
	}
	public boolean readField(String fld, Object val) throws GStreamException {
		throw new Error("this is a stub class");
	}

}
