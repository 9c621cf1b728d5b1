package com.valmedex.util;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Completes what the user types in a text field: when a character typed at the end of the text
 * makes it the beginning of a completion from the provider, the rest of the completion is appended
 * and selected, so that typing on replaces it, Backspace drops it and Enter or moving the caret
 * keeps it. Built once per field, it stays attached to the field's document.
 */
public class TextCompletitionHandler implements DocumentListener
{
    private final JTextComponent field;
    private final CompletitionProvider provider;
    /** True while the handler itself inserts a completion, which is not to be completed again. */
    private boolean completing;

    public TextCompletitionHandler(JTextComponent field, CompletitionProvider provider)
    {
        this.field = field;
        this.provider = provider;
        field.getDocument().addDocumentListener(this);
    }

    public void insertUpdate(DocumentEvent e)
    {
        // Only typing counts: text set by the program while the field has no focus is left alone.
        if (completing || !field.isFocusOwner()) return;
        final int end = e.getOffset() + e.getLength();
        // Only insertions that end at the end of the text are completed; typing in the middle is
        // left alone.
        if (end != e.getDocument().getLength()) return;
        // The document cannot be changed while it notifies its listeners.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                complete(end);
            }
        });
    }

    /**
     * Deletions, such as Backspace removing the selected tail, never start a completion.
     */
    public void removeUpdate(DocumentEvent e)
    {
    }

    public void changedUpdate(DocumentEvent e)
    {
    }

    private void complete(int typedEnd)
    {
        final String typed = field.getText();
        // Nothing is done if the text or the caret have changed since the insertion.
        if (typed.length() != typedEnd || field.getCaretPosition() != typedEnd) return;
        final String completition = provider.getCompletition(typed);
        if (completition == null || completition.length() <= typedEnd) return;
        // insertString notifies insertUpdate before it returns, so the flag keeps the inserted
        // tail from being completed in turn.
        completing = true;
        try {
            // Only the missing tail is inserted, so the typed case is kept: "ab" with "Abcd" gives
            // "abcd".
            field.getDocument().insertString(typedEnd, completition.substring(typedEnd), null);
        } catch (BadLocationException e) {
            // The flag is still reset by the finally; no selection is made.
            return;
        } finally {
            completing = false;
        }
        // The caret goes to the end and is then moved back to typedEnd, which selects the appended
        // tail with the caret at its start.
        field.setCaretPosition(completition.length());
        field.moveCaretPosition(typedEnd);
    }
}
