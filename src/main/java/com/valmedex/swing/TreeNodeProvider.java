package com.valmedex.swing;

import javax.swing.tree.TreeNode;

/**
 * Assertion interface for the implementation in a model-node mapping facility.
 * A TreeNodeProvider implementor has the opportunity to provide a root node and
 * to map objects with tree nodes.
 * Anyway the return types of these two methods are not correlated:
 * an object can be mapped to a node S1 which can be finally unrelated to
 * the root R giving access to subtree S2 containing the mapped node S1.  
 *
 */
public interface TreeNodeProvider {
	
	/**
	 * Get a TreeNode mapped by the given object.
	 * @param object the object to map
	 * @return the mapped node, null tolerated when it is a valid mapping
	 * @throws IllegalArgumentException when mapping is undefined
	 * @throws ClassCastException if the object is incompatible with the mapping defined
	 */
	TreeNode getTreeNodeFor(Object object) throws IllegalArgumentException, ClassCastException;
	
	/**
	 * Provide a root for this range of mapped objects.
	 * @return the root node
	 */
	TreeNode getRootNode();
	
	/**
	 * inverse map service.
	 *
	 */
	public interface DoubleMap extends TreeNodeProvider {
		
		/**
		 * Get an object mapped by the given TreeNode.
		 * @param node the TreeNode to map
		 * @return the mapped object, null tolerated if it is semantically coherent
		 * @throws IllegalArgumentException in case of undefined mapping
		 * @throws ClassCastException when the TreeNode is incompatible with this service
		 */
		Object getObjectForTreeNode(TreeNode node) throws IllegalArgumentException, ClassCastException;
		
	}
	
}
