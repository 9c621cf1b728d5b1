/*
 * Tests a table model of mail recipients with a name column, an address column and one boolean
 * column per send group. It covers streaming through GStreamable and the checks made on saving.
 * The locale is set to English because error messages are compared word for word.
 */
package com.valmedex.util.tablemodels;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;
import com.valmedex.util.Locales;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MailSendGroupsTest {

    @BeforeAll
    public static void english() {
        Locales.setCurrentLocale(Locale.ENGLISH);
    }

    private static MailSendGroups groups() {
        // Groups are given as Group10, Group2, yet column 2 is expected to be Group2 and column 3
        // Group10. That is number order, neither list order nor plain string order.
        return new MailSendGroups(List.of("Group10", "Group2"), true);
    }

    private static String save(MailSendGroups m) throws GStreamException {
        StringWriter sw = new StringWriter();
        GStreamableUtility.writeToWriter(sw, m, "groups");
        return sw.toString();
    }

    @Test
    public void recipientsBySendGroup() throws Exception {
        MailSendGroups m = groups();
        assertEquals("Group2", m.getColumnName(2));
        assertEquals("Group10", m.getColumnName(3));
        m.addRecipient("Ann", "ann@example.com");
        // Row 0, column 2 puts Ann in Group2.
        m.setValueAt(true, 0, 2);
        assertEquals("Ann", m.getRecipientInGroup("Group2").get(0).getName());
        assertEquals(1, m.getRecipientInGroup("Group2").size());
        m.addRecipient("Bob", "bob@example.com");
        // Reads into a fresh model with the same groups. Bob, added after Ann was flagged, reads
        // back with no flag set.
        MailSendGroups read = groups();
        GStreamableUtility.readFromReader(new StringReader(save(m)), read, "groups");
        assertEquals(2, read.getRowCount());
        assertEquals(true, read.getValueAt(0, 2));
        assertEquals(false, read.getValueAt(1, 2));
        // Column 1 is the address, and saving fails with a message naming both the address and the
        // recipient.
        m.setValueAt("bad@", 0, 1);
        GStreamException e = assertThrows(GStreamException.class, () -> save(m));
        assertEquals("Invalid email address 'bad@' for Ann", e.getMessage());
    }

    @Test
    public void aCopiedRecipientIsTakenAsARow() throws Exception {
        MailSendGroups m = groups();
        // A Recipient read in as a copy under the name "recipient" becomes one row of the table.
        GStreamableUtility.readCopyOfGStreamableObjIn(m, "recipient", new MailSendGroups.Recipient("Cy", "cy@example.com"));
        assertEquals(1, m.getRowCount());
        assertEquals("cy@example.com", m.getValueAt(0, 1));
    }

    @Test
    public void aMissingAddressIsRefusedAndAReadOnlyTableIgnoresEdits() throws Exception {
        MailSendGroups m = groups();
        m.addRecipient("Bob", "");
        assertEquals("Missing email address for Bob", assertThrows(GStreamException.class, () -> save(m)).getMessage());
        // With editing off, setValueAt is ignored and the flag stays false.
        m.setEditable(false);
        m.setValueAt(true, 0, 3);
        assertEquals(false, m.getValueAt(0, 3));
    }
}
