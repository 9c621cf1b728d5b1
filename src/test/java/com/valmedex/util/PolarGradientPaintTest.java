/*
 * Tests a paint that blends red to blue by the angle around a centre point and by the distance
 * from it. The helpers set it up so that only one of the two parts acts. Each case fills a 201x201
 * image and compares pixels as six hex digits.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class PolarGradientPaintTest {

    /** Paints a 201x201 image, after the transform if one is given. */
    private static BufferedImage paint(PolarGradientPaint p, AffineTransform t) {
        BufferedImage img = new BufferedImage(201, 201, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (t != null) {
            g.transform(t);
        }
        g.setPaint(p);
        // The rectangle reaches far past the image on every side, so every pixel is painted even
        // after a transform.
        g.fillRect(-500, -500, 1000, 1000);
        g.dispose();
        return img;
    }

    /** Red at the centre (100,100), blue at (200,100): polar part only, or radial part only. */
    private static BufferedImage polar(float angle, boolean symmetrical, boolean cyclic) {
        return paint(new PolarGradientPaint(100, 100, Color.RED, 200, 100, Color.BLUE, 1f, symmetrical, cyclic,
                angle, 0f, false, 1f, 1f), null);
    }

    private static BufferedImage radial(boolean cyclic, float scaleX) {
        return paint(new PolarGradientPaint(100, 100, Color.RED, 200, 100, Color.BLUE, 0f, false, false,
                0f, 1f, cyclic, scaleX, 1f), null);
    }

    private static String rgb(BufferedImage img, int x, int y) {
        // Masks off alpha so only the colour is compared.
        return String.format("%06X", img.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    public void angleInDegreesSpansTheRampFromRedToBlue() {
        // From the centre, (190,100) lies toward the second point, (100,10) a quarter turn away
        // and (10,100) a half turn away. With a 180 degree span these are the start, middle and
        // end of the ramp.
        BufferedImage half = polar(180f, false, false);
        assertEquals("FF0000", rgb(half, 190, 100));
        assertEquals("80007E", rgb(half, 100, 10));
        assertEquals("0000FE", rgb(half, 10, 100));
        assertEquals("0000FE", rgb(polar(90f, false, false), 100, 10));
    }

    @Test
    public void symmetricalAndCyclicPolarFoldTheRamp() {
        // Symmetrical reaches blue a quarter turn either way, so the half turn at (10,100) folds
        // back to red; without it the ramp stays clamped at blue. Cyclic maps (0,0), at 135
        // degrees or 1.5 spans, to the middle of the ramp.
        BufferedImage sym = polar(90f, true, false);
        assertEquals("0000FE", rgb(sym, 100, 190));
        assertEquals("FF0000", rgb(sym, 10, 100));
        assertEquals("0000FE", rgb(polar(90f, false, false), 10, 100));
        BufferedImage cyc = polar(90f, false, true);
        assertEquals("FF0000", rgb(cyc, 10, 100));
        assertEquals("80007E", rgb(cyc, 0, 0));
    }

    @Test
    public void radialRampClampsOrFoldsAndFollowsScaleShiftAndTransform() {
        // The radius of 100 spans the ramp, so (150,100) at 50 is the middle and (0,0) at about
        // 141 clamps to blue. Cyclic folds 1.41 back to about 0.59.
        BufferedImage r = radial(false, 1f);
        assertEquals("80007E", rgb(r, 150, 100));
        assertEquals("0000FE", rgb(r, 0, 0));
        assertEquals("6A0094", rgb(radial(true, 1f), 0, 0));
        // With scaleX 2, the 50 pixels to the right count as a quarter of the ramp instead of
        // half.
        assertEquals("C0003E", rgb(radial(false, 2f), 150, 100));
        // The extra 20 shifts the ramp outward, so 50 reads as 30 of 100, 0.3 of the way.
        BufferedImage shifted = paint(new PolarGradientPaint(new Point2D.Float(100, 100), Color.RED,
                new Point2D.Float(200, 100), Color.BLUE, 0f, false, false, 0f, 1f, 20f, false, 1f, 1f), null);
        assertEquals("B3004B", rgb(shifted, 150, 100));
        // Half-size points under a 2x scale land on the same device places. (150,100) is then the
        // middle, and (0,100), at 100 pixels or 50 user units, is the ramp's end.
        BufferedImage scaled = paint(new PolarGradientPaint(50, 50, Color.RED, 100, 50, Color.BLUE, 0f, false, false,
                0f, 1f, false, 1f, 1f), AffineTransform.getScaleInstance(2, 2));
        assertEquals("80007E", rgb(scaled, 150, 100));
        assertEquals("0000FE", rgb(scaled, 0, 100));
    }
}
