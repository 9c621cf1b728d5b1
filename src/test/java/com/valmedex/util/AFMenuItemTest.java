/*
 * Checks that the AFMenuItem variants send the command given at construction, whatever the action
 * command is set to later, and that they keep their mnemonic, their icon and the matching check
 * box or radio button UI.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

import org.junit.jupiter.api.Test;

public class AFMenuItemTest {

    @Test
    public void itemsSendTheirFixedCommand() {
        List<String> commands = new ArrayList<>();
        ImageIcon icon = new ImageIcon(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB));
        JMenu menu = new JMenu("File");
        JMenuItem plain = menu.add(new AFMenuItem("cmd.open", "Open", e -> commands.add(e.getActionCommand())));
        JMenuItem check = menu.add(new AFMenuItem.CheckBox("cmd.wrap", "Wrap", 'W', icon, e -> commands.add(e.getActionCommand())));
        JMenuItem radio = menu.add(new AFMenuItem.RadioButton("cmd.big", "Big", 'B', e -> commands.add(e.getActionCommand())));
        // Setting "x" after construction does not change what the listener receives, which is
        // still "cmd.open".
        plain.setActionCommand("x");
        plain.doClick();
        check.doClick();
        radio.doClick();
        assertEquals(List.of("cmd.open", "cmd.wrap", "cmd.big"), commands);

        // The plain constructor takes no mnemonic, so it reads 0.
        assertEquals(0, plain.getMnemonic());
        assertEquals('W', check.getMnemonic());
        assertSame(icon, check.getIcon());
        assertTrue(check.getUI() instanceof BasicCheckBoxMenuItemUI);
        assertTrue(radio.getUI() instanceof BasicRadioButtonMenuItemUI);
    }
}
