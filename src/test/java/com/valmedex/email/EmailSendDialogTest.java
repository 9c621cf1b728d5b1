/*
 * Drives the e-mail send dialog through real Swing components. show() runs the dialog on a pool
 * thread, and the test finds fields by component name, edits them on the event thread and answers
 * the message boxes. The future completes with the dialog's result: true after a confirmed Send
 * and false after a confirmed Cancel.
 */
package com.valmedex.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.swing.Gui;

public class EmailSendDialogTest {

    @TempDir
    Path dir;

    @BeforeAll
    public static void english() {
        // The message-box texts that answer() matches are English, so the default locale is set to
        // English before any dialog is built.
        Locale.setDefault(Locale.ENGLISH);
    }

    private EmailToSend email() throws Exception {
        // The server address and the zero expiry are never used, because no test sends the e-mail.
        EmailToSend email = new EmailToSend("127.0.0.1:1", "me@a.example", "you@b.example", null, null,
                "Hello", "Body", false, null, 0);
        email.attachFile(Files.writeString(dir.resolve("a.txt"), "attached").toFile());
        return email;
    }

    /** Shows the dialog as a caller does, off the event dispatch thread. */
    private static CompletableFuture<Boolean> show(EmailToSend email) {
        // buildShowAndOkPressed blocks until the dialog closes, which is why it runs in
        // supplyAsync. The future completing means the dialog is gone.
        return CompletableFuture.supplyAsync(() -> new EmailSendDialog(null, "Send e-mail", email).buildShowAndOkPressed());
    }

    private static JTextComponent field(String name) throws Exception {
        return Gui.showing(JTextComponent.class, f -> name.equals(f.getName()));
    }

    /** Answers the message box that shows this text by clicking button. */
    private static void answer(String text, String button) throws Exception {
        Gui.showing(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
        Gui.clickLater(button);
    }

    @Test
    public void showsTheEmailAndTakesTheEditedRecipients() throws Exception {
        EmailToSend email = email();
        CompletableFuture<Boolean> ok = show(email);

        JTextComponent from = field("from");
        assertEquals("me@a.example", Gui.call(from::getText));
        assertFalse(from.isEditable());
        assertEquals("Hello", Gui.call(field("subject")::getText));
        assertEquals("Body", Gui.call(field("body")::getText));
        JList<?> attachments = Gui.showing(JList.class, l -> "attachmentList".equals(l.getName()));
        assertTrue(Gui.call(() -> attachments.getModel().getElementAt(0).toString()).startsWith("a.txt"));
        JTextComponent to = field("to");
        assertEquals("you@b.example", Gui.call(to::getText));

        // The spaces around and between the addresses are expected to be trimmed, giving a
        // comma-joined list with no spaces.
        Gui.edt(() -> to.setText(" new@b.example ,  other@c.example "));
        Gui.clickLater("Send");
        // Answering Yes to the confirmation closes the dialog with true. The edited recipients are
        // written back into the e-mail, but the dialog does not send it.
        answer("really want to send", "Yes");

        assertTrue(ok.get(5, TimeUnit.SECONDS));
        assertEquals("new@b.example,other@c.example", email.getTo());
        assertFalse(email.isSent());
    }

    @Test
    public void badAddressAndNoKeepItOpenAndCancelAsksFirst() throws Exception {
        CompletableFuture<Boolean> ok = show(email());
        JTextComponent cc = field("cc");

        Gui.edt(() -> cc.setText("bad@"));
        Gui.clickLater("Send");
        // An invalid cc shows an error box and the dialog stays open. After cc is cleared,
        // answering No to the confirmation shows "E-mail not sent" and the future is still not
        // done.
        answer("Invalid email address: bad@", "OK");

        Gui.edt(() -> cc.setText(""));
        Gui.clickLater("Send");
        answer("really want to send", "No");
        answer("E-mail not sent", "OK");
        assertFalse(ok.isDone());

        Gui.clickLater("Cancel");
        // Cancel asks whether to abort, and Yes closes the dialog with false.
        answer("abort", "Yes");
        assertFalse(ok.get(5, TimeUnit.SECONDS));
    }
}
