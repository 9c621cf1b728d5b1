/*
 * Tests JTreeCombo: selecting nodes, tree paths or mapped objects, clearing, picking and clearing
 * in the popup tree, vetoes thrown from userSelectedValue, node and path providers, swapping the
 * model or provider, and the popup width. Each test instance builds the tree root, fruit, apple
 * under fruit, and carrot; shown attaches listeners that record every item event and action
 * command in events, and most tests check that exact sequence, across all the combos the test
 * shows.
 */
package com.valmedex.swing;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class JTreeComboTest {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
    private final DefaultMutableTreeNode fruit = new DefaultMutableTreeNode("fruit");
    private final DefaultMutableTreeNode apple = new DefaultMutableTreeNode("apple");
    private final DefaultMutableTreeNode carrot = new DefaultMutableTreeNode("carrot");
    /** "SELECTED item" or "DESELECTED item" for each item event, "closed" for each action. */
    private final List<String> events = new ArrayList<>();

    {
        root.add(fruit);
        fruit.add(apple);
        root.add(carrot);
    }

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    private <C extends JTreeCombo> C shown(C c) throws Exception {
        edt(() -> {
            // Item events are recorded as "SELECTED x" or "DESELECTED x" with the node's text,
            // actions by their command, which the expected lists show as "closed".
            c.addItemListener(e -> events.add((e.getStateChange() == ItemEvent.SELECTED ? "SELECTED " : "DESELECTED ") + e.getItem()));
            c.addActionListener(e -> events.add(e.getActionCommand()));
            inFrame(c);
        });
        return c;
    }

    /** The tree of the open popup. */
    private static JTree popupTree() throws Exception {
        // Only the popup holds a JTree, so waiting for one finds the open popup's tree.
        return showing(JTree.class);
    }

    @Test
    public void selectsClearsAndReportsClosing() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(root));
        // A node is taken as the item itself: the text is its name and getSelectedItem returns the
        // same node.
        edt(() -> c.setSelectedItem(apple));
        assertEquals("apple", c.getText());
        assertSame(apple, c.getSelectedItem());
        // Clearing throws an Error until a null selection is allowed; afterwards it empties the
        // text, makes getSelectedObjects null and fires DESELECTED.
        assertThrows(Error.class, c::clearSelection);
        c.setSelectionCanBeNull(true);
        edt(c::clearSelection);
        assertEquals("", c.getText());
        assertNull(c.getSelectedObjects());
        // Opening and closing without a pick fires only the action "closed".
        edt(c::showPopup);
        edt(c::hidePopup);
        assertEquals(List.of("SELECTED apple", "DESELECTED apple", "closed"), events);
    }

    @Test
    public void theUserPicksANodeInThePopup() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(root));
        c.setSelectionCanBeNull(true);
        edt(c::doClick);
        assertTrue(c.isPopupVisible());
        JTree tree = popupTree();
        // Clicking row 1 selects fruit in the tree, and Enter confirms it, closes the popup and
        // fires "SELECTED fruit" then "closed".
        click(tree, call(() -> tree.getRowBounds(1).getLocation()), 0);
        key(tree, KeyEvent.VK_ENTER);
        assertFalse(c.isPopupVisible());
        assertEquals("fruit", c.getText());
        edt(c::doClick);
        // Delete in the reopened popup clears the pick; the expected list has "closed" before
        // "DESELECTED fruit".
        key(popupTree(), KeyEvent.VK_DELETE);
        assertEquals(List.of("SELECTED fruit", "closed", "closed", "DESELECTED fruit"), events);
    }

    @Test
    public void aVetoedSelectionPutsTheTreeBack() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(root) {
            @Override
            protected void userSelectedValue(Object o, TreePath tp) {
                // Throwing for carrot vetoes that pick; the test expects the tree's selection to
                // go back to apple, the combo to keep apple and no event to fire.
                if (o == carrot) throw new SecurityException();
                super.userSelectedValue(o, tp);
            }
        });
        // A TreePath is accepted too; its last node, apple, becomes the item.
        edt(() -> c.setSelectedItem(new TreePath(new Object[] { root, fruit, apple })));
        edt(c::showPopup);
        JTree tree = popupTree();
        edt(() -> tree.setSelectionRow(tree.getRowForPath(new TreePath(carrot.getPath()))));
        assertSame(apple, tree.getLastSelectedPathComponent());
        assertSame(apple, c.getSelectedItem());
        // A plain string with no provider to map it is refused with an Error.
        assertThrows(Error.class, () -> c.setSelectedItem("apple"));
        assertEquals(List.of("SELECTED apple"), events);
    }

    /** Codes for nodes, both ways. */
    private final TreeNodeProvider.DoubleMap codes = new TreeNodeProvider.DoubleMap() {
        // Codes "A" and "C" map to apple and carrot and back; fruit and root have no code.
        private final Map<String, TreeNode> nodes = Map.of("A", apple, "C", carrot);

        public TreeNode getTreeNodeFor(Object code) {
            return nodes.get(code);
        }

        public TreeNode getRootNode() {
            return root;
        }

        public Object getObjectForTreeNode(TreeNode node) {
            return node == apple ? "A" : node == carrot ? "C" : null;
        }
    };

    @Test
    public void providersMapObjectsToNodesAndBack() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(codes));
        // With a DoubleMap provider the item is the code: setting "C" shows "carrot" and
        // getSelectedItem answers "C".
        edt(() -> c.setSelectedItem("C"));
        assertEquals("carrot", c.getText());
        assertEquals("C", c.getSelectedItem());
        assertEquals("A", c.getObjectForTreeMap(new TreePath(apple.getPath())));

        TreePathProvider byName = new TreePathProvider() {
            // Only the name "apple" gives a path; any other name gives null.
            public TreePath getTreePathFor(Object name) {
                return "apple".equals(name) ? new TreePath(apple.getPath()) : null;
            }

            public Object getRootObject() {
                return root;
            }
        };
        JTreeCombo named = shown(new JTreeCombo(new DefaultTreeModel(root), byName));
        edt(() -> named.setSelectedItem("apple"));
        assertSame(apple, named.getSelectedItem());
        // A name with no path clears the pick, firing "DESELECTED apple"; the expected list starts
        // with "SELECTED carrot" from the first combo.
        edt(() -> named.setSelectedItem("plum"));
        assertNull(named.getSelectedItem());
        assertEquals(List.of("SELECTED carrot", "SELECTED apple", "DESELECTED apple"), events);
    }

    @Test
    public void aNewModelOrProviderIsTheOneShown() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(root));
        edt(() -> {
            c.setSelectedItem(apple);
            // Setting a new model drops the pick without firing DESELECTED, so only "SELECTED
            // apple" is recorded.
            c.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("unused")));
        });
        // the pick of the old tree is gone
        assertNull(c.getSelectedItem());
        assertEquals("", c.getText());
        assertEquals(List.of("SELECTED apple"), events);
        edt(() -> {
            // A new provider is what the popup shows: its root replaces the one of the model, and
            // setting "A" is reported as "A".
            c.setNodeProvider(codes);
            c.setSelectedItem("A");
            c.showPopup();
        });
        assertSame(root, popupTree().getModel().getRoot());
        assertEquals("A", c.getSelectedItem());
        edt(c::hidePopup);
        // a provider that is not a DoubleMap: the node is the item
        edt(() -> {
            // A provider that is not a DoubleMap maps "C" to carrot, and the node itself is then
            // the item.
            c.setNodeProvider(new TreeNodeProvider() {
                public TreeNode getTreeNodeFor(Object code) {
                    return codes.getTreeNodeFor(code);
                }

                public TreeNode getRootNode() {
                    return root;
                }
            });
            c.setSelectedItem("C");
        });
        assertSame(carrot, c.getSelectedItem());

        // A tree-table model is replaced by the provider's root in the popup as well.
        JTreeCombo custom = shown(new JTreeCombo(new DefaultTreeTableModel(new DefaultMutableTreeTableNode("other"))));
        edt(() -> {
            custom.setNodeProvider(codes);
            custom.showPopup();
        });
        assertSame(root, popupTree().getModel().getRoot());
    }

    @Test
    public void thePopupKeepsRoomForAScrollBar() throws Exception {
        JTreeCombo c = shown(new JTreeCombo(root));
        c.setPopupWidth(200);
        edt(c::showPopup);
        JDialog d = showing(JDialog.class, x -> find(x, JTree.class, t -> true) != null);
        // 215 is the set popup width of 200 plus 15 pixels of room for a scroll bar.
        assertEquals(215, d.getWidth());
    }
}
