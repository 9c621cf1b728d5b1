package com.valmedex.pub;

import com.valmedex.util.AFLogger;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * General purpose helpers: strings, numbers, I/O, Swing threading, and the namespaces
 * Table, Lists, Files, IOStreams, ReaderWriter, Iterators, Renderers, Streams, Paints, Dates,
 * Maps, Zip, Array and ThreadContentionMonitor.
 *
 * <p>
 * com.valmedex.util.Utility extends this class, so the helpers the two share are written only
 * here. Inside Tools (and Utility) the nested names Array and Files hide java.lang.reflect.Array
 * and java.nio.file.Files, which are therefore written fully qualified.
 */
public class Tools
{

    /**
     * Protected so that com.valmedex.util.Utility can extend the class; every helper is static.
     */
    protected Tools()
    {
    }


    // Strings

    /** True for null or "". */
    public static boolean isEmpty(String s)
    {
        return StringUtils.isEmpty(s);
    }

    public static boolean notEmpty(String s)
    {
        return StringUtils.isNotEmpty(s);
    }

    /** s, or "" for null. */
    public static String nonNullString(String s)
    {
        return StringUtils.defaultString(s);
    }

    /**
     * Splits at every sep (a plain char, not a regex). Fields are not trimmed and empty fields are
     * kept, so "a,,b" gives [a, "", b]; "" gives an empty array.
     */
    public static String[] splitString(String s, char sep)
    {
        // A null s gives null.
        return StringUtils.splitPreserveAllTokens(s, sep);
    }

    /** The indexes of every sep in s, ascending; empty if there is none. */
    public static int[] getSplitPos(String s, char sep)
    {
        // A null s throws a NullPointerException.
        return IntStream.range(0, s.length()).filter(i -> s.charAt(i) == sep).toArray();
    }

    /**
     * Wraps s into lines of at most width chars, breaking at spaces; a word longer than width is
     * cut.
     */
    @SuppressWarnings("deprecation")
    public static Vector<String> splitStringAtWidth(String s, int width)
    {
        // Passing true cuts words longer than width; "\n" is used as the line break so that the
        // next line can split on it.
        String wrapped = org.apache.commons.lang3.text.WordUtils.wrap(s, width, "\n", true);
        return new Vector<>(Arrays.asList(splitString(wrapped, '\n')));
    }

    /** The elements' toString() joined with sep, with no trailing sep. */
    public static String packArrayAsString(Iterable<?> c, String sep)
    {
        // A null iterable gives null, and null elements are joined as "".
        return StringUtils.join(c, sep);
    }

    /** First char upper-cased, the rest unchanged; "" stays "". */
    public static String capitalizeFirst(String s)
    {
        return StringUtils.capitalize(s);
    }

    public static String lowerFirst(String s)
    {
        return StringUtils.uncapitalize(s);
    }

    /** The first n chars of s; a negative n means s without its last -n chars. */
    public static String left(String s, int n)
    {
        // A null s gives null; for example, left("abcdef", -2) gives "abcd".
        return StringUtils.substring(s, 0, n);
    }

    /** s cut to at most max chars, ending in "..." when it was longer. */
    public static String stringMaxDot(String s, int max)
    {
        // A max below 4 throws an IllegalArgumentException, because "..." needs room for at least
        // one char.
        return StringUtils.abbreviate(s, max);
    }

    /** strings[i] for the i where ints[i] == v; null when v is not in ints. */
    public static String intToString(int v, int[] ints, String[] strings)
    {
        int i = ArrayUtils.indexOf(ints, v);
        // When v occurs more than once in ints, the first match wins; strings must be at least as
        // long as ints.
        return i < 0 ? null : strings[i];
    }

    public static String toString(Object o)
    {
        return String.valueOf(o);
    }

    /** The number as text without a useless ".0": 2.0 gives "2", 0.5 gives "0.5". */
    public static String removeTrailDotZero(double d)
    {
        // Only a literal trailing ".0" is removed, so 1.0E10 stays "1.0E10" and -0.0 gives "-0".
        return StringUtils.removeEnd(Double.toString(d), ".0");
    }

    /** An elapsed time as words, without milliseconds. */
    public static String msToHumanFormatNoMs(long ms)
    {
        // Zero units at either end are left out: 90000 ms gives "1 minute 30 seconds".
        return DurationFormatUtils.formatDurationWords(ms, true, true);
    }


    // Parsing and comparing

    /** null gives false; true, yes, y, on, t or 1, in any case, give true. */
    public static boolean toBool(String s)
    {
        return BooleanUtils.toBoolean(s);
    }

    /** True for "1", or for "y" / "yes" in any case. */
    public static boolean isOneOrYes(String s)
    {
        // Unlike toBool, a null s throws a NullPointerException.
        return s.equals("1") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes");
    }

    /** ASCII '0'..'9' only. */
    public static boolean isDigit(char c)
    {
        // Other Unicode digits do not count, unlike Character.isDigit.
        return CharUtils.isAsciiNumeric(c);
    }

