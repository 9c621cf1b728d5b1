/*
 * Checks that a filter on AFFilteredTreeTableModel keeps each matching node together with its
 * ancestors, and that tree events carry indices among the visible children only. The tree is root
 * with fruit (apple, banana) and carrot. Each event reaches a listener that records it as one
 * string, so a whole run can be compared with a single list.
 */
package com.valmedex.swingx.treetable;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.swingx.AFTreeTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.junit.jupiter.api.Test;

public class AFFilteredTreeTableModelTest {

    private final DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode("root");
    private final DefaultMutableTreeTableNode fruit = new DefaultMutableTreeTableNode("fruit");
    private final DefaultMutableTreeTableNode apple = new DefaultMutableTreeTableNode("apple");
    private final DefaultMutableTreeTableNode banana = new DefaultMutableTreeTableNode("banana");
    private final AFFilteredTreeTableModel model = new AFFilteredTreeTableModel(root);
    /** Each event as its kind, parent, indices and children. */
    private final List<String> events = new ArrayList<>();

    {
        // JUnit makes a new instance for each test, so this initializer rebuilds the tree and the
        // listener every time.
        root.add(fruit);
        fruit.add(apple);
        fruit.add(banana);
        root.add(new DefaultMutableTreeTableNode("carrot"));
        model.addTreeModelListener(new TreeModelListener() {
            void add(String kind, TreeModelEvent e) {
                // The last path component is the parent node, so a structure event prints as
                // "structure root [] null".
                events.add(kind + " " + e.getTreePath().getLastPathComponent() + " " + Arrays.toString(e.getChildIndices()) + " "
                        + Arrays.toString(e.getChildren()));
            }

            public void treeNodesChanged(TreeModelEvent e) {
                add("changed", e);
            }

            public void treeNodesInserted(TreeModelEvent e) {
                add("inserted", e);
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                add("removed", e);
            }

            public void treeStructureChanged(TreeModelEvent e) {
                add("structure", e);
            }
        });
    }

    @Test
    public void showsMatchesWithTheirAncestorsAndReindexesEvents() {
        // Only banana contains "an". fruit stays as its ancestor, while apple and carrot are
        // hidden.
        model.setFilter(node -> node.toString().contains("an"));
        assertEquals(1, model.getChildCount(root));
        assertSame(fruit, model.getChild(root, 0));
        assertEquals(1, model.getChildCount(fruit));
        assertEquals(0, model.getIndexOfChild(fruit, banana));
        assertEquals(-1, model.getIndexOfChild(fruit, apple));

        DefaultMutableTreeTableNode mango = new DefaultMutableTreeTableNode("mango");
        DefaultMutableTreeTableNode kiwi = new DefaultMutableTreeTableNode("kiwi");
        // mango matches and becomes visible child 0 of fruit, which gives one insert event.
        model.insertNodeInto(mango, fruit, 0);
        // Underlying index 3 puts kiwi after banana; kiwi does not match, so no event is sent.
        model.insertNodeInto(kiwi, fruit, 3);
        // The visible children are mango and banana, so banana is removed at index 1, not at its
        // underlying index 2.
        model.removeNodeFromParent(banana);
        // Renaming kiwi to "pecan" makes it match; it is reported as a change at visible index 1,
        // after mango.
        model.setValueAt("pecan", kiwi, 0);
        assertEquals(List.of("structure root [] null", "inserted fruit [0] [mango]", "removed fruit [1] [banana]", "changed fruit [1] [pecan]"),
                events);
        AFTreeTable table = new AFTreeTable(model);
        table.expandAll();
        // With the root hidden, the three rows are fruit, mango and pecan.
        assertEquals(3, table.getRowCount());

        events.clear();
        // Clearing the filter shows everything again, which sends a structure event before plain
        // indices return.
        model.setFilter(null);
        model.insertNodeInto(new DefaultMutableTreeTableNode("plum"), root, 1);
        model.removeNodeFromParent(mango);
        // The root's children are now fruit, plum and carrot.
        assertEquals(3, model.getChildCount(root));
        assertEquals(List.of("structure root [] null", "inserted root [1] [plum]", "removed fruit [0] [mango]"), events);
    }
}
