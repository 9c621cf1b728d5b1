package com.valmedex.pdf.util;

/**
 * Shared state for one PDF output: the font and image registries, the cross-reference table, and
 * the page size.
 */
public class PDFGlobalInfo {
    /**
     * The FontManager is used to keep track of the fonts used during
     * the printout.
     */
    private PDFFontManager m_FontManager = new PDFFontManager();
    
    private PDFImageManager m_ImageManager = new PDFImageManager();
    
    /**
     * The XRefTable stores the data about each of the objects in the pdf file to
     * provide a quick way to get to each object.
     */
    private XRefTable m_XRefTable = new XRefTable();
    
    /**
     * Object number of the procedure-set object, supplied by the caller.
     */
    private int m_ProcSetObjNumber;
    
    private int m_PageWidth;
    private double m_PageHeight;
    
    public PDFGlobalInfo(int procSetNum, int pageWidth, int pageHeight) {
        m_ProcSetObjNumber = procSetNum;
        m_PageWidth = pageWidth;
        m_PageHeight = pageHeight;
    }
    
    public PDFFontManager getFontManager() {
        return m_FontManager;
    }
    
    public PDFImageManager getImageManager() {
        return m_ImageManager;
    }
    
    public double getPageHeight() {
        return m_PageHeight;
    }

    /**
     * The height of the paper of the page being written, against which y is flipped.
     */
    public void setPageHeight(double pageHeight) {
        m_PageHeight = pageHeight;
    }
    
    public int getPageWidth() {
        return m_PageWidth;
    }
    
    public int getProcSetObjNumber() {
        return m_ProcSetObjNumber;
    }
    
    public XRefTable getXRefTable() {
        return m_XRefTable;
    }
}