    /** Whether c can start a number: a digit, '.' or '-'. */
    public static boolean isDoubleStart(char c)
    {
        // '+', 'e' and 'E' are not counted as the start of a number.
        return isDigit(c) || c == '.' || c == '-';
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b)
    {
        return Objects.equals(a, b);
    }

    /** Null-safe compareTo: null sorts first, two nulls are equal. */
    public static int compare(String a, String b)
    {
        return ObjectUtils.compare(a, b);
    }

    /**
     * A number-aware order: runs of digits compare by value, so "G2" &lt; "G10"; other chars
     * compare as in compareTo. Strings equal that way (as "a01" and "a1") are ordered by
     * compareTo, so the order is total.
     */
    public static int compareStringsWithNumbers(String a, String b)
    {
        // Worked examples: "G2" against "G10" compares the runs "2" and "10", and the shorter run
        // is smaller. "a01" against "a1" is equal run by run and falls through to compareTo, where
        // "a01" is smaller. A null argument throws a NullPointerException.
        int i = 0, j = 0;
        final int na = a.length(), nb = b.length();
        while (i < na && j < nb)
        {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb))
            {
                int ea = digitRunEnd(a, i), eb = digitRunEnd(b, j);
                // Leading zeros are skipped; then the longer run is the greater number, and runs
                // of the same length compare digit by digit.
                int sa = skipZeros(a, i, ea), sb = skipZeros(b, j, eb);
                // Runs are compared by length and chars, never parsed, so digit runs of any length
                // cannot overflow.
                int d = (ea - sa) - (eb - sb);
                // Two runs of equal length without leading zeros compare the same way as text and
                // as numbers.
                if (d == 0)
                    d = a.substring(sa, ea).compareTo(b.substring(sb, eb));
                if (d != 0)
                    return d;
                // Each string moves past its whole run; the two runs may differ in length because
                // of leading zeros.
                i = ea;
                j = eb;
            }
            else if (ca != cb)
                return ca - cb;
            else
            {
                i++;
                j++;
            }
        }
        // When only one string is used up, that string is the shorter one in this order, so "G"
        // comes before "G2".
        if ((i < na) != (j < nb))
            return i < na ? 1 : -1;
        // Both strings ended together and were equal in this order; compareTo breaks the tie.
        return a.compareTo(b);
    }

    private static int digitRunEnd(String s, int from)
    {
        while (from < s.length() && isDigit(s.charAt(from)))
            from++;
        return from;
    }

    private static int skipZeros(String s, int from, int end)
    {
        while (from < end && s.charAt(from) == '0')
            from++;
        return from;
    }


    // Numbers

    /** v clamped into [min, max]. */
    public static int minMax(int min, int v, int max)
    {
        // When min is greater than max, the result is min.
        return Math.max(min, Math.min(v, max));
    }

    public static float minMax(float min, float v, float max)
    {
        // A NaN v stays NaN.
        return Math.max(min, Math.min(v, max));
    }

    /** v rounded to the nearest multiple of step. */
    public static double round(double v, double step)
    {
        // The result carries binary error: round(7.3, 0.5) gives 7.5, but round(0.3, 0.1) gives
        // 0.30000000000000004.
        return Math.round(v / step) * step;
    }

    /**
     * A "human" step, 1, 2 or 5 times a power of ten, nearest to the step that splits min..max
     * in desiredSteps. A reversed range counts by its size; an empty range (or no step wanted)
     * gives 1.
     */
    public static double getHumanStepToDivideRangeIn(double min, double max, int desiredSteps)
    {
        // A desiredSteps of zero or less gives an infinite, NaN or negative raw; all of these are
        // caught by the next line.
        double raw = Math.abs(max - min) / desiredSteps;
        if (!(raw > 0) || Double.isInfinite(raw))
            return 1;
        // Worked examples: min 0, max 73 and 5 steps give raw 14.6 and pow 10, and 10 is nearest.
        // raw 0.33 gives 0.2. raw 8 gives 10, which is why 10 × pow is among the candidates.
        double pow = Math.pow(10, Math.floor(Math.log10(raw)));
        double best = pow;
        for (double m : new double[] { 2, 5, 10 })
            if (Math.abs(m * pow - raw) < Math.abs(best - raw))
                best = m * pow;
        return best;
    }


    // Ids, bytes and I/O

    /** A random id of exactly length chars, letters and digits only. */
    public static String generateUniqueId(int length)
    {
        // Drawn from a SecureRandom; a length of 0 gives "", and a negative length throws an
        // IllegalArgumentException.
        return RandomStringUtils.secure().nextAlphanumeric(length);
    }

    /** The SHA-1 digest of b[off..off+len). */
    public static byte[] toSHA1(byte[] b, int off, int len)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // An off or len outside b makes MessageDigest throw an IllegalArgumentException.
            md.update(b, off, len);
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /** Fills buf completely, or throws (EOFException at end of stream). */
    public static void readByteArray(InputStream in, byte[] buf) throws IOException
    {
        // The wrapper is not closed and does no buffering, so in stays open and no bytes past buf
        // are consumed.
        new DataInputStream(in).readFully(buf);
    }

    /** Copies to end of stream; neither stream is closed. */
    public static void copyInputStreamToOuputStream(InputStream is, OutputStream os) throws IOException
    {
        is.transferTo(os);
    }

    /** Copies to end of stream; neither the reader nor the writer is closed. */
    public static void copyReaderToWriter(Reader r, Writer w) throws IOException
    {
        r.transferTo(w);
    }


    // Threads, Swing and diagnostics

    /**
     * Thread.sleep without checked exception. An interrupt ends the sleep quietly and is not set
     * again: callers sleep in loops (DBConnection), where a set flag would make every later sleep
     * return at once.
     */
    public static void sleep(long ms)
    {
        // A negative ms still throws an IllegalArgumentException.
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // ends the sleep, nothing more
        }
    }

    public static void errMessageBox(String msg, String caption)
    {
        errMessageBox(msg, caption, null);
    }

    /** A modal error dialog, shown on the event dispatch thread; returns when it is closed. */
    public static void errMessageBox(String msg, String caption, Component parent)
    {
        // Called off the event dispatch thread, this blocks until the user closes the dialog.
        invokeInEventDispatchThread(() -> JOptionPane.showMessageDialog(parent, msg, caption, JOptionPane.ERROR_MESSAGE));
    }

    /** Logs t with its origin; either name may be null. */
    public static void printThrowableFrom(Throwable t, String className, String methodName)
    {
        // When both names are null, the source is null.
        String source = className == null ? methodName : methodName == null ? className : className + "." + methodName;
        // The message is t's toString, so it includes the exception class.
        AFLogger.genericLog(Level.WARNING, source, String.valueOf(t), t);
    }

    /**
     * Runs r on the event dispatch thread and returns after it has run: at once on that thread,
     * through invokeAndWait elsewhere. An exception thrown by r is thrown here as it is; an
     * interrupt while waiting sets the interrupt flag again and returns.
     */
    public static void invokeInEventDispatchThread(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            // invokeAndWait throws an Error when called on the event dispatch thread, so r runs
            // directly here.
            r.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException e)
        {
            // After an interrupt r stays queued and may still run after this returns.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e)
        {
            // An unchecked cause is thrown as it is; any other cause reaches the next line and is
            // wrapped.
            ExceptionUtils.throwUnchecked(e.getCause());
            throw new UndeclaredThrowableException(e.getCause());
        }
    }

    /** Runs r on the event dispatch thread: at once on that thread, later elsewhere; never waits. */
    public static void invokeInEventDispatchThreadMT(Runnable r)
    {
        // On the event dispatch thread r runs before this returns; elsewhere it runs later.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /** Always queues r on the event dispatch thread, also when called on it. */
    public static void invokeReallyLaterInEventDispatchThread(Runnable r)
    {
        // r runs after the current event and after everything already queued.
        SwingUtilities.invokeLater(r);
    }


    // Nested types directly in Tools

    /** Rejects an input by throwing; the exception's message says why. */
    public interface InputStringVerifier
    {
        void checkInputString(String s) throws Exception;
    }

    /** The order of compareStringsWithNumbers. */
    public static class StringWithNumberComparator implements Comparator<String>
    {
        @Override
        public int compare(String a, String b)
        {
            return compareStringsWithNumbers(a, b);
        }
    }


    public static class Table
    {
        /** -1 leaves the font as it is; any other value is a Font style. */
        public interface FormatProviderTableModel
        {
            int getFontStyleFor(int row, int column);
        }

        /** null leaves the foreground as it is. */
        public interface ColorProviderTableModel
        {
            Color getColorFor(int row, int column);
        }

        /** null leaves the background as it is. */
        public interface BackColorProviderTableModel
        {
            Color getBackColorFor(int row, int column);
        }

        /** Marks a column that sorts as text. */
        public static class TableColumnClassString
        {
        }

        public interface TransferableProcessor
        {
        }

        /**
         * Hands every call on to the delegate editor. With no delegate (JTable has none for an
         * interface column class) no cell is editable.
         */
        public static class EditorProxy implements TableCellEditor
        {
            private final TableCellEditor delegate;

            public EditorProxy(TableCellEditor delegate)
            {
                this.delegate = delegate;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                return delegate == null ? null : delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue()
            {
                return delegate == null ? null : delegate.getCellEditorValue();
            }

            @Override
            public boolean isCellEditable(EventObject anEvent)
            {
                return delegate != null && delegate.isCellEditable(anEvent);
            }

            @Override
            public boolean shouldSelectCell(EventObject anEvent)
            {
                // With no delegate the answer is true, so selecting a cell is never refused.
                return delegate == null || delegate.shouldSelectCell(anEvent);
            }

            @Override
            public boolean stopCellEditing()
            {
                // With no delegate the answer is true, so JTable can always end an edit.
                return delegate == null || delegate.stopCellEditing();
            }

            @Override
            public void cancelCellEditing()
            {
                if (delegate != null)
                    delegate.cancelCellEditing();
            }

            @Override
            public void addCellEditorListener(CellEditorListener l)
            {
                if (delegate != null)
                    delegate.addCellEditorListener(l);
            }

            @Override
            public void removeCellEditorListener(CellEditorListener l)
            {
                if (delegate != null)
                    delegate.removeCellEditorListener(l);
            }
        }

        /** A shared label renderer whose per-cell state can be cleared before reuse. */
        public static class CellRenderer extends DefaultTableCellRenderer
        {
            /** Clears what prepareRenderer sets: font, foreground, background and enabled. */
            public void reset()
            {
                // With null values, DefaultTableCellRenderer falls back to the table's colours for
                // the next cell.
                setFont(null);
                setForeground(null);
                setBackground(null);
                setEnabled(true);
            }
        }

        /**
         * A table over a ListModel, one row per element. classesAndNames alternates a column's
         * Class and its name. Changes of the list are fired as the matching table events.
         */
        public static abstract class ListModelToTableModelBase<E> extends AbstractTableModel
        {
            private final ListModel<? extends E> listModel;
            private final Object[] classesAndNames;

            protected ListModelToTableModelBase(ListModel<? extends E> listModel, Object[] classesAndNames)
            {
                this.listModel = listModel;
                // A shallow copy: if the caller later changes its array, the columns do not
                // change.
                this.classesAndNames = classesAndNames.clone();
                // The listener is never removed, so the list model keeps this table model
                // reachable.
                listModel.addListDataListener(new ListDataListener()
                {
                    @Override
                    public void intervalAdded(ListDataEvent e)
                    {
                        fireTableRowsInserted(e.getIndex0(), e.getIndex1());
                    }

                    @Override
                    public void intervalRemoved(ListDataEvent e)
                    {
                        fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
                    }

                    @Override
                    public void contentsChanged(ListDataEvent e)
                    {
                        // An index0 of -1 describes the whole list, so it is reported as a change
                        // of all the data.
                        if (e.getIndex0() < 0)
                            fireTableDataChanged();
                        else
                            fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
                    }
                });
            }

            protected abstract Object getValueFor(E element, int columnIndex);

            @Override
            public int getRowCount()
            {
                return listModel.getSize();
            }

            @Override
            public int getColumnCount()
            {
                // An odd length drops the last, unpaired element.
                return classesAndNames.length / 2;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex)
            {
                return (Class<?>) classesAndNames[2 * columnIndex];
            }

            @Override
            public String getColumnName(int columnIndex)
            {
                return (String) classesAndNames[2 * columnIndex + 1];
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex)
            {
                return getValueFor(listModel.getElementAt(rowIndex), columnIndex);
            }
        }

        /**
         * spec holds one blank-separated token per column, from the first; each token's leading
         * number is that column's preferred width ("120!DT 100 80 100").
         */
        public static void setPreferredColumnWidths(JTable table, String spec)
        {
            String[] tokens = StringUtils.split(spec);
            TableColumnModel columns = table.getColumnModel();
            for (int i = 0; i < tokens.length && i < columns.getColumnCount(); i++)
            {
                // Only the leading digits count: "120!DT" gives a width of 120, and "!DT" alone
                // gives none but still gets the date renderer. Extra tokens beyond the column
                // count are ignored.
                String width = tokens[i].substring(0, digitRunEnd(tokens[i], 0));
                if (!width.isEmpty())
                    columns.getColumn(i).setPreferredWidth(Integer.parseInt(width));
                // "!DT": a date-and-time column
                if (tokens[i].endsWith("!DT"))
                    columns.getColumn(i).setCellRenderer(new DefaultTableCellRenderer()
                    {
                        // Default locale, fixed when the column's renderer is created.
                        private final DateFormat format = DateFormat.getDateTimeInstance();

                        @Override
                        protected void setValue(Object value)
                        {
                            // Values other than a Date are shown as they are.
                            super.setValue(value instanceof Date ? format.format(value) : value);
                        }
                    });
            }
        }
    }


    public static class Lists
    {
        /** A read-only ListModel over an array. */
        public static class ArrayListModel<E> extends AbstractListModel<E>
        {
            private final E[] ar;

            public ArrayListModel(E[] ar)
            {
                // The array is not copied, and changes to it fire no events.
                this.ar = ar;
            }

            @Override
            public int getSize()
            {
                return ar.length;
            }

            @Override
            public E getElementAt(int index)
            {
                return ar[index];
            }
        }

        /** A ListModel that wraps (does not copy) a List. */
        public static class VectorListModel<E> extends AbstractListModel<E> implements Iterable<E>
        {
            private final List<E> list;

            public VectorListModel()
            {
                this(new Vector<>());
            }

            public VectorListModel(List<E> list)
            {
                // Changes made to list directly fire no events; only remove below fires one.
                this.list = list;
            }

            @Override
            public int getSize()
            {
                return list.size();
            }

            @Override
            public E getElementAt(int index)
            {
                return list.get(index);
            }

            public int size()
            {
                return list.size();
            }

            public E remove(int index)
            {
                E removed = list.remove(index);
                // The event is fired after the removal, so listeners already see the new size.
                fireIntervalRemoved(this, index, index);
                return removed;
            }

            @Override
            public Iterator<E> iterator()
            {
                // Removing through this iterator fires no event.
                return list.iterator();
            }
        }
    }


    public static class Files
    {
        /** A JFileChooser that reopens in the directory last chosen under the same key. */
        public static class Chooser extends JFileChooser
        {
            /**
             * Static, so every Chooser in the JVM shares the directories, separated by key.
             */
            private static final Map<String, File> lastDirectories = new ConcurrentHashMap<>();
            private final String key;

            public Chooser(String key)
            {
                // An unknown key gives null, and JFileChooser then opens in its default directory.
                super(lastDirectories.get(key));
                this.key = key;
            }

            @Override
            public void approveSelection()
            {
                // The directory is recorded only on approval, never on cancel.
                File dir = getCurrentDirectory();
                if (dir != null)
                    lastDirectories.put(key, dir);
                super.approveSelection();
            }
        }

        /**
         * Accepts directories and the files whose name ends with one of the ';'-separated
         * extensions (each with its dot), ignoring case.
         */
        public static class Filter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
        {
            private final String[] extensions;
            private final String description;

            public Filter(String extensions, String description)
            {
                // Empty tokens are dropped: ".a;;.b" gives two extensions. An extension given
                // without its dot, such as "pdf", also matches "xpdf".
                this.extensions = StringUtils.split(extensions, ';');
                this.description = description;
            }

            @Override
            public boolean accept(File f)
            {
                // A chooser whose filter rejects directories cannot navigate.
                if (f.isDirectory())
                    return true;
                for (String ext : extensions)
                    if (StringUtils.endsWithIgnoreCase(f.getName(), ext))
                        return true;
                return false;
            }

            @Override
            public String getDescription()
            {
                return description;
            }
        }

        /**
         * A RandomAccessFile with a read buffer. getFilePointer stays the logical position; the
         * buffer is dropped on seek, on every write and on setLength, so writes go to the logical
         * position and length() counts them.
         */
        public static class ReadBufferedRandomAccessFile extends RandomAccessFile
        {
            /**
             * Invariant: super's position equals the logical position plus the unread bytes,
             * bufLen - bufPos.
             */
            private final byte[] buf = new byte[8192];
            /** Valid bytes in buf, read from the file up to super.getFilePointer(). */
            private int bufLen;
            private int bufPos;

            public ReadBufferedRandomAccessFile(File f, String mode) throws FileNotFoundException
            {
                super(f, mode);
            }

            /** Puts the real file position back at the logical one and empties the buffer. */
            private void dropBuffer() throws IOException
            {
                // With nothing buffered, the real position already is the logical one.
                if (bufLen > 0)
                {
                    // The position is taken before the counters are reset, because getFilePointer
                    // uses them.
                    long pos = getFilePointer();
                    bufLen = bufPos = 0;
                    super.seek(pos);
                }
            }

            /** Refills an exhausted buffer; false at end of file. */
            private boolean fill() throws IOException
            {
                if (bufPos < bufLen)
                    return true;
                // The buffer is emptied before reading, so a read that fails or hits end of file
                // leaves it empty.
                bufLen = bufPos = 0;
                int n = super.read(buf, 0, buf.length);
                if (n <= 0)
                    return false;
                bufLen = n;
                return true;
            }

            @Override
            public int read() throws IOException
            {
                // & 0xFF makes byte 0xFF read as 255, not as -1, which means end of file.
                return fill() ? buf[bufPos++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0)
                    return 0;
                if (!fill())
                    return -1;
                // Returns at most what is buffered; returning fewer bytes than len is allowed by
                // the read contract.
                int n = Math.min(len, bufLen - bufPos);
                System.arraycopy(buf, bufPos, b, off, n);
                bufPos += n;
                return n;
            }

            @Override
            public int read(byte[] b) throws IOException
            {
                return read(b, 0, b.length);
            }

            @Override
            public long getFilePointer() throws IOException
            {
                // Worked example: super at 8192 with 100 of 8192 buffered bytes used gives 8192 -
                // 8092 = 100.
                return super.getFilePointer() - (bufLen - bufPos);
            }

            @Override
            public void seek(long pos) throws IOException
            {
                // The target position is given, so the buffer is dropped without putting the old
                // position back first.
                bufLen = bufPos = 0;
                super.seek(pos);
            }

            @Override
            public void setLength(long newLength) throws IOException
            {
                dropBuffer();
                super.setLength(newLength);
            }

            @Override
            public void write(int b) throws IOException
            {
                dropBuffer();
                super.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                dropBuffer();
                super.write(b, off, len);
            }

            @Override
            public void write(byte[] b) throws IOException
            {
                write(b, 0, b.length);
            }
        }

        /**
         * A FileSystemView meant to show only some roots. The roots a subclass passes to
         * addToSystemRoots are recorded as file-system roots of this view.
         */
        public static abstract class LimitedUserFileSistemView extends FileSystemView
        {
            private final Set<File> systemRoots = ConcurrentHashMap.newKeySet();

            @Override
            public File createNewFolder(File containingDir) throws IOException
            {
                // FileSystemView leaves createNewFolder abstract, so it goes to the platform's
                // view.
                return FileSystemView.getFileSystemView().createNewFolder(containingDir);
            }

            protected void addToSystemRoots(Collection<File> roots)
            {
                systemRoots.addAll(roots);
            }

            @Override
            public boolean isFileSystemRoot(File dir)
            {
                // Matching uses File.equals, by path, so a root must be given in the same form the
                // chooser passes in.
                return systemRoots.contains(dir) || super.isFileSystemRoot(dir);
            }
        }

        /** The extension with its leading dot, case kept (".PNG"); "" when there is none. */
        public static String getFileExt(File f)
        {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // For "a.tar.gz" the result is ".gz"; for ".bashrc" it is the whole name.
            return dot < 0 ? "" : name.substring(dot);
        }

        /**
         * s usable as a bare file name: path separators, the chars file systems forbid
         * (\ / : * ? " &lt; &gt; |) and control chars become '_'.
         */
        public static String clearFileNameFromForbiddenChars(String s)
        {
            // Each forbidden char becomes exactly one '_', so the length is unchanged: "a/b:c"
            // gives "a_b_c".
            return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        }

        /** A path (or any name) turned into a single file name, as clearFileNameFromForbiddenChars. */
        public static String fullPathToFileName(String s)
        {
            // For example, "C:\dir\f.txt" gives "C__dir_f.txt".
            return clearFileNameFromForbiddenChars(s);
        }

        /** A size for display: 1024-based units (KiB, MiB ...), or 1000-based ones (kB, MB ...) if si. */
        public static String humanReadableByteCount(long bytes, boolean si)
        {
            int unit = si ? 1000 : 1024;
            // Math.abs(Long.MIN_VALUE) is negative, so that value returns here in bytes. Worked
            // example: 1536 with si false gives "1.5 KiB".
            if (Math.abs(bytes) < unit)
                return bytes + " B";
            double v = bytes;
            int exp = 0;
            while (Math.abs(v) >= unit && exp < 6)
            {
                v /= unit;
                exp++;
            }
            // Formatted in the default locale, so the decimal separator may be ','. Rounding can
            // reach the unit: 1048575 bytes gives "1024.0 KiB".
            return String.format("%.1f %s%sB", v, (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1), si ? "" : "i");
        }
    }


    public static class IOStreams
    {
        public static class ByteArrayDataInputStream extends DataInputStream
        {
            public ByteArrayDataInputStream(byte[] b)
            {
                super(new ByteArrayInputStream(b));
            }
        }

        public static class ByteArrayDataOutputStream extends DataOutputStream
        {
            public ByteArrayDataOutputStream()
            {
                super(new ByteArrayOutputStream());
            }

            /** The bytes written so far; also after close(). */
            public byte[] toByteArray()
            {
                // DataOutputStream writes straight through, so every byte written is here without
                // a flush.
                return ((ByteArrayOutputStream) out).toByteArray();
            }
        }

        public static class PrintStreamThreadInterceptor extends PrintStream
        {
            public PrintStreamThreadInterceptor(OutputStream out)
            {
                super(out);
            }
        }
    }


    public static class ReaderWriter
    {
        /**
         * Writes each char as one byte (its low 8 bits), with no encoding. close() flushes and
         * closes the stream; the stream's own IOException comes out unchanged.
         */
        public static class UnencodedOutputStreamWriter extends Writer
        {
            private final OutputStream out;
            private final byte[] buf = new byte[8192];
            private int count;
            private boolean closed;

            public UnencodedOutputStreamWriter(OutputStream out)
            {
                this.out = out;
            }

            private void ensureOpen() throws IOException
            {
                if (closed)
                    throw new IOException("Stream closed");
            }

            private void flushBuffer() throws IOException
            {
                if (count > 0)
                {
                    out.write(buf, 0, count);
                    count = 0;
                }
            }

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException
            {
                Objects.checkFromIndexSize(off, len, cbuf.length);
                ensureOpen();
                // off + len cannot overflow once checkFromIndexSize has passed.
                for (int i = off; i < off + len; i++)
                {
                    // Bytes stay buffered until 8192 are held or flush is called.
                    if (count == buf.length)
                        flushBuffer();
                    // Chars above 0xFF lose their high bits: U+0100 becomes the byte 0x00.
                    buf[count++] = (byte) cbuf[i];
                }
            }

            @Override
            public void flush() throws IOException
            {
                ensureOpen();
                flushBuffer();
                out.flush();
            }

            @Override
            public void close() throws IOException
            {
                if (closed)
                    return;
                // The stream is closed even when the flush fails; the first exception is thrown.
                try (OutputStream o = out)
                {
                    // flush runs while closed is still false, so ensureOpen lets it through.
                    flush();
                }
                closed = true;
            }
        }
    }


    public static class Iterators
    {
        public static class IteratorToIterable<T> implements Iterable<T>
        {
            private final Iterator<T> iterator;

            public IteratorToIterable(Iterator<T> iterator)
            {
                this.iterator = iterator;
            }

            @Override
            public Iterator<T> iterator()
            {
                // The same iterator is returned on every call, so this Iterable can be traversed
                // only once.
                return iterator;
            }
        }

        /** Yields exactly one element, also when it is null. */
        public static class SingleElementIterator<T> implements Iterable<T>
        {
            private final T element;

            public SingleElementIterator(T element)
            {
                this.element = element;
            }

            @Override
            public Iterator<T> iterator()
            {
                // A new iterator on each call, so this can be traversed again and again.
                return Collections.singleton(element).iterator();
            }
        }
    }


    public static class Renderers
    {
        public static class DisableHandler
        {
            /** Enables as well as disables, because a renderer is shared across cells. */
            public static void setRendererEnable(Component c, boolean enabled)
            {
                c.setEnabled(enabled);
            }
        }
    }


    public static class Streams
    {
        /** Carries a checked exception out of a lambda. */
        public static class PropagatedException extends RuntimeException
        {
            public PropagatedException(Throwable cause)
            {
                super(cause);
            }

            /** Throws the cause, as X, when it is an instance of c; otherwise returns. */
            public <X extends Throwable> void throwIf(Class<X> c) throws X
            {
                // A null cause is an instance of nothing, so the method returns.
                if (c.isInstance(getCause()))
                    throw c.cast(getCause());
            }
        }
    }


    public static class Paints
    {
        /** R, G, B and alpha interpolated; w is the weight of c2 (0 gives c1, 1 gives c2). */
        public static Color middleColorWithAlpha(Color c1, Color c2, float w)
        {
            return new Color(mix(c1.getRed(), c2.getRed(), w), mix(c1.getGreen(), c2.getGreen(), w),
                    mix(c1.getBlue(), c2.getBlue(), w), mix(c1.getAlpha(), c2.getAlpha(), w));
        }

        private static int mix(int a, int b, float w)
        {
            // A w outside 0..1 can give values outside 0..255, and then the Color constructor
            // throws. Worked example: mix(0, 255, 0.5) = round(127.5) = 128.
            return Math.round(a + (b - a) * w);
        }

        public static boolean hasAlpha(Color c)
        {
            // Also true for a colour that is fully transparent.
            return c.getAlpha() != 255;
        }

        /** The same RGB, opaque. */
        public static Color stripAlpha(Color c)
        {
            return new Color(c.getRed(), c.getGreen(), c.getBlue());
        }

        /**
         * "#RRGGBB", "0xRRGGBB" or a decimal number; bad text gives an IllegalArgumentException
         * (a NumberFormatException).
         */
        public static Color stringToColor(String s)
        {
            // Only the low 24 bits are used, so the result is always opaque.
            return Color.decode(s);
        }
    }


    public static class Dates
    {
        /** Midnight at the start of d's day, in the default time zone. */
        public static Date beginOfDay(Date d)
        {
            return beginOfDay(d, TimeZone.getDefault());
        }

        /** Midnight at the start of d's day in tz. */
        public static Date beginOfDay(Date d, TimeZone tz)
        {
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(d);
            // Hour, minute, second and millisecond are set to zero in tz.
            return DateUtils.truncate(cal, Calendar.DAY_OF_MONTH).getTime();
        }

        /** d moved by amount of calendarField, counted in tz (null for the default zone). */
        public static Date dateMove(Date d, TimeZone tz, int calendarField, int amount)
        {
            Calendar cal = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
            cal.setTime(d);
            // The result is clamped to valid dates: 31 January plus one MONTH gives the last day
            // of February.
            cal.add(calendarField, amount);
            return cal.getTime();
        }

        /** A table cell value as a Date: a Date as it is, a GMTDate's date, otherwise null. */
        public static Date getDate(Object value)
        {
            if (value instanceof Date)
                return (Date) value;
            if (value instanceof GMTDate)
                return ((GMTDate) value).getDate();
            return null;
        }

        /**
         * Widens every two-letter year field ("yy") of f's pattern to "yyyy". Quoted text is left
         * alone, and a pattern with no "yy" is not touched, so calling it again changes nothing.
         */
        public static void fixShortSimpleDateFormatYYYY(SimpleDateFormat f)
        {
            String pattern = f.toPattern();
            // The extra 2 chars make room for one widening without growing the buffer.
            StringBuilder s = new StringBuilder(pattern.length() + 2);
            boolean quoted = false;
            for (int i = 0; i < pattern.length(); )
            {
                char c = pattern.charAt(i);
                // A doubled quote, which stands for a literal quote, toggles twice and leaves the
                // state unchanged.
                if (c == '\'')
                    quoted = !quoted;
                if (c != 'y' || quoted)
                {
                    s.append(c);
                    i++;
                    continue;
                }
                int end = i;
                while (end < pattern.length() && pattern.charAt(end) == 'y')
                    end++;
                // Only runs of exactly two change: "dd/MM/yy" becomes "dd/MM/yyyy", while "y" and
                // "yyy" stay as they are.
                s.append(end - i == 2 ? "yyyy" : pattern.substring(i, end));
                i = end;
            }
            // The format is reapplied only when the pattern changed.
            if (!s.toString().equals(pattern))
                f.applyPattern(s.toString());
        }
    }


    public static class Maps
    {
        /**
         * "x_1:y_2" with ('_', ':') gives x=1, y=2; "" gives no properties. An entry without
         * keyValueSep is a ParseException, at the entry's offset.
         */
        public static Properties stringToProperties(String s, char keyValueSep, char entrySep) throws ParseException
        {
            Properties p = new Properties();
            int offset = 0;
            // A trailing entrySep gives an empty last entry, which throws: "x_1:" is a
            // ParseException.
            for (String entry : splitString(s, entrySep))
            {
                // Only the first keyValueSep splits the entry: "a_b_c" gives a = "b_c". With a
                // repeated key, the last entry wins.
                int sep = entry.indexOf(keyValueSep);
                if (sep < 0)
                    throw new ParseException("No '" + keyValueSep + "' in \"" + entry + "\" of \"" + s + "\"", offset);
                p.setProperty(entry.substring(0, sep), entry.substring(sep + 1));
                // The +1 counts the entrySep, so offset stays at the next entry's start in s.
                offset += entry.length() + 1;
            }
            return p;
        }
    }


    public static class Zip
    {
        /** data compressed with Deflater; unzip gives it back. */
        public static byte[] zip(byte[] data)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (DeflaterOutputStream dos = new DeflaterOutputStream(bos))
            {
                dos.write(data);
            }
            catch (IOException e)
            {
                // a ByteArrayOutputStream does not fail
                throw new UncheckedIOException(e);
            }
            // Read after try has closed dos, because closing finishes the deflater and writes its
            // last bytes.
            return bos.toByteArray();
        }

        /** The inverse of zip; data that zip did not make gives an UncheckedIOException. */
        public static byte[] unzip(byte[] data)
        {
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data)))
            {
                // Truncated data, or data in another format, throws an IOException, which is
                // wrapped below.
                return in.readAllBytes();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }


    /**
     * Each method returns a new array; a bad index or count throws an IndexOutOfBoundsException.
     */
    public static class Array
    {
        /** A copy of a with the first count elements of ins inserted at index. */
        public static int[] insert(int[] a, int index, int[] ins, int count)
        {
            return (int[]) splice(a, index, 0, ins, count);
        }

        public static boolean[] insert(boolean[] a, int index, boolean[] ins, int count)
        {
            return (boolean[]) splice(a, index, 0, ins, count);
        }

        /** A copy of a without a[index..index+count). */
        public static int[] delete(int[] a, int index, int count)
        {
            // Passing a with a count of 0 inserts nothing.
            return (int[]) splice(a, index, count, a, 0);
        }

        public static boolean[] delete(boolean[] a, int index, int count)
        {
            return (boolean[]) splice(a, index, count, a, 0);
        }

        /** A copy of the array a with a[index..index+deleteCount) replaced by ins[0..insCount). */
        private static Object splice(Object a, int index, int deleteCount, Object ins, int insCount)
        {
            int len = java.lang.reflect.Array.getLength(a);
            // Bounds are checked before anything is allocated.
            Objects.checkFromIndexSize(index, deleteCount, len);
            Objects.checkFromIndexSize(0, insCount, java.lang.reflect.Array.getLength(ins));
            // The component type comes from a; the public overloads pass ins of the same type,
            // which arraycopy requires.
            Object r = java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), len - deleteCount + insCount);
            System.arraycopy(a, 0, r, 0, index);
            System.arraycopy(ins, 0, r, index, insCount);
            // Worked example: length 5 with index 1 and 2 deleted gives 3 elements, a[0] followed
            // by a[3..5).
            System.arraycopy(a, index + deleteCount, r, index + insCount, len - index - deleteCount);
            return r;
        }
    }


    /**
     * Marks long operations. The calls are made in pairs on one thread, End in a finally, also
     * inside synchronized code; nothing reads what they would record, so they do nothing, and
     * can neither throw nor block.
     */
    public static class ThreadContentionMonitor
    {
        public static void longOperationBegin(String label)
        {
        }

        public static void longOperationEnd(String label)
        {
        }
    }
}
