/*
 * Converts a date between a packed 16-bit word and a "gg/mm/aa" string, with the year kept as an
 * offset from 2000. Either constructor fills the three final fields, and toString or getWord turns
 * them back into text or a word. The word layout is day in bits 0-4, month in bits 5-8 and year in
 * bits 9-15. A day, month and year of all zero is the empty date: a blank string parses to it and
 * toString renders it as "".
 */
package com.valmedex.JSupRtLib.ForlUff;

import com.valmedex.pub.Tools;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conversione interi - oggetto data (gg/mm/aa) */
public class GGMMAA {
    /**
     * Keeps only the last two digits, padding with a zero: 5 gives "05", 24 gives "24", 123 gives
     * "23".
     */
    private static String zz(int v) { String s = "0"+v; return s.substring(s.length()-2,s.length()); }

    final int gg    ;
    final int mm    ;
    final int aa    ;

    /**
     * Day and month take one or two digits each; the year group is optional and also takes one or
     * two digits.
     */
    private static final Pattern ggmmaaPattern = Pattern.compile("^([0-9][0-9]?)/([0-9][0-9]?)(?:/([0-9][0-9]?))?$");

    public GGMMAA(int word) {
        // Example: the word 12399 is 24<<9 (12288) + 3<<5 (96) + 15, so it decodes to 15/03/24.
        gg  =  word & 0x001F;
        mm  = (word & 0x01E0) >> 5;
        aa  = (word & 0xFE00) >> 9;
    }
    public GGMMAA(String ggmmaa) throws NumberFormatException {
        // A blank input gives the empty date instead of an exception.
        if (Tools.isEmpty(ggmmaa)) { aa = 0; mm = 0; gg = 0; return; }

        Matcher m = ggmmaaPattern.matcher(ggmmaa.trim());
        if (m.matches()) {
            gg  = Integer.parseInt(m.group(1));
            mm  = Integer.parseInt(m.group(2));
            // start(3) is -1 when the optional year group did not match.
            if (m.start(3)>=0)
                aa = Integer.parseInt(m.group(3));
            else
                aa = Calendar.getInstance().get(Calendar.YEAR)-2000; // anno corrente se non indicato

            // The calendar is lenient, so it normalises values that are out of range rather than
            // rejecting them.
            GregorianCalendar calendar =  new GregorianCalendar(2000+aa,mm-1,gg);

            // Reading the fields back catches bad dates: 31/02/24 rolls over to 2 March, so the
            // month differs and the date is rejected.
            if (calendar.get(Calendar.YEAR)-2000!=aa
            || calendar.get(Calendar.MONTH)!=mm-1
            || calendar.get(Calendar.DAY_OF_MONTH)!=gg)
                throw new NumberFormatException("Data non valida");
            return;
        }
        throw new NumberFormatException("Formato data non valido, usare gg/mm/aa (l'anno puo' essere tralasciato)");
    }

    public String toString() {
        // All-zero fields are the empty date produced by a blank string.
        if (gg==0 && mm==0 && aa==0)
            return "";
        return toStringNotEmpty();
    }

    public String toStringNotEmpty() {
        return zz(gg)+'/'+zz(mm)+'/'+zz(aa);
    }

    /** Restituisce il giorno, da 1 a 31 */
    public int getDay() {
        return gg;
    }

    /** Restituisce il mese, da 1 a 12 */
    public int getMonth() {
        return mm;
    }

    /** Restituisce l'anno, da 2000 in poi */
    public int getYear() {
        return 2000 + aa;
    }

    public int getWord() {
        // Inverse of the int constructor; fields above their bit width would spill into the
        // neighbouring fields.
        return gg | (mm << 5) | (aa << 9);
    }

}
