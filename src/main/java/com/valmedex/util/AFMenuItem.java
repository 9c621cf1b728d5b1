/*
 * Builds a menu item whose action command is fixed at construction, with an optional mnemonic,
 * icon and listener. The shorter constructors all delegate to the full one and pass 0 or null for
 * what they leave out. CheckBox and RadioButton keep the JMenuItem type and model and change only
 * the UI class ID, so the look and feel installs the check box or radio button menu item delegate
 * for them.
 */
package com.valmedex.util;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class AFMenuItem extends JMenuItem {

    private String cmd;
    private static boolean initDone = false;

    public AFMenuItem(String cmd, String text, ActionListener al) {
        this(cmd, text, 0, null, al);
    }

    public AFMenuItem(String cmd, String text, int mnemonic, ActionListener al) {
        this(cmd, text, mnemonic, null, al);
    }

    public AFMenuItem(String cmd, String text, Icon icon, ActionListener al) {
        this(cmd, text, 0, icon, al);
    }

    /**
     * A mnemonic of 0 is not applied, and a null icon or listener is skipped, which lets the
     * shorter constructors pass 0 and null for what they omit.
     */
    public AFMenuItem(String cmd, String text, int mnemonic, Icon icon, ActionListener al) {
        super(text);
        if(mnemonic != 0) {
            setMnemonic(mnemonic);
        }

        this.cmd = cmd;

        if (icon != null) {
            setIcon(icon);
        }
        if (al != null) {
            addActionListener(al);
        }
    }

    /**
     * Returns cmd whatever the item's text is, so listeners receive the value given at
     * construction.
     */
    @Override
    public String getActionCommand() {
        return cmd;
    }

    /** The command is fixed: what is set here would reach the listeners instead of cmd. */
    @Override
    public void setActionCommand(String actionCommand) {
    }

    public static class CheckBox extends AFMenuItem {
        public CheckBox(String cmd, String text, ActionListener al) {
            super(cmd, text, al);
        }

        public CheckBox(String cmd, String text, int mnemonic, ActionListener al) {
            super(cmd, text, mnemonic, al);
        }

        public CheckBox(String cmd, String text, Icon icon, ActionListener al) {
            super(cmd, text, icon, al);
        }

        public CheckBox(String cmd, String text, int mnemonic, Icon icon, ActionListener al) {
            super(cmd, text, mnemonic, icon, al);
        }

        /**
         * Changes only which UI delegate is looked up; the class adds no state or methods of its
         * own.
         */
        @Override
        public String getUIClassID() {
            return "CheckBoxMenuItemUI";
        }
    }

    public static class RadioButton extends AFMenuItem {
        public RadioButton(String cmd, String text, ActionListener al) {
            super(cmd, text, al);
        }

        public RadioButton(String cmd, String text, int mnemonic, ActionListener al) {
            super(cmd, text, mnemonic, al);
        }

        public RadioButton(String cmd, String text, Icon icon, ActionListener al) {
            super(cmd, text, icon, al);
        }

        public RadioButton(String cmd, String text, int mnemonic, Icon icon, ActionListener al) {
            super(cmd, text, mnemonic, icon, al);
        }

        @Override
        public String getUIClassID() {
            return "RadioButtonMenuItemUI";
        }
    }
}
