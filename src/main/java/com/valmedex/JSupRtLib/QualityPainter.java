/*
 * Manages the quality overlay of graphic objects. Each object gets its own QualityPainter, stored
 * in its property table under the key "qualityPainter", so the painter's state survives between
 * calls. processIfIsVisible has to run first: it creates the painter once, recomputes its quality
 * from the given values, and publishes a tooltip and a visibility flag on the parent.
 * processPaintOverlay later finds that painter and draws an outline, a translucent fill, a corner
 * triangle and an icon for the stored quality. A static flag suppresses all of this painting at
 * once.
 */
package com.valmedex.JSupRtLib;

import com.valmedex.JSup.Graph;
import com.valmedex.JSupPublic.JSupInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class QualityPainter implements SwingConstants {
    /**
     * Global switch shared by every painter; while true, paintQuality draws nothing, but qualities
     * are still computed and published.
     */
    private static boolean qualityOverlayHidden = false;

    public static void setQualityOverlayHidden(boolean qualityOverlayHidden) {
        QualityPainter.qualityOverlayHidden = qualityOverlayHidden;
    }

    public static boolean isQualityOverlayHidden() {
        return qualityOverlayHidden;
    }
    
    public static final int ICON_WIDTH = 16;
    public static final int ICON_HEIGHT = 16;
    public static final Stroke writePendingStroke = new BasicStroke(1f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,1f,new float[]{4f,3f},0f);
    public static final Color errorFillColor = new Color(0xff,0x00,0x00,0x80);
    public static final Color errorCornerFillColor = new Color(0xff,0xc0,0xc0,0xc0);
    public static final int errorCornerWidth = 33;
    public static final int iconDistance = 2;
    
    /**
     * The icon positions take effect only on the first call for an object; later calls reuse the
     * cached painter and ignore them. Returns true when the combined quality is known and is not
     * GOOD.
     */
    public static boolean processIfIsVisible(JSupInterface.GraphObjRef gObj, int hPosition, int vPosition, JSupInterface.ValueQuality ... vqList) throws JSupInterface.JException{
        Properties props = gObj.getGraphObjProperties();
        QualityPainter qualityPainter = (QualityPainter) props.get("qualityPainter");
        if (qualityPainter == null) {
            qualityPainter = new QualityPainter();
            qualityPainter.setIconLocation(hPosition, vPosition);
            props.put("qualityPainter", qualityPainter);
        }
        qualityPainter.calculateQuality(vqList);
        boolean visible = qualityPainter.isVisible();
        // A repaint is requested only when an overlay will be drawn, so a change back to GOOD
        // triggers no repaint here.
        if (visible) gObj.repaint(0);
        // Failures while setting the parent's variables are swallowed, so the visibility result is
        // still returned.
        try {
            gObj.getParent().setVar("overlayTooltip", qualityPainter.getQuality().localDescription());
            gObj.getParent().setVar("visible", visible);
        } catch (JSupInterface.JException e) {
                // do nothing
        }
        return visible;
    }
    /**
     * Does nothing when the object has no properties or when processIfIsVisible never attached a
     * painter to it.
     */
    public static void processPaintOverlay(Graphics2D g2, JSupInterface.GraphObjRef gObj) throws JSupInterface.JException {
        Properties props = gObj.getGraphObjProperties();
        if (props == null) return;
        QualityPainter qualityPainter = (QualityPainter) props.get("qualityPainter");
        if (qualityPainter == null) return;
        qualityPainter.paintQuality(g2, gObj);
    }
    public static QualityPainter getQualityPainter(JSupInterface.GraphObjRef gObj) throws JSupInterface.JException {
        Properties props = gObj.getGraphObjProperties();
        return (QualityPainter) props.get("qualityPainter");
        
    }    
    
    /**
     * A value of -1 means no position was chosen, and paintQuality then picks defaults from the
     * quality. Other values are SwingConstants codes such as LEFT, RIGHT, CENTER, TOP or BOTTOM.
     */
    private int hLocation = -1;
    private int vLocation = -1;
    
    public void setIconLocation(int hLocation, int vLocation) {
        this.hLocation = hLocation;
        this.vLocation = vLocation;
    }
    private JSupInterface.ValueQuality.Q quality;

    /**
     * Stores and returns the result of ValueQuality.Util.getWorstQuality over the given values;
     * isVisible, getQuality and paintQuality all read this stored field.
     */
    public JSupInterface.ValueQuality.Q calculateQuality(JSupInterface.ValueQuality ... vqList) {
        return quality = JSupInterface.ValueQuality.Util.getWorstQuality(vqList);
    }

    public boolean isVisible() {
        return quality != null && quality != JSupInterface.ValueQuality.Q.GOOD;
    }
    public JSupInterface.ValueQuality.Q getQuality() {
        return quality;
    }
    public void paintQuality(Graphics2D g2, JSupInterface.GraphObjRef gObj) {
        if (qualityOverlayHidden) return;
        // q is the quality set by calculateQuality; when no quality is known nothing is painted.
        JSupInterface.ValueQuality.Q q = this.quality;
        if (q == null) return;
        Rectangle bounds;
        try {
                bounds =gObj.getBounds();
        } catch (JSupInterface.JException ex) {
                return;
        }
        // Bounds are moved to the object's own origin and shrunk by one pixel, so outlines drawn
        // with draw and drawRect stay inside the object's area.
        bounds.x=0;
        bounds.y=0;
        bounds.height--;
        bounds.width--;
        // A pending write gets only two rectangles, a dashed black one inset by one pixel and a
        // yellow one at the edge, with no fill, icon or corner.
        if (q == JSupInterface.ValueQuality.Q.WRITE_PENDING) {
                g2.setPaint(Color.black);
                g2.setStroke(writePendingStroke);
                g2.drawRect(bounds.x+1,bounds.y+1,bounds.width-1,bounds.height-1);
                g2.setPaint(Color.yellow);
                g2.drawRect(bounds.x,bounds.y,bounds.width-1,bounds.height-1);
                return;
        }
        if (! q.isGood()) {
                g2.setPaint(errorFillColor);
                g2.fill(bounds);
        }

        // The corner coordinates stay -1 unless the switches below choose LEFT or RIGHT and TOP or
        // BOTTOM.
        int cx = -1;
        int cy = -1;
        int c0x = -1;
        int c0y = -1;
        Icon icon = q.getIcon();
        int x;
        int hLoc = this.hLocation;
        // By default a good quality puts the icon at the right and vertically centred, and any
        // other quality puts it top-left.
        if (hLoc == -1) {
            hLoc = q.isGood()?RIGHT:LEFT;
        }
        switch (hLoc) {
                case CENTER:
                        x = (bounds.width/2) - (ICON_WIDTH/2) - 1;
                        break;
                case LEFT :
                        x = iconDistance;
                        c0x = 0;
                        cx = errorCornerWidth;
                        break;
                case RIGHT:
                        // Example: a width of 101 becomes 100 after shrinking, so x = 100-16-2 =
                        // 82, and the corner runs from x 67 to 100.
                        x = bounds.width - ICON_WIDTH - iconDistance;
                        c0x = bounds.width;
                        cx = c0x - errorCornerWidth;
                        break;
                default:
                        x=1;
        }
        int y;
        int vLoc = this.vLocation;
        if (vLoc == -1) {
            vLoc = q.isGood()?CENTER:TOP;
        }
        switch (vLoc) {
                case CENTER:
                        y = (bounds.height/2) - (ICON_HEIGHT/2) - 1;
                        break;
                case TOP  :
                        y = iconDistance;
                        c0y = 0;
                        cy = errorCornerWidth;
                        break;
                case BOTTOM:
                        y = bounds.height - ICON_HEIGHT - iconDistance;
                        c0y = bounds.height;
                        cy = c0y - errorCornerWidth;
                        break;
                default:
                        y=1;
        }
        if (! q.isGood()) {
                // A right triangle with its right angle in the chosen corner and two legs of
                // errorCornerWidth pixels along the edges; repeating the first point closes it.
                Shape cornerShape = Graph.GPolyline.classDrawingShape(new Point2D[]{
                        new Point(c0x,c0y),
                        new Point(cx,c0y),
                        new Point(c0x,cy),
                        new Point(c0x,c0y)
                });
                g2.setPaint(errorCornerFillColor);
                g2.fill(cornerShape);
                g2.setPaint(Color.red);
                g2.draw(cornerShape);
        }
        if (icon != null) {
                icon.paintIcon(null, g2, x, y);
        }
        // The last outline is drawn over everything else: yellow for a good quality, red
        // otherwise.
        g2.setPaint(q.isGood()?Color.yellow:Color.red);
        g2.draw(bounds);
    }
}
