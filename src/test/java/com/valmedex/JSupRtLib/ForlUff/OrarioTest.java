/*
 * Checks that Orario reads times written as h:mm, h.mm or hmm into an hhmm word, refuses
 * out-of-range or malformed text, and compares and picks times by their minutes.
 */
package com.valmedex.JSupRtLib.ForlUff;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class OrarioTest {

    @Test
    public void parsesBothFormatsAndComparesInMinutes() {
        // The word keeps hours times 100 plus minutes, so 9:05 becomes 905.
        assertEquals(905, new Orario("9:05").getWord());
        assertEquals("09:30", new Orario("930").toString());
        // 14:30 minus 9:30 is 300 minutes, and that difference is what compareTo returns.
        assertEquals(300, new Orario("1430").compareTo(new Orario("9.30")));
        assertEquals(14 * 60 + 30, new Orario(1430).toMinutes());
        assertEquals("14:30", new Orario(" 14.30 ").toString());
        // Hour 24, minute 60, three fields, five digits, letters and empty text all throw.
        for (String bad : new String[] {"24:00", "12:60", "1:2:3", "12345", "ab:cd", ""})
            assertThrows(NumberFormatException.class, () -> new Orario(bad), bad);
    }

    @Test
    public void minAndMaxTakeTheSecondWhenTheFirstIsNullOrEqual() {
        Orario a = new Orario("8:00"), b = new Orario("17:15"), b2 = new Orario(1715);
        assertSame(a, Orario.min(a, b));
        assertSame(b, Orario.max(a, b));
        assertSame(b, Orario.min(null, b));
        // With equal times both min and max return the second argument.
        assertSame(b2, Orario.min(b, b2));
        assertSame(b2, Orario.max(b, b2));
        assertTrue(b.equals(b2));
        assertTrue(new Orario("0:00").isNull());
        assertFalse(a.isNull());
    }
}
