/*
 * Tests Locales: packed strings of the form "default##lang=text" resolved for a locale, change
 * listeners that hear only real changes, and the index of the current locale in the main-then-all
 * language list.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

public class LocalesTest {

    @Test
    public void packedStringFollowsLocaleAndChangeIsAnnounced() {
        String s = "Hello##it=Ciao##fr=Bonjour";
        assertEquals("Hello", Locales.string(s, Locale.ENGLISH));
        assertEquals("Ciao", Locales.string(s, Locale.ITALIAN));
        assertEquals("Bonjour", Locales.string(s, Locale.FRENCH));
        // No German part, so the leading text is returned.
        assertEquals("Hello", Locales.string(s, Locale.GERMAN));

        Locale old = Locale.getDefault();
        List<Locale> heard = new ArrayList<>();
        Locales.ChangeListener l = heard::add;
        try {
            Locales.setCurrentLocale(Locale.FRENCH);
            Locales.addLocaleChangeListener(l);
            Locales.setCurrentLocale(Locale.ITALIAN);
            Locales.setCurrentLocale(Locale.ITALIAN);
            // The second set to the same locale is not announced: only one ITALIAN is heard.
            assertEquals(List.of(Locale.ITALIAN), heard);
            assertEquals(Locale.ITALIAN, Locale.getDefault());
            assertEquals("Ciao", Locales.string(s));
            Locales.removeLocaleChangeListener(l);
            Locales.setCurrentLocale(Locale.GERMAN);
            // After removal the change to GERMAN is not heard; the finally block removes the
            // listener again and restores the default locale.
            assertEquals(1, heard.size());
        } finally {
            Locales.removeLocaleChangeListener(l);
            Locales.setCurrentLocale(old);
        }
    }

    @Test
    public void englishPartIsTheFallback() {
        // An "en=" part is used in place of the leading text when the locale has no part of its
        // own.
        assertEquals("Hi", Locales.string("Hello##en=Hi##fr=Bonjour", Locale.GERMAN));
        assertEquals("Hi", Locales.string("Hello##en=Hi##fr=Bonjour", Locale.ITALIAN));
        // The part without "=" is passed over, and the French part is still found.
        assertEquals("Bonjour", Locales.string("Hello##bad##fr=Bonjour", Locale.FRENCH));
        // With no leading text and no matching part, the packed string comes back whole.
        assertEquals("##de=Hallo", Locales.string("##de=Hallo", Locale.FRENCH));
    }

    @Test
    public void currentIndexPointsAtTheMainSectionFirst() {
        Locale old = Locale.getDefault();
        try {
            Locales.setCurrentLocale(Locale.ITALIAN);
            // Italian has index 3 and English 0 among the main languages.
            assertEquals(3, Locales.getCurrentLocalIndexInMainAndAll());
            Locales.setCurrentLocale(Locale.ENGLISH);
            assertEquals(0, Locales.getCurrentLocalIndexInMainAndAll());
            Locales.setCurrentLocale(new Locale("nl"));
            int i = Locales.getCurrentLocalIndexInMainAndAll();
            // A language outside the main list gets an index past its length.
            assertTrue(i > Locales.mainLanguageLocales.length);
            assertEquals("nl", Locales.getMainAndAllLanguageCode(i));
            assertEquals(3, Locales.getIndexInAllLanguageMainAndAll("it"));
            // The index equal to the main list's length gives no language code and throws.
            assertThrows(ArrayIndexOutOfBoundsException.class,
                    () -> Locales.getMainAndAllLanguageCode(Locales.mainLanguageLocales.length));
        } finally {
            Locales.setCurrentLocale(old);
        }
    }
}
