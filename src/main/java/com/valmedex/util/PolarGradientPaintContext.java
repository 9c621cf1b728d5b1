/*
 * Paints a two-color gradient in which each pixel's mix adds an angular term and a radial term.
 * The angular term is measured around a start point, from the direction of an end point. The
 * radial term is the distance from that start point. The constructor precomputes the inverted
 * transform, the angle limits and a color table. getRaster then fills a reused integer raster
 * through fillRaster, which tries the native routine and switches for good to the Java per-pixel
 * path getPixel after its first failure. Rasters are recycled through one static weak-referenced
 * cache slot, and dispose hands the current raster back.
 */
package com.valmedex.util;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.lang.ref.WeakReference;
import java.util.logging.Level;

import sun.awt.image.IntegerComponentRaster;

public class PolarGradientPaintContext implements PaintContext { 
	/**
	 * Opaque packed model with red in the high byte, used when both colors have full alpha.
	 */
	static ColorModel xrgbmodel = 
		new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
	
	/**
	 * Same as xrgbmodel with red and blue swapped, chosen when the destination model stores red in
	 * the low byte.
	 */
	static ColorModel xbgrmodel = 
		new DirectColorModel(24, 0xff, 0xff00, 0xff0000);
	
	/**
	 * Shared by every instance: one failure of the native path switches all contexts to the Java
	 * loop.
	 */
	static boolean hasNative = true;

    private Point2D dp1;

	private float x1;

	private float y1;

	private boolean cyclicRadial;

	private boolean cyclicPolar;

	/**
	 * Color table indexed by the 0..255 effect value that getPixel computes.
	 */
	private int[] interp;

	private Raster saved;

	private ColorModel model;

    private float angle;

    private float phase;

    private float radius;

    private float radiusShift;

    private float propA = 1f;

    private float propR = 0f;

    /**
     * Angular offset up to which the gradient ramps up as dth/angle; past it, the falling branch
     * divided by angle2 is used.
     */
    private float deltaThetaMax;

	private float angle2;

	private boolean symmetricalPolar;

	private final boolean wideAngle;

	/**
	 * Offsets from the start point are divided by scaleX and scaleY, so unequal values stretch the
	 * rings into ellipses.
	 */
	private final float scaleX;

	private final float scaleY;

    private static final float PI = (float) Math.PI;

    private static final float DUEPI = (float) (2f * Math.PI);

    /**
     * Maps an angle into (-PI, PI]. Values within one turn of that range are shifted by 2PI;
     * larger ones are reduced via IEEEremainder on degrees. Example: 1.5PI becomes -0.5PI, and a
     * result of -PI is turned into PI.
     */
    private static float normalizeRadiants(float angle) {
        if (angle>PI) {
            if (angle<=3f*PI)
                angle -= DUEPI;
            else {
                angle = (float)Math.toRadians(Math.IEEEremainder(Math.toDegrees(angle), 360));
                if (angle==-PI)
                    angle = PI;
            }
        }
        else if (angle<=-PI) {
            if (angle>-3f*PI)
                angle += DUEPI;
            else {
                angle = (float)Math.toRadians(Math.IEEEremainder(Math.toDegrees(angle), 360));
                if (angle==-PI)
                    angle = PI;
            }
        }
        return angle;
    }

    private native int getEffect(int x, int y, float dp1x, float dp1y,
			float x1, float y1, float propR, float radius, float r0,
			boolean cyclicRadial, float propA, float phase, float angle,
			boolean cyclicPolar, float deltaThetaMax, float angle2,
			boolean symmetricalPolar, boolean wideAngle);
    
    private AffineTransform affineTransform = new AffineTransform();
    /**
     * Six-entry matrix of the inverted transform, handed to the native fill.
     */
    private double[] atMatrix = new double[6]; 

    private static transient long totTime;
    private static transient long totPixels;
    static {
    	// Logs the accumulated counters at JVM exit. Times are in milliseconds, hence the factor
    	// 1000 for pixels per second.
    	Runtime.getRuntime().addShutdownHook(new Thread() {
    		
			@Override
			public void run() {
				AFLogger.genericLog(Level.INFO, "PolarGradientPaintContext", 
						"hasNative=" + hasNative + 
						", totTime=" + totTime + 
						", totPixels=" + totPixels + 
						", pixels/sec=" + (double)totPixels/(double)totTime*1000);
			}
    		
    	});
    }
	
