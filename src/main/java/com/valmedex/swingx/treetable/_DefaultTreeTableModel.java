package com.valmedex.swingx.treetable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table model over a tree of {@link TreeTableNode}s: the tree is the nodes' own, and each cell
 * is the node's value for that column. The columns are named by a list of identifiers; column 0 is
 * the hierarchical one.
 *
 * <p>
 * Listeners are kept by {@link #modelSupport}, which a subclass may replace with its own after
 * construction: every call goes to the field's current value.
 */
public class _DefaultTreeTableModel implements TreeTableModel
{
    /**
     * The root may be null; setColumnIdentifiers then skips its event. The other methods cast it
     * to TreeTableNode, so it must be one once the model is in use.
     */
    protected Object root;
    /**
     * Read anew on every call, so a subclass can replace it after construction and all later
     * events and listener calls go to the replacement.
     */
    protected _TreeModelSupport modelSupport;
    private List<?> columnIdentifiers = new ArrayList<Object>();

    /**
     * A model without columns until {@link #setColumnIdentifiers(List)} is called.
     */
    public _DefaultTreeTableModel(TreeTableNode root)
    {
        this.root = root;
        this.modelSupport = new _TreeModelSupport(this);
    }

    public _DefaultTreeTableModel(TreeTableNode root, List<?> columnIdentifiers)
    {
        this(root);
        setColumnIdentifiers(columnIdentifiers);
    }

    /**
     * Sets the columns, one for each identifier, named by its toString(), and tells the listeners
     * that the whole tree has changed.
     */
    public void setColumnIdentifiers(List<?> columnIdentifiers)
    {
        // A copy, so later changes to the caller's list do not change the columns. A null list
        // throws NullPointerException here.
        this.columnIdentifiers = new ArrayList<Object>(columnIdentifiers);
        // The column count may have changed, so listeners are told that everything below the root
        // changed. With no root there is no path to report.
        if (root != null)
            modelSupport.fireTreeStructureChanged(new TreePath(root));
    }

    public int getColumnCount()
    {
        return columnIdentifiers.size();
    }

    public String getColumnName(int column)
    {
        // A null identifier gives an empty column name instead of "null".
        return Objects.toString(columnIdentifiers.get(column), "");
    }

    public Class<?> getColumnClass(int column)
    {
        return Object.class;
    }

    public int getHierarchicalColumn()
    {
        return 0;
    }

    /**
     * The node's value for the column, or null where the node has fewer columns.
     */
    public Object getValueAt(Object node, int column)
    {
        final TreeTableNode ttn = (TreeTableNode) node;
        // A node with fewer columns than the model gets empty cells rather than an index error.
        return column < ttn.getColumnCount() ? ttn.getValueAt(column) : null;
    }

    /**
     * As the node says for the column.
     */
    public boolean isCellEditable(Object node, int column)
    {
        final TreeTableNode ttn = (TreeTableNode) node;
        // Columns past the node's own count are never editable.
        return column < ttn.getColumnCount() && ttn.isEditable(column);
    }

    /**
     * Sets the node's value for the column and tells the listeners that the node has changed.
     */
    public void setValueAt(Object value, Object node, int column)
    {
        final TreeTableNode ttn = (TreeTableNode) node;
        ttn.setValueAt(value, column);
        fireNodeChanged(ttn);
    }

    public Object getRoot()
    {
        return root;
    }

    public Object getChild(Object parent, int index)
    {
        return ((TreeTableNode) parent).getChildAt(index);
    }

    public int getChildCount(Object parent)
    {
        return ((TreeTableNode) parent).getChildCount();
    }

    public boolean isLeaf(Object node)
    {
        return ((TreeTableNode) node).isLeaf();
    }

    /**
     * -1 when either is null or child is not a child of parent.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        // A child that is not a TreeNode cannot be a child here, so it gets -1 without a cast.
        if (parent == null || !(child instanceof TreeNode)) return -1;
        return ((TreeTableNode) parent).getIndex((TreeNode) child);
    }

    /**
     * Makes newValue the user object of the node at the end of path, and tells the listeners that
     * the node has changed.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        final TreeTableNode ttn = (TreeTableNode) path.getLastPathComponent();
        ttn.setUserObject(newValue);
        fireNodeChanged(ttn);
    }

    /**
     * The nodes from the root down to node, both included.
     */
    public TreeTableNode[] getPathToRoot(TreeTableNode node)
    {
        final List<TreeTableNode> path = new ArrayList<TreeTableNode>();
        // Each ancestor is put at the front, so the array runs root first. A node without a parent
        // gives a one-element path.
        for (TreeTableNode n = node; n != null; n = n.getParent())
            path.add(0, n);
        return path.toArray(new TreeTableNode[path.size()]);
    }

    /**
     * Inserts newChild under parent at index and tells the listeners, after the insertion.
     */
    public void insertNodeInto(MutableTreeTableNode newChild, MutableTreeTableNode parent, int index)
    {
        parent.insert(newChild, index);
        // The event comes after the insertion, so listeners that query the model see the new child
        // at index.
        modelSupport.fireChildrenAdded(new TreePath(getPathToRoot(parent)), new int[] { index }, new Object[] { newChild });
    }

    /**
     * Removes node from its parent and tells the listeners, after the removal.
     */
    public void removeNodeFromParent(MutableTreeTableNode node)
    {
        final MutableTreeTableNode parent = (MutableTreeTableNode) node.getParent();
        // The index is taken before the removal, because afterwards the parent no longer holds the
        // node.
        final int index = parent.getIndex(node);
        node.removeFromParent();
        modelSupport.fireChildrenRemoved(new TreePath(getPathToRoot(parent)), new int[] { index }, new Object[] { node });
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        modelSupport.addTreeModelListener(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        modelSupport.removeTreeModelListener(l);
    }

    /**
     * A child changed event under the node's parent; for the root, which has none, a structure
     * change.
     */
    private void fireNodeChanged(TreeTableNode node)
    {
        final TreeTableNode parent = node.getParent();
        // The root has no parent to report a child change under, so its whole subtree is reported
        // as changed.
        if (parent == null) {
            modelSupport.fireTreeStructureChanged(new TreePath(node));
        } else {
            modelSupport.fireChildrenChanged(new TreePath(getPathToRoot(parent)),
                    new int[] { parent.getIndex(node) }, new Object[] { node });
        }
    }
}
