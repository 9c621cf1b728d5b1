/*
 * Checks the static helpers of UtenzeForlUff that read the bits of an item's status word, and
 * those that read the manual flag and tooltip from a status tag.
 */
package com.valmedex.JSupRtLib.ForlUff;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import org.junit.jupiter.api.Test;

public class UtenzeForlUffTest {

    @Test
    public void statusWordBits() {
        assertTrue(UtenzeForlUff.isOn(2));
        // Setting the low bit makes isOn false even though bit 1 is set; 0xC7F2 has the low bit
        // clear and counts as on.
        assertFalse(UtenzeForlUff.isOn(0x12 | 1));
        assertTrue(UtenzeForlUff.isOn(0xC7F2));
        assertTrue(UtenzeForlUff.isThermalFault(0x10));
        assertTrue(UtenzeForlUff.isInverterFault(0x20));
        assertTrue(UtenzeForlUff.isSectionFault(0x40));
        assertTrue(UtenzeForlUff.isMovementFault(0x100));
        assertTrue(UtenzeForlUff.isOverloadFault(0x200));
        assertTrue(UtenzeForlUff.isPositionFault(0x400));
        // 0x3FF does not reach bit 0x400, so it shows no position fault.
        assertFalse(UtenzeForlUff.isPositionFault(0x3FF));
        // The force status is the word shifted right by 14 without sign: 0xC000 gives 3, 0x7FFF
        // gives 1, and -1 gives the 18 remaining set bits, 0x3FFFF.
        assertEquals(3, UtenzeForlUff.getItemForceStatus(0xC000));
        assertEquals(1, UtenzeForlUff.getItemForceStatus(0x7FFF));
        assertEquals(0x3FFFF, UtenzeForlUff.getItemForceStatus(-1));
    }

    @Test
    public void manualFlagAndTipAreReadFromTheStatusTag() throws Exception {
        Tag status = new Tag("P1_ST", TagTypes.INT);
        status.setDescription("Pompa uno");
        // The tag's description is used until a trendDesc property is set, which then takes
        // precedence.
        assertEquals("Pompa uno", UtenzeForlUff.getItemTip(status));
        status.getProperties().setProperty("trendDesc", "Pump 1");
        assertEquals("Pump 1", UtenzeForlUff.getItemTip(status));
        assertFalse(UtenzeForlUff.isManual(status));
        // Writing 0x82 with good quality makes the item read as manual.
        status.write(0x82, Q.GOOD);
        assertTrue(UtenzeForlUff.isManual(status));
        // a tag that cannot be read counts as automatic
        assertFalse(UtenzeForlUff.isManual(new Tag("S", TagTypes.STRUCT)));
    }
}
