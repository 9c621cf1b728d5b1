package com.valmedex.swingx;

import com.valmedex.pub.Tools;

import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table that swaps in a default renderer for null cells and lets subclasses disable single
 * cells.
 */
public class AFTreeTable extends JXTreeTable
{
    private static final DefaultTableRenderer defaultRenderer = new DefaultTableRenderer();
    
	public AFTreeTable(TreeTableModel model)
	{
		super(model);
	}

	/**
	 * Method to retrieve whether the cell enabled
     *
	 * @param tp  Treepath
	 * @param node The node which the treepath is pointing
	 * @param row Row
	 * @param column Column
	 * @return True if enabled, False if not enabled
	 */
	protected boolean isNodeCellEnabled(TreePath tp, Object node, int row, int column)
	{
		// Every cell is enabled by default; subclasses override this to disable cells.
		return true;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component comp;

		// Null cell values go through the shared default renderer, so a column's own renderer
		// never receives null.
		if(getValueAt(row, column) == null)
		{
			comp = super.prepareRenderer(defaultRenderer, row, column);
		}
		else
		{
			comp = super.prepareRenderer(renderer, row, column);
		}

		// The enable state is applied after the component is prepared, so the renderer's own setup
		// cannot undo it.
		TreePath tp = getPathForRow(row);
		TreeTableNode node = (TreeTableNode) tp.getLastPathComponent();
		Tools.Renderers.DisableHandler.setRendererEnable(comp, isNodeCellEnabled(tp, node, row, column));

		return(comp);
	}
}
