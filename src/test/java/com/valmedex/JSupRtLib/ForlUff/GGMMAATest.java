/*
 * Checks that GGMMAA turns dd/mm/yy text into one int word and back, refuses impossible dates and
 * other layouts, and treats empty text as the zero word.
 */
package com.valmedex.JSupRtLib.ForlUff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class GGMMAATest {

    @Test
    public void packsDayMonthAndYearInOneWord() {
        GGMMAA d = new GGMMAA("05/03/24");
        assertEquals(12389, d.getWord());
        assertEquals(2024, d.getYear());
        assertEquals("05/03/24", new GGMMAA(12389).toString());
        assertEquals(3, new GGMMAA(12389).getMonth());
        // One-digit day or month fields are accepted, and 29 February is valid in the leap year
        // 2024.
        assertEquals("29/02/24", new GGMMAA(new GGMMAA("29/2/24").getWord()).toString());
    }

    @Test
    public void refusesDatesThatDoNotExistAndOtherFormats() {
        // Covers impossible days, a non-leap 29 February, day zero, month 13, a wrong separator
        // and a four-digit year.
        for (String bad : new String[] {"31/02/24", "29/02/23", "00/01/24", "1/13/24", "05-03-24", "5/3/2024"})
            assertThrows(NumberFormatException.class, () -> new GGMMAA(bad), bad);
    }

    @Test
    public void emptyTextIsTheEmptyDateAndAMissingYearIsThisYear() {
        GGMMAA empty = new GGMMAA("");
        assertEquals("", empty.toString());
        assertEquals(0, empty.getWord());
        assertEquals("00/00/00", empty.toStringNotEmpty());
        // Without a year the current calendar year is used.
        GGMMAA d = new GGMMAA("1/6");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), d.getYear());
        assertEquals(1, d.getDay());
    }
}
