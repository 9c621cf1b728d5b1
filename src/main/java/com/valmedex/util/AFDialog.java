package com.valmedex.util;

import com.valmedex.pub.Tools;
import com.valmedex.swing.JCalendarCombo;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Base class of the modal dialogs: a subclass lays its components out in <code>compose()</code> with
 * the builder methods (<code>newLine/endLine</code>, <code>newColumn/endColumn</code>, <code>label</code>,
 * <code>textField</code>, ...), names each input component, and binds in <code>mapVar()</code> each
 * name to the field of the same name of the field source with <code>map(name)</code>.
 * <p>
 * <code>buildShowAndOkPressed()</code> builds the dialog, copies the fields into the components
 * (<code>inbound()</code>), shows it and blocks until it closes. OK copies the components back into
 * the fields (<code>outbound()</code>) and then calls <code>validateInput()</code>: a
 * <code>ValidationException</code> from either shows its message, focuses the field it names and
 * keeps the dialog open. Cancel and the window's close button close it without copying anything.
 * <p>
 * A button created with <code>button(name, ...)</code> sends its name as action command to
 * <code>actionPerformed</code>, which calls the dialog's public no-argument method of that name, if
 * there is one.
 */
public abstract class AFDialog extends JDialog implements ActionListener {

    /** The font of the table headers. */
    public static final Font DEFAULT_TABLE_HEADER_FONT = new Font(Font.DIALOG, Font.BOLD, 12);

    /** The space the builder puts between the components of a line or a column. */
    private static final int GAP = 5;

    /** The least width of the caption that <code>label(String)</code> puts before a form field. */
    private static final int CAPTION_WIDTH = 100;

    /** The modality of the dialogs: their <code>setVisible(true)</code> blocks until they close. */
    public static Dialog.ModalityType getDefaultModalityType() {
        // Static because the constructor passes it to super(), before the instance exists.
        return Dialog.ModalityType.APPLICATION_MODAL;
    }

    /** An open container of the builder and the builder call that opened it. */
    private static class Open {
        private final DialogContainer container;
        /**
         * Matched by end() and named in the builder's error messages.
         */
        private final String kind;

        Open(DialogContainer container, String kind) {
            this.container = container;
            this.kind = kind;
        }

        DialogContainer container() {
            return container;
        }

        String kind() {
            return kind;
        }
    }

    /**
     * The builder's open containers, innermost on top. It is empty outside build(), so builder
     * calls outside compose() fail in current().
     */
    private final Deque<Open> open = new ArrayDeque<>();
    /**
     * Component names are unique. Radio group names are kept apart in radioGroups, and map()
     * checks those first.
     */
    private final Map<String, JComponent> components = new HashMap<>();
    private final Map<String, ButtonGroup> radioGroups = new HashMap<>();
    private Object fieldSource = this;
    private boolean mappingOut;
    /**
     * compose() runs only once. Running it again would register every name a second time, and
     * register() throws on that.
     */
    private boolean built;
    private boolean okPressed;
    /**
     * 0 means no minimum width beyond the content's own.
     */
    private int desiredWidth;

    /**
     * Nothing is built here: <code>compose()</code> runs in <code>buildAndShow()</code>, once the
     * subclass is constructed.
     */
    protected AFDialog(Window owner) {
        this(owner, null);
    }

