/*
 * Drives JCalendarCombo under a UTC default time zone and the Italian locale: the month grid of
 * its popup, keys and buttons in the popup, which changes become the combo's date and fire item
 * events, null dates, per-combo time zones, the popup width and the table cell editor. Each test
 * shows a combo through shown, which records every ItemEvent in events; popup opens the popup and
 * returns its editable date field for keys to be sent to. Windows are disposed after each test.
 */
package com.valmedex.swing;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.Locales;

import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JCalendarComboTest {

    /**
     * Shared by every combo a test shows, so the expected item lists cover all of them in firing
     * order.
     */
    private final List<ItemEvent> events = new ArrayList<>();

    @BeforeAll
    static void italianInUtc() {
        // TimeZone.setDefault changes the whole JVM; with UTC and Italy fixed, expected texts such
        // as "Febbraio 2024" and midnight instants do not depend on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locales.setCurrentLocale(Locale.ITALY);
    }

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    static Date date(int d, int m, int y) {
        // Takes day, 1-based month and year; GregorianCalendar counts months from 0, so date(10,
        // 2, 2024) is new GregorianCalendar(2024, 1, 10), midnight of 10 February in the default
        // zone.
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    /** A combo on a showing frame, its events going to the list events. */
    private JCalendarCombo shown(Date d) throws Exception {
        // The combo is built on the event dispatch thread, and the listener is added before it is
        // shown, so events the tests trigger afterwards are recorded.
        return call(() -> {
            JCalendarCombo c = new JCalendarCombo(d);
            c.addItemListener(events::add);
            return inFrame(c);
        });
    }

    /** Opens the popup and returns its editable date field. */
    private static JTextField popup(JCalendarCombo c) throws Exception {
        // showPopup only queues work; settle lets the dialog appear before the search for it
        // starts.
        edt(c::showPopup);
        settle();
        // The editable text field is the date field; the popup's non-editable field holds the
        // month label.
        return showing(JTextField.class, JTextField::isEditable);
    }

    private List<Object> items() {
        List<Object> l = new ArrayList<>();
        // Only the items are kept, in firing order; the state changes are checked separately where
        // needed.
        for (ItemEvent e : events) l.add(e.getItem());
        return l;
    }

    @Test
    public void popupShowsTheMonthAndSetDateFiresOnce() throws Exception {
        JCalendarCombo c = shown(date(10, 2, 2024));
        popup(c);
        // 1 February 2024 is a Thursday and sits at (0,3), so weeks start on Monday; row 1 starts
        // with the 5th, making (1,5) the 10th, and row 4 starts with the 26th, giving 29 at (4,3)
        // and an empty (4,4).
        assertEquals("Febbraio 2024", showing(JTextField.class, t -> !t.isEditable()).getText());
        JTable grid = showing(JTable.class);
        assertEquals(1, grid.getValueAt(0, 3));
        assertEquals(29, grid.getValueAt(4, 3));
        assertEquals("", grid.getValueAt(4, 4));
        assertEquals(1, grid.getSelectedRow());
        assertEquals(5, grid.getSelectedColumn());
        edt(c::hidePopup);

        // Setting the date directly fires exactly one SELECTED event, and the text shows the
        // weekday and the full Italian date after a leading blank.
        edt(() -> c.setDate(new Date(0)));
        assertEquals(List.of(new Date(0)), items());
        assertEquals(ItemEvent.SELECTED, events.get(0).getStateChange());
        assertEquals(new Date(0), c.getDate());
        assertEquals(" giovedì 1 gennaio 1970", c.getText());
    }

    @Test
    public void aDateIsTakenOnlyWhenConfirmed() throws Exception {
        JCalendarCombo c = shown(date(10, 2, 2024));
        JTextField field = popup(c);
        // Page Down moves the field one month, 10/02 to 10/03, while the combo keeps its date
        // until Enter confirms, closes the popup and fires once.
        key(field, KeyEvent.VK_PAGE_DOWN);
        assertEquals("10/03/2024", field.getText());
        assertEquals(date(10, 2, 2024), c.getDate());
        key(field, KeyEvent.VK_ENTER);
        assertFalse(c.isPopupVisible());
        assertEquals(List.of(date(10, 3, 2024)), items());
        assertEquals(" domenica 10 marzo 2024", c.getText());

        field = popup(c);
        JTextField typed = field;
        // Typing a date changes the month the grid picks in: April 2024 starts on a Monday at
        // (0,0), so (3,2) is 1 + 3 * 7 + 2 = 24.
        edt(() -> typed.setText("15/04/2024"));
        JTable grid = showing(JTable.class);
        edt(() -> grid.changeSelection(3, 2, false, false));
        assertEquals("24/04/2024", field.getText());
        // The Ok button confirms like Enter does.
        JButton ok = showing(JButton.class, b -> "Ok".equals(b.getText()));
        edt(ok::doClick);
        assertEquals(date(24, 4, 2024), c.getDate());

        field = popup(c);
        // Escape after a move drops it: the date stays 24 April, and the two confirmed picks
        // remain the only events.
        key(field, KeyEvent.VK_RIGHT);
        key(field, KeyEvent.VK_ESCAPE);
        assertFalse(c.isPopupVisible());
        assertEquals(date(24, 4, 2024), c.getDate());
        assertEquals(2, events.size());
    }

    @Test
    public void withEveryChangeFiredTheDateFollowsThePopup() throws Exception {
        JCalendarCombo c = shown(date(10, 2, 2024));
        // With every change fired, each move in the popup becomes the combo's date and fires: Down
        // moves a week (10 to 17 February), Ctrl+Page Up a year (to 2023), and Escape restores and
        // fires the starting date again; the recorded list also opens with the starting date
        // before any key.
        c.setAlwaysFireItemChanges(true);
        JTextField field = popup(c);
        key(field, KeyEvent.VK_DOWN);
        assertEquals(date(17, 2, 2024), c.getDate());
        assertEquals(" sabato 17 febbraio 2024", c.getText());
        key(field, KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK);
        key(field, KeyEvent.VK_ESCAPE);
        assertEquals(date(10, 2, 2024), c.getDate());
        assertEquals(List.of(date(10, 2, 2024), date(17, 2, 2024), date(17, 2, 2023), date(10, 2, 2024)), items());
    }

    @Test
    public void aNullableDateIsShownEmptyAndReportedAsNull() throws Exception {
        // A combo built with null shows empty text and reports null even before null dates are
        // allowed.
        JCalendarCombo empty = shown(null);
        assertEquals("", empty.getText());
        assertNull(empty.getDate());

        JCalendarCombo c = shown(date(10, 2, 2024));
        // While null is not allowed, setDate(null) leaves the date as it was and clearDate throws
        // an Error.
        edt(() -> c.setDate(null));
        assertEquals(date(10, 2, 2024), c.getDate());
        assertThrows(Error.class, c::clearDate);

        c.setDateCanBeNull(true);
        edt(() -> c.setDate(null));
        assertEquals("", c.getText());
        assertNull(c.getDate());
        edt(() -> c.setDate(date(1, 3, 2024)));
        // Delete on the combo clears a date once null is allowed; the null from setDate, the 1
        // March date and this null are the only items fired.
        key(c, KeyEvent.VK_DELETE);
        assertNull(c.getDate());
        assertEquals("", c.getText());
        assertEquals(Arrays.asList(null, date(1, 3, 2024), null), items());
    }

    @Test
    public void aTimeZoneBelongsToItsComboOnly() throws Exception {
        // 02:00 UTC on 10 February is 21:00 on 9 February in New York, five hours behind UTC in
        // winter, hence "venerdì 9 febbraio".
        Date twoAm = new Date(date(10, 2, 2024).getTime() + 2 * 3600_000L);
        JCalendarCombo ny = shown(twoAm);
        JCalendarCombo utc = shown(twoAm);
        edt(() -> {
            ny.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            ny.setDate(twoAm);
        });
        assertEquals(" venerdì 9 febbraio 2024", ny.getText());
        // Moved to the beginning of its day in New York, the date becomes midnight of 9 February
        // there, which is 05:00 UTC that day.
        ny.setAlwaysBeginOfDay(true);
        assertEquals(new Date(date(9, 2, 2024).getTime() + 5 * 3600_000L), ny.getDate());
        // The other combo still works in UTC: its popup shows 10 February.
        assertEquals("10/02/2024", popup(utc).getText());
    }

    @Test
    public void thePopupKeepsRoomForAScrollBar() throws Exception {
        JCalendarCombo c = shown(date(10, 2, 2024));
        popup(c);
        // The popup is the dialog that holds a JTable; it is expected to be 15 pixels wider than
        // its preferred size.
        JDialog d = showing(JDialog.class, x -> find(x, JTable.class, t -> true) != null);
        assertEquals(d.getPreferredSize().width + 15, d.getWidth());
    }

    @Test
    public void theCellEditorEditsADateCell() throws Exception {
        // One column "d" with a date in row 0 and null in row 1.
        DefaultTableModel m = new DefaultTableModel(new Object[][] { { date(10, 2, 2024) }, { null } }, new Object[] { "d" });
        JTable t = call(() -> {
            JTable table = new JTable(m);
            // The false argument gives an editor that does not allow null, used as the default
            // editor for every Object cell.
            table.setDefaultEditor(Object.class, new JCalendarCombo.DateCellEditor(false));
            inFrame(new JScrollPane(table));
            table.editCellAt(0, 0);
            return table;
        });
        JCalendarCombo c = (JCalendarCombo) t.getEditorComponent();
        // The editor component is the combo itself; clicking it opens the popup, Right moves one
        // day to 11 February and Enter confirms before the cell edit is stopped and written to the
        // model.
        edt(c::doClick);
        JTextField field = showing(JTextField.class, JTextField::isEditable);
        key(field, KeyEvent.VK_RIGHT);
        key(field, KeyEvent.VK_ENTER);
        edt(() -> t.getCellEditor().stopCellEditing());
        assertEquals(date(11, 2, 2024), m.getValueAt(0, 0));

        edt(() -> t.editCellAt(1, 0));
        // The editor that does not allow null still reports a value for the null cell, while the
        // one built with true reports null.
        assertNotNull(t.getCellEditor().getCellEditorValue());
        JCalendarCombo.DateCellEditor nullable = new JCalendarCombo.DateCellEditor(true);
        edt(() -> nullable.getTableCellEditorComponent(t, null, false, 1, 0));
        assertNull(nullable.getCellEditorValue());
    }
}
