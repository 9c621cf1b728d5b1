/*
 * Builds a JMenu whose items all share the menu's listener and carry a fixed action command given
 * when each item is added, so that one listener can tell the items apart by command string.
 */
package com.valmedex.util;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AFMenu extends JMenu {

    public final ActionListener menuActionListener;

    public AFMenu(ActionListener menuActionListener) {
        this.menuActionListener = menuActionListener;
    }

    /**
     * Attaches the menu's listener to each item it creates.
     */
    public void addMenuItem(String caption, String command, int mnemonic) {

        AFMenuItem menuItem = new AFMenuItem(caption, command, mnemonic);
        menuItem.addActionListener(menuActionListener);
        add(menuItem);
    }

    public static class AFMenuItem extends JMenuItem {

        public final String command;

        public AFMenuItem(String caption, String command, int mnemonic) {
            super(caption, mnemonic);
            this.command = command;
        }

        /**
         * Returns the stored command, not the caption, as the command listeners receive.
         */
        @Override
        public String getActionCommand() {
            return command;
        }

        /** The command is fixed: what is set here would reach the listeners instead of command. */
        @Override
        public void setActionCommand(String actionCommand) {
        }
    }
}
