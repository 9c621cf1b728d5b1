/*
 * Extends the default tree table model with column names given as an array, per-column class
 * overrides, and a node's value read at column -1.
 */
package com.valmedex.swingx.treetable;

import java.util.List;
import java.util.Vector;

import org.jdesktop.swingx.treetable.TreeTableNode;

public class AFTreeTableModel extends _DefaultTreeTableModel
{
    private Class columnClasses[];

	public AFTreeTableModel(TreeTableNode root)
	{
		super(root);
	}
    
    public AFTreeTableModel(TreeTableNode root, String[] columnIdentifiers)
    {
        super(root);
        setColumnIdentifiers(columnIdentifiers);
    }
    
    public AFTreeTableModel(TreeTableNode root, List<?> columnIdentifiers)
    {
        super(root, columnIdentifiers);
    }
    
    public void setColumnIdentifiers(String[] columnIdentifiers)
    {
        // Copies the array into a Vector and passes it to the list-based setter inherited from the
        // superclass.
        Vector<String> v = new Vector();
        for(String columnName : columnIdentifiers)
        {
            v.add(columnName);
        }
        setColumnIdentifiers(v);
    }
    
    public void setColumnClasses(Class[] columnClasses)
    {
        this.columnClasses = columnClasses;
    }
    
    @Override
    public Class<?> getColumnClass(int column)
    {
        // Columns past the end of the class array, or all columns when no array is set, fall back
        // to the superclass's column class.
        if(columnClasses != null && column < columnClasses.length)
        {
            return(columnClasses[column]);
        }
        else
        {
            return(super.getColumnClass(column));
        }
    }
    
    /**
     * Overridden to fix getValueAt so that it accepts the node on column -1
     */
    @Override
    public Object getValueAt(Object node, int column)
    {
        // Column -1 goes straight to the node, which must be a TreeTableNode or the cast throws.
        if(column == -1)
        {
            TreeTableNode ttn = (TreeTableNode)node;
            return(ttn.getValueAt(-1));
        }
        else
        {
            return(super.getValueAt(node, column));
        }
    }
}
