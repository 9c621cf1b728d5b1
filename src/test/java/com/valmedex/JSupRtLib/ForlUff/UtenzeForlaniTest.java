/*
 * Checks how UtenzeForlani moves an item's weekly timetable between the PLC tags and the edit tags
 * under the shared critical section "UtOrariSett". Viewing writes the item number, raises the
 * item's RT flag, copies the timetable into the edit array with its qualities and opens the
 * window; saving copies the edit array back and raises WT. The tests answer in place of the PLC by
 * setting the RE or WE element before the call, and each one checks that the section is free again
 * afterwards.
 */
package com.valmedex.JSupRtLib.ForlUff;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.CriticalSection;
import com.valmedex.JSupPublic.JSupInterface.JSupUtility;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import java.awt.Rectangle;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test plays the host and the PLC: it registers the eight tags and the window, and sets the PLC's result tags. */
public class UtenzeForlaniTest {

    /**
     * Index of the item being edited; the view writes it, and it is left untouched when the lock
     * cannot be taken.
     */
    static final Tag nr = new Tag("NrUtenzaDaEditare", TagTypes.INT);
    static final Tag rt = new Tag("UtOrariSett_RT", TagTypes.BOOL, 4), re = new Tag("UtOrariSett_RE", TagTypes.BOOL, 4);
    static final Tag wt = new Tag("UtOrariSett_WT", TagTypes.BOOL, 4), we = new Tag("UtOrariSett_WE", TagTypes.BOOL, 4);
    static final Tag sett = new Tag("UtOrariSett", TagTypes.INT, 3), edit = new Tag("UtOrariSettEdit", TagTypes.INT, 3);
    /**
     * Its properties map an item index to a name, so index 2 is named Pump.
     */
    static final Tag nomi = new Tag("NomiUtenze", TagTypes.INT);
    static final Graph.GWindow win = new Graph.GWindow("OrariSettimanali", new Rectangle(0, 0, 300, 200));

    @BeforeAll
    static void host() {
        nomi.getProperties().setProperty("2", "Pump");
        for (Tag t : new Tag[] {nr, rt, re, wt, we, sett, edit, nomi})
            Domain.shared.addTag(t);
        Domain.shared.addWindow(win);
    }

    /**
     * Taking the section within 1000 ms and releasing it shows that the method under test released
     * it.
     */
    static void assertUnlocked() throws Exception {
        JSupUtility.lockSharedCriticalSection("UtOrariSett", 1000, 0).release();
    }

    @Test
    public void viewCopiesWhatThePlcReadAndShowsTheWindow() throws Exception {
        assertEquals("3) Pump", UtenzeForlani.getNrENomeUtenza(2));
        // Without a name property the label uses the number again after "#", here index 1 shown as
        // 2.
        assertEquals("2) #2", UtenzeForlani.getNrENomeUtenza(1));
        for (int i = 0; i < 3; i++)
            sett.arrayElement(i).write(800 + i, i == 1 ? Q.TIMEOUT : Q.GOOD);
        // Set beforehand so the PLC's answer is already there when the method looks for it.
        re.arrayElement(2).write(true); // the PLC has read item 2's timetable
        UtenzeForlani.viewOrariSettimanali(2);
        assertEquals(2, nr.intValue());
        assertTrue(rt.arrayElement(2).booleanValue());
        for (int i = 0; i < 3; i++)
            assertEquals(800 + i, edit.arrayElement(i).intValue());
        assertEquals(Q.TIMEOUT, edit.arrayElement(1).getValueQuality());
        assertTrue(win.isVisible());
        // The title shows the item as index plus one together with its name.
        assertEquals("Impostazione orari settimanali utenza nr. 3: Pump", win.getTitle());
        assertNull(win.getReference());
        assertEquals(SwingConstants.CENTER, win.getHAlignment());
        assertUnlocked();
    }

    @Test
    public void saveWritesTheEditedTimetableAndTriggersThePlc() throws Exception {
        for (int i = 0; i < 3; i++)
            edit.arrayElement(i).write(1200 + i, Q.GOOD);
        // Set beforehand so the write confirmation is already there when the method looks for it.
        we.arrayElement(3).write(true); // the PLC confirms the write of item 3
        UtenzeForlani.saveOrariSettimanali(3);
        assertTrue(wt.arrayElement(3).booleanValue());
        for (int i = 0; i < 3; i++)
            assertEquals(1200 + i, sett.arrayElement(i).intValue());
        assertUnlocked();
    }

    @Test
    public void aBusyLockLeavesThePlcAlone() throws Exception {
        nr.write(9, Q.GOOD);
        // The test holds the section for up to a minute, so the method cannot take it.
        CriticalSection held = JSupUtility.lockSharedCriticalSection("UtOrariSett", 60000, 0);
        try {
            UtenzeForlani.viewOrariSettimanali(0);
        } finally {
            held.release();
        }
        // Neither the RT flag nor the item number is written when the lock is busy.
        assertFalse(rt.arrayElement(0).booleanValue());
        assertEquals(9, nr.intValue());
    }
}
