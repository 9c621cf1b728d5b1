/*
 * Presents a filtered view of a tree table model in which a child is visible only if it, or some
 * node below it, passes the current NodeFilter; with no filter every child is shown. The
 * navigation methods rebuild the visible child list from the unfiltered superclass on every call,
 * so nothing is cached. The replaced model support rewrites child add, change and remove events
 * from unfiltered indices into the filtered positions that listeners see.
 */
package com.valmedex.swingx.treetable;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableNode;

public class AFFilteredTreeTableModel extends AFTreeTableModel
{
    private NodeFilter filter;
    private Vector lastFilteredNodes;
    
	public AFFilteredTreeTableModel(TreeTableNode root)
	{
		super(root);
		
        // Swaps in event support that translates every child event fired through modelSupport to
        // filtered indices before listeners get it.
        modelSupport = new FilteredTreeModelSupport(this);
	}
    
    public void setFilter(NodeFilter filter)
    {
        this.filter = filter;
        // The whole visible tree can change with the filter, so one structure change from the root
        // is fired instead of per-child events.
        reload();
    }
    
	private void reload()
	{
		final TreeTableNode treeNode;
		try
		{
			treeNode = (TreeTableNode) root;
		}
		catch (ClassCastException ex)
		{
			// A root that is not a TreeTableNode gets no change event at all.
			return;
		}
		reload(treeNode);
	}

	private void reload(TreeTableNode node)
	{
		if (node != null)
		{
			modelSupport.fireTreeStructureChanged(new TreePath(getPathToRoot(node)));
		}
	}
    
    public NodeFilter getFilter()
    {
        return(filter);
    }
    
    public boolean isFiltered()
    {
        return(filter != null);
    }

	@Override
	public Object getChild(Object parent, int index)
	{
        // The index is a position among visible children only; one outside that list throws from
        // Vector.get.
        return(filterChild(parent).get(index));
	}

