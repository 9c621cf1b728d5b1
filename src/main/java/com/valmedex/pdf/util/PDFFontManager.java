/*
 * Maps AWT logical font families and styles onto the standard PDF base fonts and records which
 * ones were requested. The constructor builds four tables, one per style, keyed by lowercase
 * family name. Each table holds a Helvetica, Courier and Times variant, and sansserif and
 * monospaced share the dialog and dialoginput objects. That gives three distinct PDFFont objects
 * per style and twelve in m_AllFonts. getPDFFont chooses a table by style and falls back to the
 * default font, useFont marks its result used, and getUsedFonts returns the marked fonts in
 * creation order.
 */
package com.valmedex.pdf.util;

import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

public class PDFFontManager {
    private PDFFont m_DefaultFont;
    /**
     * Holds every distinct PDFFont once, in creation order, for getUsedFonts to scan; the alias
     * entries in the tables are not added here.
     */
    private Vector m_AllFonts;
    
    private Hashtable m_FontMappingsPlain = new Hashtable();
    private Hashtable m_FontMappingsBold;
    private Hashtable m_FontMappingsItalic;
    private Hashtable m_FontMappingsBoldItalic;
    
    public PDFFontManager() {
        m_AllFonts = new Vector();
        PDFFont fnt = new PDFFont("Helvetica");
        m_FontMappingsPlain.put("dialog", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Courier");
        m_FontMappingsPlain.put("dialoginput", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Times-Roman");
        m_FontMappingsPlain.put("serif", fnt);
        m_AllFonts.addElement(fnt);
        
        // The alias keys point at the same objects rather than new ones, so marking
        // Font("SansSerif") used also marks the dialog entry, and only one PDFFont is listed.
        m_FontMappingsPlain.put("sansserif", m_FontMappingsPlain.get("dialog"));
        m_FontMappingsPlain.put("monospaced", m_FontMappingsPlain.get("dialoginput"));
        
        
        m_FontMappingsBold = new Hashtable();
        fnt = new PDFFont("Helvetica-Bold");
        m_FontMappingsBold.put("dialog", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Courier-Bold");
        m_FontMappingsBold.put("dialoginput", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Times-Bold");
        m_FontMappingsBold.put("serif", fnt);
        m_AllFonts.addElement(fnt);
        
        m_FontMappingsBold.put("sansserif", m_FontMappingsBold.get("dialog"));
        m_FontMappingsBold.put("monospaced", m_FontMappingsBold.get("dialoginput"));
        
        m_FontMappingsItalic = new Hashtable();
        fnt = new PDFFont("Helvetica-Oblique");
        m_FontMappingsItalic.put("dialog", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Courier-Oblique");
        m_FontMappingsItalic.put("dialoginput", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Times-Italic");
        m_FontMappingsItalic.put("serif", fnt);
        m_FontMappingsItalic.put("serif", fnt);
        m_AllFonts.addElement(fnt);
        
        m_FontMappingsItalic.put("sansserif", m_FontMappingsItalic.get("dialog"));
        m_FontMappingsItalic.put("monospaced", m_FontMappingsItalic.get("dialoginput"));
        
        m_FontMappingsBoldItalic = new Hashtable();
        fnt = new PDFFont("Helvetica-BoldOblique");
        m_FontMappingsBoldItalic.put("dialog", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Courier-BoldOblique");
        m_FontMappingsBoldItalic.put("dialoginput", fnt);
        m_AllFonts.addElement(fnt);
        
        fnt = new PDFFont("Times-BoldItalic");
        m_FontMappingsBoldItalic.put("serif", fnt);
        m_AllFonts.addElement(fnt);
        
        m_FontMappingsBoldItalic.put("sansserif", m_FontMappingsBoldItalic.get("dialog"));
        m_FontMappingsBoldItalic.put("monospaced", m_FontMappingsBoldItalic.get("dialoginput"));
        
        
        // Plain Helvetica is the fallback for any unmapped family, and it starts out marked used.
        m_DefaultFont = (PDFFont)m_FontMappingsPlain.get("dialog");
        m_DefaultFont.setIsUsed(true);
    }
    
    public PDFFont getDefaultFont() {
        return m_DefaultFont;
    }
    
    public PDFFont getPDFFont(Font f) {
        Hashtable fontMaps = m_FontMappingsPlain;
        // AWT style values are PLAIN 0, BOLD 1, ITALIC 2 and 3 for both. Any other value matches
        // no case and keeps the plain table.
        switch(f.getStyle()) {
        case Font.PLAIN:
            break;
        case Font.BOLD:
            fontMaps = m_FontMappingsBold;
            break;
        case Font.ITALIC:
            fontMaps = m_FontMappingsItalic;
            break;
        case Font.BOLD|Font.ITALIC:
            fontMaps = m_FontMappingsBoldItalic;
            break;
        }
        
        // The lookup uses the lowercased family, so Font("Serif", Font.BOLD, 12) finds "serif" in
        // the bold table and yields Times-Bold. A family absent from the tables, such as "Arial",
        // gets plain Helvetica even when bold.
        PDFFont font = (PDFFont)fontMaps.get(f.getName().toLowerCase());
        if(font == null)
            return m_DefaultFont;
        
        return font;
    }
    
    /**
     * Builds a new Vector on each call and keeps m_AllFonts order: the plain, bold, italic and
     * bold-italic groups, each Helvetica, Courier, Times.
     */
    public Vector getUsedFonts() {
        Vector fonts = new Vector();
        for(int i=0; i<m_AllFonts.size(); i++) {
            PDFFont font = (PDFFont)m_AllFonts.elementAt(i);
            if(font.isUsed())
                fonts.addElement(font);
        }
        return fonts;
    }
    
    public PDFFont useFont(Font f) {
        PDFFont font = getPDFFont(f);
        if(font != null) {
            font.setIsUsed(true);
            return font;
        }
        return m_DefaultFont;
    }
    
}
