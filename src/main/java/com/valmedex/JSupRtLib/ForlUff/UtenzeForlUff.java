/*
 * Static helpers that decode a device status int bit by bit. The low nibble is the item state, and
 * the value 2 means on. Bits 4-10 are single fault or mode flags, and the bits from 14 up hold the
 * force status. The class also exposes the main screen bounds and a tooltip lookup for a tag.
 */
package com.valmedex.JSupRtLib.ForlUff;

import com.valmedex.JSupPublic.JSupInterface;

import java.awt.Rectangle;

import javax.swing.SwingConstants;

public class UtenzeForlUff extends JSupInterface.JSupUtility implements JSupInterface, SwingConstants {

    ///////////////////
    /////////////////// SCHERMO
    ///////////////////

    /** Bounds dello schermo main */
    public static final Rectangle screenBounds = JSupUtility.getScreenBounds();
    /** Larghezza massima di un elemento */
    public static final int maxItemWidth	= 60;


    ///////////////////
    /////////////////// STATO UTENZE
    ///////////////////

    public static boolean isOn                    ( int status ) { return getItemStatus        (status) == 2; }
    public static boolean isThermalFault          ( int status ) { return (status&0x0010) != 0; }
    public static boolean isInverterFault         ( int status ) { return (status&0x0020) != 0; }
    public static boolean isSectionFault          ( int status ) { return (status&0x0040) != 0; }
    /**
     * Unlike the other flag tests, this reads the tag's current value itself and checks bit 7
     * (0x0080). If the read fails, it prints the stack trace and reports false.
     */
    public static boolean isManual                ( TagRef statusTag ) { try {
                                                                             return (statusTag.intValue()&0x0080) != 0;
                                                                    } catch (JException e) {
                                                                                 e.printStackTrace();
                                                                                 return false;
                                                                    } }

    public static boolean isMovementFault         ( int status ) { return (status&0x0100) != 0; }
    public static boolean isOverloadFault         ( int status ) { return (status&0x0200) != 0; }
    public static boolean isPositionFault         ( int status ) { return (status&0x0400) != 0; }

    /**
     * Example: a status of 0x0032 has a low nibble of 2, so it is on, and bit 0x0020 is set, so it
     * is also an inverter fault.
     */
    public static int     getItemStatus           ( int status ) { return  status&0x000f; }
    /**
     * The unsigned shift drops the low 14 bits without sign extension: 0xC002 gives 3.
     */
    public static int     getItemForceStatus      ( int status ) { return  status >>> 14; }

    /**
     * Prefers the tag's "trendDesc" property and falls back to the tag's description when that
     * property is missing.
     */
    public static String getItemTip(TagRef tagRef) throws JException {
        String s = tagRef.getProperty("trendDesc");
        if (s==null) s = tagRef.getDescription();
        return s;
    }
}
