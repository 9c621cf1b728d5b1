package com.valmedex.swing;

import com.valmedex.pub.TableCellEditorProvider;
import com.valmedex.pub.TableCellRendererProvider;
import com.valmedex.pub.TableCustomCellEditProvider;
import com.valmedex.pub.TableTooltipProvider;
import com.valmedex.pub.Tools;
import com.valmedex.swingx.decorator.AlternateRowHighlighter;
import com.valmedex.util.AFLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.EventObject;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;

/**
 * superclass for Tables, catches interesting table events & disables sorting by default
 */
public class AFTable extends JXTable {

	public AFTable() {

		super();

		// Sorting is turned off and the row sorter removed, so view row indexes stay equal to
		// model row indexes.
		setSortable(false);
		setRowSorter(null);
		}

	public AFTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		setSortable(false);
		setRowSorter(null);
		}

	/**
	 * @param rowData
	 *            see setModel()
	 * @param columnNames
	 *            see setModel()
	 */
	public AFTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		setSortable(false);
		setRowSorter(null);
		}

	/**
	 * @param dm
	 *            see setModel()
	 */
	public AFTable(TableModel dm) {
		super(dm);
		setSortable(false);
		setRowSorter(null);
		}

	/**
	 * @param dm
	 *            see setModel()
	 * @param cm
	 *            see setColumnModel()
	 */
	public AFTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		setSortable(false);
		setRowSorter(null);
		}

	/**
	 * @param dm
	 *            see setModel()
	 * @param cm
	 *            see setColumnModel()
	 * @param sm
	 *            see setSelectionModel()
	 */
	public AFTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		setSortable(false);
		setRowSorter(null);
		}

	/**
	 * @param rowData
	 *            see setModel()
	 * @param columnNames
	 *            see setModel()
	 */
	public AFTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		setSortable(false);
		setRowSorter(null);
		}

	public TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
		TableModel tm = getModel();
		/**
		 * begin table support for custom editors based on cell position.
		 */
		if (tm instanceof TableCellEditorProvider) {
			TableCellEditor toReturn = ((TableCellEditorProvider) tm).getTableCellEditor(this, rowIndex, columnIndex);
			if (toReturn != null) return toReturn;
			}
		/**
		 * end table support for custom editors based on cell position.
		 */
		return new Tools.Table.EditorProxy(super.getCellEditor(rowIndex, columnIndex));
	}

	/**
	 * asks the model for a cell specific tooltip, falling back to the default one
	 */
	public String getToolTipText(MouseEvent me) {
		int col = this.columnAtPoint(me.getPoint());
		int row = this.rowAtPoint(me.getPoint());
		// The pointer is below the last row, so no tooltip is shown.
		if (row < 0) return null;
		TableModel tm = getModel();
		/**
		 * begin table support for custom tooltips based on cell position.
		 */
		if (tm instanceof TableTooltipProvider) {
			String ttt = ((TableTooltipProvider) tm).getTableCellToolTipText(this, row, col);
			if (ttt != null) return ttt;
			}
		/**
		 * end table support for custom tooltips based on cell position.
		 */
		return super.getToolTipText(me);
	}

	public void setModel(TableModel tm) {
		super.setModel(tm);
		// Renderers are set on view columns by model index, which assumes the column model matches
		// the model's columns one to one. A null renderer keeps the default for that column.
		if (tm instanceof TableCellRendererProvider) {
			TableCellRendererProvider trp = (TableCellRendererProvider) tm;
			TableCellRenderer tcr;
			int ncc = tm.getColumnCount();
			for (int i = 0; i < ncc; i++) {
				TableColumn tc = getColumnModel().getColumn(i);
				tcr = trp.getTableCellRenderer(this, i);
				if (tcr != null) tc.setCellRenderer(tcr);
				}
			}
	}

	public boolean editCellAt(int row, int column, java.util.EventObject e) {
		TableModel tm = getModel();
		// When the model handles the edit itself, the table's own editor is not started.
		if (tm instanceof TableCustomCellEditProvider && ((TableCustomCellEditProvider) tm).editTableCellAt(this, row, column)) return false;
		return super.editCellAt(row, column, e);
	}

	public void tableChanged(TableModelEvent e) {
		// drop the active editor when rows are inserted or deleted
		switch (e.getType()) {
			case TableModelEvent.INSERT :
			case TableModelEvent.DELETE :
				removeEditor();
			}

		try {
			super.tableChanged(e);
			}
		catch (IndexOutOfBoundsException ioobe) {
			AFLogger.genericLog(Level.WARNING, "AFTable", ".tableChanged() caught a IndexOutOfBoundsException: @_@_@" + ioobe.getMessage() + ", " + 
					(e.getType() == TableModelEvent.INSERT ? "INSERT" : e.getType() == TableModelEvent.DELETE ? "DELETE"
					: e.getType() == TableModelEvent.UPDATE ? "UPDATE" : e.getType()) + ":[" + e.getFirstRow() + ", " + e.getLastRow() + "]", ioobe);
			Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {
				public void run() {
					TableModel tm = getModel();
					// fireTableDataChanged notifies every listener on the model. Other models get
					// a whole-table event sent only to this table.
					if (tm instanceof AbstractTableModel)
						((AbstractTableModel) tm).fireTableDataChanged();
					else
						tableChanged(new TableModelEvent(tm));
					}
				});
			}
	}

	/* renderer used for cells whose value is null */
	private static final ComponentProvider afComponentProvider = new LabelProvider() {

		protected JLabel createRendererComponent() {
			return new Tools.Table.CellRenderer();
			}
		};

	private static final DefaultTableRenderer defaultRenderer = new DefaultTableRenderer(afComponentProvider);

	protected boolean isNodeCellEnabled(int row, int col) {
		return true;
		}

	private Font font = null;
	private java.awt.Color foreground, background;
	private static final JLabel jlabel = new JLabel();

	public TableCellRenderer getCellRenderer(int row, int col) {
		TableCellRenderer tcr = super.getCellRenderer(row, col);
		// The renderer is shared across cells, so its per-cell state is reset before every use.
		if (tcr instanceof Tools.Table.CellRenderer) ((Tools.Table.CellRenderer) tcr).reset();
		return tcr;
		}

	/*
	 * calls the original, then applies the font style, foreground and
	 * background the model provides if it is a
	 * Tools.Table.FormatProviderTableModel, Tools.Table.ColorProviderTableModel
	 * or Tools.Table.BackColorProviderTableModel
	 */
	public java.awt.Component prepareRenderer(TableCellRenderer tcr, int row, int col) {
		// remember their initial font
		if (font == null) {
			font = getFont();
			}
		java.awt.Color ccc;
		// remember their initial foreground & background 'colors'
		if (foreground == null) {
			foreground = getForeground();
			if (foreground == null) {
				foreground = jlabel.getForeground();
				}
			}
		if (background == null) {
			background = getBackground();
			if (background == null) {
				background = jlabel.getBackground();
				}
			}

		// Null values are drawn with the shared label renderer and not with the column's renderer.
		java.awt.Component result = getValueAt(row, col) == null ? super.prepareRenderer(defaultRenderer, row, col) : super.prepareRenderer(tcr, row, col);
		TableModel tm = getModel();
		boolean isCellSelected;
		int ccsi;
		// A style of -1 means no change. Any other value is passed to deriveFont, for example
		// Font.BOLD gives a bold copy of the base font.
		if (tm instanceof Tools.Table.FormatProviderTableModel && ((ccsi = ((Tools.Table.FormatProviderTableModel) tm).getFontStyleFor(row, col)) != -1)) {
			result.setFont(font.deriveFont(ccsi));
			}
		// Model colors are skipped on selected cells so the selection highlight stays visible.
		if (!(isCellSelected = isCellSelected(row, col)) && tm instanceof Tools.Table.ColorProviderTableModel && (ccc = ((Tools.Table.ColorProviderTableModel) tm).getColorFor(row, col)) != null) {
			result.setForeground(ccc);
			}
		if (!isCellSelected && tm instanceof Tools.Table.BackColorProviderTableModel && (ccc = ((Tools.Table.BackColorProviderTableModel) tm).getBackColorFor(row, col)) != null) {
			result.setBackground(ccc);
			}
		Tools.Renderers.DisableHandler.setRendererEnable(result, isNodeCellEnabled(row, col));

		return result;
		}

	public void quickSilverHighlight() {
		setHighlighters(new Highlighter[]{AlternateRowHighlighter.quickSilver});
		}



	/**
	 * Selects the given rows; negative indexes are skipped.
	 *
	 * @param modelIndexes row indexes to select
	 */
	public void setSelectedIndices(int[] modelIndexes) {
		ListSelectionModel selectionModel = getSelectionModel();
		selectionModel.clearSelection();
		// Indexes are used as view rows. They match model rows only because sorting is off.
		for (int i : modelIndexes) {
			// Negative indexes are skipped, so an index of -1 meaning "not found" selects nothing.
			// Calling with an empty array or collection just clears the selection.
			if (i >= 0) {
				selectionModel.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Selects the given rows; negative indexes are skipped.
	 *
	 * @param modelIndexes row indexes to select
	 */
	public void setSelectedIndices(Collection<Integer> modelIndexes ) {
		ListSelectionModel selectionModel = getSelectionModel();
		selectionModel.clearSelection();
		// Auto-unboxing means a null element throws NullPointerException.
		for (int i : modelIndexes) {
			if (i >= 0) {
				selectionModel.addSelectionInterval(i, i);
			}
		}
	}

	}
