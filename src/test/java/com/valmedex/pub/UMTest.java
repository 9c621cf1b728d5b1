/*
 * Tests unit handling in UM: parsing "number unit" text and looking units up by name or symbol. It
 * converts between linear, offset and logarithmic units and builds derived units from products,
 * quotients and powers. Arithmetic stays within one dimension, and mismatched dimensions raise
 * ConversionException.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UMTest {

    private static UM.Value tenKm;
    private static UM kilometer;

    /** Looked up and parsed before any UM constant is read: the symbols must register on their own. */
    @BeforeAll
    static void parseBeforeAnyConstant() throws Exception {
        kilometer = UM.Base.forNameNoE("kilometer");
        tenKm = new UM.Value("10 km");
    }

    /**
     * Converts v to um and returns the bare number in that unit.
     */
    private static double in(UM.Value v, UM um) throws Exception {
        return v.convertTo(um).getUMValue();
    }

    @Test
    public void convertsParsesAndDerivesUnits() throws Exception {
        assertSame(UM.km, kilometer);
        assertEquals(10000, in(tenKm, UM.m), 1e-9);
        // An offset scale: 100 × 9/5 + 32 = 212.
        assertEquals(212, in(new UM.Value(100, UM.degreeCelsius), UM.degreeFahrenheit), 1e-9);
        assertEquals(7200, in(new UM.Value("2 h"), UM.s), 1e-9);
        // 10^(30/10) = 1000 mW.
        assertEquals(1000, in(new UM.Value(30, UM.dBm), UM.mW), 1e-9);
        // Everything after the slash is read as one denominator, kg·m/(s·s), which converts to
        // newtons.
        assertEquals(3, in(new UM.Value("3 kg*m/s*s"), UM.N), 1e-9);
        UM.Value speed = new UM.Value("100 km").div(new UM.Value("2 h"));
        assertEquals(50, speed.getUMValue(), 1e-9);
        // 50 km/h × 1000 / 3600 ≈ 13.889 m/s; the m/s unit is built on demand from its symbol.
        assertEquals(13.888888888, in(speed, UM.Base.forSymbolOrMakeDerived("m/s")), 1e-8);
        assertThrows(UM.ConversionException.class, () -> new UM.Value("1 m").convertTo(UM.s));
    }

    @Test
    public void prefixedUnitsHaveTheirSymbolsAndFactors() throws Exception {
        assertSame(UM.mcA, UM.Base.forSymbolNoE("\u03bcA"));
        assertEquals(1e-12, in(new UM.Value(1, UM.pW), UM.W), 1e-24);
        assertEquals(1e-12, in(new UM.Value(1, UM.pPa), UM.Pa), 1e-24);
        // dB is referred to 1 pW/m²
        assertEquals(120, in(new UM.Value("1 W/m\u00b2"), UM.dB), 1e-9);
        // 30 dBm is 1 W, which is 0 dBW.
        assertEquals(0, in(new UM.Value(30, UM.dBm), UM.dBW), 1e-9);
        assertSame(UM.UMClass.distance, UM.UMClass.forName("distance"));
    }

    @Test
    public void productsAndQuotientsAreNamedBySymbols() throws Exception {
        // A product keeps both symbols rather than folding km and m together.
        assertEquals("6 km*m", new UM.Value("2 km").mul(new UM.Value("3 m")).toString());
        UM.Value speed = new UM.Value("100 km").div(new UM.Value("2 h"));
        assertEquals("50 km/h", speed.toString());
        // The printed form parses back to an equal value.
        assertEquals(0, speed.compareTo(new UM.Value(speed.toString())));
        // A logarithmic unit cannot join a product, and the message names multiplication.
        UM.UMException e = assertThrows(UM.UMException.class, () -> ((UM.LinearUM) UM.W).multiplyBy(UM.dB));
        assertTrue(e.getMessage().contains("multiplied"), e.getMessage());
        // 6 km² is 6 × 10^6 m².
        assertEquals(6e6, in(new UM.Value("2 km").mul(new UM.Value("3 km")), UM.m2), 1e-6);
        assertEquals(8, in(UM.ValueInterface.Oper.pow(new UM.Value("2 m"), 3), UM.m3), 1e-9);
    }

    @Test
    public void addsAndComparesWithinADimension() throws Exception {
        UM.Value sum = new UM.Value("1 km").add(new UM.Value("500 m"));
        // The sum keeps the left operand's unit: 1 km + 0.5 km = 1.5 km.
        assertSame(UM.km, sum.getUM());
        assertEquals(1.5, sum.getUMValue(), 1e-12);
        assertEquals(0.5, new UM.Value("1 km").sub(new UM.Value("500 m")).getUMValue(), 1e-12);
        assertTrue(UM.ValueInterface.Oper.greatThan(new UM.Value("1 km"), new UM.Value("999 m")));
        // equals compares quantities across different units.
        assertEquals(new UM.Value("1 km"), new UM.Value("1000 m"));
        assertEquals(0, in(new UM.Value(32, UM.degreeFahrenheit), UM.degreeCelsius), 1e-9);
        assertThrows(UM.ConversionException.class, () -> new UM.Value("1 m").add(new UM.Value("1 s")));
    }

    @Test
    public void parsesLocalNumbersAndRejectsBadInput() throws Exception {
        // Italian format: a dot groups thousands and a comma marks decimals.
        UM.Value v = new UM.Value("1.234,5 km", Locale.ITALY);
        assertEquals(1234.5, v.getUMValue(), 1e-12);
        assertSame(UM.km, v.getUM());
        assertEquals(2.5, new UM.Value("2.5").getUMValue());
        // A number with no unit is pure.
        assertTrue(new UM.Value("2.5").isPure());
        assertThrows(NumberFormatException.class, () -> new UM.Value("km"));
        assertThrows(NumberFormatException.class, () -> new UM.Value(" "));
        // Numeric text with an unknown unit fails with UMException, while text with no number
        // fails with NumberFormatException.
        assertThrows(UM.UMException.class, () -> new UM.Value("3 furlong"));
        assertThrows(UM.UMException.class, () -> UM.Base.forName("furlong"));
        assertSame(UM.km, UM.Base.forNameOrSymbol("kilometer"));
        assertSame(UM.km, UM.Base.forNameOrSymbol("km"));
    }

    @Test
    public void terabytesPressureDecibelsAndHashing() throws Exception {
        // Storage prefixes step by 1024, so 1 TB is 1024 × 1024 MB.
        assertEquals(1024 * 1024, in(new UM.Value(1, UM.TB), UM.MB), 1e-6);
        assertEquals(0, in(new UM.Value("20 \u03bcPa"), UM.dBp), 1e-9);
        // 20·log10(1 / 20e-6) ≈ 93.98, within 0.03 of 94.
        assertEquals(94, in(new UM.Value("1 Pa"), UM.dBp), 0.03);
        // Equal values in different units also hash alike.
        assertTrue(new HashSet<>(List.of(new UM.Value("1 km"))).contains(new UM.Value("1000 m")));
    }
}
