/*
 * Builds a three-row tree of Row nodes and wraps it in an AFTreeTableModel with declared column
 * classes. It then shows the model in an AFTreeTable inside a frame and checks column classes, row
 * count, rendering of a null cell, disabling of one node's cells and editing through the table.
 * Swing work is wrapped in call, and the frames it opens are disposed after each test.
 */
package com.valmedex.swingx;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.swingx.treetable.AFTreeTableModel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class AFTreeTableTest {

    /** A node named by its user object (column -1), with a name and an editable count. */
    static class Row extends AbstractMutableTreeTableNode {
        /**
         * The cells field holds the varargs array itself, so setValueAt writes into it and the
         * test reads the edit back through getValueAt.
         */
        final Object[] cells;

        Row(String id, Object... cells) {
            super(id);
            this.cells = cells;
        }

        public Object getValueAt(int c) {
            return c < 0 ? getUserObject() : cells[c];
        }

        public int getColumnCount() {
            return cells.length;
        }

        public boolean isEditable(int c) {
            // Only column 1, the count, is editable, so the table's edit at column 1 reaches
            // setValueAt.
            return c == 1;
        }

        public void setValueAt(Object v, int c) {
            cells[c] = v;
        }
    }

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    @Test
    public void columnsKeepTheirClassesAndNullCellsRender() throws Exception {
        Row root = new Row("root", "all", 3);
        Row a = new Row("a", "apple", null);
        Row b = new Row("b", "banana", 2);
        root.add(a);
        root.add(b);
        AFTreeTableModel m = new AFTreeTableModel(root, new String[] { "Name", "Count" });
        m.setColumnClasses(new Class[] { String.class, Integer.class });
        assertEquals(Integer.class, m.getColumnClass(1));
        // Column 2 lies past the two declared classes and comes back as Object.class.
        assertEquals(Object.class, m.getColumnClass(2));
        assertEquals("a", m.getValueAt(a, -1));

        AFTreeTable t = call(() -> {
            // Only node b's cells are disabled, so row 2 renders disabled while row 1 stays
            // enabled.
            AFTreeTable table = new AFTreeTable(m) {
                protected boolean isNodeCellEnabled(TreePath tp, Object node, int row, int column) {
                    return node != b;
                }
            };
            // With the root visible and everything expanded, the rows are root, a and b, so row 1
            // is a and row 2 is b.
            table.setRootVisible(true);
            inFrame(new JScrollPane(table));
            table.expandAll();
            return table;
        });
        assertEquals("Count", t.getColumnName(1));
        assertEquals(3, t.getRowCount());
        call(() -> {
            // Row 1, column 1 is a's null count, which must render as a JLabel with empty text.
            Component none = t.prepareRenderer(t.getCellRenderer(1, 1), 1, 1);
            assertEquals("", ((JLabel) none).getText());
            assertTrue(none.isEnabled());
            assertFalse(t.prepareRenderer(t.getCellRenderer(2, 1), 2, 1).isEnabled());
            // Writing 5 through the table at row 1, column 1 goes down to node a, which the next
            // assertion checks.
            t.setValueAt(5, 1, 1);
            return null;
        });
        assertEquals(5, a.getValueAt(1));
        assertEquals(5, t.getValueAt(1, 1));
    }
}
