/*
 * Declares a hook returning the cell renderer for a table column.
 */
package com.valmedex.pub;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public interface TableCellRendererProvider {
	TableCellRenderer getTableCellRenderer(JTable table, int column);
}
