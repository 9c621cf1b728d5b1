package com.valmedex.swing;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Provider for a path of tree nodes in a custom model-node mapping.
 * The second level interface provides free the interface itself to mediate
 * the mapping from TreeModel to Object.
 */

public interface TreePathProvider {
    
    /**
     * Get the TreePath matching the selected object
     * @param object the selected object
     * @return TreePath corresponding to the given object
     * @throws IllegalArgumentException whenever no TreePath can be provided for the given object
     */
    TreePath getTreePathFor(Object object) throws IllegalArgumentException, ClassCastException;
    
    /**
     * Get the root of the given models range
     * @return the root object mapped by the model
     */
    Object getRootObject();
    
    /**
     * Simple TreePathProvider: the path is built walking up the parents
     * of the node given by the TreeNodeProvider
     */
    public static class TreeNodeProviderReverter implements TreePathProvider {

        protected final TreeNodeProvider nodeProvider;
        
        public TreeNodeProviderReverter(TreeNodeProvider nodeProvider) {
            this.nodeProvider = nodeProvider;
        }
        
        public TreePath getTreePathFor(Object object) throws IllegalArgumentException, ClassCastException {
            return getPathFor(nodeProvider.getTreeNodeFor(object));
        }
        
        public Object getRootObject() {
            return nodeProvider.getRootNode();
        }

        /**
         * The path is built by recursing up the parents, so its first element is the top ancestor.
         * That ancestor need not be the root of the tree being displayed.
         */
        public static TreePath getPathFor(TreeNode node) {
            if (node == null) {
                // A null node gives a null path, and JTreeCombo then clears the tree selection.
                return null;
            }
            TreeNode parent = node.getParent();
            return parent == null
                ? new TreePath(node)
                : getPathFor(parent).pathByAddingChild(node);
        }
    }
    
    public static class TreeNodeDoubleMapReverter
        extends TreeNodeProviderReverter
        implements DoubleMap {
        
        public TreeNodeDoubleMapReverter(TreeNodeProvider.DoubleMap nodeProvider) {
            super(nodeProvider);
        }
        
        /**
         * A null path is passed on as a null node, and the node provider decides whether null is a
         * valid mapping.
         */
        public Object getObjectForTreeMap(TreePath path) throws IllegalArgumentException, ClassCastException {
        	return ((TreeNodeProvider.DoubleMap) nodeProvider).getObjectForTreeNode(
        		path != null ? (TreeNode) path.getLastPathComponent(): null);
        }
        
    }
    
    /**
     * Assertion method for bidirectional TreePathProvider (Double Map concept)
     */
    public interface DoubleMap extends TreePathProvider {
        /**
         * Get the Object represented by the given TreePath
         * @param path the path to map
         * @return the mapped object whether path is (possibly null-)valid, null otherwise
         * @throws IllegalArgumentException whenever the lookup is not in range for the given path
         * @throws ClassCastException when the path is incompatible with the mapping
         */
        Object getObjectForTreeMap(TreePath path) throws IllegalArgumentException, ClassCastException;
    }
    
}
