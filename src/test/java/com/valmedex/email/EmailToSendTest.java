/*
 * Tests EmailToSend against a GreenMail SMTP server on loopback, covering the parts, headers and
 * copies of the message, address validation, and what happens when a send fails. Failure cases
 * point at a port from freePort() where nothing listens. The Retrying subclass keeps failed
 * e-mails in the temp dir and counts emailSendDelayed calls, so the tests can check saving, the
 * retry delay, giving up and reloading from the file. stopSmtp stops any server after each test.
 */
package com.valmedex.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.MessagingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.util.GStreamable.GStreamable;
import com.icegreen.greenmail.util.GreenMail;
import com.valmedex.util.GStreamable.GStreamable;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class EmailToSendTest {

    @TempDir
    Path dir;

    /**
     * Stays null in tests that never call startSmtp, which is why stopSmtp checks it.
     */
    private GreenMail smtp;

    @AfterEach
    public void stopSmtp() {
        if (smtp != null) smtp.stop();
    }

    /** A real SMTP server on loopback, on the given port (0: any free one); returns "host:port". */
    private String startSmtp(int port) {
        ServerSetup setup = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        // With port 0, dynamicPort lets the server pick a port. The returned address reads the
        // real port back from getSmtp().
        smtp = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
        smtp.start();
        return "127.0.0.1:" + smtp.getSmtp().getPort();
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, so nothing listens on the port and connections there
        // fail until startSmtp(port) binds it, as the reload test does.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private File textFile(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    private static Properties headers(String name, String value) {
        Properties p = new Properties();
        p.setProperty(name, value);
        return p;
    }

    /** A caller's subclass that keeps failed e-mails in dir for a later retry. */
    private class Retrying extends EmailToSend {
        int delayedCalls;

        Retrying(String smtpServer, boolean isHtml, Properties headers, long expireAfter) {
            super(smtpServer, "me@a.example", "you@b.example", null, null, "Retry", "<b>again</b>", isHtml, headers, expireAfter);
            // With maxSendTryCount set to 1, the tests below expect the first failed send to be
            // saved and delayed, and the second to give up.
            maxSendTryCount = 1;
        }
        @Override protected File getStorageDir() { return dir.toFile(); }
        @Override protected String getEmailFileExt() { return ".email"; }
        @Override protected void emailSendDelayed() { delayedCalls++; }
    }

    /** The e-mail files in dir, named as saved (the writer may add "_zip"). */
    private File[] stored() {
        // Names are matched with contains rather than endsWith because the writer may append to
        // the name.
        return dir.toFile().listFiles((d, n) -> n.contains(".email"));
    }

    @Test
    public void sendsTextWithAttachmentCopiesAndHeaders() throws Exception {
        String server = startSmtp(0);
        EmailToSend email = new EmailToSend(server, "me@a.example", "you@b.example", "cc@b.example", "bcc@b.example",
                "Hello", "Body text", false, headers("X-Custom", "v1"), System.currentTimeMillis() + 60000);
        email.attachFile(textFile("a.txt", "attached"));

        assertTrue(email.send());
        assertTrue(email.isSent());
        // one copy for each of To, CC and BCC
        assertEquals(3, smtp.getReceivedMessages().length);
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("Hello", m.getSubject());
        assertEquals("JavaAFLibs", m.getHeader("X-Mailer", null));
        assertEquals("v1", m.getHeader("X-Custom", null));
        assertEquals(email.getMessageId(), m.getMessageID());
        assertEquals("cc@b.example", m.getHeader("Cc", null));
        // Bcc recipients get a copy but no Bcc header. On a first successful try there is no
        // X-SendTryFailed header either.
        assertNull(m.getHeader("Bcc"));
        assertNull(m.getHeader("X-SendTryFailed"));
        // The text body and the attachment arrive as two parts of a multipart message.
        MimeMultipart mp = (MimeMultipart) m.getContent();
        assertEquals(2, mp.getCount());
        assertEquals("Body text", mp.getBodyPart(0).getContent());
        assertEquals("a.txt", mp.getBodyPart(1).getFileName());
        assertEquals("attached", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
    }

    @Test
    public void htmlWithoutAttachmentsIsOneHtmlPart() throws Exception {
        String server = startSmtp(0);
        EmailToSend email = new EmailToSend(server, "me@a.example", "you@b.example", null, null,
                "Page", "<p>hi</p>", true, null, System.currentTimeMillis() + 60000);
        email.setMailerName("Tester");

        assertTrue(email.send());
        assertEquals(1, smtp.getReceivedMessages().length);
        MimeMessage m = smtp.getReceivedMessages()[0];
        // HTML with no attachments is sent as a single text/html body rather than a multipart.
        // setMailerName replaces the default X-Mailer value.
        assertTrue(m.getContentType().startsWith("text/html"), m.getContentType());
        assertEquals("<p>hi</p>", m.getContent());
        assertEquals("Tester", m.getHeader("X-Mailer", null));
        assertNull(m.getHeader("Cc"));
    }

    @Test
    public void addressValidationTakesOneWholeAddress() {
        assertTrue(EmailToSend.isEmailValid("a.b@c.it"));
        assertTrue(EmailToSend.isEmailValid("first+tag@mail.example.com"));
        // A domain without a dot is rejected, and so is a comma-separated list of two addresses.
        assertFalse(EmailToSend.isEmailValid("a@b"));
        assertFalse(EmailToSend.isEmailValid("a@b.it, c@d.it"));
    }

    @Test
    public void firstFailureWithoutRetriesThrowsAndExpires() throws Exception {
        // A plain EmailToSend with expiry 0 throws on its first failure. It ends expired, not
        // sent, not to be listened, with one try counted.
        EmailToSend email = new EmailToSend("127.0.0.1:" + freePort(), "me@a.example", "you@b.example", null, null,
                "Hello", "x", false, null, 0);

        assertThrows(MessagingException.class, email::send);
        assertTrue(email.isExpired());
        assertFalse(email.isSent());
        assertFalse(email.isToBeListened());
        assertEquals(1, email.getSendTryCount());
    }

    @Test
    public void failedTryIsSavedAndDelayedThenGivenUpPastMaxTries() throws Exception {
        long now = System.currentTimeMillis();
        // The one-hour expiry is far past the two-minute retry, so the retry time is not cut down
        // to the expiry.
        Retrying email = new Retrying("127.0.0.1:" + freePort(), false, null, now + 3600000);

        // A failure in the subclass returns false instead of throwing, saves one file and calls
        // emailSendDelayed once.
        assertFalse(email.send());
        assertEquals(1, email.delayedCalls);
        assertEquals(1, stored().length);
        assertFalse(email.isExpired());
        // first retry after 2^1 minutes
        assertEquals(120000, email.getDelayedUntil() - now, 5000);

        // the second failure is past maxSendTryCount 1: false, not an exception, and the file goes
        assertFalse(email.send());
        assertTrue(email.isExpired());
        assertEquals(1, email.delayedCalls);
        assertEquals(0, stored().length);
    }

    @Test
    public void savedEmailReadsBackAndIsSentWhenTheServerIsBack() throws Exception {
        int port = freePort();
        // A 30-second expiry is shorter than the two-minute delay, so the delay is expected to end
        // exactly at the expiry.
        long expire = System.currentTimeMillis() + 30000;
        Retrying email = new Retrying("127.0.0.1:" + port, true, headers("X-Custom", "v2"), expire);
        email.attachFile(textFile("a.txt", "attached"));

        assertFalse(email.send());
        // the retry is never set past the expiry
        assertEquals(expire, email.getDelayedUntil());
        // Strips the extensions the writer added to the stored file's name, giving the file the
        // EmailToSend(File) constructor reads.
        File file = GStreamable.GStreamableUtility.removeCompressedAndBackExtensions(stored()[0]);

        EmailToSend again = new EmailToSend(file);
        assertEquals("Retry", again.getSubject());
        assertTrue(again.isHtml());
        assertEquals("v2", again.getCustomHeaders().getProperty("X-Custom"));
        // The try count and the expiry are expected to survive the reload along with the subject,
        // HTML flag and custom headers.
        assertEquals(1, again.getSendTryCount());
        assertEquals(expire, again.getExpireAfter());

        startSmtp(port);
        assertTrue(again.send());
        // A successful send of the reloaded e-mail is expected to delete its stored file.
        assertEquals(0, stored().length);
        assertEquals(1, smtp.getReceivedMessages().length);
        MimeMessage m = smtp.getReceivedMessages()[0];
        // The header carries the one failed try made before the save, so the count crossed the
        // write and read.
        assertEquals("1", m.getHeader("X-SendTryFailed", null));
        assertEquals("v2", m.getHeader("X-Custom", null));
        MimeMultipart mp = (MimeMultipart) m.getContent();
        assertTrue(mp.getBodyPart(0).getContentType().startsWith("text/html"));
        assertEquals("<b>again</b>", mp.getBodyPart(0).getContent());
        assertEquals("a.txt", mp.getBodyPart(1).getFileName());
    }
}
