/*
 * Tests JListMultiSelect with dispatched mouse and key events: a plain click toggles its row,
 * arrow keys move only the lead, Space toggles the lead, Shift-click selects a range, and
 * replacing the selection model or the drag setting throws. A second test checks that a plain key
 * pressed on the list does not fire a window-wide Ctrl binding while the same key with Ctrl does.
 */
package com.valmedex.swing;

import javax.swing.KeyStroke;
import javax.swing.JRootPane;
import javax.swing.JComponent;
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;
import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class JListMultiSelectTest {

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    private static void clickRow(JListMultiSelect l, int row, int modifiers) throws Exception {
        // indexToLocation gives the row's top-left corner; moving 3 pixels in puts the click
        // inside the row rather than on its edge.
        Point p = call(() -> l.indexToLocation(row));
        p.translate(3, 3);
        click(l, p, modifiers);
    }

    @Test
    public void aClickTogglesItsItemKeysMoveTheLeadOnly() throws Exception {
        DefaultListModel<String> m = new DefaultListModel<>();
        for (String s : new String[] { "a", "b", "c", "d", "e" }) m.addElement(s);
        JListMultiSelect l = call(() -> inFrame(new JListMultiSelect(m)));
        // Plain clicks on rows 1 and 3 select both, no modifier needed; a second click on row 1
        // deselects it alone.
        clickRow(l, 1, 0);
        clickRow(l, 3, 0);
        assertArrayEquals(new int[] { 1, 3 }, l.getSelectedIndices());
        clickRow(l, 1, 0);
        assertArrayEquals(new int[] { 3 }, l.getSelectedIndices());

        // After the last click on row 1, Down moves the lead to row 2 without changing the
        // selection.
        key(l, KeyEvent.VK_DOWN);
        assertEquals(2, l.getLeadSelectionIndex());
        assertArrayEquals(new int[] { 3 }, l.getSelectedIndices());
        // Space toggles the lead row 2 into the selection.
        key(l, KeyEvent.VK_SPACE);
        assertArrayEquals(new int[] { 2, 3 }, l.getSelectedIndices());

        // Shift-click from lead 2 to row 0 replaces the selection with rows 0 to 2, dropping row
        // 3.
        clickRow(l, 0, InputEvent.SHIFT_DOWN_MASK);
        assertArrayEquals(new int[] { 0, 1, 2 }, l.getSelectedIndices());

        assertThrows(UnsupportedOperationException.class, () -> l.setSelectionModel(new DefaultListSelectionModel()));
        assertThrows(UnsupportedOperationException.class, () -> l.setDragEnabled(false));
    }

    @Test
    public void aPlainKeyDoesNotReachTheWindowAsCtrlKey() throws Exception {
        DefaultListModel<String> m = new DefaultListModel<>();
        m.addElement("a");
        JListMultiSelect l = call(() -> inFrame(new JListMultiSelect(m)));
        // A one-element array serves as a counter the action's inner class can change.
        int[] fired = { 0 };
        edt(() -> {
            JRootPane root = l.getRootPane();
            // Ctrl+S is bound on the root pane for the whole focused window, so any component
            // there could trigger it.
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl S"), "save");
            root.getActionMap().put("save", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    fired[0]++;
                }
            });
        });
        // A plain S on the list must leave the counter at 0, and only the Ctrl form raises it to
        // 1.
        key(l, KeyEvent.VK_S);
        assertEquals(0, fired[0]);
        key(l, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        assertEquals(1, fired[0]);
    }
}