    private int getPixel(int _x, int _y) {
		// Maps the device pixel back to user space through the inverted transform, so the gradient
		// follows the caller's transform.
		Point2D newP = affineTransform.transform(new Point(_x, _y), null);
		float x = (float)newP.getX();
		float y = (float)newP.getY(); 
		
    	
    	float dx = (x - x1) / scaleX;
    	float dy = (y - y1) / scaleY;
    	float r = propR!=0.0f?(float) Math.sqrt(dx * dx + dy * dy):0f;
    	
    	double effR, effA;
    	final float PI = (float)Math.PI, DUEPI =(float) (2.0d*Math.PI);
    	if (propR==0f)
    		effR = 0;
    	else {
    		// Radial position relative to a ring shifted inward by radiusShift percent of the
    		// radius. Example: radius 100, shift 20, r 60 gives (60-20)/100 = 0.4.
    		effR = (r - radius * radiusShift / 100f) / radius;
    		if (cyclicRadial) {
        		// Cyclic mode folds the value into a triangle wave over period 2, so 1.3 becomes
        		// 0.7 and 2.4 becomes 0.4.
        		effR %= 2;
        		if (effR < 0)
        			effR = -effR;
        		if (effR>1.0)
        			effR = 2.0-effR;
        	} else if (effR>1.0)
        		effR = 1;
        	else if (effR<0.0)
        		effR = 0;
    		effR *= propR;
    		if (effR<0)
    			effR = -effR;
    	}
    	if (propA==0f)
    		effA = 0;
    	else {
	    	// Negating dy makes angles grow counterclockwise on screen, matching how phase is
	    	// computed in the constructor.
	    	float theta  = (float)(Math.atan2(-dy, dx));
	    	if (symmetricalPolar) {
	    		// Symmetrical mode uses the absolute angular distance from phase, so both sides of
	    		// the start-to-end direction mirror each other.
	    		float dth = normalizeRadiants(theta-phase);
	    		if (dth<0)
	    			dth = -dth;
	    		if (dth<=deltaThetaMax)
	    			effA = dth / angle;
	    		else {
	    			if (dth>PI)
	    				dth = DUEPI-dth;
	    			if (!wideAngle)
	    				effA = (Math.PI-dth)/angle2;
	    			else
	    				effA = (Math.PI-dth)/angle2;
	    		}
	    	} else {
		    	// Brings theta into [0, 2PI) to match phase, then measures the counterclockwise
		    	// offset dth, also in [0, 2PI).
		    	if (theta<0)
		    		theta+= DUEPI;
		    	float dth = theta-phase;
		    	if (dth<0)
		    		dth += Math.PI * 2;
		    	if (dth<=deltaThetaMax)
		    		effA = dth / angle;
		    	else {
		    		// Example with angle PI/2: deltaThetaMax is PI and angle2 is PI/2. dth = PI/4
		    		// ramps to 0.5. dth = 1.25PI falls to (0.5PI - 0.25PI)/(0.5PI) = 0.5.
		    		if (!wideAngle)
		    			effA = (angle - (dth-Math.PI))/angle2;
		    		else
		    			effA = ((Math.PI*2)-dth)/angle2;
		    	}
	    	}
	    	
	    	if (cyclicPolar) {
	    		effA %= 2;
	    		if (effA<0)
	    			effA = -effA;
	    		if (effA>1.0)
	    			effA = 2.0-effA;
	    	} else 
	    		if (effA<0)
	    			effA = 0;
	    		else if (effA>1)
	    			effA = 1;
        	effA *= propA;
        	if (effA<0)
        		effA = -effA;
    	}
    	// Both terms are non-negative here, so the sum only needs capping at 255 before it indexes
    	// the table.
    	int eff = (int)((effA + effR)*255);
    	if (eff>255)
    		eff = 255;
    	return interp[eff];
	}
    
    private native void fillRasterNative(int[] pixels, int[] interp, int off, int adjust, int x, int y, int w, int h, float dp1X, float dp1Y, float x1, float y1, float propR, float radius, float r0, boolean cyclicRadial, float propA, float phase, float angle, boolean cyclicPolar, float deltaThetaMax, float angle2, boolean symmetricalPolar, boolean wideAngle, float scaleX, float scaleY, double[]matrix);

