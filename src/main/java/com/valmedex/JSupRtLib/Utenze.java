/*
 * Holds static helpers for an on-screen "AutoMan" control and for reading packed item status
 * words. The window and tag are looked up by name once, at class load, and either one is left null
 * if its lookup throws. autoManCtrl uses both to show the window beside a graphic object while
 * keeping it on screen.
 */
package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.util.Utility;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingConstants;

public class Utenze extends JSupInterface.JSupUtility implements JSupInterface, SwingConstants {
    public static final JSupInterface.WindowRef autoManWin;
    public static final JSupInterface.TagRef autoManTag;
    public static final Rectangle screenBounds = getScreenBounds();
    public static final int maxItemWidth = 60;
    public static final int AutoManWindow_width = 266;
    public static final int AutoManWindow_height = 283;
    
    static {
        JSupInterface.WindowRef w;
        
        try {
            w = getWindow("AutoMan");
        } catch (JException e) {
            w = null;
        }
        autoManWin = w;
        JSupInterface.TagRef t;
        try {
            t = getTag("AutoManTag");
            } catch (JException e) {
            t = null;
        }
        autoManTag = t;
    }
    
    public static void autoManCtrl(final TagRef tagRef, final int x, final int y, final GraphObjRef gObj, final WindowRef win) throws JException {
        // Does nothing if either lookup failed at class load.
        if (autoManWin == null || autoManTag == null) return;
        autoManTag.linkTo(tagRef);
        
        int xAlign = SwingConstants.LEFT;
        
        final Rectangle appWinBounds = gObj.getBoundsInAppWin();
        int wx = Math.round((float) (appWinBounds.getCenterX() + 30.0));
        int wy = Math.round((float) appWinBounds.getCenterY());
        
        // The window is placed 30 px right of the object's center, and is flipped to 30 px left,
        // right-aligned, when its right half would pass the screen edge. For example, with center
        // x 1800 and maxX 1920: 1830+133=1963 > 1920, so wx becomes 1770.
        if (wx + AutoManWindow_width / 2 > screenBounds.getMaxX()) {
            wx = Math.round((float) (appWinBounds.getCenterX() - 30.0));
            xAlign = SwingConstants.RIGHT;
        }
        // Half height is 283/2=141 by integer division, so the vertical center stays between 141
        // and screenBounds.height-141.
        if (wy - AutoManWindow_height / 2 < 0) wy = AutoManWindow_height / 2;
        if (wy + AutoManWindow_height / 2 > screenBounds.height) wy = screenBounds.height - AutoManWindow_height / 2;
        
        autoManWin.show(new Point(wx, wy), xAlign, 0, "Prova da libreria", Utility.getUtilImageIcon("center.gif"));
    }

    public static boolean isOn(int status) {
        return getItemStatus(status) == 2;
    }

    public static boolean isThermalFault(int status) {
        return (status & 0x10) != 0;
    }
    
    public static boolean isInverterFault(int status) {
        return (status & 0x20) != 0;
    }
    
    public static boolean isSectionFault(int status) {
        return (status & 0x40) != 0;
    }
    
    public static boolean isManual(int status) {
        return (status & 0x80) != 0;
    }
    
    public static boolean isMovementFault(int status) {
        return (status & 0x100) != 0;
    }
    
    public static boolean isOverloadFault(int status) {
        return (status & 0x200) != 0;
    }
    
    public static boolean isPositionFault(int status) {
        return (status & 0x400) != 0;
    }

    /**
     * The low four bits hold the item state. For example, 0x92 gives 2 (on), with the thermal
     * (0x10) and manual (0x80) flags also set.
     */
    public static int getItemStatus(final int s) {
        return s & 0xf;
    }
    
    public static int getItemForceStatus(final int s) {
        // The unsigned shift keeps bits 14 and up without sign extension, so a negative status
        // yields a large positive value.
        return (s >>> 14);
        }
    
    public static String getItemTip(final TagRef tagRef) throws JException {
        // A null "trendDesc" property falls back to the tag's description.
        String s = tagRef.getProperty("trendDesc");
        if (s == null) s = tagRef.getDescription();
        return s;
    }
}
