package com.valmedex.util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paint combining a polar (angular) gradient and a radial gradient between two colours; all the
 * pixel work is done by PolarGradientPaintContext.
 */
public class PolarGradientPaint implements Paint {

	private Color color1;
	private Color color2;
	private Point2D.Float p1;
	private Point2D.Float p2;

	private float angle; // angle in degrees
	private boolean cyclicRadial; // the radial gradient is supposed to be cyclic
	private boolean cyclicPolar; // the polar gradient is supposed to be cyclic
	private boolean symmetricalPolar; // the polar gradient is supposed to be symmetrical
	/**
	 * Expected range 0.0 to 1.0, though the constructors do not check it.
	 */
	private float propA; // the proportional amount the polar gradient area is as compared to the whole paint area. It can range between 0.0 and 1.0.
	private float propR; // the proportional amount the radial gradient area is as compared to the whole paint area. It can range between 0.0 and 1.0.

	/**
	 * The first constructor never sets this, so it stays 0.
	 */
	private float radiusShift;
	
	private float scaleX; // 1.0 scales the gradient at full (x) length of the paint area
	private float scaleY; // 1.0 scales the gradient at full (y) length of the paint area



	/**
	 * @param x1
	 *            x co-ordinate of point 1
	 * @param y1
	 *            y co-ordinate of point 1
	 * @param color1
	 *            color at x1, y1
	 * @param x2
	 *            x co-ordinate of point 2
	 * @param y2
	 *            y co-ordinate of point 2
	 * @param color2
	 *            color at x2, y2
	 * @param propA
	 *            the proportional amount the polar gradient area is as compared to the whole paint area. It can range between 0.0 and 1.0.
	 * @param symmetricalPolar
	 *            the polar gradient is supposed to be symmetrical
	 * @param cyclicPolar
	 *            the polar gradient is supposed to be cyclic
	 * @param angle
	 *            angle in degrees
	 * @param propR
	 *            the proportional amount the radial gradient area is as compared to the whole paint area. It can range 0.0 and 1.0.
	 * @param cyclicRadial
	 *            the radial gradient is supposed to be cyclic
	 */
	public PolarGradientPaint(float x1, float y1, Color color1, float x2, float y2,
			Color color2, float propA, boolean symmetricalPolar, boolean cyclicPolar, float angle, float propR, boolean cyclicRadial, float scaleX, float scaleY) {

		// The points are plain floats here, so only the colours can be null.
		if ((color1 == null) || (color2 == null)) {
			throw new NullPointerException("Colors and points should be non-null");
		}

		// Fresh point objects are created, so later changes to the caller's values do not affect
		// this paint.
		this.p1 = new Point2D.Float(x1, y1);
		this.p2 = new Point2D.Float(x2, y2);
		this.color1 = color1;
		this.color2 = color2;
		this.propA = propA;
		this.symmetricalPolar = symmetricalPolar;
		this.cyclicPolar = cyclicPolar;
		
		this.angle = angle;
		this.propR = propR;
		this.cyclicRadial = cyclicRadial;
		
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	/**
	 * @param pt1
	 *            coordinates of point 1
	 * @param color1
	 *            color at pt1
	 * @param pt2
	 *            coordinates of point 2
	 * @param color2
	 *            color at pt2
	 * @param propA
	 *            the proportional amount the polar gradient area is as compared to the whole paint area. It can range between 0.0 and 1.0.
	 * @param symmetricalPolar
	 *            the polar gradient is supposed to be symmetrical
	 * @param cyclicPolar
	 *            the polar gradient is supposed to be cyclic
	 * @param angle
	 *            angle in degrees
	 * @param propR
	 *            the proportional amount the radial gradient area is as compared to the whole paint area. It can range 0.0 and 1.0.
	 * @param cyclicRadial
	 *            the radial gradient is supposed to be cyclic
	 */
	public PolarGradientPaint(Point2D pt1, Color color1, Point2D pt2, Color color2, float propA,
			boolean symmetricalPolar, boolean cyclicPolar, float angle, float propR, float radiusShift, boolean cyclicRadial, float scaleX, float scaleY) {

		if ((color1 == null) || (color2 == null) || pt1 == null || pt2 == null) {
			throw new NullPointerException("Colors and points should be non-null");
		}

		// Points are narrowed to float precision when copied.
		this.p1 = new Point2D.Float((float) pt1.getX(), (float) pt1.getY());
		this.p2 = new Point2D.Float((float) pt2.getX(), (float) pt2.getY());
		
		this.color1 = color1;
		this.color2 = color2;
		
		this.propA = propA;
		this.symmetricalPolar = symmetricalPolar;
		this.cyclicPolar = cyclicPolar;
		
		this.angle = angle;
		this.propR = propR;
		this.cyclicRadial = cyclicRadial;
		
		this.radiusShift=radiusShift;
		
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public Color getColor1() {
		return this.color1;
	}

	public Color getColor2() {
		return this.color2;
	}

	/**
	 * Returns the internal point, so a caller that mutates it changes this paint.
	 */
	public Point2D.Float getP1() {
		return this.p1;
	}

	public Point2D.Float getP2() {
		return this.p2;
	}

	public float getPropA() {
		return this.propA;
	}

	public float getPropR() {
		return this.propR;
	}

	public boolean isSymmetricalPolar() {
		return this.symmetricalPolar;
	}

	public boolean isCyclicPolar() {
		return this.cyclicPolar;
	}

	public boolean isCyclicRadial() {
		return this.cyclicRadial;
	}

	public float getAngle() {
		return this.angle;
	}

	public float getScaleX() {
		return this.scaleX;
	}

	public float getScaleY() {
		return this.scaleY;
	}
	
	public float getRadiusShift() {
		return this.radiusShift;
	}


	/**
	 * Creates and returns a PolarGradientPaintContext used to generate the gradient pattern.
	 */
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// A new context is created on every call and gets the transform so it can map device
		// pixels back to user space; deviceBounds, userBounds and hints are not passed on.
		return new PolarGradientPaintContext(cm, p1, p2, xform, color1, color2, propA,
				symmetricalPolar, cyclicPolar, (float) Math.toRadians(angle), propR, radiusShift, cyclicRadial, scaleX, scaleY);
	}

	/**
	 * Returns the transparency mode of this paint.
	 */
	public int getTransparency() {
		// Combines the two constants with a bitwise OR; OPAQUE is 1 and BITMASK is 2, so this
		// returns 3, which equals Transparency.TRANSLUCENT.
		return Transparency.OPAQUE|Transparency.BITMASK;
	}
}
