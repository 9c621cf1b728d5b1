/*
 * Tests that AFTable asks its model, through the provider interfaces Model implements, for
 * tooltips, cell editors, custom edits, renderers, font styles and colours, and that it selects
 * rows by index. JUnit Jupiter makes a new instance per test method, so each test gets a fresh
 * Model with customEdits at zero. Each test shows the table in a scroll pane through shown and
 * then checks it on the event dispatch thread through edt or call; windows are disposed
 * afterwards.
 */
package com.valmedex.swing;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.pub.TableCellEditorProvider;
import com.valmedex.pub.TableCellRendererProvider;
import com.valmedex.pub.TableCustomCellEditProvider;
import com.valmedex.pub.TableTooltipProvider;
import com.valmedex.pub.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class AFTableTest {

    /** Rows of a name and a count; row 2 has no count. Every provider the table asks is here. */
    static class Model extends AbstractTableModel implements TableTooltipProvider, TableCellEditorProvider, TableCellRendererProvider,
            TableCustomCellEditProvider, Tools.Table.FormatProviderTableModel, Tools.Table.ColorProviderTableModel,
            Tools.Table.BackColorProviderTableModel {
        /**
         * Row 2's null count is what the null-rendering check at the end and the custom edit
         * (which answers only for row 2) both work on.
         */
        final Object[][] rows = { { "a", 1 }, { "b", 2 }, { "c", null } };
        /**
         * Returned only for cell (0,1); the editor test checks that the table hands back this very
         * instance.
         */
        final TableCellEditor countEditor = new DefaultCellEditor(new JTextField());
        /**
         * Counts the calls to editTableCellAt that took the cell, which is only for row 2.
         */
        int customEdits;

        public int getRowCount() {
            return rows.length;
        }

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int r, int c) {
            return rows[r][c];
        }

        public boolean isCellEditable(int r, int c) {
            return true;
        }

        public void setValueAt(Object v, int r, int c) {
            rows[r][c] = v;
        }

        /**
         * Only column 0 has a model tip, e.g. "tip 1,0" for row 1; for column 1 the null lets the
         * table's own tooltip text show.
         */
        public String getTableCellToolTipText(JTable t, int r, int c) {
            return c == 0 ? "tip " + r + "," + c : null;
        }

        /**
         * Every other cell gets null here, and the test expects AFTable to give those cells a
         * Tools.Table.EditorProxy.
         */
        public TableCellEditor getTableCellEditor(JTable t, int r, int c) {
            return r == 0 && c == 1 ? countEditor : null;
        }

        /** A renderer that fails on null, as a column renderer may. */
        public TableCellRenderer getTableCellRenderer(JTable t, int c) {
            // Column 0 gets no model renderer; column 1 gets one that shows "#" and the value's
            // hashCode, so the count 2 shows as "#2" since Integer 2 hashes to 2. For the null
            // count of row 2 the test expects an empty text rather than a call on null.
            return c == 0 ? null : new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                    return super.getTableCellRendererComponent(t, "#" + v.hashCode(), s, f, r, c);
                }
            };
        }

        /**
         * Taking row 2 makes the table's editCellAt answer false with no in-table editor started,
         * while rows 0 and 1 fall through to normal editing.
         */
        public boolean editTableCellAt(JTable t, int r, int c) {
            if (r != 2) return false;
            customEdits++;
            return true;
        }

        /**
         * Rows other than 0 answer -1, and the test expects their font to equal the table's own
         * font unchanged.
         */
        public int getFontStyleFor(int r, int c) {
            return r == 0 ? Font.BOLD : -1;
        }

        /**
         * Red foreground for every cell of row 1.
         */
        public Color getColorFor(int r, int c) {
            return r == 1 ? Color.RED : null;
        }

        /**
         * Yellow background for cell (1,1) only; cell (1,0) is left to the table's own background.
         */
        public Color getBackColorFor(int r, int c) {
            return r == 1 && c == 1 ? Color.YELLOW : null;
        }
    }

    private final Model model = new Model();

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    /**
     * Adds the table in a scroll pane to a shown frame on the event dispatch thread, so cell
     * rectangles and rendering are computed on a laid-out table.
     */
    private AFTable shown(AFTable t) throws Exception {
        edt(() -> inFrame(new JScrollPane(t)));
        return t;
    }

    /**
     * getToolTipText decides by the event's location, so a synthetic mouse-moved event at p stands
     * for the pointer resting there.
     */
    private static String tooltipAt(AFTable t, Point p) {
        return t.getToolTipText(new MouseEvent(t, MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false));
    }

    @Test
    public void selectsModelRowsAndAsksTheModelForTooltips() throws Exception {
        AFTable t = shown(new AFTable(model));
        // The -1 is skipped, so { 0, -1, 2 } selects rows 0 and 2.
        edt(() -> t.setSelectedIndices(new int[] { 0, -1, 2 }));
        assertArrayEquals(new int[] { 0, 2 }, t.getSelectedRows());
        // The List form replaces the earlier selection instead of adding to it: only row 1
        // remains.
        edt(() -> t.setSelectedIndices(List.of(1)));
        assertArrayEquals(new int[] { 1 }, t.getSelectedRows());
        // With no row sorter, view and model rows coincide, so the selected rows checked above are
        // model rows.
        assertNull(t.getRowSorter());

        // The point 2 pixels inside the cell's corner falls in cell (1,0) and not on its border.
        Rectangle cell = t.getCellRect(1, 0, false);
        assertEquals("tip 1,0", tooltipAt(t, new Point(cell.x + 2, cell.y + 2)));
        // Cell (1,1) has no model tip, so the table's own text shows there.
        t.setToolTipText("table tip");
        cell = t.getCellRect(1, 1, false);
        assertEquals("table tip", tooltipAt(t, new Point(cell.x + 2, cell.y + 2)));
        // With rows 0 to 2 filling the first three row heights, y = 3 * rowHeight + 2 lies below
        // the last row; no cell is hit and the test expects null despite the table tip.
        assertNull(tooltipAt(t, new Point(2, t.getRowHeight() * 3 + 2)));
    }

    @Test
    public void editsGoThroughTheModelsEditors() throws Exception {
        AFTable t = shown(new AFTable(model));
        // The model's editor is used as is for (0,1), unwrapped.
        assertSame(model.countEditor, t.getCellEditor(0, 1));
        assertTrue(t.getCellEditor(1, 1) instanceof Tools.Table.EditorProxy);
        edt(() -> {
            // The model declines custom editing of row 1, so a text field editor opens, and
            // stopping it writes "bb" through setValueAt.
            assertTrue(t.editCellAt(1, 0));
            ((JTextField) t.getEditorComponent()).setText("bb");
            t.getCellEditor().stopCellEditing();
        });
        assertEquals("bb", model.getValueAt(1, 0));

        // Row 2 is taken by editTableCellAt, so the table starts no editor, answers false and the
        // counter goes to 1.
        assertFalse(call(() -> t.editCellAt(2, 0)));
        assertEquals(1, model.customEdits);

        edt(() -> {
            t.editCellAt(1, 0);
            // Listeners are told of an inserted row while cell (1,0) is being edited; the test
            // expects the table to have left editing afterwards.
            model.fireTableRowsInserted(3, 3);
        });
        assertFalse(t.isEditing());
    }

    @Test
    public void cellsAreDrawnAsTheModelSays() throws Exception {
        // Row 0 is reported disabled, which the check of cell (0,0) below expects to see as a
        // disabled renderer.
        AFTable t = shown(new AFTable(model) {
            protected boolean isNodeCellEnabled(int r, int c) {
                return r != 0;
            }
        });
        t.quickSilverHighlight();
        // All rendering checks run on the event dispatch thread; call rethrows any failed
        // assertion here, and null is returned only to satisfy Callable.
        call(() -> {
            Font base = t.getFont();
            // Cell (0,0) has no model renderer but still gets the bold style of row 0 on the
            // table's base font.
            Component bold = t.prepareRenderer(t.getCellRenderer(0, 0), 0, 0);
            assertEquals(base.deriveFont(Font.BOLD), bold.getFont());
            assertFalse(bold.isEnabled());

            // Cell (1,1) goes through the model's renderer, gets red text from row 1, yellow from
            // the back colour and the plain base font.
            Component red = t.prepareRenderer(t.getCellRenderer(1, 1), 1, 1);
            assertEquals("#" + Integer.valueOf(2).hashCode(), ((DefaultTableCellRenderer) red).getText());
            assertEquals(Color.RED, red.getForeground());
            assertEquals(Color.YELLOW, red.getBackground());
            assertTrue(red.isEnabled());
            assertEquals(base, red.getFont());

            // With quickSilverHighlight on, the unselected cell (1,0), which has no model back
            // colour, is expected to get the background (240, 240, 224); once row 1 is selected
            // the selection background wins.
            assertEquals(new Color(240, 240, 224), t.prepareRenderer(t.getCellRenderer(1, 0), 1, 0).getBackground());
            t.setSelectedIndices(new int[] { 1 });
            assertEquals(t.getSelectionBackground(), t.prepareRenderer(t.getCellRenderer(1, 0), 1, 0).getBackground());

            // The null count of row 2 is expected to render as empty text.
            Component none = t.prepareRenderer(t.getCellRenderer(2, 1), 2, 1);
            assertEquals("", ((DefaultTableCellRenderer) none).getText());
            return null;
        });
    }
}
