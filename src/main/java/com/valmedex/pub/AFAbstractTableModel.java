package com.valmedex.pub;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model with fixed column classes and titles, which also knows when its listeners are being
 * notified on the event dispatch thread, so that other threads can wait for that before they change
 * its data (see {@link #waitIfNotifyingInEDT()}).
 */
public abstract class AFAbstractTableModel extends AbstractTableModel
{
    private final Class[] columnClasses;
    private final String[] columnTitles;
    /** Notifications of the listeners in progress on the event dispatch thread, nested ones included. */
    private final AtomicInteger notifyingInEDT = new AtomicInteger();

    /**
     * A model without columns of its own; subclasses give them by overriding the column methods.
     */
    protected AFAbstractTableModel()
    {
        // With null, null the model has zero columns.
        this(null, null);
    }

    /**
     * @param classesAndTitles the class and the title of each column, in pairs: class of column 0,
     *        title of column 0, class of column 1 and so on
     */
    protected AFAbstractTableModel(Object[] classesAndTitles)
    {
        // An odd-length array drops its last, unpaired element: 5 elements give 2 columns. A null
        // array throws a NullPointerException.
        final int n = classesAndTitles.length / 2;
        columnClasses = new Class[n];
        columnTitles = new String[n];
        for (int i = 0; i < n; i++) {
            columnClasses[i] = (Class) classesAndTitles[2 * i];
            columnTitles[i] = (String) classesAndTitles[2 * i + 1];
        }
    }

    /**
     * @param classes the class of each column; null for none
     * @param titles the title of each column, as many as the classes; null for none
     */
    protected AFAbstractTableModel(Class[] classes, String[] titles)
    {
        // The arrays are used as given. Titles shorter than classes make getColumnName throw for
        // the columns without a title.
        columnClasses = classes != null ? classes : new Class[0];
        columnTitles = titles != null ? titles : new String[0];
    }

    @Override
    public int getColumnCount()
    {
        return columnClasses.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return columnTitles[column];
    }

    @Override
    public Class getColumnClass(int column)
    {
        return columnClasses[column];
    }

    /**
     * Every fire method comes here; a notification made on the event dispatch thread is counted
     * while it runs.
     */
    @Override
    public void fireTableChanged(TableModelEvent e)
    {
        // Notifications off the event dispatch thread are not counted, so waitIfNotifyingInEDT
        // never waits for them.
        if (!SwingUtilities.isEventDispatchThread()) {
            super.fireTableChanged(e);
            return;
        }
        // A counter rather than a flag: a fire made from inside a listener keeps the count above
        // zero until the outermost one ends.
        notifyingInEDT.incrementAndGet();
        try {
            super.fireTableChanged(e);
        } finally {
            // This is in finally, so a listener that throws does not leave the count raised, which
            // would keep waiters polling forever.
            notifyingInEDT.decrementAndGet();
        }
    }

    /**
     * Off the event dispatch thread, waits until no notification of this model's listeners is in
     * progress on the event dispatch thread; on it, returns at once. It is meant to be called inside
     * the model's own synchronized methods before they touch the data: the wait is made on the
     * model's monitor, which is released meanwhile, so listeners may call back into the model's
     * synchronized methods.
     */
    protected void waitIfNotifyingInEDT()
    {
        // On the event dispatch thread, waiting for its own notification would never end.
        if (SwingUtilities.isEventDispatchThread()) return;
        synchronized (this) {
            // Polled, so that the event dispatch thread never has to take this monitor to wake the
            // waiter.
            while (notifyingInEDT.get() > 0) {
                try {
                    // wait releases the monitor; the 10 ms timeout rechecks the count without
                    // anyone calling notify.
                    wait(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again and the method returns at once, even if a
                    // notification is still running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