    protected AFDialog(Window owner, String title) {
        super(owner, title, getDefaultModalityType());
        // Closing the window then goes only through cancelListener(), so it is disposed and
        // counted as not OK, like Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelListener();
            }
        });
    }

    // Hooks ----------------------------------------------------------------------------------------

    /** Lays the components out with the builder methods. */
    protected abstract void compose();

    /** Calls <code>map</code> for each bound field; <code>isOutbound()</code> tells the direction. */
    protected abstract void mapVar() throws ValidationException;

    /** Copies the fields of the field source into the components. */
    protected void inbound() throws ValidationException {
        // Set before mapVar(), which reads the direction through isOutbound().
        mappingOut = false;
        mapVar();
    }

    /** Copies the components into the fields of the field source. */
    protected void outbound() throws ValidationException {
        mappingOut = true;
        mapVar();
    }

    /** Checks the fields after <code>outbound()</code>; throws to keep the dialog open. */
    protected void validateInput() throws ValidationException {
    }

    /**
     * Called when the user changes a named text component or check box, or selects a radio button
     * (with the radio button's own name).
     */
    protected void fieldChanged(String name) {
    }

    /** The OK button of <code>okCancelLine()</code>; null for none. */
    protected JButton okButton() {
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> okListener());
        return ok;
    }

    /** Appends the row of the OK and Cancel buttons after the composed content. */
    protected void okCancelLine() {
        JButton ok = okButton();
        // The button's label text comes from Locales.string.
        JButton cancel = new JButton(Locales.string("Cancel##it=Annulla"));
        cancel.addActionListener(e -> cancelListener());
        newLine();
        // Takes the line's free width, so the buttons sit at the right edge.
        hFiller();
        if (ok != null) {
            current().addItem(ok);
            // Enter in the dialog presses OK.
            getRootPane().setDefaultButton(ok);
        }
        current().addItem(cancel);
        endLine();
    }

    /** Calls the public no-argument method of the dialog named after the action command, if any. */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd == null) return;
        Method method;
        try {
            // Only public methods are found. An action command with a dot, such as a list's
            // "name.doubleClick", can never name a method, so it ends here unless a subclass
            // overrides actionPerformed.
            method = getClass().getMethod(cmd);
        } catch (NoSuchMethodException e) {
            return;
        }
        // Methods of JDialog and its ancestors (show, pack, list, ...) are not actions.
        if (!AFDialog.class.isAssignableFrom(method.getDeclaringClass())) return;
        try {
            // Needed when the subclass itself is not public; invoking its public method
            // reflectively would otherwise fail.
            method.setAccessible(true);
            method.invoke(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The action's own runtime exception or error is rethrown as is. A checked one, which
            // actionPerformed cannot declare, is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new UndeclaredThrowableException(cause);
        }
    }

    /** OK: <code>outbound()</code>, then <code>validateInput()</code>; closes only if neither throws. */
    public void okListener() {
        try {
            // outbound() runs first, so validateInput() checks the fields. A rejected OK has
            // already written the components into the fields, and a later Cancel does not restore
            // them.
            outbound();
            validateInput();
        } catch (ValidationException e) {
            showValidationError(e);
            return;
        }
        // Set only when both steps passed.
        okPressed = true;
        close();
    }

    /** Cancel: closes the dialog without copying the components into the fields. */
    public void cancelListener() {
        okPressed = false;
        close();
    }

    private void close() {
        // Hiding a modal dialog lets the blocked setVisible(true) in buildAndShow() return.
        setVisible(false);
        dispose();
    }

    protected Object getObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
        return PackageObjAccessProvider.utilGetObjectField(field, obj);
    }

    protected void setObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
        PackageObjAccessProvider.utilSetObjectField(field, obj, val);
    }

    // Build and show -------------------------------------------------------------------------------

    /** Builds and shows the dialog; returns when it closes, true only if it closed through OK. */
    public boolean buildShowAndOkPressed() {
        buildAndShow();
        // Read only after the modal buildAndShow() has returned.
        return okPressed;
    }

    /**
     * Builds the dialog (the first time), copies the fields into it and shows it; returns when it
     * closes. Called off the event dispatch thread, it does all this on that thread and waits.
     */
    public void buildAndShow() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The components are built and shown on the event dispatch thread, and this method
            // runs again there.
            Tools.invokeInEventDispatchThread(this::buildAndShow);
            return;
        }
        // Reset for each showing, so a reused dialog reports only this showing's result.
        okPressed = false;
        if (!built) {
            build();
            built = true;
        }
        try {
            inbound();
        } catch (ValidationException e) {
            // A failed inbound() is reported, but the dialog is still shown.
            showValidationError(e);
        }
        // Packed after inbound(), so the sizes follow the values just copied in.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void build() {
        DialogContainer root = new DialogContainer(SwingConstants.VERTICAL, 0, GAP) {
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // desiredWidth only widens the content; wider content keeps its own width.
                d.width = Math.max(d.width, desiredWidth);
                return d;
            }
        };
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The root is on the stack, so compose() has a current container. Its kind "root" matches
        // no end call, so one end call too many throws.
        open.push(new Open(root, "root"));
        compose();
        okCancelLine();
        // Any line, column or scroll pane not ended by compose() is reported by the kind of the
        // innermost one.
        if (open.size() != 1) throw new IllegalStateException("compose() left " + open.peek().kind() + " open");
        open.pop();
        getContentPane().add(root, BorderLayout.CENTER);
    }

    private void showValidationError(ValidationException e) {
        errMessageBox(e.getMessage(), Locales.string("Invalid input##it=Dati non validi"));
        if (e.fieldName == null) return;
        // A component of that name comes before a radio group of the same name.
        JComponent c = components.get(e.fieldName);
        ButtonGroup group = radioGroups.get(e.fieldName);
        if (c == null && group != null) {
            List<AbstractButton> buttons = Collections.list(group.getElements());
            // Every group holds at least one button, because groups are created only by
            // radioButton(). The first button is the fallback when none is selected.
            c = buttons.stream().filter(AbstractButton::isSelected).findFirst().orElse(buttons.get(0));
        }
        if (c != null) c.requestFocusInWindow();
    }

    // Layout builder -------------------------------------------------------------------------------

    private DialogContainer current() {
        Open top = open.peek();
        if (top == null) throw new IllegalStateException("the builder methods are for compose()");
        return top.container();
    }

    private DialogContainer push(DialogContainer c, String kind) {
        open.push(new Open(c, kind));
        return c;
    }

    private void end(String kind) {
        Open top = open.peek();
        // End calls must close the innermost open container. For example, endColumn() while a line
        // is open throws.
        if (top == null || !top.kind().equals(kind))
            throw new IllegalStateException("end" + kind + "() without new" + kind + "()");
        open.pop();
    }

    /** Opens a row; its components are laid left to right. */
    protected void newLine() {
        newLine(GAP, 0);
    }

    /** Opens a row with <code>hGap</code> between its components and <code>vGap</code> above and below. */
    protected void newLine(int hGap, int vGap) {
        DialogContainer line = new DialogContainer(SwingConstants.HORIZONTAL, hGap, vGap);
        // Added to the enclosing container before it becomes the current one.
        current().addItem(line);
        push(line, "Line");
    }

    protected void endLine() {
        end("Line");
    }

    protected DialogContainer newColumn() {
        return newColumn(null);
    }

    /** Opens a column, framed with the title if there is one; its components are laid top to bottom. */
    protected DialogContainer newColumn(String title) {
        DialogContainer column = new DialogContainer(SwingConstants.VERTICAL, 0, GAP);
        if (title != null)
            column.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                    BorderFactory.createEmptyBorder(0, GAP, GAP, GAP)));
        current().addItem(column);
        return push(column, "Column");
    }

    protected void endColumn() {
        end("Column");
    }

    /**
     * Opens a container shown through a scroll pane whose viewport is <code>width</code> x
     * <code>height</code>. The container lays its components along <code>axis</code>
     * (<code>SwingConstants.HORIZONTAL</code> or <code>VERTICAL</code>) as a line or a column with those
     * gaps does.
     */
    protected JScrollPane addScrollPane(int width, int height, int axis, boolean scrollBarsAlways, int hGap, int vGap) {
        DialogContainer content = new DialogContainer(axis, hGap, vGap);
        JScrollPane scrollPane = scrollBarsAlways
                ? new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS)
                : new JScrollPane(content);
        // The size is set on the scroll pane, the viewport's frame, not on the content that
        // scrolls.
        current().addItem(sized(scrollPane, width, height));
        // Builder calls up to endScrollPane() add to the scrolled content.
        push(content, "ScrollPane");
        return scrollPane;
    }

    protected void endScrollPane() {
        end("ScrollPane");
    }

    /** A fixed horizontal space; it replaces the builder's own gap there. */
    protected void hSpace(int px) {
        // addSpace puts no gap before the space and clears the gap after it.
        current().addSpace(Box.createRigidArea(new Dimension(px, 0)));
    }

    /** A fixed vertical space; it replaces the builder's own gap there. */
    protected void vSpace(int px) {
        current().addSpace(Box.createRigidArea(new Dimension(0, px)));
    }

    /** Takes the free width of the line, shared with its other fillers. */
    protected void hFiller() {
        current().addItem(new DialogContainer.Filler(false));
    }

    /** Takes the free height of the column, shared with its other fillers. */
    protected void vFiller() {
        current().addItem(new DialogContainer.Filler(true));
    }

    /** The least width of the dialog's content. */
    protected void setDesiredWidth(int px) {
        desiredWidth = px;
    }

    private static <T extends JComponent> T sized(T c, int width, int height) {
        c.setPreferredSize(new Dimension(width, height));
        return c;
    }

    // Components -----------------------------------------------------------------------------------

    /** A form caption, at least as wide as the other captions so that the fields line up. */
    protected JLabel label(String text) {
        // Example: a caption 130 pixels wide keeps 130, and one 60 pixels wide is widened to 100.
        return addLabel(new SizedLabel(text, null, Math.max(CAPTION_WIDTH, new JLabel(text).getPreferredSize().width)));
    }

    /** A label <code>width</code> pixels wide; -1 for its natural width. */
    protected JLabel label(String text, int width) {
        return addLabel(new SizedLabel(text, null, width));
    }

    protected JLabel label(Icon icon, int width) {
        return addLabel(new SizedLabel(null, icon, width));
    }

    private JLabel addLabel(JLabel label) {
        current().addItem(label);
        return label;
    }

    /** A label of a fixed width (unless negative) whose height follows its text or icon. */
    private static class SizedLabel extends JLabel {
        private final int width;

        SizedLabel(String text, Icon icon, int width) {
            super(text, icon, LEADING);
            this.width = width;
        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // An explicit setPreferredSize on the label wins over the fixed width.
            if (width >= 0 && !isPreferredSizeSet()) d.width = width;
            return d;
        }
    }

    protected JTextField textField(String name, int columns) {
        return addComponent(name, new JTextField(columns));
    }

    protected JTextArea textArea(String name, int rows, int columns) {
        JTextArea area = register(name, new JTextArea(rows, columns));
        // Lines wrap at word boundaries, so the area does not scroll sideways.
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // The scroll pane is laid out, but the name refers to the text area inside it.
        current().addItem(new JScrollPane(area));
        return area;
    }

    /**
     * A list in a scroll pane of <code>width</code> x <code>height</code> pixels. A double click sends
     * the action command <code>name + ".doubleClick"</code> to <code>actionPerformed</code>.
     */
    protected <E> JList<E> list(String name, ListModel<E> model, int width, int height) {
        JList<E> list = register(name, new JList<>(model));
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                    actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, name + ".doubleClick"));
            }
        });
        current().addItem(sized(new JScrollPane(list), width, height));
        return list;
    }

    /**
     * A radio button of the group <code>group</code>, whose buttons exclude each other; the group
     * name maps an int field to the index of the selected button, in creation order.
     */
    protected JRadioButton radioButton(String name, String text, String group) {
        JRadioButton button = addComponent(name, new JRadioButton(text));
        // The group is created with its first button. A button's index for map() is its position
        // in this group's creation order.
        radioGroups.computeIfAbsent(group, g -> new ButtonGroup()).add(button);
        return button;
    }

    protected JButton button(String name, String text, int mnemonic) {
        return button(name, text, mnemonic, -1);
    }

    /**
     * A button sending <code>name</code> as action command to <code>actionPerformed</code>;
     * <code>mnemonic</code> is the character code of its key (0 for none), <code>width</code> its width
     * in pixels (-1 for its natural width).
     */
    protected JButton button(String name, String text, int mnemonic, int width) {
        JButton button = new JButton(text);
        button.setActionCommand(name);
        button.addActionListener(this);
        if (mnemonic != 0) button.setMnemonic((char) mnemonic);
        // Only the width is fixed; the height stays the button's natural one.
        if (width >= 0) button.setPreferredSize(new Dimension(width, button.getPreferredSize().height));
        return addComponent(name, button);
    }

    /** Adds <code>c</code> under <code>name</code>. */
    protected <T extends JComponent> T addComponent(String name, T c) {
        current().addItem(register(name, c));
        return c;
    }

    /** Adds the table in a scroll pane of <code>width</code> x <code>height</code> pixels. */
    protected <T extends JTable> T addTable(String name, T table, int width, int height) {
        current().addItem(sized(new JScrollPane(register(name, table)), width, height));
        return table;
    }

    /** A date chooser; it maps a <code>Date</code> field. */
    protected JCalendarCombo addCalendardCombo(String name) {
        return addComponent(name, new JCalendarCombo());
    }

    /** Registers <code>c</code> under <code>name</code> without laying it out. */
    protected void addToNameMap(String name, JComponent c) {
        register(name, c);
    }

    private <T extends JComponent> T register(String name, T c) {
        // Fails fast on a duplicate name instead of silently replacing the first component.
        if (components.putIfAbsent(name, c) != null)
            throw new IllegalArgumentException("two components named " + name);
        c.setName(name);
        // setText() in inbound() also fires these events, so fieldChanged() is called while the
        // fields are copied in too.
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    fieldChanged(name);
                }

                public void removeUpdate(DocumentEvent e) {
                    fieldChanged(name);
                }

                public void changedUpdate(DocumentEvent e) {
                    fieldChanged(name);
                }
            });
        } else if (c instanceof JRadioButton) {
            ((JRadioButton) c).addItemListener(e -> {
                // Only selection counts, so switching buttons reports once, for the new button,
                // and not also for the one deselected.
                if (e.getStateChange() == ItemEvent.SELECTED) fieldChanged(name);
            });
        } else if (c instanceof JToggleButton) {
            ((JToggleButton) c).addItemListener(e -> fieldChanged(name));
        }
        return c;
    }

    // Look-ups by name -----------------------------------------------------------------------------

    private JComponent named(String name) {
        JComponent c = components.get(name);
        if (c == null) throw new IllegalArgumentException("no component named " + name);
        return c;
    }

    protected JTextField getTextField(String name) {
        return (JTextField) named(name);
    }

    protected JList<?> getList(String name) {
        return (JList<?>) named(name);
    }

    protected JRadioButton getRadioButton(String name) {
        return (JRadioButton) named(name);
    }

    protected AbstractButton getButton(String name) {
        return (AbstractButton) named(name);
    }

    /** Whether the button or check box named <code>name</code> is selected. */
    protected boolean isSelected(String name) {
        return getButton(name).isSelected();
    }

    // Field binding --------------------------------------------------------------------------------

    /** The object whose fields <code>map</code> binds; the dialog itself by default. */
    protected void setFieldSource(Object source) {
        fieldSource = source;
    }

    /** True while <code>outbound()</code> maps the components into the fields. */
    protected boolean isOutbound() {
        return mappingOut;
    }

    /** Binds the component, or radio group, named <code>name</code> to the field of the same name. */
    protected void map(String name) throws ValidationException {
        map(name, null, null);
    }

    /**
     * Binds as <code>map(name)</code>; outbound, a text is then treated by the comma-separated
     * <code>options</code>: "trim" strips its surrounding blanks, "notEmpty" rejects a blank one. The
     * <code>caption</code>, if not null, names the field in the validation messages.
     */
    protected void map(String name, String caption, String options) throws ValidationException {
        Field field = sourceField(name);
        ButtonGroup group = radioGroups.get(name);
        // A radio group name needs no component of its own. Any other name must be registered, or
        // named() throws.
        JComponent c = group == null ? named(name) : null;
        try {
            if (mappingOut)
                setObjectField(field, fieldSource, componentValue(name, caption, options, field.getType(), c, group));
            else
                showValue(name, c, group, getObjectField(field, fieldSource));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("can't access field " + name + " of " + fieldSource.getClass().getName(), e);
        }
    }

    private Field sourceField(String name) {
        // The first field with that name is used.
        for (Field field : Utility.Classes.getDeclaredAndInheritedFields(fieldSource.getClass()))
            if (field.getName().equals(name)) return field;
        throw new IllegalArgumentException("no field " + name + " in " + fieldSource.getClass().getName());
    }

    private static void showValue(String name, JComponent c, ButtonGroup group, Object value) {
        if (group != null) {
            List<AbstractButton> buttons = Collections.list(group.getElements());
            // The value must be a Number; an int field holds the index. Null or an index outside
            // the group's buttons clears the selection.
            int index = value == null ? -1 : ((Number) value).intValue();
            if (index >= 0 && index < buttons.size()) buttons.get(index).setSelected(true);
            else group.clearSelection();
        } else if (c instanceof JCalendarCombo) {
            ((JCalendarCombo) c).setDate((Date) value);
        } else if (c instanceof AbstractButton) {
            ((AbstractButton) c).setSelected(Boolean.TRUE.equals(value));
        } else if (c instanceof JTextComponent) {
            ((JTextComponent) c).setText(value == null ? "" : value.toString());
        } else {
            throw new IllegalArgumentException("can't map component " + name);
        }
    }

    private Object componentValue(String name, String caption, String options, Class<?> type, JComponent c, ButtonGroup group)
            throws ValidationException {
        if (group != null) {
            List<AbstractButton> buttons = Collections.list(group.getElements());
            for (int i = 0; i < buttons.size(); i++)
                if (buttons.get(i).isSelected()) return i;
            // -1 when no button of the group is selected, which inbound() shows as a cleared
            // group.
            return -1;
        }
        if (c instanceof JCalendarCombo) return ((JCalendarCombo) c).getDate();
        if (c instanceof AbstractButton) return ((AbstractButton) c).isSelected();
        if (!(c instanceof JTextComponent)) throw new IllegalArgumentException("can't map component " + name);

        String text = ((JTextComponent) c).getText();
        boolean notEmpty = false;
        if (options != null) {
            // Options apply in the order given. An unknown one is a programming error, not invalid
            // input.
            for (String option : options.split(",")) {
                switch (option.trim()) {
                    case "trim":
                        text = text.trim();
                        break;
                    case "notEmpty":
                        notEmpty = true;
                        break;
                    default:
                        throw new IllegalArgumentException("unknown map option " + option);
                }
            }
        }
        // isBlank() rejects an all-blank text even without "trim".
        if (notEmpty && text.isBlank())
            throw new ValidationException(message(caption, "A value is required##it=Il dato e' obbligatorio"), name);
        if (type == String.class) return text;
        if (type == int.class || type == Integer.class) {
            try {
                // Parsed after trimming, whatever the options say. Empty text or a number out of
                // int range, such as "3000000000", becomes a validation error. Empty text is
                // rejected for an Integer field too, so it never gets null.
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw new ValidationException(message(caption, "Not a whole number##it=Non e' un numero intero"), name);
            }
        }
        // Text maps only to String and int or Integer fields.
        throw new IllegalArgumentException("can't map text " + name + " to a field of type " + type.getName());
    }

    private static String message(String caption, String localePackedString) {
        String text = Locales.string(localePackedString);
        // Example: caption "Age" gives "Age: " followed by the localized message.
        return caption == null ? text : caption + ": " + text;
    }

    // Message boxes --------------------------------------------------------------------------------

    protected void errMessageBox(String msg, String title) {
        errMessageBox(msg, title, this);
    }

    protected void errMessageBox(String msg, String title, Component parent) {
        Tools.errMessageBox(msg, title, parent);
    }

    /** A Yes/No question over the dialog; true for Yes. */
    protected boolean yesnoMessageBox(String msg, String title) {
        return Utility.yesNoMessageBox(msg, title, this);
    }

    protected void infoMessageBox(String msg, String title) {
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    // Nested types ---------------------------------------------------------------------------------

    /**
     * Invalid input: the dialog shows the message, focuses the component or radio group named
     * <code>fieldName</code> (if any) and stays open. An inner class, so it is created as
     * <code>dialog.new ValidationException(...)</code> outside the dialog.
     */
    public class ValidationException extends Exception {
        /**
         * Null when the error belongs to no component. showValidationError() then focuses nothing.
         */
        private final String fieldName;

        public ValidationException(String message) {
            this(message, null);
        }

        public ValidationException(String message, String fieldName) {
            super(message);
            this.fieldName = fieldName;
        }
    }

    /** A line or a column of the builder: it lays its components out with a <code>DCLayout</code>. */
    public static class DialogContainer extends JPanel {
        private final int axis;
        private final int gap;
        /**
         * False until the first item, so the first item gets no leading gap.
         */
        private boolean gapBeforeNext;

        /**
         * A line (<code>HORIZONTAL</code>) puts <code>hGap</code> between its components and
         * <code>vGap</code> above and below them; a column (<code>VERTICAL</code>) puts <code>vGap</code>
         * between them and <code>hGap</code> left and right.
         */
        private DialogContainer(int axis, int hGap, int vGap) {
            // Both kinds pack toward the left or top. A line centers its items vertically, and a
            // column puts them at the top of any free height.
            setLayout(new DCLayout(this, axis, SwingConstants.LEFT,
                    axis == SwingConstants.HORIZONTAL ? SwingConstants.CENTER : SwingConstants.TOP));
            this.axis = axis;
            gap = axis == SwingConstants.HORIZONTAL ? hGap : vGap;
            // The gap across the axis is an empty border. A later setBorder, such as a column's
            // title, replaces it.
            if (axis == SwingConstants.HORIZONTAL && vGap > 0) setBorder(BorderFactory.createEmptyBorder(vGap, 0, vGap, 0));
            if (axis == SwingConstants.VERTICAL && hGap > 0) setBorder(BorderFactory.createEmptyBorder(0, hGap, 0, hGap));
        }

        private void addItem(Component c) {
            // Gaps go only between items. Example: three items with gap 5 get two 5-pixel rigid
            // areas between them, 10 pixels in all.
            if (gapBeforeNext && gap > 0)
                add(Box.createRigidArea(axis == SwingConstants.HORIZONTAL ? new Dimension(gap, 0) : new Dimension(0, gap)));
            add(c);
            gapBeforeNext = true;
        }

        private void addSpace(Component space) {
            add(space);
            gapBeforeNext = false;
        }

        /**
         * Lays the components of its target along one axis at their preferred sizes, packed at the
         * alignment of that axis (<code>SwingConstants</code> LEFT, CENTER or RIGHT on the x axis; TOP,
         * CENTER or BOTTOM on the y axis) and placed across it at the alignment of the other axis. It
         * adds no gaps of its own. Free space along the axis goes to the <code>Filler</code>s of that
         * axis, and nested <code>DialogContainer</code>s take the whole size across it.
         */
        public static class DCLayout implements LayoutManager {

            /** A component with an x alignment of its own in a vertical <code>DCLayout</code>. */
            public interface SpecialXAxisAlign {
                boolean hasSpecialXAxisAlign();

                /** The x alignment (<code>SwingConstants</code>) if there is one, else 0. */
                int getSpecialXAxisAlign();
            }

            private final Container target;
            private final boolean horizontal;
            private final int xAlign;
            private final int yAlign;

            public DCLayout(Container target, int axis, int xAlign, int yAlign) {
                if (axis != SwingConstants.HORIZONTAL && axis != SwingConstants.VERTICAL)
                    throw new IllegalArgumentException("invalid axis " + axis);
                this.target = target;
                this.horizontal = axis == SwingConstants.HORIZONTAL;
                this.xAlign = xAlign;
                this.yAlign = yAlign;
            }

            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

            public Dimension preferredLayoutSize(Container parent) {
                check(parent);
                int along = 0;
                int across = 0;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    along += horizontal ? d.width : d.height;
                    // Along the axis the sizes add up; across it the largest one counts. Hidden
                    // components take no space.
                    across = Math.max(across, horizontal ? d.height : d.width);
                }
                Insets in = parent.getInsets();
                return horizontal ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
                                  : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
            }

            public Dimension minimumLayoutSize(Container parent) {
                // Components are never shrunk below their preferred sizes.
                return preferredLayoutSize(parent);
            }

            public void layoutContainer(Container parent) {
                check(parent);
                Insets in = parent.getInsets();
                int availAcross = Math.max(0, horizontal ? parent.getHeight() - in.top - in.bottom
                                                         : parent.getWidth() - in.left - in.right);

                Dimension pref = preferredLayoutSize(parent);
                // Negative when the container is smaller than preferred. Fillers then get nothing,
                // and offset() starts at the edge.
                int spare = horizontal ? parent.getWidth() - pref.width : parent.getHeight() - pref.height;
                int fillers = 0;
                for (Component c : parent.getComponents())
                    if (c.isVisible() && fills(c)) fillers++;
                // With fillers there is no spare left to align with, so packing starts at the
                // edge.
                int pos = fillers > 0 ? 0 : offset(horizontal ? xAlign : yAlign, spare);

                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    int length = horizontal ? d.width : d.height;
                    if (spare > 0 && fills(c)) {
                        // Dividing by the fillers still due hands out the remainder too. Example:
                        // 10 pixels over 3 fillers give 3, 3 and 4, so the spare is used exactly.
                        int share = spare / fillers--;
                        spare -= share;
                        length += share;
                    }
                    // Nested containers span the whole cross size. Other components are clamped to
                    // it, so they never spill over the insets.
                    int size = c instanceof DialogContainer ? availAcross : Math.min(horizontal ? d.height : d.width, availAcross);
                    int align = horizontal ? yAlign : xAlign;
                    if (!horizontal && c instanceof SpecialXAxisAlign && ((SpecialXAxisAlign) c).hasSpecialXAxisAlign())
                        align = ((SpecialXAxisAlign) c).getSpecialXAxisAlign();
                    int crossPos = offset(align, availAcross - size);
                    if (horizontal) c.setBounds(in.left + pos, in.top + crossPos, length, size);
                    else c.setBounds(in.left + crossPos, in.top + pos, size, length);
                    pos += length;
                }
            }

            private boolean fills(Component c) {
                // A filler counts only along its own direction: a horizontal one (vertical false)
                // in a line, a vertical one in a column.
                return c instanceof Filler && ((Filler) c).vertical != horizontal;
            }

            private static int offset(int align, int free) {
                // When there is no free space, or too little, components start at the inset edge.
                if (free <= 0) return 0;
                switch (align) {
                    case SwingConstants.CENTER:
                        return free / 2;
                    case SwingConstants.RIGHT:
                    case SwingConstants.BOTTOM:
                    case SwingConstants.TRAILING:
                        return free;
                    default:
                        // LEFT, TOP, LEADING and unknown values all pack at the start.
                        return 0;
                }
            }

            private void check(Container parent) {
                // The layout keeps one target, so each container needs its own instance.
                if (parent != target) throw new AWTError("DCLayout can't be shared");
            }
        }

        /**
         * Stretchable empty space: it takes the free width (<code>vertical</code> false) or height
         * (true) of the container it is in.
         */
        public static class Filler extends JComponent {
            private final boolean vertical;

            public Filler(boolean vertical) {
                this.vertical = vertical;
                setMinimumSize(new Dimension(0, 0));
                // Preferred size 0, so a filler takes only the space that DCLayout hands it out of
                // the spare.
                setPreferredSize(new Dimension(0, 0));
                setMaximumSize(vertical ? new Dimension(0, Short.MAX_VALUE) : new Dimension(Short.MAX_VALUE, 0));
            }
        }
    }
}
