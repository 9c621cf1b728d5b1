/*
 * Stands in for the ekit library (com.hexidec.ekit), which no package registry serves here: only what
 * com.valmedex.util.StyledText uses.
 */
package com.hexidec.ekit;

import com.hexidec.ekit.component.ExtendedHTMLDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTML editor panel: a text pane editing the given document with an HTML editor kit, a tool bar of
 * style and alignment buttons, a menu bar (empty in this stand-in) and a text area for the HTML
 * source, shown below the text pane only when asked for. The tool bar and the menu bar are not
 * placed in the panel: the caller places them.
 */
public class EkitCore extends JPanel
{
    private final JTextPane textPane = new JTextPane();
    private final JTextArea sourcePane = new JTextArea();
    private final JToolBar toolBar = new JToolBar();
    private final JMenuBar menuBar = new JMenuBar();

    /**
     * @param includeToolBar whether the tool bar gets its buttons
     * @param includeSourceView whether the HTML source is shown below the text pane
     * @param toolbarSeq the tool bar buttons, as two-letter codes separated by '|': BL bold, IT
     *        italic, UD underline, SP a separator, AL AC AR AJ alignment left, centre, right and
     *        justified; other codes are skipped
     * @param doc the document the text pane edits
     */
    protected EkitCore(boolean includeToolBar, boolean includeSourceView, String toolbarSeq, ExtendedHTMLDocument doc)
    {
        super(new BorderLayout());
        // Setting the kit gives the pane a document of the kit's, so the caller's one comes after.
        textPane.setEditorKit(new HTMLEditorKit());
        textPane.setDocument(doc);
        if (includeToolBar && toolbarSeq != null) {
            for (String code : toolbarSeq.split("\\|")) addToolBarEntry(code);
        }
        final JScrollPane textScroll = new JScrollPane(textPane);
        if (includeSourceView) {
            add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, textScroll, new JScrollPane(sourcePane)), BorderLayout.CENTER);
            linkSourceView();
        } else {
            add(textScroll, BorderLayout.CENTER);
        }
    }

    private void addToolBarEntry(String code)
    {
        switch (code) {
            case "BL": addToolBarButton(new StyledEditorKit.BoldAction(), "B"); break;
            case "IT": addToolBarButton(new StyledEditorKit.ItalicAction(), "I"); break;
            case "UD": addToolBarButton(new StyledEditorKit.UnderlineAction(), "U"); break;
            case "SP": toolBar.addSeparator(); break;
            case "AL": addToolBarButton(new StyledEditorKit.AlignmentAction("left-justify", StyleConstants.ALIGN_LEFT), "Left"); break;
            case "AC": addToolBarButton(new StyledEditorKit.AlignmentAction("center-justify", StyleConstants.ALIGN_CENTER), "Center"); break;
            case "AR": addToolBarButton(new StyledEditorKit.AlignmentAction("right-justify", StyleConstants.ALIGN_RIGHT), "Right"); break;
            case "AJ": addToolBarButton(new StyledEditorKit.AlignmentAction("justify", StyleConstants.ALIGN_JUSTIFIED), "Justify"); break;
            default: break;
        }
    }

    private void addToolBarButton(Action action, String text)
    {
        final JButton button = new JButton(action);
        button.setText(text);
        button.setToolTipText((String) action.getValue(Action.NAME));
        // The style actions work on the last focused text component, so the button does not take
        // the focus.
        button.setFocusable(false);
        toolBar.add(button);
    }

    /**
     * The source area shows the HTML of the document after each change; what is typed in it
     * replaces the document when it loses the focus.
     */
    private void linkSourceView()
    {
        textPane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { showSource(); }
            public void removeUpdate(DocumentEvent e) { showSource(); }
            public void changedUpdate(DocumentEvent e) { showSource(); }
        });
        sourcePane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e)
            {
                setDocumentText(sourcePane.getText());
            }
        });
    }

    private void showSource()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (sourcePane.isFocusOwner()) return;
                final StringWriter out = new StringWriter();
                try {
                    textPane.getEditorKit().write(out, textPane.getDocument(), 0, textPane.getDocument().getLength());
                } catch (IOException | BadLocationException e) {
                    return;
                }
                sourcePane.setText(out.toString());
            }
        });
    }

    /**
     * The tool bar, shown or hidden as asked.
     */
    public JToolBar getToolBarMain(boolean includeToolBar)
    {
        toolBar.setVisible(includeToolBar);
        return toolBar;
    }

    public JMenuBar getMenuBar()
    {
        return menuBar;
    }

    public JTextPane getTextPane()
    {
        return textPane;
    }

    public JTextArea getSourcePane()
    {
        return sourcePane;
    }

    /**
     * The item of the menu bar's menus whose component name is the given one; null if none.
     */
    public JMenuItem getMenuItem(String name)
    {
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            final JMenu menu = menuBar.getMenu(i);
            if (menu == null) continue;
            for (Component c : menu.getMenuComponents()) {
                if (c instanceof JMenuItem && name.equals(c.getName())) return (JMenuItem) c;
            }
        }
        return null;
    }

    /**
     * Replaces the contents of the edited document with the given HTML, parsed; null empties it.
     */
    public void setDocumentText(String html)
    {
        textPane.setText(html);
    }

    /**
     * This stand-in holds nothing to release.
     */
    public void destroy()
    {
    }
}
