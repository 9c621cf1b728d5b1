package com.valmedex.pub;

import javax.swing.JTable;

public interface TableCustomCellEditProvider {
	/**
	 * perform custom editing for the cell
	 *
	 * @param table  the table owning the model
	 * @param row    the row number indexed in the model (not in the view)
	 * @param column the column number indexed in the model (not in the view)
	 * @return true if this call modified the model
	 */

	boolean editTableCellAt(JTable table, int row, int column);
}
