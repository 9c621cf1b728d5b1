package com.valmedex.swingx.treetable;

import java.util.function.BiConsumer;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Keeps the listeners of a tree model and sends them its events, with the model as their source.
 * Subclasses may change the events before they are sent by overriding the fire methods.
 */
public class _TreeModelSupport
{
    /**
     * The model these events come from; every event carries it as its source.
     */
    private final TreeModel source;
    private final EventListenerList listeners = new EventListenerList();

    public _TreeModelSupport(TreeModel source)
    {
        this.source = source;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        // EventListenerList ignores a null listener. It keeps duplicates, so a listener added
        // twice gets each event twice until removed twice.
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * The structure below the last node of path has changed.
     */
    public void fireTreeStructureChanged(TreePath path)
    {
        // Has no child indices, so listeners rebuild everything below the path.
        fire(new TreeModelEvent(source, path), TreeModelListener::treeStructureChanged);
    }

    /**
     * The children have been added under the last node of parentPath, at the indices given in
     * ascending order.
     */
    public void fireChildrenAdded(TreePath parentPath, int[] indices, Object[] children)
    {
        fire(new TreeModelEvent(source, parentPath, indices, children), TreeModelListener::treeNodesInserted);
    }

    /**
     * The children at the indices given, in ascending order, under the last node of parentPath
     * have changed.
     */
    public void fireChildrenChanged(TreePath parentPath, int[] indices, Object[] children)
    {
        fire(new TreeModelEvent(source, parentPath, indices, children), TreeModelListener::treeNodesChanged);
    }

    /**
     * The children have been removed from the last node of parentPath, where they were at the
     * indices given in ascending order.
     */
    public void fireChildrenRemoved(TreePath parentPath, int[] indices, Object[] children)
    {
        fire(new TreeModelEvent(source, parentPath, indices, children), TreeModelListener::treeNodesRemoved);
    }

    private void fire(TreeModelEvent e, BiConsumer<TreeModelListener, TreeModelEvent> method)
    {
        // getListeners returns an array. A listener added or removed by another listener during
        // this loop does not change who gets the current event.
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
            method.accept(l, e);
    }
}
