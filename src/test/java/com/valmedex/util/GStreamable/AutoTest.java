/*
 * Saves GStreamable.Auto objects and reads them back, where the fields to save are found by
 * reflection rather than written by hand. ObjSaver and cloneAutoObj give back a new object, and
 * ObjWriter shows the text form. A class whose package has no PackageObjAccessProvider is refused.
 */
package com.valmedex.util.GStreamable;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.auto.Cfg;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class AutoTest {

    /** An Auto class in a package without a PackageObjAccessProvider. */
    static class NoProvider implements GStreamable.Auto {
        int n = 1;
    }

    @Test
    public void autoObjectSavedAndReadBack() {
        Cfg c = new Cfg();
        c.port = 8080;
        c.host = "h";
        c.ratio = 0.123456789;
        Cfg copy = new GStreamable.ObjSaver<Cfg>(c).get();
        assertNotSame(c, copy);
        assertEquals(8080, copy.port);
        assertEquals("h", copy.host);
        // 0.123456789 comes back as 0.12346: the double is kept to five decimals.
        assertEquals(0.12346, copy.ratio);
    }

    @Test
    public void enumByteArrayAndNestedAutoFieldsReadBack() {
        Cfg c = new Cfg();
        c.mode = Cfg.Mode.OFF;
        c.key = new byte[] {5, -6};
        c.inner = new Cfg.Sparse();
        c.inner.n = 7;
        c.cache = 9;
        Cfg copy = (Cfg) GStreamable.GStreamableUtility.cloneAutoObj(c);
        assertEquals(Cfg.Mode.OFF, copy.mode);
        assertArrayEquals(c.key, copy.key);
        assertEquals(7, copy.inner.n);
        // cache is transient, so the copy keeps the default 0 instead of 9.
        assertEquals(0, copy.cache);
    }

    @Test
    public void skipLeavesOutZerosAndFalseAndOnlyFieldsAreWritten() throws Exception {
        StringWriter sw = new StringWriter();
        ObjWriter w = ObjWriter.createInstance(sw);
        Cfg.Sparse s = new Cfg.Sparse();
        s.text = "t";
        w.write("s", s);
        // The flag false leaves out the class line that "s" gets as $AUTO$_s=…Cfg$Sparse.
        w.write("c", new Cfg(), false);
        w.close();
        // Sparse, being Skip, drops n=0 and on=false and keeps only text. The new Cfg writes port
        // and ratio, leaves its null fields out, and never writes transient cache, static shared
        // or final fixed.
        assertEquals("$AUTO$_s=com.valmedex.util.GStreamable.auto.Cfg$Sparse{\n  text=t\n}\n"
                + "c={\n  port=0\n  ratio=0\n}\n", sw.toString());
    }

    @Test
    public void packageWithoutProviderIsRefused() {
        ObjWriter w = ObjWriter.createInstance(new StringWriter());
        // NoProvider sits in this test's package, where no provider class is present.
        GStreamException e = assertThrows(GStreamException.class, () -> w.write("x", new NoProvider()));
        assertTrue(e.getMessage().endsWith("PackageObjAccessProvider class is provided in package com.valmedex.util.GStreamable"),
                e.getMessage());
    }
}
