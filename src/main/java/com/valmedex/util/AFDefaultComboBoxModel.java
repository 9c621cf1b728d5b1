/*
 * Lets callers tell listeners that one item was modified in place, by index or by the item itself,
 * so views repaint it.
 */
package com.valmedex.util;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class AFDefaultComboBoxModel extends DefaultComboBoxModel
{
    public AFDefaultComboBoxModel()
    {
        super();
    }
    
    public AFDefaultComboBoxModel(Object[] items)
    {
        super(items);
    }
    
    public AFDefaultComboBoxModel(Vector v)
    {
        super(v);
    }
    
    public void itemChanged(int index)
    {
        fireContentsChanged(this, index, index);
    }
    
    public void itemChanged(Object o)
    {
        // An item not in the list gives -1, which is passed on as the range.
        int index = getIndexOf(o);
        fireContentsChanged(this, index, index);
    }
}
