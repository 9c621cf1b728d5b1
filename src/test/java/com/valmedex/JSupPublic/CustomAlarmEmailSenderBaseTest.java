/*
 * Tests an alarm email sender that collects events and mails the accepted ones as a single
 * message, using a GreenMail SMTP server on the loopback address. Each test picks a free port
 * first, so the server can be started late, as the failed-send test does. Events come from dynamic
 * proxies whose text is "id TYPE", which is exactly what each mail line is compared to.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valmedex.JSupPublic.JSupInterface.AlarmEvent;
import com.valmedex.JSupPublic.JSupInterface.AlarmEvent.EventType;

public class CustomAlarmEmailSenderBaseTest {

    private GreenMail smtp;
    private int port;

    @BeforeEach
    public void pickPort() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed at once so
        // GreenMail can bind the same port later.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    @AfterEach
    public void stopSmtp() {
        if (smtp != null) smtp.stop();
    }

    private void startSmtp() {
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    /** Sends the ACTIVE events to the loopback server on port, one line "id TYPE" each. */
    private class Sender extends JSupInterface.CustomAlarmEmailSenderBase {
        /**
         * Sends between 100 and 200 ms after events arrive; empty prefix and suffix leave only the
         * event lines in the body, and two recipients yield two received messages.
         */
        Sender(boolean removeReturnedToNormal, boolean removeAcknowledged) {
            super("mailTest", "mail test: ");
            this.removeReturnedToNormal = removeReturnedToNormal;
            this.removeAcknowledged = removeAcknowledged;
            setMinMsToSend(100);
            setMaxMsToSend(200);
            setEmailSubject("Alarms");
            setEmailPrefix("");
            setEmailSuffix("");
            addEmailRecipients("ops@plant.example");
            addEmailRecipients("boss@plant.example");
            startListeningAlarms();
        }
        /**
         * The server is given as host and port in one string.
         */
        @Override protected String getSMTPServer() { return "127.0.0.1:" + port; }
        /**
         * Only ACTIVE events are mailed; the other types still matter for the remove flags.
         */
        @Override protected boolean isEventToSend(AlarmEvent e) { return e.getEventType() == EventType.ACTIVE; }
    }

    /** An alarm event as the host delivers it. */
    private static AlarmEvent event(String alarmId, EventType type) {
        // Only the three methods below are answered; any other call throws, so the test fails if
        // the sender needs more of the event.
        return (AlarmEvent) Proxy.newProxyInstance(AlarmEvent.class.getClassLoader(), new Class<?>[] {AlarmEvent.class},
                (proxy, m, args) -> switch (m.getName()) {
                    case "getAlarmUniqueId" -> alarmId;
                    case "getEventType" -> type;
                    case "format", "toString" -> alarmId + " " + type;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    /** The lines of the one mail received, after waiting for it. */
    private List<String> oneMailLines() throws Exception {
        // Waits up to 50 × 100 ms for the first message, then 400 ms more so the second copy, or
        // an unexpected extra mail, is counted too.
        for (int i = 0; i < 50 && smtp.getReceivedMessages().length == 0; i++) Thread.sleep(100);
        Thread.sleep(400);
        // one copy for each recipient
        assertEquals(2, smtp.getReceivedMessages().length);
        assertEquals("Alarms", smtp.getReceivedMessages()[0].getSubject());
        // Trimming drops the final line break and \R splits on any line break style.
        return Arrays.asList(smtp.getReceivedMessages()[0].getContent().toString().trim().split("\\R"));
    }

    @Test
    public void acceptedEventsGoInOneMail() throws Exception {
        startSmtp();
        Sender sender = new Sender(false, false);
        sender.alarmEventOccurred(event("A1", EventType.ACTIVE));
        // With removeAcknowledged false, this acknowledge neither removes A1 nor is mailed itself.
        sender.alarmEventOccurred(event("A1", EventType.ACKNOWLEDGE));
        sender.alarmEventOccurred(event("A2", EventType.ACTIVE));

        assertEquals(List.of("A1 ACTIVE", "A2 ACTIVE"), oneMailLines());
        assertEquals("ops@plant.example, boss@plant.example", smtp.getReceivedMessages()[0].getHeader("To", null));
    }

    @Test
    public void returnToNormalAndAcknowledgeDropQueuedEvents() throws Exception {
        startSmtp();
        Sender sender = new Sender(true, true);
        sender.alarmEventOccurred(event("A1", EventType.ACTIVE));
        sender.alarmEventOccurred(event("A1", EventType.NORMAL));
        // NORMAL removed the queued A1, so nothing is sent even after 500 ms, past the 200 ms
        // maximum.
        Thread.sleep(500);
        assertEquals(0, smtp.getReceivedMessages().length);

        sender.alarmEventOccurred(event("A2", EventType.ACTIVE));
        sender.alarmEventOccurred(event("A3", EventType.ACTIVE));
        // Acknowledging A2 drops it from the queue, leaving only A3.
        sender.alarmEventOccurred(event("A2", EventType.ACKNOWLEDGE));
        assertEquals(List.of("A3 ACTIVE"), oneMailLines());
    }

    @Test
    public void failedSendKeepsTheEventsForTheNextTry() throws Exception {
        Sender sender = new Sender(false, false);
        sender.alarmEventOccurred(event("A1", EventType.ACTIVE));
        // the first tries find no server
        Thread.sleep(300);
        sender.alarmEventOccurred(event("A2", EventType.ACTIVE));
        startSmtp();

        assertEquals(List.of("A1 ACTIVE", "A2 ACTIVE"), oneMailLines());
    }
}
