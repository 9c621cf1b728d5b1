package com.valmedex.email;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valmedex.util.ChildJvm;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EmailToSendMainTest {

    /**
     * The demo as the README runs it: an SMTP server on loopback port 8025, the name
     * mailhost.example resolved to it (here through a hosts file of the child JVM's own, the
     * JDK's jdk.net.hosts.file), and the attachment at the relative path C:/t/prova.pdf.
     */
    @Test
    public void demoMailsItsMessageWithAttachment(@TempDir Path dir) throws Exception {
        // The name is resolved only inside the child JVM, through the hosts file passed to it
        // below.
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 mailhost.example\n");
        // On a system without drive letters, "C:/t" is a plain relative directory under dir, and
        // dir is given to ChildJvm.run.
        Files.writeString(Files.createDirectories(dir.resolve("C:/t")).resolve("prova.pdf"), "%PDF-1.4 prova");
        // The fixed port 8025 is the one the demo connects to, so the test fails if that port is
        // already taken.
        GreenMail smtp = new GreenMail(new ServerSetup(8025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            ChildJvm c = ChildJvm.run(dir, "-Djdk.net.hosts.file=" + hosts, "com.valmedex.email.EmailToSend");
            // The child's error output becomes the failure message.
            assertEquals(0, c.exitCode(), c.err());
            MimeMessage[] got = smtp.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("test da JavaAFLibs", got[0].getSubject());
            assertEquals("recipient@mailer.example", got[0].getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(got[0]);
            assertTrue(body.contains("invio da EmailToSend riuscito") && body.contains("prova.pdf"), body);
        } finally {
            smtp.stop();
        }
    }
}
