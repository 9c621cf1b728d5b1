/*
 * Serializes values and object trees as indented "key=value" lines, with nested objects bracketed
 * by a "ClassName{" value and a "}" line; after xmlMode() it writes XML elements instead, and with
 * a List it just collects key and value pairs. Every typed write overload turns its value into a
 * string and passes it through write(key, value, nullStringAlso) to _write, which escapes the
 * value and tracks indentation. GStreamable objects write their own children through writeTo, and
 * Auto objects are written by reflecting over their fields. BackupableFileOutputStream writes to a
 * ".new" file that replaces the real file only when it is closed after confirm(), or when its
 * group ends confirmed.
 */
package com.valmedex.util.GStreamable;

import com.valmedex.pub.GMTDate;
import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;
import com.valmedex.util.AFLogger;
import com.valmedex.util.GStreamable.xml.SingleAttribute;
import com.valmedex.util.GStreamable.xml.XMLWriter;
import com.valmedex.util.PackageObjAccessProvider;
import com.valmedex.util.Utility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.xml.sax.SAXException;

/**
 * Holds one active sink and the nesting depth for it: _write uses the list when one is set,
 * otherwise XMLWriter in xml mode, otherwise the plain writer.
 */
public class ObjWriter extends GStreamable.GStreamableUtility {

	protected static final AFLogger owLogger=new AFLogger("af.ObjWriter","ObjWriter: ");
	public static final boolean BACKUP = true;
	
	/**
	 * Supplies the leading spaces for each line, so the indent value must never exceed the length
	 * of this string.
	 */
	static String SPACES = "                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                ";
	static char[] SPACES_chAr = SPACES.toCharArray();

	/**
	 * Flags set by callers and queried through hasProperty; none of the write methods here read
	 * them.
	 */
	final public Properties properties = new Properties();

	/**
	 * Keeps the stream passed to the constructor even after addCipher wraps outputStream, so
	 * confirm() and the instanceof BackupableFileOutputStream checks still reach the file stream.
	 */
	private OutputStream outputStreamToConfirm;
	private OutputStream outputStream;
	private Writer writer;
	/**
	 * When non-null, _write appends the raw key and then the raw value to it, and nothing reaches
	 * the writer or the XMLWriter.
	 */
	protected List list = null;
	/**
	 * Current count of leading spaces: a value ending in '{' adds indentStep and a "}" key removes
	 * it.
	 */
	private int indent = 0;
	private int indentStep = 2;
	private boolean closed = false;
	private boolean confirmed = false;
	protected boolean xml = false;
	protected XMLWriter xmlWriter;


