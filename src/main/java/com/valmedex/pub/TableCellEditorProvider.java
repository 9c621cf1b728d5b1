/*
 * Declares a hook returning the cell editor for one table cell.
 */
package com.valmedex.pub;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public interface TableCellEditorProvider {
	TableCellEditor getTableCellEditor(JTable table, int row, int column);
}
