/*
 * Holds one PDF base font name with an object number, which stays -1 until setObjectNumber is
 * called, and a used flag that PDFFontManager sets when a font is requested.
 */
package com.valmedex.pdf.util;

public class PDFFont {
    private String m_FontName;
    private int m_ObjectNumber = -1;
    private boolean m_IsUsed = false;
    
    public PDFFont(String fontName) {
        m_FontName = fontName;
    }
    
    public String getFontName() {
        return m_FontName;
    }
    
    public int getObjectNumber() {
        return m_ObjectNumber;
    }
    
    public void setObjectNumber(int objNum) {
        m_ObjectNumber = objNum;
    }
    
    public boolean isUsed() {
        return m_IsUsed;
    }
    
    public void setIsUsed(boolean used) {
        m_IsUsed = used;
    }
}
