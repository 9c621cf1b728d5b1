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

/**
 * Implements NotExportable, so definitions are marked as objects that cannot be exported; they are
 * persisted through writeTo and readFrom.
 */
public class InfusionImportDefinition implements NotExportable
{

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

	@Override
	public String toString() {
		throw new Error("this is a stub class");
	}
	

	/**
	 * Finds the registered definition whose property value prefix matches; throwEX chooses whether
	 * a miss raises JException.
	 */
	public static InfusionImportDefinition getImportDefinitionThatMatchPrefix(String propertyValuePrefix, boolean throwEX) throws JSupInterface.JException {
		throw new Error("this is a stub class");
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
		throw new Error("this is a stub class");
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
		throw new Error("this is a stub class");
	}

	/**
	 * Calls methodName on each target of the list through inv, passing params; errPrefixAND is
	 * given to build error messages.
	 */
	public static void invokeMethod(InvokeBase inv, String semicolunmAndCommaList, String methodName, String errPrefixAND, Object...params) throws JSupInterface.JException {
		throw new Error("this is a stub class");
	}


	public static void addDefinition(InfusionImportDefinition definition) {
		throw new Error("this is a stub class");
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
		
		public InvokeBase() { throw new Error("this is a stub class"); }
		
		@Override
		public String toString() {
			throw new Error("this is a stub class");
		}
		
		public String getAddress() {
			throw new Error("this is a stub class");
		}

		public boolean write(StringBuilder prefix) {
			throw new Error("this is a stub class");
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
			throw new Error("this is a stub class");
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
