/*
 * Drives PubDialog's list-selection and string-input dialogs through a real Swing UI. Each dialog
 * call blocks until its dialog closes, so open runs it on a plain thread. Meanwhile the test
 * thread finds the showing component with the Gui helpers and presses keys or buttons on the event
 * dispatch thread. The future then gives the dialog's result or, when the window is closed, an
 * AbortedException. A fresh owner frame is made before each test and disposed after it.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.swing.Gui;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PubDialogTest {

    /**
     * Parent of every dialog; it is built and disposed on the event dispatch thread.
     */
    private JFrame owner;

    @BeforeEach
    void makeOwner() throws Exception {
        owner = Gui.call(() -> new JFrame("owner"));
    }

    @AfterEach
    void disposeOwner() throws Exception {
        Gui.edt(owner::dispose);
    }

    /**
     * The blocking dialog call that open runs; it may throw any exception.
     */
    interface DialogCall<T> {
        T call() throws Exception;
    }

    /** Opens a dialog off the event dispatch thread, as a caller's thread does; the future ends when it closes. */
    private static <T> CompletableFuture<T> open(DialogCall<T> c) {
        CompletableFuture<T> f = new CompletableFuture<>();
        new Thread(() -> {
            try {
                // Throwable is caught so that errors as well as exceptions reach the future
                // instead of ending the thread unseen.
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        }).start();
        return f;
    }

    private static <T> T result(CompletableFuture<T> f) throws Exception {
        // A ten-second bound makes a dialog that stays open fail the test instead of hanging it.
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void picksFromAListOrAborts() throws Exception {
        CompletableFuture<Object> pick = open(() -> PubDialog.SelectFromListDialog.select(new Object[] { "a", "b" }, owner, "Pick"));
        JList<?> list = Gui.showing(JList.class);
        Gui.key(list, KeyEvent.VK_DOWN);
        Gui.key(list, KeyEvent.VK_ENTER);
        // Down then Enter returns a, the first entry.
        assertEquals("a", result(pick));

        CompletableFuture<Object> cancelled = open(() -> PubDialog.SelectFromListDialog.select(new Object[] { "a", "b" }, owner, "Pick"));
        PubDialog dialog = Gui.showing(PubDialog.class);
        // The window-closing event is sent on the event dispatch thread; select reports it as
        // AbortedException, which the future wraps in ExecutionException.
        SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        ExecutionException e = assertThrows(ExecutionException.class, () -> result(cancelled));
        assertInstanceOf(AbortedException.class, e.getCause());
    }

    @Test
    public void startsAtTheDefaultIndexAndSelectsMany() throws Exception {
        CompletableFuture<Integer> idx = open(() -> PubDialog.SelectFromListDialog.selectIdx(new Object[] { "a", "b", "c" }, 2, owner, "Pick"));
        // Waits until the list shows with the default index 2 already selected, then presses OK.
        Gui.showing(JList.class, l -> l.getSelectedIndex() == 2);
        Gui.clickLater("OK");
        assertEquals(2, result(idx));

        CompletableFuture<Object[]> many = open(() -> PubDialog.SelectFromListDialog.multiSelect(new Object[] { "a", "b", "c" }, owner, "Pick"));
        JList<?> list = Gui.showing(JList.class);
        // Indices 0 and 2 give a and c, in list order.
        Gui.edt(() -> list.setSelectedIndices(new int[] { 0, 2 }));
        Gui.clickLater("OK");
        assertArrayEquals(new Object[] { "a", "c" }, result(many));
    }

    @Test
    public void refusedInputKeepsTheDialogOpen() throws Exception {
        CompletableFuture<String> typed = open(() -> {
            // The dialog is built on the event dispatch thread but shown from this caller's
            // thread; the validator refuses any value shorter than three characters by throwing.
            PubDialog.InputStringDialog d = Gui.call(() -> new PubDialog.InputStringDialog(owner, "Code", "Input", "x",
                    s -> {
                        if (s.length() < 3)
                            throw new IllegalArgumentException("too short");
                    }));
            return d.buildShowAndOkPressed() ? d.getString() : null;
        });
        JTextField field = Gui.showing(JTextField.class, t -> "x".equals(t.getText()));
        Gui.clickLater("OK");
        // The validator's exception message appears in a JOptionPane, and the input dialog stays
        // open behind it.
        JOptionPane message = Gui.showing(JOptionPane.class);
        assertEquals("too short", message.getMessage());
        // The first button found in the message pane is used to close it.
        AbstractButton close = Gui.find(message, AbstractButton.class, b -> true);
        SwingUtilities.invokeLater(close::doClick);
        // Once the message is closed, a valid three-character value lets OK close the dialog with
        // that value.
        Gui.edt(() -> field.setText("xyz"));
        Gui.clickLater("OK");
        assertEquals("xyz", result(typed));
    }
}