	@Override
	public int getChildCount(Object parent)
	{
        return(filterChild(parent).size());
	}
    
    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        // Gives -1 for a child hidden by the filter.
        return(filterChild(parent).indexOf(child));
    }
    
    /**
     * Keeps, in their given order, the nodes that pass match; for example, event children [X, Y]
     * where only Y matches give [Y].
     */
    private Vector filterChildren(Object parent, Object children[])
    {
        Vector v = new Vector();
        for(int i = 0; i < children.length; i++)
        {
            Object node = children[i];
            if(match(node))
            {
                v.add(node);
            }
        }
        
        return(v);
    }

    private int[] getIndexes(Object parent, Vector v)
    {
        int[] indexes = new int[v.size()];
        for(int i = 0; i < v.size(); i++)
        {
            indexes[i] = getIndexOfChild(parent, v.get(i));
        }
        
        return(indexes);
    }
    
	/**
	 * Walks the unfiltered children in model order, so the filtered order always follows the model
	 * order.
	 */
	private Vector filterChild(Object parent)
	{
        Vector v = new Vector();
        NodeFilter flt = filter;

	    final int n = super.getChildCount(parent);
		for (int i = 0; i < n; i++)
		{
			final Object node = super.getChild(parent, i);
            
            if(flt == null || match(node))
            {
                v.add(node);
            }
		}
		return(v);
	}
    
    /**
     * Decides visibility recursively over the unfiltered subtree, reading children through super
     * so hidden descendants are still searched; the cost grows with the size of the subtree.
     */
    public boolean match(Object node)
    {
        NodeFilter flt;
        flt = filter;
        
        if(flt == null)
        {
            // There is no filter, this is fully visible
            return(true);
        }
        
        if(flt.matchNode(node))
        {
            // This node is visible for sure
            return(true);
        }
        else if(super.isLeaf(node))
        {
            // This is a leaf and does not match
            return(false);
        }
        
        int n = super.getChildCount(node); 
        for(int i = 0; i < n; i++)
        {
            if(match(super.getChild(node, i)))
            {
                // This matches or it has a visible node, so the containing node will be visible
                return(true);
            }
        }
        
        return(false);
    }

	private class FilteredTreeModelSupport extends _TreeModelSupport
	{
		FilteredTreeModelSupport(TreeModel model)
		{
			super(model);
		}

		/**
		 * Runs after the children have left the model, so their former filtered positions must be
		 * rebuilt; with no filter or nothing removed the event passes through unchanged.
		 */
		@Override
		public void fireChildrenRemoved(TreePath parentPath, int[] indices, Object[] children)
		{
			if(filter == null || children.length == 0)
			{
				super.fireChildrenRemoved(parentPath, indices, children);
                return;
			}

            Object parent = parentPath.getLastPathComponent();
            
            // sorted indices map to sorted nodes
            int[] sortedIdx = Arrays.copyOf(indices, indices.length);
            Object[] sortedChildren = Arrays.copyOf(children, children.length);
            boolean needSort = true;
            while(needSort)
            {
                needSort = false;
                for(int i = 0; i < sortedIdx.length - 1; i++)
                {
                    if(sortedIdx[i] > sortedIdx[i + 1])
                    {
                        int tIdx = sortedIdx[i]; sortedIdx[i] = sortedIdx[i + 1]; sortedIdx[i + 1] = tIdx;
                        Object tChild = sortedChildren[i]; sortedChildren[i] = sortedChildren[i + 1]; sortedChildren[i + 1] = tChild;
                        needSort = true;
                    }
                }
            }
            
            // Original Unfiltered
            Vector originalUnfilteredV = new Vector(); // original Unfiltered Vec
            // Rebuilds the child list as it was before removal, inserting each removed child when
            // the list reaches its old index and appending any left over. E.g. old A,B,C,D with C
            // removed at 2: remaining A,B,D give A,B,C,D.
            int j = 0;
            for(int i = 0; i < AFFilteredTreeTableModel.super.getChildCount(parent); i++)
            {
                 while(j < sortedIdx.length && sortedIdx[j] == originalUnfilteredV.size())
                 {
                     originalUnfilteredV.add(sortedChildren[j++]);
                 }
                 originalUnfilteredV.add(AFFilteredTreeTableModel.super.getChild(parent, i));
            }
            while(j < sortedChildren.length)
            {
                originalUnfilteredV.add(sortedChildren[j++]);
            }

            // Find the indeces to remove, and the filtered children to remove from it (if filtered)
            Vector filtederChildIndicesV = new Vector();
            Vector filteredChildrenV = new Vector();
            int fltIndex = 0; // Current fltIndex being looked at, indeces are added in order
            int srtIndex = 0; // Current srtIndex being looked at
            // fltIndex counts the matching children seen so far, which is the filtered position a
            // matching removed child had; removed children that did not match were never visible
            // and are dropped. With A, C and D matching, C is reported at index 1.
            for(int i = 0; i < originalUnfilteredV.size(); i++)
            {
                Object child = originalUnfilteredV.get(i);
                boolean match = match(child);
                
                if((srtIndex < sortedIdx.length && sortedIdx[srtIndex] == i))
                {
                    if(match)
                    {
                        filtederChildIndicesV.add(new Integer(fltIndex));
                        filteredChildrenV.add(child);
                    }
                    
                    srtIndex++;
                }
                
                if(match)
                {
                    fltIndex++;
                }
            }
            
            // Call original with properly filtered indices and nodes
            int[] filtederChildIndices = new int[filtederChildIndicesV.size()];
            for(int i = 0; i < filtederChildIndicesV.size(); i++)
            {
                filtederChildIndices[i] = (Integer) filtederChildIndicesV.get(i);
            }
            super.fireChildrenRemoved(parentPath, filtederChildIndices, filteredChildrenV.toArray());
		}

		/**
		 * The children are already in the model here; hidden ones are dropped, the rest are
		 * reported at their filtered positions, and nothing fires if none is visible.
		 */
		@Override
		public void fireChildrenAdded(TreePath parentPath, int[] indices, Object[] children)
		{
            if(filter == null)
            {
                super.fireChildrenAdded(parentPath, indices, children);
                return;
            }
            
            Object parent = parentPath.getLastPathComponent();
            Vector v = filterChildren(parent, children);
            
            if(v.size() == 0) return;
            
            int fltIndexes[] = getIndexes(parent, v);
            super.fireChildrenAdded(parentPath, fltIndexes, v.toArray());
		}

		/**
		 * Changes get the same translation as additions.
		 */
		@Override
		public void fireChildrenChanged(TreePath parentPath, int[] indices, Object[] children)
		{
            if(filter == null)
            {
                super.fireChildrenChanged(parentPath, indices, children);
                return;
            }
            
            Object parent = parentPath.getLastPathComponent();
            Vector v = filterChildren(parent, children);
            
            if(v.size() == 0) return;

            int fltIndexes[] = getIndexes(parent, v);
            super.fireChildrenChanged(parentPath, fltIndexes, v.toArray());
		}
	}

}
