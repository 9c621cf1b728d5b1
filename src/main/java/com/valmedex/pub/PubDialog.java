/*
 * Swing dialogs built on AFDialog that bind widgets to their own fields by field name through
 * reflection. InputStringDialog asks for one line of text, optionally checked by a
 * Tools.InputStringVerifier, and exposes it through getString. SelectFromListDialog shows a
 * ListModel in a list. Its static select, selectIdx and multiSelect helpers build the dialog and
 * show it, then either return the chosen item, index or items or throw AbortedException when the
 * dialog is not confirmed.
 */
package com.valmedex.pub;

import com.valmedex.util.AFDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.ListModel;

public abstract class PubDialog extends AFDialog {

    protected PubDialog(Window owner) {
        super(owner);
    }

    protected PubDialog(Window owner, String title) {
        super(owner, title);
    }
    
    /**
     * Plain reflective access with no setAccessible call, so a bound field must be reachable from
     * here, and an IllegalAccessException goes back to the caller.
     */
    @Override
    protected Object getObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
        return field.get(obj);
    }

    @Override
    protected void setObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
        field.set(obj, val);
    }


    public static class InputStringDialog extends PubDialog {
        /**
         * Read by compose, so setColumn only takes effect when it is called before the dialog is
         * composed.
         */
        private int fieldColumns = 30;
        private final String caption;
        private final String title;
        private String dflt;
        private Tools.InputStringVerifier inputStringVerifier;
        /**
         * Its name must match the "string" passed to textField and map, since the binding finds
         * the field by that name; it starts as dflt and holds the edited text afterwards.
         */
        @SuppressWarnings("WeakerAccess")
		protected String string;

        public InputStringDialog(Window owner, String caption, String title, String dflt, Tools.InputStringVerifier inputStringVerifier) {
            super(owner, title);
            this.caption = caption;
            this.title = title;
            this.dflt = dflt;
            this.inputStringVerifier = inputStringVerifier;
            string = dflt;
            setFieldSource(this);
            // At least 30 columns, widened for long captions: a 60-character caption gives 60*2/3
            // = 40, while a 30-character one gives 20, so 30 is kept.
            fieldColumns = Math.max(fieldColumns, caption.length() * 2 / 3);
        }

        /**
         * Replaces the computed width outright, including values below 30.
         */
        public void setColumn(int columns) {
            fieldColumns = columns;
        }

        public String getString() {
            return string;
        }

        protected void compose() {
            newLine();
            label(caption, -1);
            endLine();
            newLine();
            textField("string", fieldColumns);
            endLine();
        }

        protected void mapVar() throws AFDialog.ValidationException {
            map("string");
        }

        /**
         * A null verifier accepts any text; any Throwable from the verifier becomes a
         * ValidationException that carries its message and is tied to the "string" field.
         */
        protected void validateInput() throws AFDialog.ValidationException {
            if (inputStringVerifier != null) {
                try {
                    inputStringVerifier.checkInputString(string);
                } catch (Throwable e) {
                    throw new ValidationException(e.getMessage(), "string");
                }
            }
        }
    }


    /**
     * Holds either one selection or several, depending on multi, which the static helpers set
     * before the dialog is built.
     */
    public static class SelectFromListDialog extends PubDialog {
        public final ListModel listModel;
        @SuppressWarnings("WeakerAccess")
		public final int width;
		public final int height;
        @SuppressWarnings("WeakerAccess")
		protected Object selection;
        @SuppressWarnings("WeakerAccess")
		protected int selectionIndex = -1;
        @SuppressWarnings("WeakerAccess")
		protected Object[] multiSelection;
        protected boolean multi;

        public SelectFromListDialog(Window owner, String title, ListModel listModel, int width, int height) {
            super(owner, title);
            this.listModel = listModel;
            this.width = width;
            this.height = height;
            setFieldSource(this);
        }

        public int getSelectionIndex() {
            return selectionIndex;
        }

        /**
         * The overloads default to a 400 by 250 list and wrap arrays in Tools.Lists.ArrayListModel
         * before delegating.
         */
        public static int selectIdx(Object[] ar, Window owner, String title) throws AbortedException {
            return selectIdx(new Tools.Lists.ArrayListModel(ar), owner, title);
        }

        public static int selectIdx(Object[] ar, int defaultIdx, Window owner, String title) throws AbortedException {
            return selectIdx(new Tools.Lists.ArrayListModel(ar), defaultIdx, owner, title);
        }


        public static int selectIdx(ListModel model, Window owner, String title) throws AbortedException {
            return selectIdx(model, owner, title, 400, 250);
        }

        public static int selectIdx(ListModel model, int defaultIdx, Window owner, String title) throws AbortedException {
            return selectIdx(model, defaultIdx, owner, title, 400, 250);
        }

        public static int selectIdx(Object[] ar, Window owner, String title, int width, int height) throws AbortedException {
            return selectIdx(new Tools.Lists.ArrayListModel(ar), owner, title, width, height);
        }

        public static int selectIdx(Object[] ar, int defaultIdx, Window owner, String title, int width, int height) throws AbortedException {
            return selectIdx(new Tools.Lists.ArrayListModel(ar), defaultIdx, owner, title, width, height);
        }

        public static int selectIdx(ListModel model, Window owner, String title, int width, int height) throws AbortedException {
            return selectIdx(model, -1, owner, title, width, height);
        }

        /**
         * owner must be a Dialog, a Frame or null, since anything else fails the Frame cast.
         * Returns the index read from the list when the dialog is confirmed, and otherwise throws
         * AbortedException.
         */
        public static int selectIdx(ListModel model, int defaultIdx, Window owner, String title, int width, int height) throws AbortedException {
            SelectFromListDialog dialogo = owner instanceof Dialog ? new SelectFromListDialog((Dialog) owner, title, model, width, height) : new SelectFromListDialog((Frame) owner, title, model, width, height);
            // Applied to the list in compose; a value below 0 leaves the list unselected.
            if (defaultIdx>=0) dialogo.selectionIndex = defaultIdx;
            if (dialogo.buildShowAndOkPressed()) {
                return dialogo.selectionIndex;
            } else {
                throw new AbortedException();
            }
        }

        public static Object select(Object[] ar, Window owner, String title) throws AbortedException {
            return select(new Tools.Lists.ArrayListModel(ar), owner, title);
        }

        public static Object select(ListModel model, Window owner, String title) throws AbortedException {
            return select(model, owner, title, 400, 250);
        }

        public static Object select(Object[] ar, Window owner, String title, int width, int height) throws AbortedException {
            return select(new Tools.Lists.ArrayListModel(ar), owner, title, width, height);
        }

        public static Object select(ListModel model, Window owner, String title, int width, int height) throws AbortedException {
            SelectFromListDialog dialogo = owner instanceof Dialog ? new SelectFromListDialog((Dialog) owner, title, model, width, height) : new SelectFromListDialog((Frame) owner, title, model, width, height);
            if (dialogo.buildShowAndOkPressed()) {
                return dialogo.selection;
            } else {
                throw new AbortedException();
            }
        }

        public static Object[] multiSelect(Object[] ar, Window owner, String title) throws AbortedException {
            return multiSelect(new Tools.Lists.ArrayListModel(ar), owner, title);
        }

        public static Object[] multiSelect(ListModel model, Window owner, String title) throws AbortedException {
            return multiSelect(model, owner, title, 400, 250);
        }

        public static Object[] multiSelect(Object[] ar, Window owner, String title, int width, int height) throws AbortedException {
            return multiSelect(new Tools.Lists.ArrayListModel(ar), owner, title, width, height);
        }

        public static Object[] multiSelect(ListModel model, Window owner, String title, int width, int height) throws AbortedException {
            SelectFromListDialog dialogo = owner instanceof Dialog ? new SelectFromListDialog((Dialog) owner, title, model, width, height) : new SelectFromListDialog((Frame) owner, title, model, width, height);
            // Must be set before buildShowAndOkPressed, because compose reads multi to choose the
            // list's selection mode.
            dialogo.multi = true;
            if (dialogo.buildShowAndOkPressed()) {
                return dialogo.multiSelection;
            } else {
                throw new AbortedException();
            }
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            super.actionPerformed(ev);
            String cmd = ev.getActionCommand();
            if (cmd.equals("list.doubleClick")) {
                okListener();
            }
        }

        protected void compose() {
            setDesiredWidth(width);
            newLine();
            list("list", listModel, width, height).setSelectionMode(multi ? javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : javax.swing.ListSelectionModel.SINGLE_SELECTION);
            endLine();
            if (selectionIndex >= 0) {
                getList("list").setSelectedIndex(selectionIndex);
            }
        }

        /**
         * Nothing is mapped by name; outbound reads the choice straight from the list instead.
         */
        protected void mapVar() {
        }

        /**
         * Refuses confirmation when nothing is chosen, with Italian messages asking the user to
         * pick one item, or at least one in multi mode.
         */
        protected void outbound() throws AFDialog.ValidationException {
            super.outbound();
            if (multi) {
                // getSelectedValues gives the chosen items in index order, and an empty array
                // means nothing was chosen.
                multiSelection = getList("list").getSelectedValues();
                if (multiSelection.length == 0) {
                    throw new AFDialog.ValidationException("Selezionare almeno un elemento della lista", "list");
                }
            } else {
                selection = getList("list").getSelectedValue();
                if (selection == null) {
                    throw new AFDialog.ValidationException("Selezionare un elemento della lista", "list");
                }
            }
        }

        /**
         * selection is only assigned in outbound, so this check sees what outbound stored. In
         * multi mode, selectionIndex ends up as the lowest selected index, since
         * JList.getSelectedIndex returns the smallest one.
         */
        protected void validateInput() throws AFDialog.ValidationException {
            if (!multi) {
                if (selection == null) {
                    throw new AFDialog.ValidationException("Selezionare un elemento della lista", "list");
                }
            }
            selectionIndex = getList("list").getSelectedIndex();
        }
    }
}
