/*
 * Tests helpers in JSupUtility: first-letter case changes, the version numbers, arithmetic on
 * values with units, and point conversion between a graphic object's coordinates and the screen.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import com.valmedex.JSup.Graph;
import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.JSupUtility;
import com.valmedex.pub.UM;

public class JSupUtilityTest {

    @Test
    public void firstLetterCaseAndVersion() {
        assertEquals("Abc", JSupUtility.ucase1st("abc"));
        assertEquals("abc", JSupUtility.lcase1st("Abc"));
        // Only a leading letter changes; empty text stays empty and null stays null.
        assertEquals("1bc", JSupUtility.ucase1st("1bc"));
        assertEquals("Abc", JSupUtility.ucase1st("Abc"));
        assertEquals("abc", JSupUtility.lcase1st("abc"));
        assertEquals("", JSupUtility.ucase1st(""));
        assertNull(JSupUtility.lcase1st(null));
        assertEquals(5, JSupUtility.getJSupMajorVersion());
        assertEquals(5, JSupUtility.getJSupMinorVersion());
    }

    @Test
    public void arithmeticConvertsToTheFirstOperandsUnit() throws Exception {
        UM.Value km = new UM.Value(1, UM.km), m500 = new UM.Value(500, UM.m), s2 = new UM.Value(2, UM.s);
        UM.Value sum = JSupUtility.add(km, m500);
        // 1 km + 500 m is worked in km as 1 + 0.5 = 1.5, and the result keeps the first operand's
        // unit.
        assertEquals(1.5, sum.getUMValue(), 1e-12);
        assertSame(UM.km, sum.getUM());
        assertEquals(0.5, JSupUtility.sub(km, m500).getUMValue(), 1e-12);
        // The numbers combine directly: 500 / 2 = 250 and 500 * 2 = 1000.
        assertEquals(250, JSupUtility.div(m500, s2).getUMValue(), 1e-12);
        assertEquals(1000, JSupUtility.mul(m500, s2).getUMValue(), 1e-12);
        // Incompatible units give a JException whose cause is the unit library's conversion error.
        JException e = assertThrows(JException.class, () -> JSupUtility.add(new UM.Value(1, UM.m), new UM.Value(1, UM.s)));
        assertInstanceOf(UM.ConversionException.class, e.getCause());
        assertThrows(JException.class, () -> JSupUtility.sub(m500, s2));
    }

    /** A button at (30, 20) in a panel at (100, 50) of a window at (10, 5) of the application window. */
    @Test
    public void screenPointsConvertBothWays() throws Exception {
        Graph.GWindow win = new Graph.GWindow("W", new Rectangle(10, 5, 400, 300));
        Graph.GObj panel = new Graph.GObj("panel", new Rectangle(100, 50, 200, 100), win);
        Graph.GObj button = new Graph.GObj("button", new Rectangle(30, 20, 40, 20), panel);
        Point p = new Point(1, 2);
        JSupUtility.convertToScreen(p, button);
        // Going to the screen adds the offsets of button, panel and window: 1 + 30 + 100 + 10 =
        // 141 and 2 + 20 + 50 + 5 = 77. p is changed in place.
        assertEquals(new Point(141, 77), p);
        JSupUtility.convertFromScreen(p, panel);
        // Coming from the screen into the panel removes the panel's and the window's offsets: 141
        // - 100 - 10 = 31 and 77 - 50 - 5 = 22.
        assertEquals(new Point(31, 22), p);
    }
}
