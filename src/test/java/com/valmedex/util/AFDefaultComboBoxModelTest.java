/*
 * Checks that AFDefaultComboBoxModel.itemChanged sends a contentsChanged event for one index,
 * either by locating an item or by taking its index directly.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

public class AFDefaultComboBoxModelTest {

    @Test
    public void aChangedItemIsReportedAtItsIndex() {
        StringBuilder second = new StringBuilder("b");
        AFDefaultComboBoxModel m = new AFDefaultComboBoxModel(new Object[] { "a", second, "c" });
        List<String> changes = new ArrayList<>();
        m.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                changes.add(e.getIndex0() + "-" + e.getIndex1() + " " + m.getElementAt(e.getIndex0()));
            }

            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }
        });
        // The StringBuilder is changed in place, so the model still holds the same object, which
        // now reads "bee".
        second.append("ee");
        // The item is looked up as an object, at index 1, so the listener reads "bee" back at 1-1.
        m.itemChanged(second);
        m.itemChanged(2);
        assertEquals(List.of("1-1 bee", "2-2 c"), changes);
    }
}
