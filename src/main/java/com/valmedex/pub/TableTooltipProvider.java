/*
 * Declares a hook returning tooltip text for one table cell.
 */
package com.valmedex.pub;

import javax.swing.JTable;

public interface TableTooltipProvider {
	String getTableCellToolTipText(JTable table, int row, int column);
}
