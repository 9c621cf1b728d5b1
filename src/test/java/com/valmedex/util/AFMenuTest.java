/*
 * Checks that each item AFMenu.addMenuItem creates carries its mnemonic and sends its own command
 * to the listener given to the menu.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

public class AFMenuTest {

    @Test
    public void everyItemSendsItsOwnCommandToTheMenuListener() {
        List<String> commands = new ArrayList<>();
        AFMenu menu = new AFMenu(e -> commands.add(e.getActionCommand()));
        menu.addMenuItem("Open", "cmd.open", 'O');
        menu.addMenuItem("Close", "cmd.close", 'C');
        JMenuItem open = menu.getItem(0);
        assertEquals('O', open.getMnemonic());
        // The command set at creation wins over this later setActionCommand.
        open.setActionCommand("x");
        open.doClick();
        menu.getItem(1).doClick();
        assertEquals(List.of("cmd.open", "cmd.close"), commands);
    }
}
