/*
 * Drives TableMap.Filter and TableMap.Sorter, two table models layered over a DefaultTableModel.
 * The filter shows only the rows that pass its criteria, the sorter reorders rows, and both follow
 * later edits, inserts, deletes and column changes in the model below. Header clicks sort through
 * a JTable built with the Gui helpers. A filter stacked on a sorter keeps working when the
 * sorter's model is replaced.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.swing.Gui;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

public class TableMapTest {

    /** A table of text columns named by header, one row per array. */
    private static DefaultTableModel model(String header, String... rows) {
        // Every column reports String, so the filter and sorter treat each cell as text.
        DefaultTableModel m = new DefaultTableModel(header.split(","), 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return String.class;
            }
        };
        for (String row : rows)
            m.addRow(row.split(","));
        return m;
    }

    /**
     * Reads a column in view order, which is the order the layered models expose.
     */
    private static List<Object> column(TableModel m, int col) {
        List<Object> l = new ArrayList<>();
        for (int r = 0; r < m.getRowCount(); r++)
            l.add(m.getValueAt(r, col));
        return l;
    }

    /** Adds a criterion, filters again and gives the first column of what passes. */
    private static List<Object> filter(TableMap.Filter f, int col, String criteria) {
        f.addCriteria(col, criteria);
        f.doFilter();
        return column(f, 0);
    }

    @Test
    public void filtersAndSortsRows() {
        DefaultTableModel m = model("fruit", "Apple", "Banana", "apricot");
        TableMap.Filter f = new TableMap.Filter(m);
        // Case is ignored: Apple and apricot both pass "ap".
        assertEquals(List.of("Apple", "apricot"), filter(f, 0, "ap"));
        f.clear();
        // A leading * lets the text match inside the cell, where "an" sits in Banana.
        assertEquals(List.of("Banana"), filter(f, 0, "*an"));
        TableMap.Sorter s = new TableMap.Sorter(m);
        s.setCompareStringsWithNumbers(false);
        s.sortByColumn(0, false);
        assertEquals("apricot", s.getValueAt(0, 0));
        // With number-aware comparison off, descending order goes by character code, with
        // lowercase above uppercase: apricot, Banana, Apple.
        assertEquals(List.of("apricot", "Banana", "Apple"), column(s, 0));
        // View row 0 maps back to apricot's model row 2.
        assertEquals(2, s.getModelRow(0));
    }

    @Test
    public void theFilterFollowsChangesOfTheModel() {
        DefaultTableModel m = model("f", "Apple", "Banana", "apricot", "cherry");
        TableMap.Filter f = new TableMap.Filter(m);
        List<String> events = new ArrayList<>();
        f.addTableModelListener(e -> events.add(e.getType() + ":" + e.getFirstRow()));
        filter(f, 0, "ap");
        events.clear();
        // Model row 3 now passes and appears after apricot at view row 2, announced as an insert
        // there.
        m.setValueAt("apex", 3, 0);
        assertEquals(List.of("Apple", "apricot", "apex"), column(f, 0));
        m.setValueAt("fig", 3, 0);
        // Banana, renamed april, now passes and is placed by model order, between Apple and
        // apricot.
        m.setValueAt("april", 1, 0);
        assertEquals(List.of("Apple", "april", "apricot"), column(f, 0));
        assertEquals(List.of(TableModelEvent.INSERT + ":2", TableModelEvent.DELETE + ":2", TableModelEvent.INSERT + ":1"), events);
        m.insertRow(0, new Object[] { "apse" });
        m.insertRow(0, new Object[] { "kiwi" });
        // The model now reads kiwi, apse, Apple, april, apricot, fig; removing row 2 drops Apple
        // from the view.
        m.removeRow(2);
        assertEquals(List.of("apse", "april", "apricot"), column(f, 0));
        // Row 2 is now april; renamed Apple, it still passes and keeps its place.
        m.setValueAt("Apple", 2, 0);
        assertEquals(List.of("apse", "Apple", "apricot"), column(f, 0));
    }

    @Test
    public void criteriaTakePrefixesSubstringsRegexesOrAllColumns() {
        DefaultTableModel m = model("name,code", "Banana,B12", "bandana,X1", "Cherry,C7");
        TableMap.Filter f = new TableMap.Filter(m);
        // A leading @ marks a regular expression, matched without regard to case, since Banana
        // starts with B.
        assertEquals(List.of("Banana", "bandana"), filter(f, 0, "@^b.n"));
        f.saveAndClearCriteria();
        // An invalid pattern passes no row rather than throwing.
        assertEquals(List.of(), filter(f, 0, "@["));
        f.restoreCriteria();
        // The restored regex and the new criterion on the code column both apply, so only bandana
        // with X1 remains.
        assertEquals(List.of("bandana"), filter(f, 1, "x"));
        f.clear();
        f.addCriteria(new TableMap.Filter.StringCriteria.ForAllRow("7"));
        // ForAllRow finds "7" in any column, here C7; the empty criterion on column 0 keeps that
        // row.
        assertEquals(List.of("Cherry"), filter(f, 0, ""));
    }

    @Test
    public void theSorterComparesNumbersInTextAndKeepsInStep() {
        DefaultTableModel m = model("sorted,n", "G10,b", "G2,b", "G2,a");
        TableMap.Sorter s = new TableMap.Sorter(m);
        s.sortByColumn(0);
        // The extra true adds column 1 as a further key that breaks the tie between the two G2
        // rows; G2 sorts before G10 because the digits compare as numbers.
        s.sortByColumn(1, true, true);
        assertEquals(List.of("G2", "G2", "G10"), column(s, 0));
        assertEquals(List.of("a", "b", "b"), column(s, 1));
        // The header gets the key's rank and a direction mark.
        assertEquals("1\u25B2sorted", s.getColumnName(0));
        m.setValueAt("G1", 0, 0);
        assertEquals(List.of("G1", "G2", "G2"), column(s, 0));
        m.addRow(new Object[] { "G0", "c" });
        // A new row that sorts first shows at view row 0 straight away.
        assertEquals("G0", s.getValueAt(0, 0));
        TableMap.Sorter again = new TableMap.Sorter(model("sorted,n", "G3,z", "G1,z"));
        // A fresh Sorter over a model with the same headers comes up sorted by its first column
        // without any sort call.
        assertEquals("G1", again.getValueAt(0, 0));
        s.clearSort();
        // Clearing the sort restores model order, with the appended G0 last.
        assertEquals(List.of("G1", "G2", "G2", "G0"), column(s, 0));
    }

    @Test
    public void headerClicksSortTheTable() throws Exception {
        TableMap.Sorter s = new TableMap.Sorter(model("clicked", "b", "c", "a"));
        JTable table = Gui.call(() -> {
            JTable t = new JTable(s);
            t.setSize(300, 100);
            // Sizes are set so header points map to columns without showing a window; x=10 falls
            // in column 0.
            t.getTableHeader().setSize(300, 20);
            s.addMouseListenerToHeaderInTable(t);
            return t;
        });
        Point col0 = new Point(10, 5);
        // Shift-click sorts descending; with a single key the header mark carries no rank.
        Gui.click(table.getTableHeader(), col0, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(List.of("c", "b", "a"), column(table.getModel(), 0));
        assertEquals("\u25BCclicked", table.getColumnModel().getColumn(0).getHeaderValue());
        Gui.click(table.getTableHeader(), col0, 0);
        assertEquals(List.of("a", "b", "c"), column(table.getModel(), 0));
        // Alt-click drops the sort, back to the model order b, c, a.
        Gui.click(table.getTableHeader(), col0, InputEvent.ALT_DOWN_MASK);
        assertEquals(List.of("b", "c", "a"), column(table.getModel(), 0));
        assertNotNull(table.getTableHeader().getToolTipText());

        TableMap.Filter f = new TableMap.Filter(s.getModel());
        f.addCriteria(0, "c");
        Gui.edt(() -> {
            table.changeSelection(0, 0, false, false);
            // From selected row 0, the search selects row 1, where c is.
            f.doSearch(table);
        });
        assertEquals(1, table.getSelectedRow());
    }

    @Test
    public void aSortedSorterFollowsMovedColumnsNewColumnsAndNewModels() throws Exception {
        DefaultTableModel m = model("one,two", "b,x", "a,y");
        TableMap.Sorter s = new TableMap.Sorter(m);
        JTable table = Gui.call(() -> {
            JTable t = new JTable(s);
            s.addMouseListenerToHeaderInTable(t);
            // Model column 0 now shows as view column 1, so sorting model column 0 marks the
            // second header.
            t.moveColumn(0, 1);
            return t;
        });
        Gui.edt(() -> s.sortByColumn(0));
        assertEquals("two", table.getColumnModel().getColumn(0).getHeaderValue());
        assertEquals("\u25B2one", table.getColumnModel().getColumn(1).getHeaderValue());
        // A new model column reaches the table while the sort stays in place.
        Gui.edt(() -> m.addColumn("three"));
        assertEquals(3, table.getColumnCount());
        assertEquals(List.of("a", "b"), column(s, 0));

        TableMap.Sorter s2 = new TableMap.Sorter(model("k", "b"));
        TableMap.Filter f = new TableMap.Filter(s2);
        f.addCriteria(0, "q");
        f.doFilter();
        DefaultTableModel m2 = model("k", "p", "q", "r");
        // Replacing the sorter's model filters again with the old criterion.
        s2.setModel(m2);
        assertEquals(List.of("q"), column(f, 0));
        JTable filtered = Gui.call(() -> new JTable(f));
        Gui.edt(() -> m2.addColumn("l"));
        // The filter passes the new column on to its table.
        assertEquals(2, filtered.getColumnCount());
    }
}
