/*
 * Checks that an AFComboBox built with a popup width opens a popup of that width while the box
 * keeps its laid-out width, and that one built without it opens a popup as wide as the box. Both
 * boxes share one frame built on the event dispatch thread, each popup is opened, measured and
 * closed through popupWidth, and every window is disposed after the test so the next one finds
 * only its own.
 */
package com.valmedex.swing;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class AFComboBoxTest {

    @AfterEach
    void closeWindows() throws Exception {
        disposeWindows();
    }

    /** The width of the open popup of c. */
    private static int popupWidth(JComboBox<?> c) throws Exception {
        // showPopup only queues work, so settle runs the queued tasks before the popup is
        // measured; otherwise the popup may not be laid out yet.
        edt(c::showPopup);
        settle();
        return call(() -> {
            BasicComboPopup popup = (BasicComboPopup) c.getUI().getAccessibleChild(c, 0);
            // The popup is hidden before its width is returned, so the next popupWidth call starts
            // from a closed box.
            c.hidePopup();
            return popup.getWidth();
        });
    }

    @Test
    public void thePopupIsWiderThanTheBox() throws Exception {
        String[] items = { "a rather long item that needs room", "b" };
        AFComboBox wide = new AFComboBox(items, 320);
        AFComboBox plain = new AFComboBox(items);
        edt(() -> {
            JFrame f = new JFrame();
            f.setLayout(new FlowLayout());
            for (JComboBox<?> c : new JComboBox<?>[] { wide, plain }) {
                // Both boxes get the same preferred width of 90, so the constructor's 320 is the
                // only difference between them.
                c.setPreferredSize(new Dimension(90, 24));
                f.add(c);
            }
            f.pack();
            f.setVisible(true);
        });
        // The tolerance of 5 pixels allows for borders, so any width from 315 to 325 passes.
        assertEquals(320, popupWidth(wide), 5);
        // Opening the wide popup must not widen the box itself, which stays at its preferred 90.
        assertEquals(90, wide.getWidth());
        assertEquals(90, wide.getSize().width);
        assertEquals(90, popupWidth(plain), 5);
    }
}
