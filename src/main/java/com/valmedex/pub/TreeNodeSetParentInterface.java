package com.valmedex.pub;

import javax.swing.tree.TreeNode;

/**
 * Interface sometimes needed when defining a model for a tree to support drag'n drop
 */
public interface TreeNodeSetParentInterface {
	/**
	 * Lets drag and drop reattach a node to a new parent.
	 */
	void setParent(TreeNode parent);
}