	/**
	 * The unencoded writer type lets writeConvertedValue take its direct, char-by-char branch.
	 */
	protected ObjWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
		this.outputStreamToConfirm = outputStream;
		this.writer = new Tools.ReaderWriter.UnencodedOutputStreamWriter(this.outputStream);
	}

	/**
	 * With no outputStream set, close() only flushes this writer, and confirm() has nothing to
	 * confirm.
	 */
	protected ObjWriter(Writer writer) {
		this.writer = writer;
	}

	protected ObjWriter(List list) {
		this.list = list;
	}

	/**
	 * XMLWriter wraps the writer current at this call, so any setWriter or addCipher call must
	 * come before this one.
	 */
	public void xmlMode() {
		xml = true;
		xmlWriter = new XMLWriter(writer);
	}

	public boolean isXML() {
		return xml;
	}

	public boolean hasProperty(String key) {
		return properties.getProperty(key) != null;
	}

	/**
	 * A null value matches an absent key: with the key unset, (key, null) gives true; with the key
	 * set, (key, null) gives false.
	 */
	public boolean hasProperty(String key, String value) {
		String p = properties.getProperty(key);
		if (p == null)
			return value == null;
		if (value == null)
			return false;
		return p.equals(value);
	}

	/**
	 * Changing the step while nested would make the closing "}" subtract a different amount than
	 * the opening '{' added, so it throws Error once indent is non-zero.
	 */
	public void setIndentStep(int step) {
		if (indent != 0)
			throw new Error("already indented");
		indentStep = step;
	}

	public int getIndentStep() {
		return indentStep;
	}

	protected Writer getWriter() {
		return writer;
	}

	public void setWriter(OutputStreamWriter writer) {
		this.writer = writer;
	}

	public void setWriterList(List list) {
		this.list = list;
	}

	public boolean hasListWriter() {
		return list != null;
	}

	/**
	 * Wraps the current stream, so it must be called before anything is written. The new
	 * OutputStreamWriter is not the unencoded type, so writeConvertedValue switches to its
	 * scan-then-write branch.
	 */
	public void addCipher(Cipher cipher) {
		outputStream = new CipherOutputStream(outputStream, cipher);
		writer = new OutputStreamWriter(outputStream);
	}

	/**
	 * Logs at WARNING and tags the entry with the caller name from Utility.getCallingMethod(0).
	 */
	public static void logMessage(String msg) {
		owLogger.log(Level.WARNING, Utility.getCallingMethod(0), msg);
	}

	/**
	 * logs an error if the ObjWriter was not closed, and closes its writer
	 */
	@Override	// java.lang.Object.finalize()
	protected void finalize() throws Throwable {
		if (!closed) {
			owLogger.log(Level.SEVERE, "ObjWriter with outStream " + outputStream + " not closed when finalizing");
			// Close failures are swallowed because finalize has no caller to report them to.
			try { writer.close(); } catch (IOException e) {}
		}
		super.finalize();
	}

	/**
	 * @return true if confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * implements readable streams confirmation at file level.
	 * 
	 * When the underlying BackupableFileOutputStream is closed, the content
	 * written to the ".new" file replaces the actual file, and the backup of
	 * its current content is performed. If no confirmation is made, the
	 * written content is discarded.
	 * 
	 * @throws GStreamException
	 */
	public ObjWriter confirm() throws GStreamException {
		return confirm(null);
	}

	/**
	 * implements readable streams confirmation at file level.
	 * 
	 * When the underlying BackupableFileOutputStream is closed, the content
	 * written to the ".new" file replaces the actual file, and the backup of
	 * its current content is performed. If no confirmation is made, the
	 * written content is discarded.
	 * 
	 * @param onActualConfirmAction action to be invoked when the confirmation occurs
	 * @throws GStreamException
	 */
	public ObjWriter confirm(Runnable onActualConfirmAction) throws GStreamException {
		// Writer- and List-based instances have no file to confirm, so the action runs immediately
		// and any throwable is wrapped in GStreamException.
		if (outputStreamToConfirm == null) {
			if (onActualConfirmAction != null)
				try { onActualConfirmAction.run(); }
				catch (Throwable e) {
					throw new GStreamException("Unexpected exception in confirm runnable: "+e.getMessage(),e);
				}
			return this;
		}
		// Only marks the stream as confirmed; the file is replaced later, when close() closes the
		// writer down to the BackupableFileOutputStream.
		if (outputStreamToConfirm instanceof BackupableFileOutputStream) {
			((BackupableFileOutputStream) outputStreamToConfirm).confirm(onActualConfirmAction);
			confirmed = true;
		}
		else
			throw new GStreamException("can't confirm a ObjWriter not with BackupableFileOutputStream output");
		return this;
	}

	/**
	 * For stream-based writers, closing the writer reaches the BackupableFileOutputStream, which
	 * replaces or discards the file at that point. Writer- and List-based instances are only
	 * flushed, because the caller owns their writer. Afterwards writer is null, so the instance
	 * cannot be reused.
	 */
	public void close() throws GStreamException {
		if (outputStream != null) {
			try {
				writer.close();
				closed=true;
			} catch (BackupableFileOutputStream.BFOS_IOException e) {
				// A BFOS_IOException raised after the stream has closed means the replacement
				// itself failed, so this writer is still marked closed and drops its references.
				// That keeps finalize from reporting it and stops a second close from trying
				// again.
				if (e.getBackupableFileOutputStream().isClosed()){
					closed = true;
					outputStream = outputStreamToConfirm = null;
					writer = null;
				}
				throw new GStreamException("ObjWriter.close() cought BFOS_IOException:" + e.getMessage(), e);
			} catch (IOException e) {
				throw new GStreamException("ObjWriter.close() cought IOException:" + e.getMessage(), e);
			}
			outputStream = outputStreamToConfirm = null;
		} else {
			flush();
			closed = true;
		}
		writer = null;
	}

	public void flush() throws GStreamException {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				throw new GStreamException("ObjWriter.flush() cought IOException:" + e.getMessage(), e);
			}
		}
	}

	private static Pattern newLineRegex = Pattern.compile("(?:\\n\\r)|[\\n\\r]|(\\\\)");
	
	/**
	 * Its three groups capture a backslash, a line feed and a carriage return; oldConvertValue
	 * reads them to choose the replacement.
	 */
	private static Pattern backSlashRegex = Pattern.compile("(\\\\)|(\\n)|(\\r)");

	/**
	 * Older escaping with no Unicode handling: a backslash becomes "\b", a line feed "\n" and a
	 * carriage return "\r", each as two characters. Example: "C:\x" becomes "C:\bx".
	 */
	public static String oldConvertValue(String value) {
		Matcher m = backSlashRegex.matcher(value);
		if (m.find()) {
			StringBuffer sb = new StringBuffer();
			do {
				m.appendReplacement(sb, m.start(1) >= 0 ? "\\\\b" : (m.start(2) >= 0 ? "\\\\n" : "\\\\r"));
			} while (m.find());
			return m.appendTail(sb).toString();
		}
		return value;
	}

	/**
	 * Scratch copy of the input, shared by convertValue, encodeKey and writeConvertedValue, so
	 * calls on one instance must not overlap.
	 */
	private char convertBuffer[] = new char[1024];
	private int convertBufferLen = convertBuffer.length;

	/**
	 * escapes backslashes, line breaks and non latin-1 printable characters
	 */
	public String convertValue(String value) {
		// Scans first and returns the same String when nothing needs escaping, so the common case
		// allocates nothing.
		int n = value.length();
		if (n > convertBufferLen) {
			// Grows to double the old size, or to n when that is larger. Example: a 1024 buffer
			// and n=1500 gives 2048; n=5000 gives 5000.
			convertBuffer = new char[convertBufferLen * 2 >= n ? convertBufferLen * 2 : n];
			convertBufferLen = convertBuffer.length;
		}
		char[] v = convertBuffer;
		value.getChars(0, n, v, 0);

		for (int i = 0; i < n; i++) {
			char c = v[i];
			// Triggers on C1 controls (128–159), characters above 255, backslash and line breaks.
			// Latin-1 printable characters 160–255 pass through unescaped here.
			if (((c >= 128) && (c <= 159)) || (c > 255) || (c == '\\') || (c == '\n') || (c == '\r')) {
				StringBuilder s = new StringBuilder(value.length());
				// Characters before the first trigger need no escaping, so they are copied as one
				// substring.
				s.append(value.substring(0, i));
				for (; i < n; i++) {
					char c1 = v[i];
					if (c1 == '\\')
						s.append("\\b");
					else if (c1 == '\n')
						s.append("\\\n");
					else if (c1 == '\r') {
						// A carriage return followed by a line feed emits nothing, and the line
						// feed then becomes the escaped line break. Example: "a\r\nb" becomes a,
						// backslash, newline, b.
						if ((i == n - 1) || (v[i + 1] != '\n'))	// a \r followed by \n is dropped
							s.append("\\r");
					} else if (((c1 >= 128) && (c1 <= 159)) || (c1 >= 256)) {
						s.append(Utility.toUnicodeSequence(c1));
					} else {
						s.append(c1);
					}
				}
				return s.toString();
			}
		}
		return value;
	}

	/**
	 * like convertValue, but also escapes '=' and, once escaping starts,
	 * the braces '{' and '}'
	 */
	public String encodeKey(String value) {
		int n = value.length();
		if (n > convertBufferLen) {
			convertBuffer = new char[convertBufferLen * 2 >= n ? convertBufferLen * 2 : n];
			convertBufferLen = convertBuffer.length;
		}
		char[] v = convertBuffer;
		value.getChars(0, n, v, 0);

		for (int i = 0; i < n; i++) {
			char c = v[i];
			// '=' triggers escaping because it separates key from value. Braces are only escaped
			// in the rebuild loop, so "a{b" comes back unchanged, while "x=}" becomes "x\e"
			// followed by the Utility.toUnicodeSequence form of '}'.
			if (((c >= 128) && (c <= 159)) || (c > 255) || (c == '\\') || (c == '\n') || (c == '\r') || (c == '=')) {
				StringBuilder s = new StringBuilder(value.length());
				s.append(value.substring(0, i));
				for (; i < n; i++) {
					char c1 = v[i];
					if (c1 == '\\')
						s.append("\\b");
					else if (c1 == '\n')
						s.append("\\\n");
					else if (c1 == '\r') {
						if ((i == n - 1) || (v[i + 1] != '\n'))	// a \r followed by \n is dropped
							s.append("\\r");
					} else if (c1 == '=')
						s.append("\\e");
					else if ((c1 == '{') || (c1 == '}') || ((c1 >= 128) && (c1 <= 159)) || (c1 >= 256)) {
						s.append(Utility.toUnicodeSequence(c1));
					} else {
						s.append(c1);
					}
				}
				return s.toString();
			}
		}
		return value;
	}

	/**
	 * Writes the escaped value straight to the writer instead of building a String. Unlike
	 * convertValue, it escapes every character from 128 upward.
	 */
	private void writeConvertedValue(String value) throws IOException {
		int n = value.length();
		if (n > convertBufferLen) {
			convertBuffer = new char[convertBufferLen * 2 >= n ? convertBufferLen * 2 : n];
			convertBufferLen = convertBuffer.length;
		}
		char[] v = convertBuffer;
		value.getChars(0, n, v, 0);

		Writer w = writer;
		// The unencoded writer takes one write call per character. Other writers first scan for
		// the first special character, so an ordinary value costs a single write.
		if (w instanceof Tools.ReaderWriter.UnencodedOutputStreamWriter) {
			// write the string on the fly, escaping when needed

			for (int i = 0; i < n; i++) {
				char c = v[i];
				if (c == '\\')
					w.write("\\b");
				else if (c == '\n')
					w.write("\\\n");
				else if (c == '\r') {
					if ((i == n - 1) || (v[i + 1] != '\n'))	// a \r followed by \n is dropped
						w.write("\\r");
				} else if (c >= 128) {
					w.write(Utility.toUnicodeSequence(c));
				} else {
					w.write(c);
				}
			}
		} else {
			// check if it is necessary to escape
			int i=0;
			for (; i < n; i++) {
				char c = v[i];
				if ((c >= 128) 
						|| (c == '\\') 
						|| (c == '\n') 
						|| (c == '\r')) 
					break;
			}
			// Nothing needs escaping, so the whole value goes out in one call.
			if (i==n){
				w.write(value);
				return;
			}
			
			StringBuilder s = new StringBuilder(value.length());
			// Writes the prefix before the first special character unchanged, then continues
			// escaping character by character from i.
			w.write(value,0,i);
			
			for (; i < n; i++) {
				char c1 = v[i];
				if (c1 == '\\')
					w.write("\\b");
				else if (c1 == '\n')
					w.write("\\\n");
				else if (c1 == '\r') {
					if ((i == n - 1) || (v[i + 1] != '\n'))	// a \r followed by \n is dropped
						w.write("\\r");
				} else if (c1 >= 128) {
					w.write(Utility.toUnicodeSequence(c1));
				} else {
					w.write(c1);
				}
			}
		}
	}

	/**
	 * Core sink for every write. A null value is ignored, List mode takes priority and stores the
	 * raw key and value, XML mode emits an element per pair, and text mode writes an indented,
	 * escaped line.
	 */
	public void _write(String key, String value) throws GStreamException {

		if (value == null)
			return;
		if (list != null) {
			list.add(key);
			list.add(value);
			return;
		}
		if (xml) {
			// In XML, nesting comes from elements, so a "}" key only shrinks the indent and writes
			// nothing.
			if (key.equals("}")) {
				indent -= indentStep;
				return;
			}
			indent();
			key=xmlKey(key);
			try {
				xmlWriter.startElement(key);
				xmlWriter.characters(value);
				xmlWriter.endElement(key);
				xmlWriter.characters("\n");
			} catch (SAXException e) {
				throw new GStreamException(e.getMessage(),e);
			}
			if (value.endsWith("{"))
				indent += indentStep;
			return;
		}
		// Shrinks the indent before writing, so a "}" line lines up with the line that opened its
		// object.
		if (key.length() == 1 && key.charAt(0) == '}')
			indent -= indentStep;
		// More closing "}" keys than '{' values means the nesting is unbalanced.
		if (indent < 0) {
			throw new GStreamException("ObjWriter.write('" + key + "','" + value + "'): {} mismatch");
		}
		indent();
		int vl = value.length();

		try {
			// The key is written as given, without encodeKey.
			writer.write(key);
			// An empty value gives a bare key line with no '='. Example: write("}") yields a "}"
			// line.
			if (vl > 0) {
				writer.write('=');
				writeConvertedValue(value);
			}
			writer.write('\n');
		} catch (IOException e) {
			throw new GStreamException("ObjWriter.write() cought IOException:" + e.getMessage());
		}
		// A value ending in '{' opens a level. Example: "pos=com.x.Foo{" is followed by child
		// lines indented by indentStep more.
		if ((vl > 0) && (value.charAt(vl - 1) == '{'))
			indent += indentStep;
	}

	/**
	 * Matches a '{' followed by any number of '_' at the end of the value.
	 */
	private static final Pattern endBrackedRegex = Pattern.compile("\\{_*$");

	public void write(String key, String value) throws GStreamException {
		write(key, value, false);
	}

	/**
	 * Writes a String associated with a key on the ObjWriter output stream
	 * 
	 * @param key
	 *            associated with the written String
	 * @param value
	 *            if null or empty doesn't write anything
	 * @param nullStringAlso
	 *            if one wants the null value out in any case
	 */
	public void write(String key, String value, boolean nullStringAlso) throws GStreamException {
		if ((value == null) || (value.length() == 0)) {
			if (!nullStringAlso)
				return;
			value = "";
		} else if (!xml) {
			char lastChar = value.charAt(value.length() - 1);
			// Only these final characters can match, so most values skip the regex. "x_" is
			// written unchanged, while "a{" becomes "a{_" and "a{_" becomes "a{__", so a stored
			// value never ends in a bare '{'.
			if (lastChar == '_' || lastChar == '{') {
				// a value ending with '{' and optional '_' gets one more '_',
				// so that it is not read as an object start
				Matcher m = endBrackedRegex.matcher(value);
				if (m.find()) {
					_write(key, value + "_");
					return;
				}
			}
		}
		_write(key, value);
	}

	public void write(String key) throws GStreamException {
		_write(key, "");
	}

	/**
	 * Dispatches on the runtime type. Point is tested before Point2D, and Point2D.Float before
	 * Point2D, so each keeps its int or float formatting. An object that is both GStreamable and
	 * Auto takes the GStreamable path. A boxed Number goes through doubleFormat, so a Double
	 * 1.234567 is written as "1.23457".
	 */
	public void writeObj(String key, Object obj) throws GStreamException {
		if(obj==null)
			return;
		if (obj instanceof String)
			write(key, (String) obj);
		else if (obj instanceof int[])
			write(key, (int[]) obj);
		else if (obj instanceof byte[])
			write(key, (byte[]) obj);
		else if (obj instanceof double[])
			write(key, (double[]) obj);
		else if (obj instanceof float[])
			write(key, (float[]) obj);
		else if (obj instanceof Rectangle2D)
			write(key, (Rectangle2D) obj);
		else if (obj instanceof Point)
			write(key, (Point) obj);
		else if (obj instanceof Point2D.Float)
			write(key, (Point2D.Float) obj);
		else if (obj instanceof Point2D)
			write(key, (Point2D) obj);
		else if (obj instanceof Dimension)
			write(key, (Dimension) obj);
		else if (obj instanceof Number)
			write(key, (Number) obj);
		else if (obj instanceof GMTDate)
			write(key, (GMTDate) obj);
		else if (obj instanceof Properties)
			write(key, (Properties) obj);
		else if (obj instanceof GStreamable)
			write(key, (GStreamable) obj);
		else if (obj instanceof GStreamable.Auto)
			write(key, (GStreamable.Auto) obj);
		else
			write(key, obj.toString());
	}
	
	public <T extends Enum<T>> void write(String key, T enumValue) throws GStreamException {
		if (enumValue==null)
			return;
		write(key, enumValue.name());
	}
	
	/**
	 * '\0' is treated as "no value" and nothing is written.
	 */
	public void write(String key, char c) throws GStreamException {
		if (c==0)
			return;
		
		write(key, Character.toString(c));
	}

	/**
	 * Elements are joined by commas with no spaces: {1,-2,3} gives "1,-2,3". An empty array gives
	 * "" and write skips it.
	 */
	public void write(String key, int[] values) throws GStreamException {
		if (values == null)
			return;
		StringBuilder s = new StringBuilder();
		int n = values.length;
		for (int i = 0; i < n; i++) {
			if (i > 0)
				s.append(",");
			s.append(values[i]);
		}
		write(key, s.toString());
	}

	/**
	 * US locale keeps '.' as the decimal separator whatever the default locale is. There is no
	 * grouping and at most five fraction digits, with trailing zeros dropped: 1234.5 gives
	 * "1234.5", 2.0 gives "2" and 0.000001 gives "0".
	 */
	private static final DecimalFormat doubleFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
	static {
		doubleFormat.setGroupingUsed(false);
		doubleFormat.setDecimalSeparatorAlwaysShown(false);
		doubleFormat.setMaximumFractionDigits(5);
	}

	/**
	 * DecimalFormat instances are not thread-safe, and this one is shared by all writers, so
	 * access is synchronized.
	 */
	private static synchronized String doubleFormat(double v) {
		String vs = doubleFormat.format(v);
		// A small negative value such as -0.000001 rounds to "-0" and is normalized here.
		if (vs.equals("-0")) // "-0" -> "0"
			return "0";
		return vs;
	}

	private static synchronized String doubleFormat(Number v) {
		String vs = doubleFormat.format(v);
		if (vs.equals("-0")) // "-0" -> "0"
			return "0";
		return vs;
	}

	public void write(String key, double[] values) throws GStreamException {
		if (values == null)
			return;
		StringBuilder s = new StringBuilder();
		int n = values.length;
		for (int i = 0; i < n; i++) {
			if (i > 0)
				s.append(",");
			s.append(doubleFormat(values[i]));

		}
		write(key, s.toString());
	}

	/**
	 * Each float is widened to double. The five-digit cap hides the widening noise, so 0.1f
	 * (0.10000000149 as a double) is written as "0.1".
	 */
	public void write(String key, float[] values) throws GStreamException {
		if (values == null)
			return;
		StringBuilder s = new StringBuilder();
		int n = values.length;
		for (int i = 0; i < n; i++) {
			if (i > 0)
				s.append(",");
			s.append(doubleFormat(values[i]));

		}
		write(key, s.toString());
	}

	/**
	 * @param key
	 * @param rect
	 */
	public void write(String key, Rectangle2D rect) throws GStreamException {
		if (rect == null)
			return;
		// Written as the four numbers x, y, width, height, in that order.
		write(key, new double[] { rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight() });
	}

	/**
	 * @param key
	 * @param p
	 */
	public void write(String key, Point p) throws GStreamException {
		if (p == null)
			return;
		write(key, new int[] { p.x, p.y });
	}

	/**
	 * @param key
	 * @param p
	 */
	public void write(String key, Point2D p) throws GStreamException {
		if (p == null)
			return;
		write(key, new double[] { p.getX(), p.getY() });
	}

	/**
	 * @param key
	 * @param p
	 */
	public void write(String key, Point2D.Float p) throws GStreamException {
		if (p == null)
			return;
		write(key, new float[] { p.x, p.y });
	}

	/**
	 * @param key
	 * @param d
	 */
	public void write(String key, Dimension d) throws GStreamException {
		if (d == null)
			return;
		write(key, new int[] { d.width, d.height });
	}

	/**
	 * @param key
	 * @param num
	 */
	public void write(String key, Number num) throws GStreamException {
		if (num == null)
			return;
		write(key, doubleFormat(num));
	}

	/**
	 * writes the string of stringAr at the index where intAr holds v,
	 * or stringAr[0] if v is not found
	 * 
	 * @param key
	 * @param v
	 * @param intAr
	 * @param stringAr
	 */
	public void write(String key, int v, int[] intAr, String[] stringAr) throws GStreamException {
		// Falls back to the first string, so stringAr must be non-empty and at least as long as
		// intAr. Example: intAr {10,20} and stringAr {"a","b"}: v=20 gives "b" and v=5 gives "a";
		// the first match wins.
		String s = stringAr[0];
		for (int i = 0; i < intAr.length; i++) {
			if (intAr[i] == v) {
				s = stringAr[i];
				break;
			}
		}
		write(key, s);
	}

	private static final char hexChars[] = "0123456789ABCDEF".toCharArray();

	/**
	 * write byte array as an hex
	 */
	public void write(String key, byte[] byteAr) throws GStreamException {
		int n = byteAr.length;
		StringBuilder s = new StringBuilder(n * 2);

		for (int i = 0; i < n; i++) {
			byte b = byteAr[i];
			// The byte is sign-extended when promoted, but the mask keeps only its high nibble:
			// (byte)0xFF gives 0xF0, then 15, then 'F'.
			s.append(hexChars[(b & 0xF0) >> 4]);
			s.append(hexChars[b & 0xF]);
		}
		// The byte count goes into the key prefix. Example: {0x0A,(byte)0xFF} under key "k" gives
		// "$BYTEAR$_2_k=0AFF". An empty array gives an empty value, so write outputs nothing.
		write("$BYTEAR$_" + n + "_" + key, s.toString());
	}

	public void write(String key, int value) throws GStreamException {
		// Written exactly in decimal, unlike the Number overload, which rounds through
		// doubleFormat.
		write(key, Integer.toString(value));
	}

	public void write(String key, long value) throws GStreamException {
		write(key, Long.toString(value));
	}

	public void write(String key, double value) throws GStreamException {
		write(key, doubleFormat(value));
	}

	public void write(String key, float value) throws GStreamException {
		write(key, doubleFormat(value));
	}

	public void write(String key, boolean value) throws GStreamException {
		write(key, Boolean.toString(value));
	}

	public void write(String key, GMTDate gmtDate) throws GStreamException {
		if (gmtDate == null)
			return;
		// The "$GMTDATE$_" key prefix marks the value's type; xmlKey strips it in XML mode.
		write("$GMTDATE$_" + key, gmtDate.toString());
	}

	public void write(String key, UM um) throws GStreamException {
		if (um == null)
			return;
		write("$UMSYM$_" + key, um.getSymbol());
	}

	/**
	 * @param key
	 * @param prop
	 */
	public void write(String key, Properties prop) throws GStreamException {
		if (prop == null)
			return;
		// Written as a nested GStreamable object through the PropertiesGStreamable wrapper, with
		// the recorded class name taken from getClassToRecord.
		GStreamable.PropertiesGStreamable pgs = new GStreamable.PropertiesGStreamable(prop);
		write(key, pgs);
	}

	/**
	 * @param key
	 * @param map
	 */
	public void write(String key, Map map) throws GStreamException {
		if (map == null)
			return;
		write(key, new GStreamable.MapGStreamable(map));
	}
	
	/**
	 * Captures a "$NAME$_" type prefix, with an optional "digits_" part, in group 1, and the real
	 * key in group 2.
	 */
	private static final Pattern xmlKeyPattern = Pattern.compile("^(\\$[A-Za-z0-9]+\\$_(?:\\d+_)?)(.+)$");
	
	/**
	 * strips a leading "$XXX$_" type prefix, with the "n_" length of a byte array, from the key
	 */
	private String xmlKey(String key){
		// Example: "$BYTEAR$_2_k" becomes "k" and "$GMTDATE$_when" becomes "when"; keys without a
		// prefix come back unchanged.
		if (key==null)
			return null;
		Matcher m=xmlKeyPattern.matcher(key);
		if (m.matches()){
			return key.substring(m.start(2),m.end(2));
		}
		return key;
	}

	/**
	 * Text output is a "key=cName{" line, the children written by obj.writeTo(this), then a "}"
	 * line. XML output is an element with a className attribute; indent is raised around writeTo
	 * so the children nest visually.
	 */
	protected void write(String key, GStreamable obj, String cName) throws GStreamException {
		if (obj == null)
			return;
		if (xml) {
			try {
				key=xmlKey(key);
				indent();
				xmlWriter.startElement(key, new SingleAttribute("className", cName, "CDATA"));
				xmlWriter.characters("\n");
				indent+=indentStep;
				obj.writeTo(this);
				indent-=indentStep;
				indent();
				xmlWriter.endElement(key);
				xmlWriter.characters("\n");
			} catch (SAXException e) {
				throw new GStreamException(e.getMessage(),e);
			}
		} else {
			_write(key, cName + "{");
			obj.writeTo(this);
			_write("}", "");
		}
	}

	/**
	 * Returns the first class up the tree that is neither anonymous nor
	 * implements GStreamable.IgnoreSubclass
	 */
	protected Class getClassToRecord(GStreamable obj) {
		Class c = obj.getClass();
		// Example: an anonymous subclass of Foo is recorded as Foo, as is a Foo subclass
		// implementing IgnoreSubclass.
		while (c.isAnonymousClass() || GStreamable.IgnoreSubclass.class.isAssignableFrom(c))
			c = c.getSuperclass();
		return c;
	}

	public void write(String key, GStreamable obj) throws GStreamException {
		if (obj == null)
			return;
		// The name comes from getClassToRecord, not from the object's own class.
		String cName = getClassToRecord(obj).getName();
		write(key, obj, cName);
	}

	/**
	 * Saves an automatic Gstreamable writing all of its fields. It is used for
	 * simple classes with fields simple types
	 */
	public void write(String key, GStreamable.Auto auto) throws GStreamException {
		write(key,auto,true);
	}

	/*
	 * Writes all non transient, non static and non final fields of the Auto
	 * object. Outside xml mode, when the class name is written, the key gets a
	 * "$AUTO$_" prefix and the value is the class name followed by '{'.
	 */
	public void write(String key, GStreamable.Auto auto, boolean writeClassName) throws GStreamException {
		if (auto == null)
			return;

		try {
			// The HasSpecial hook sees every non-transient, non-static field before the final
			// check, so it can write final fields too; returning true skips the default handling.
			// SkipFalse and SkipZero are marker interfaces that suppress default values.
			GStreamable.Auto.HasSpecial special= auto instanceof GStreamable.Auto.HasSpecial ? (GStreamable.Auto.HasSpecial)auto : null;
			boolean skipFalseBooleans = (auto instanceof GStreamable.Auto.SkipFalse);
			boolean skipZeros = (auto instanceof GStreamable.Auto.SkipZero);
			Class c = auto.getClass();
			if (xml) {
				key=xmlKey(key);
				try {
					xmlWriter.startElement(key, writeClassName?new SingleAttribute("className", c.getName(), "CDATA"):null);
				} catch (SAXException e) {
					throw new GStreamException(e.getMessage(),e);
				}
			} else{
				if(writeClassName)
					_write("$AUTO$_" + key, c.getName() + '{');
				else
					_write(key, "{");
			}

			// Field values are read through the accessor provided for the object's own package. A
			// missing provider only raises an error once some field actually needs reading.
			PackageObjAccessProvider poap;
			try {
				poap=PackageObjAccessProvider.getObjAccessProviderFor(c.getPackage());
			} catch (ClassNotFoundException e) {
				poap=null;
			}

			Field[] fAr = Utility.Classes.getDeclaredAndInheritedFields(c);
			fieldLoop:
			for (Field f : fAr) {
				try {
					int modifiers=f.getModifiers();
					if (Modifier.isTransient(modifiers))
						continue;
					if (Modifier.isStatic(modifiers))
						continue;
					// Returning true means the hook has already written this field.
					if (special!=null && special.writeSpecialField(this, f.getName()))
						continue;
					if (Modifier.isFinal(modifiers))
						continue;
					if (poap==null)
						throw new GStreamException("no "+PackageObjAccessProvider.class.getName()+" class is provided in package "+c.getPackage().getName());
					Object obj = poap.getObjectField(f,auto);
					if (obj == null)
						continue;
					Class<?> fType = f.getType();
					// Only primitive boolean fields equal to false are skipped; Boolean wrapper
					// fields are still written.
					if (skipFalseBooleans && fType == Boolean.TYPE && !((Boolean)obj).booleanValue())
						continue;
					// Any numeric value equal to 0.0, boxed or primitive and including -0.0, is
					// skipped.
					if (skipZeros && (obj instanceof Number) && (((Number)obj).doubleValue()==0.0))
						continue;
					// The declared field type decides the path, and Auto is checked first, so a
					// type that is both is written reflectively with its "$AUTO$_" class header.
					if (GStreamable.Auto.class.isAssignableFrom(fType)) {
						write(f.getName(), (GStreamable.Auto) obj);
					} else if (GStreamable.class.isAssignableFrom(fType)) {
						write(f.getName(), (GStreamable) obj);
					} else {
						try {
							// There is no write(String, short) or write(String, byte) overload, so
							// these are widened to int.
							if(fType==short.class || fType==byte.class){
								write(f.getName(),((Number)obj).intValue());
							}else if(fType==Character.class){
								write(f.getName(),((Character)obj).charValue());
							}else{
								// look for a write(String, T) method for the field type,
								// its interfaces and its superclasses
								Class t = fType;
								while (t != Object.class) {
									try {
										if (t==null)
											throw new Error("unsupported GStreamable.Auto field class: "+fType.getName());
										Method m = getClass().getMethod("write", new Class<?>[] { String.class, t });
										m.invoke(this, f.getName(), obj );
										// Once a matching overload has written the field, the
										// search stops and the loop moves to the next field.
										continue fieldLoop;
									} catch (NoSuchMethodException e) {
										Class[] intf = t.getInterfaces();
										int j = 0;
										while (j < intf.length) {
											try {
												Method m = getClass().getMethod("write", new Class<?>[] { String.class, intf[j] });
												m.invoke(this, f.getName(), obj );
												continue fieldLoop;
											} catch (NoSuchMethodException e1) {
												j++;
											}
										}
										t = t.getSuperclass();
									}
								}
								throw new Error("unsupported GStreamable.Auto field class: "+fType.getName());
							}
						} catch (InvocationTargetException e) {
							// A GStreamException thrown inside the invoked write method is
							// unwrapped, so it reaches the caller unchanged.
							Throwable cause=e.getCause();
							if (cause instanceof GStreamException)
								throw (GStreamException)e.getCause();
							if (cause instanceof ClassCastException)
								throw (GStreamException)e.getCause();
							owLogger.logMethod(Level.WARNING,"Unhandle exception writing field "+f.getName()+" of type "+f.getType().getName()+" for object of class "+auto.getClass().getName(),cause);
							throw new Error("Unhandle exception writing field "+f.getName()+" of type "+f.getType().getName()+" for object of class "+auto.getClass().getName());
						} catch (Throwable e) {
							throw new Error("Unexpected exception writing field "+f.getName()+" of type "+f.getType().getName()+" for object of class "+auto.getClass().getName(),e);
						}
					}
				}catch (IllegalAccessException e) {
					owLogger.logMethod(Level.WARNING,"exception",e);
					throw new GStreamException("IllegalAccessException writing field "+f.getName()+" of type "+f.getType().getName()+" for object of class "+auto.getClass().getName());
					
				}catch (SecurityException e) {
					owLogger.logMethod(Level.WARNING,"exception",e);
					throw new GStreamException("SecurityException writing field "+f.getName()+" of type "+f.getType().getName()+" for object of class "+auto.getClass().getName());
				}
			}

			// Closes the object. In text mode, write("}") goes through _write and brings the
			// indent back to the level of the header line.
			if (xml){
				try {
					xmlWriter.endElement(key);
				} catch (SAXException e) {
					throw new GStreamException(e.getMessage(),e);
				}
			} else
				write("}");
		} catch (SecurityException e) {
			owLogger.logMethod(Level.WARNING,"exception",e);
			throw new GStreamException("SecurityException "+" for object of key "+key+" and class "+auto.getClass().getName());
		}
	}

	/**
	 * Records no class name, so whoever reads it must already know the type. In XML mode no
	 * className attribute is written and the indent is left unchanged.
	 */
	public void writeSingleObject(String key, GStreamable obj) throws GStreamException {
		if (xml) {
			try {
				key=xmlKey(key);
				xmlWriter.startElement(key);
				obj.writeTo(this);
				xmlWriter.endElement(key);
			} catch (SAXException e) {
				throw new GStreamException(e.getMessage(),e);
			}
		}else{
			_write(key, "{");
			obj.writeTo(this);
			_write("}", "");
		}
	}

    /**
     * Write a GStreamable to file which supports confirmation (is BackupableFileOutputStream Based),
     * and close the outputstream, so needs to be called as the last object write and exactly once.
     * <br>If several files have to be confirmed or discarded together,
     * nested calls <code>ObjWriter.BackupableFileOutputStream.beginBackupableFileGroupWrite()</code>
     * and <code>ObjWriter.BackupableFileOutputStream.endBackupableFileGroupWrite()</code>
     * can be called.
     * <br>Example:<br><code>
     * try{<br>
     * <b>ObjWriter.BackupableFileOutputStream.beginBackupableFileGroupWrite();</b><br>
     * ObjWriter temp = ObjWriter.createFileInstance(... bFileOutputStreamWithBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * temp = ObjWriter.createFileInstance(... bFileOutputStreamNoBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * temp = ObjWriter.createFileInstance(... bFileOutputStreamWithBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * }<br>
     * finally{<br>
     * <b>ObjWriter.BackupableFileOutputStream.endBackupableFileGroupWrite(true);</b><br>
     * }</code>
	 */
	public void writeSingleObjectAndClose(String key, GStreamable obj) throws GStreamException {
		writeSingleObjectAndClose(key, obj, null);
	}
    
	/**
	 * Write a GStreamable to file which supports confirmation (is BackupableFileOutputStream Based),
	 * and close the outputstream, so needs to be called as the last object write and exactly once.<br>
	 * A Runnable action can be executed in case of confirm, provided by
	 * <code>onActualConfirmAction</code> parameter.
     * <br>If several files have to be confirmed or discarded together,
     * nested calls <code>ObjWriter.BackupableFileOutputStream.beginBackupableFileGroupWrite()</code>
     * and <code>ObjWriter.BackupableFileOutputStream.endBackupableFileGroupWrite()</code>
     * can be called.
     * <br>Example:<br><code>
     * try{<br>
     * <b>ObjWriter.BackupableFileOutputStream.beginBackupableFileGroupWrite();</b><br>
     * ObjWriter temp = ObjWriter.createFileInstance(... bFileOutputStreamWithBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * temp = ObjWriter.createFileInstance(... bFileOutputStreamNoBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * temp = ObjWriter.createFileInstance(... bFileOutputStreamWithBackup);<br>
     * temp.writeSingleObjectAndClose("xxxxx",yyyyy);<br>
     * }<br>
     * finally{<br>
     * <b>ObjWriter.BackupableFileOutputStream.endBackupableFileGroupWrite(true);</b><br>
     * }</code>
	 */
	public void writeSingleObjectAndClose(String key, GStreamable obj, Runnable onActualConfirmAction) throws GStreamException {
		// Confirmation happens only after a successful write. If writeSingleObject throws, close
		// still runs, and a stream that must be confirmed then discards its ".new" file.
		try {
			this.writeSingleObject(key, obj);
			// With no confirmable file, the action still runs after a successful write.
			if (outputStreamToConfirm instanceof BackupableFileOutputStream)
				confirm(onActualConfirmAction);
			else if (onActualConfirmAction != null)
				try { onActualConfirmAction.run(); }
				catch (Throwable e) {
					throw new GStreamException("Unexpected exception in onActualConfirmAction: "+e.getMessage(),e);
				}
		} finally {
			this.close();
		}
	}

	/**
	 * writes an Auto object without its class name, confirms the output if it
	 * is BackupableFileOutputStream based and closes it
	 */
	public void writeSingleObjectAndClose(String key, GStreamable.Auto obj) throws GStreamException {
		// Uses the "key={" form with no class name, then confirms and closes like the GStreamable
		// variant.
		try {
			this.write(key, obj, false);
			if (outputStreamToConfirm instanceof BackupableFileOutputStream)
				confirm();
		} finally {
			this.close();
		}
	}

	public void writeSingleObjectWithTypeAndClose(String key, GStreamable obj) throws GStreamException {
		try {
			// Unlike writeSingleObject, this records the class name in the output.
			this.write(key, obj);
			if (outputStreamToConfirm instanceof BackupableFileOutputStream)
				confirm();
		} finally {
			this.close();
		}

	}

	public void writeSingleObjectWithTypeAndClose(String key, GStreamable.Auto obj) throws GStreamException {
		try {
			this.write(key, obj);
			if (outputStreamToConfirm instanceof BackupableFileOutputStream)
				confirm();
		} finally {
			this.close();
		}

	}

	private void indent() throws GStreamException {
		// With a step of zero, indent never grows, so no leading spaces are ever written.
		if (indentStep > 0) {
			if (xml){
				try {
					xmlWriter.characters(SPACES_chAr, 0, indent);
				} catch (SAXException e) {
					throw new GStreamException(e.getMessage(),e);
				}
			}else{
				try {
					// Writes the first indent characters of SPACES.
					writer.write(SPACES, 0, indent);
				} catch (IOException e) {
					throw new GStreamException("ObjWriter.indent() cought IOException:" + e.getMessage());
				}
			}
		}
	}

	public static final ObjWriter createFileInstance(File file) throws GStreamException {
		return createFileInstance(file.toString());
	}

	public static final ObjWriter createFileInstance(String fileName) throws GStreamException {
		try {
			// The provider hook builds the writer. The default BackupableFileOutputStream keeps a
			// backup and requires confirm(), otherwise close discards what was written.
			return getObjWriterObjReaderProvider().getObjWriterFor(new ObjWriter.BackupableFileOutputStream(fileName),null);
		} catch (IOException e) {
			throw new GStreamException("I/O Exception creating output file: "+e.getMessage());
		}
	}

	public static final ObjWriter createFileInstance(BackupableFileOutputStream bfos) throws GStreamException {
		return getObjWriterObjReaderProvider().getObjWriterFor(bfos,null);
	}

	public static ObjWriter createInstance(OutputStream os) {
		return getObjWriterObjReaderProvider().getObjWriterFor(os,null);
	}

	public static ObjWriter createInstance(Writer w) {
		return getObjWriterObjReaderProvider().getObjWriterFor(w,null);
	}

	public static ObjWriter createInstance(List list) {
		// The null is cast to OutputStreamWriter to select the Writer overload among the
		// createInstance methods. The instance then writes only to the list.
		ObjWriter w = createInstance((OutputStreamWriter) null);
		w.setWriterList(list);
		return w;
	}
	
	public static ObjWriter createInstance(List list, Class objClass) {
		// objClass is only passed on to the provider.
		ObjWriter w = getObjWriterObjReaderProvider().getObjWriterFor((OutputStreamWriter) null,objClass);
		w.setWriterList(list);
		return w;
	}

	/**
	 * Writes to a ".new" file that, when closed and confirmed, replaces the
	 * actual file, optionally keeping a ".bak" backup of it.
	 */
	public static class BackupableFileOutputStream extends OutputStream {

		/**
		 * Stream into newFile, wrapped in a DeflaterOutputStream when compression is enabled.
		 */
		private final java.io.OutputStream outputStream;
		private final boolean keepBackup;
        
        /**
         * Streams closed while a group is open, all waiting for the outermost
         * endBackupableFileGroupWrite to decide their fate.
         */
        private static final Vector backupableFileToBeConfirmed=new Vector();
        /**
         * Nesting depth of group writes. groupConfirmed turns false as soon as a member closes
         * unconfirmed or any end is called with false.
         */
        private static int groupCount=0;
        private static boolean groupConfirmed=false;
        
        /**
         * False means close applies the new content right away, even inside a group.
         */
        private final boolean toBeConfirmed;

		public static synchronized void beginBackupableFileGroupWrite(){
        	// Only the outermost begin resets the group decision. Example: begin, begin,
        	// end(true), end(true) replaces the files only at the second end.
        	if (groupCount==0)
        		groupConfirmed=true;
        	groupCount++;
        }
        
        public static synchronized void endBackupableFileGroupWrite(boolean confirm) throws GStreamException {
        	try {
				if (groupCount==0)
					throw new Error("BackupableFileOutputStream.endBackupableFileGroupWrite() without beginBackupableFileGroupWrite()");
				groupCount--;
				if (!confirm)
					groupConfirmed=false;
				if (groupCount==0){
					try {
						if (groupConfirmed){
							IOException failure=null;
							Iterator iter=backupableFileToBeConfirmed.iterator();
							// Every file is attempted even after a failure. Example: if the second
							// of three fails, the first and third are still replaced and the
							// second's exception is thrown.
							while (iter.hasNext())
								try { ((BackupableFileOutputStream)iter.next()).onConfirm(); } catch (IOException e) { if (failure==null) failure=e; }
							if (failure!=null)
								throw failure;
						}else{
							Iterator iter=backupableFileToBeConfirmed.iterator();
							while (iter.hasNext())
								((BackupableFileOutputStream)iter.next()).onDiscard();
						}
					} finally {
						// Cleared even when replacement fails, so the next group starts empty.
						backupableFileToBeConfirmed.clear();
					}
				}
			} catch (IOException e) {
				throw new GStreamException(e.getMessage(),e);
			}
        }

        /**
         * Called from close(), and synchronized with the group methods, so the group state cannot
         * change mid-decision. Outside a group, a stream is confirmed or discarded at once; inside
         * one it is deferred, and an unconfirmed member vetoes the whole group.
         */
        private static synchronized void backupableFileClosed(BackupableFileOutputStream bfos) throws IOException {
        	if (!bfos.toBeConfirmed) {
        		bfos.onConfirm();
        		return;
        	}
        	if (groupCount>0){
        		backupableFileToBeConfirmed.add(bfos);
        		if (!bfos.confirmed)
        			groupConfirmed=false;
        	}
        	else if (bfos.confirmed)
        		bfos.onConfirm();
        	else
        		bfos.onDiscard();
        }

        
		/**
		 * creates a stream that keeps a backup and must be confirmed
		 * 
		 * @see #BackupableFileOutputStream(String, boolean, boolean)
		 */
		public BackupableFileOutputStream( String name ) throws IOException {
			this(name, true, true);
		}

		
		@Override // Object.toString())
		public String toString() {
			return "BackupableFileOutputStream:'"+file+"'";
		}

		/**
		 * confirmed is set by confirm(); closed makes close() run only once.
		 */
		private boolean confirmed=false;
		private boolean closed=false;
		private Runnable onActualConfirmAction;

		/**
		 * The current file, in its compressed "_zip" form when GStreamableUtility.existsCompressed
		 * reports one, chosen once at construction.
		 */
		private final File existingFile;

		private final File file;
		private final File newFile;
		private final File oldFile;
		private final String baseFileName;
		private final boolean compress;

		/**
		 * @param name name of the file
		 * @param keepBackup if true, keep a backup file
		 * @param toBeConfirmed if false, the content is accepted on close without confirmation
		 */
		public BackupableFileOutputStream(String name, boolean keepBackup, boolean toBeConfirmed) throws IOException {
			GStreamable.ObjWriterObjReaderProvider gsprovider = GStreamable.GStreamableUtility.getObjWriterObjReaderProvider();
			this.compress = getCompressArchive();
			this.keepBackup = keepBackup;
			this.toBeConfirmed = toBeConfirmed;
			
			this.baseFileName = name;
			
			// Example: with compression on, "data" is written to "data.new_zip" and becomes
			// "data_zip". The backup gets "_zip" only if the existing file is compressed, so it
			// matches the format of the file being renamed.
			file = new File(name + (compress ? "_zip" : ""));
			newFile = new File(name + ".new" + (compress ? "_zip" : ""));
			oldFile = new File(name + ".bak" + (GStreamable.GStreamableUtility.existsCompressed(new File(name)) ? "_zip" : ""));
			existingFile=GStreamable.GStreamableUtility.existsCompressed(new File(name)) ? new File(name + "_zip") : new File(name);

			if (compress) {
				OutputStream fos = gsprovider.getOutputStreamFor(newFile);
				// Favours speed over ratio; nowrap=false keeps the zlib header, and 8192 is the
				// buffer size.
				outputStream = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_SPEED,false),8192);
			} else
				outputStream = gsprovider.getOutputStreamFor(newFile);
		}

		protected boolean getCompressArchive() {
			// Overridable hook; the default follows the global GStreamableUtility setting.
			return GStreamable.GStreamableUtility.getCompressArchive();
		}

		/**
		 * marks the stream as confirmed; the content is accepted when it is closed
		 */
		public void confirm(Runnable onActualConfirmAction) {
			// The action is stored here and runs only after onConfirm succeeds, which for a
			// grouped stream is at the end of the group.
			if (!toBeConfirmed)
				throw new Error("ObjWriter: Called confirm for '"+file.getAbsolutePath()+"' BackupableFileOutputStream not to be confirmed");
			if (confirmed)
				throw new Error("ObjWriter: confirm for '"+file.getAbsolutePath()+"' called twice");
			confirmed = true;
			this.onActualConfirmAction = onActualConfirmAction;
		}

		/**
		 * @see java.io.OutputStream#flush()
		 */
		public void flush() throws IOException {
			outputStream.flush();
		}

		/**
		 * @see java.io.OutputStream#close()
		 */
		public void close() throws IOException {
			// The file is closed first so that it can be renamed, then backupableFileClosed
			// decides whether to confirm or discard. If closing throws, closed stays false and no
			// decision is made.
			if(closed)
				return;	// BFOS already closed
			outputStream.close();
			closed=true;
			backupableFileClosed(this);
		}

		/**
		 * replaces the actual file with the new one, retrying on failures
		 */
		private void onConfirm() throws IOException {
			GStreamable.ObjWriterObjReaderProvider gsprovider = GStreamable.GStreamableUtility.getObjWriterObjReaderProvider();
			// Up to 20 attempts, with Tools.sleep(500) between them. Flags record completed steps,
			// so a retry resumes at the failed step: delete the stale ".bak" and ".bak_zip", back
			// up or delete the existing file, check it is gone, then rename newFile to file.
			int tryCount=0;
			IOException exceptionToThrow=new IOException("undefined");
			Vector<IOException> ioeV=new Vector<IOException>();
			boolean oldBakDeleted = false;
			boolean bakDone=false;
			boolean deleteDone=false;
			boolean existCheckDone=false;
			boolean newRanamed=false;
			
			while (true) {
				tryCount++;
				// After 20 failed tries, every collected message is logged and the last exception
				// is thrown.
				if (tryCount > 20) {
					owLogger.log(Level.SEVERE, "!!too many exceptions on BackupableFileOutputStream.onConfirm() of "+file.getName()+": tryCount="+tryCount);
					for (int i=0;i<ioeV.size();i++)
						owLogger.log(Level.SEVERE, "" + i + ") "+ioeV.get(i).getMessage());
					throw exceptionToThrow;
				}
				if (tryCount > 1){ // not first attempt
					// Keeps the previous attempt's failure for the final log.
					ioeV.add(exceptionToThrow);
					Tools.sleep(500);
				}
				if (!oldBakDeleted){
					File f1=new File(baseFileName + ".bak");
					File f2=new File(baseFileName + ".bak" + "_zip");
					gsprovider.delete(f1);
					gsprovider.delete(f2);
					// Success is judged by the files no longer existing, not by what delete
					// returned.
					oldBakDeleted=!gsprovider.exists(f1) && !gsprovider.exists(f2);
					if (!oldBakDeleted){
						exceptionToThrow=new BFOS_IOException("Can't delete previous backup file "+f1+" (" + "_zip" +")");
						continue;
					}
				}
				if (keepBackup){
					// When there is no existing file, as on the first save, there is nothing to
					// back up and the step counts as done.
					if (!bakDone && gsprovider.exists(existingFile) && !gsprovider.renameTo(existingFile,oldFile)){	// back up file
						exceptionToThrow=new BFOS_IOException("can't rename current file to '" + oldFile.getAbsolutePath()+"'");
						continue;
					}
					bakDone=true;
				}else if (!deleteDone && gsprovider.exists(existingFile)){
					deleteDone=gsprovider.delete(existingFile);
					if (!deleteDone){
						exceptionToThrow=new BFOS_IOException("Can't delete existing file "+existingFile);
						continue;
					}
				}
				if (!existCheckDone){
					// The old file is still there, so both flags are reset and the backup or
					// delete step runs again on the next try.
					if (gsprovider.exists(existingFile)){
						exceptionToThrow=new BFOS_IOException("can't rename or delete old file '"+file.getAbsolutePath()+"'");
						bakDone=false;
						deleteDone=false;
						continue;
					}
					existCheckDone=true;
				}
				if (newRanamed)
					break;
				newRanamed=gsprovider.renameTo(newFile,file);	// rename new file
				if(newRanamed)
					break;
				exceptionToThrow = new BFOS_IOException("can't rename '" + newFile.getAbsolutePath() + "' as '" + file + "'");
				continue;
			}
				
			// Runs only after the rename has succeeded. Failures are logged rather than thrown,
			// because the file is already replaced, and the field is cleared so the action runs
			// once.
			if (onActualConfirmAction!=null){
				try{ onActualConfirmAction.run(); } catch (Throwable e){
					owLogger.log(Level.SEVERE, "Unhandlable exception in onActualConfirmAction:",e);
				}finally{
					onActualConfirmAction=null;
				}
			}
			// Retries that ended in success are still reported at INFO, with each earlier failure.
			if (tryCount > 1){
				owLogger.log(Level.INFO, "!successfully handled exception(s) on BackupableFileOutputStream.onConfirm() of "+file.getName()+": tryCount="+tryCount);
				for (int i=0;i<ioeV.size();i++)
					owLogger.log(Level.INFO, "" + i + ") "+ioeV.get(i).getMessage());
			}
			return;
		}

		/**
		 * deletes the new file, discarding its content
		 */
		private void onDiscard() throws IOException {
			GStreamable.ObjWriterObjReaderProvider gsprovider = GStreamable.GStreamableUtility.getObjWriterObjReaderProvider();
			// Only the ".new" file is removed; the existing file stays untouched.
			gsprovider.delete(newFile);				
			owLogger.log(Level.WARNING, "file '" + newFile.getAbsolutePath() + "' not confirmed: content discarded");
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			outputStream.write(b, off, len);
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte[] b) throws IOException {
			outputStream.write(b);
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int b) throws IOException {
			outputStream.write(b);
		}

		public boolean isConfirmed() {
			return confirmed;
		}
		
		public boolean isClosed() {
			return closed;
		}
		
		/**
		 * Non-static, so each exception carries the stream that raised it. onConfirm fails after
		 * closed is set, so ObjWriter.close sees isClosed() true and drops its references.
		 */
		public class BFOS_IOException extends IOException{

			public BFOS_IOException(String message) {
				super(message);
			}

			public BFOS_IOException(String message, Throwable cause) {
				super(message, cause);
			}

			public BFOS_IOException(Throwable cause) {
				super(cause);
			}
			
			public BackupableFileOutputStream getBackupableFileOutputStream() {
				return BackupableFileOutputStream.this;
			}
		}
	}
}
