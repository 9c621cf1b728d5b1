package com.valmedex.JSupRtLib.ForlUff;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conversione interi - oggetto orario */
public class Orario implements Comparable<Orario> {
    /**
     * Two digits with a leading zero, as in GGMMAA.
     */
    private static String zz(int v) { String s = "0"+v; return s.substring(s.length()-2,s.length()); }

    final int hr;
    final int min;

    private static final Pattern hhmmPattern = Pattern.compile("^([0-9][0-9]?)[:.]([0-9][0-9]?)$");
    private static final Pattern hhmm2Pattern = Pattern.compile("^([0-9]?[0-9])([0-9][0-9])$"); // = hhmm oppure hmm

    /**
     * Packed as hh*100+mm, so 1430 becomes 14:30. This constructor does not check the range.
     */
    public Orario(int word) {
        hr  = word / 100;
        min = word % 100;
    }
    public Orario(String hhmm) throws NumberFormatException {
        Matcher m = hhmmPattern.matcher(hhmm.trim());
        if (!m.matches()) {
            // A second format is tried only when "hh:mm" or "hh.mm" fails. "930" becomes 09:30 and
            // "1430" becomes 14:30.
            m = hhmm2Pattern.matcher(hhmm.trim());
        }
        if (m.matches()) {
            hr  = Integer.parseInt(m.group(1));
            min = Integer.parseInt(m.group(2));
            if (hr<0 || hr>23)
                throw new NumberFormatException("Ora non valida");
            if (min<0||min>59)
                throw new NumberFormatException("Minuti non validi");
        } else {
            throw new NumberFormatException("Formato ora non valido: utilizzare hh:mm");
        }
    }

    public String toString() {
        return zz(hr)+':'+zz(min);
    }

    /**
     * Ordered by minutes since midnight. The result is the difference in minutes, not just the
     * sign.
     */
    public int compareTo(Orario o) {
        return diffMinuti(o);
    }

    /**
     * Overloads equals(Object), it does not override it, and hashCode is unchanged. Collections
     * will not use it.
     */
    public boolean equals(Orario o) {
        return diffMinuti(o)==0;
    }

    public int getHr() {
        return hr;
    }

    public int getMin() {
        return min;
    }

    public int getWord() {
        return hr*100 + min;
    }

    public int toMinutes() {
        return hr*60 + min;
    }

    public int diffMinuti(Orario o) {
        return toMinutes() - o.toMinutes();
    }

    /** Ritorna true se l'orario indicato e' 00:00 (null logico) */
    public boolean isNull() {
        // Midnight and "no time" cannot be told apart.
        return hr==0 && min==0;
    }

    /** Ritorna il minore tra i due oggetti previsti; se il primo e' null restituisce il secondo */
    public static Orario min(Orario o1, Orario o2) {
        if (o1==null)
            return o2;
        // When the times are equal, o2 is returned. A null o2 throws.
        return o1.compareTo(o2)<0 ? o1 : o2;
    }
    /** Ritorna il maggiore tra i due oggetti previsti; se il primo e' null restituisce il secondo */
    public static Orario max(Orario o1, Orario o2) {
        if (o1==null)
            return o2;
        return o1.compareTo(o2)>0 ? o1 : o2;
    }
}