	/**
	 * adjust is the row stride minus w, added after each row to skip the raster's padding.
	 */
	private void fillRaster(int pixels[], int off, int adjust,
            		int x, int y, int w, int h) {
        
		int x2 = x + w;
        int y2 = y + h;
        long startMS = System.currentTimeMillis();
        if (hasNative) {
        	try {
        		float dp1X = (float) dp1.getX();
				float dp1Y = (float) dp1.getY();
				fillRasterNative(pixels, interp, off, adjust, x, y, w, h, dp1X, dp1Y, x1, y1, propR, radius, radiusShift, cyclicRadial, propA, phase, this.angle, cyclicPolar, deltaThetaMax, angle2, symmetricalPolar, wideAngle, scaleX, scaleY, atMatrix);
				long endMS = System.currentTimeMillis();
				// The counters are static and shared by all contexts, so updates are made under
				// the class lock.
				synchronized (PolarGradientPaintContext.class) {
					totTime+=endMS-startMS;
					totPixels+=w*h;
				}
				return;
			} catch (Throwable e) {
				// Fall back to the Java implementation from now on
				AFLogger.genericLog(Level.WARNING, "PolarGradientPaintContext", "fillRaster", e);
				hasNative = false;
			}
        }
        // Java fallback: one getPixel call per pixel, row by row.
        for (int j = y; j < y2; j++) {
                for (int i = x; i < x2; i++) {
                        pixels[off++] = getPixel(i, j);
                }
                off += adjust;
        }
		synchronized (PolarGradientPaintContext.class) {
			totTime+=System.currentTimeMillis()-startMS;
			totPixels+=w*h;
		}
    }
    
    @Override
    public Raster getRaster(int x, int y, int w, int h) {
    	try {
			// The saved raster is reused while it is at least w by h. It may be larger, and only
			// its top-left w by h area is written, using its own scanline stride.
			Raster rast = saved;
			if (rast == null ||
	            rast.getWidth() < w ||
	            rast.getHeight() < h)
			{
	            rast = getCachedRaster(model, w, h);
	            saved = rast;
			}
			// The models used here pack one pixel per int, so the raster's backing int array is
			// written directly.
			IntegerComponentRaster irast = (IntegerComponentRaster) rast;
	        int off = irast.getDataOffset(0);
	        int adjust = irast.getScanlineStride() - w;
	        int pixels[] = irast.getDataStorage();
	        fillRaster(pixels, off, adjust, x, y, w, h);
	        return rast;
		} catch (Throwable e) {
			AFLogger.genericLog(Level.WARNING, "PolarGradientPaintContext", "getRaster", e);
			// Any failure, including a class cast, is logged and rethrown as an Error.
			throw new Error(e.getMessage(), e);
		}
    }

