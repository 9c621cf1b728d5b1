package com.valmedex.pdf.util;

import java.util.Vector;

public class PDFImageManager {
    private Vector m_ImageList = new Vector();
    
    /**
     * Add the image to the list of known images in the manager,
     * and return the PDFImage if it already exists in the list.
     */
    public PDFImage addImage(PDFImage pdfImg) {
        // indexOf uses PDFImage.equals, so images with equal pixels reuse the existing entry and
        // its object number.
        int index = m_ImageList.indexOf(pdfImg);
        if(index == -1) {
            m_ImageList.add(pdfImg);
            return pdfImg;
        }
        return (PDFImage)m_ImageList.elementAt(index);
    }
    
    public PDFImage getImage(int index) {
        return (PDFImage)m_ImageList.elementAt(index);
    }
    
    public int numImages() {
        return m_ImageList.size();
    }
    
    
}
