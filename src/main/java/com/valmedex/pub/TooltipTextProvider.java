/*
 * Declares tooltip hooks: one plain, one per table cell.
 */
package com.valmedex.pub;

import javax.swing.JTable;

public interface TooltipTextProvider {
	String getTooltipText();

	interface TableCell {
		String getTooltipText(JTable table, int row, int column);
	}


}