    public PolarGradientPaintContext(ColorModel cm,
                                Point2D.Float startPoint,
                                Point2D.Float endPoint,
                                AffineTransform xform,
                                Color c1, 
                                Color c2,
                                float propA,
                                boolean symmetricalPolar,
                                boolean cyclicPolar,
                                float angle,
                                
                                float propR,
                                float radiusShift,
                                boolean cyclicRadial,
                                float scaleX, 
                                float scaleY) {
    	
		// Works on a copy, so the caller's transform is left unchanged.
		affineTransform = new AffineTransform(xform);
		try {
			affineTransform.invert();
		} catch (NoninvertibleTransformException e1) {
		}
		affineTransform.getMatrix(atMatrix);

		this.angle = Math.abs(angle);
		this.symmetricalPolar = symmetricalPolar;
		float dx = endPoint.x-startPoint.x;
		float dy = endPoint.y-startPoint.y;
        this.propA = propA;
        this.propR = propR;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Coincident points would give an undefined direction and a zero radius, so a phase of 0
        // and a radius of 1 are used instead.
        if (startPoint.equals(endPoint)) {
        	phase = 0f;
        	radius = 1;
        }
        else {
	        // Direction from start to end with y flipped. Non-symmetric mode shifts it to [0, 2PI)
	        // for comparison with theta.
	        phase = (float) Math.atan2(-dy, dx);
	        if (phase<0 && !symmetricalPolar)	// symmetricalPolar is always -PI..+PI
	        	phase += Math.PI * 2;
	        radius = (float) startPoint.distance(endPoint);
        }
        this.radiusShift = radiusShift;
    	// Symmetrical mode spans at most PI on each side. Example: angle PI/3 is not wide, so
    	// deltaThetaMax is PI/2 and angle2 is min(PI/3, 2PI/3) = PI/3.
    	if (symmetricalPolar) {
	    	if (this.angle>Math.PI)
	    		this.angle = PI;
	    	wideAngle = this.angle>Math.PI/2;
	    	deltaThetaMax = wideAngle?this.angle:(PI/2);
    		angle2 = Math.min(this.angle, PI-this.angle);
    	} else {
        	if (this.angle>Math.PI*2)
        		this.angle = PI*2;
        	wideAngle = this.angle>Math.PI;
        	deltaThetaMax = wideAngle?this.angle:PI;
        	angle2 = Math.min(this.angle, PI*2-this.angle);
    	}
    	dp1 = startPoint;
    	x1 = (float) dp1.getX();
		y1 = (float) dp1.getY();
    	this.cyclicPolar = cyclicPolar;
		this.cyclicRadial = cyclicRadial;
        int rgb1 = c1.getRGB();
        int rgb2 = c2.getRGB();

        int a1 = (rgb1 >> 24) & 0xff;
        int r1 = (rgb1 >> 16) & 0xff;
        int g1 = (rgb1 >>  8) & 0xff;
        int b1 = (rgb1      ) & 0xff;
        int da = ((rgb2 >> 24) & 0xff) - a1;
        int dr = ((rgb2 >> 16) & 0xff) - r1;
        int dg = ((rgb2 >>  8) & 0xff) - g1;
        int db = ((rgb2      ) & 0xff) - b1;

        // If both colors are opaque an XRGB model is enough,
        // otherwise the default ARGB model is used
        if (a1 == 0xff && da == 0) {
        	model = xrgbmodel;
        	// When the destination stores red in the low byte, the red and blue channels and their
        	// deltas are swapped so that table entries match xbgrmodel.
        	if (cm instanceof DirectColorModel) {
        		DirectColorModel dcm = (DirectColorModel) cm;
        		int tmp = dcm.getAlphaMask();
                if (((tmp == 0) || (tmp == 0xff)) &&
                        dcm.getRedMask() == 0xff &&
                        dcm.getGreenMask() == 0xff00 &&
                        dcm.getBlueMask() == 0xff0000) {
                    model = xbgrmodel;
                    tmp = r1; r1 = b1; b1 = tmp;
                    tmp = dr; dr = db; db = tmp;
                }
        	}
        } else {
        	model = ColorModel.getRGBdefault();
        }
        // Entry i holds c1 blended toward c2 by i/256, and entry 512-i holds the same color, so
        // the table is mirrored around index 256. Example: index 128 is the midpoint color.
        interp = new int[256*2+1];
        for (int i = 0; i<=256; i++) {
        	float rel = (float)i/256f;
            int rgb = (((int) (a1 + da * rel)) << 24 |
                ((int) (r1 + dr * rel)) << 16 |
                ((int) (g1 + dg * rel)) << 8  |
                ((int) (b1 + db * rel)));

            interp[i] = rgb;
            interp[512-i] = rgb;
        }
    }
    
    @Override
    public void dispose() {
        // Returns the raster to the static cache so that a later context can reuse it.
        if (saved != null) {
            putCachedRaster(model, saved);
            saved = null;
        }
    }
    
    @Override
    public ColorModel getColorModel() {
        return model;
    }

    private static ColorModel cachedModel;
    private static WeakReference cached;

    /**
     * Hands out the cached raster only when its model is the same object and it is big enough. The
     * slot is cleared, so no two contexts share one raster. Otherwise a new raster is created.
     */
    private static synchronized Raster getCachedRaster(ColorModel cm,
                                                       int w, int h)
    {
        if (cm == cachedModel) {
            if (cached != null) {
                Raster ras = (Raster) cached.get();
                if (ras != null &&
                    ras.getWidth() >= w &&
                    ras.getHeight() >= h)
                {
                    cached = null;
                    return ras;
                }
            }
        }
        return cm.createCompatibleWritableRaster(w, h);
    }

    /**
     * Keeps the existing cached raster if it is at least as large in both dimensions or in area.
     * The weak reference lets the garbage collector reclaim it at any time.
     */
    private static synchronized void putCachedRaster(ColorModel cm, Raster ras)
    {
        if (cached != null) {
            Raster cras = (Raster) cached.get();
            if (cras != null) {
                int cw = cras.getWidth();
                int ch = cras.getHeight();
                int iw = ras.getWidth();
                int ih = ras.getHeight();
                if (cw >= iw && ch >= ih) {
                    return;
                }
                if (cw * ch >= iw * ih) {
                    return;
                }
            }
        }
        cachedModel = cm;
        cached = new WeakReference(ras);
    }
}
