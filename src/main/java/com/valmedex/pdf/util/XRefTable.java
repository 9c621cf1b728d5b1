/*
 * Collects object-number and offset pairs, then writes them as a PDF cross-reference section with
 * one subsection starting at object 0. write returns the offset where the "xref" keyword begins.
 */
package com.valmedex.pdf.util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XRefTable {
    private Vector m_Objects = new Vector();
    
    public void addReference(int objNumber, long location) {
        m_Objects.addElement(new XReference(objNumber, location));
    }
    
    public int getNumObjects() {
        return m_Objects.size();
    }
    
    public long write(PDFWriter out)
    throws IOException {
        long startLocation = out.getByteCount();
        
        out.write("xref\n" +
                "0 " + (m_Objects.size()+1) + "\n");
        
        // The first entry is always the same.
        out.write("0000000000 65535 f \n");
        
        // Entries are written by sorted position without their numbers, so objects must be
        // numbered 1 to N with no gaps or repeats. For example, references added as 2 then 1 are
        // written as 1 then 2.
        Collections.sort(m_Objects);
        
        DecimalFormat df = new DecimalFormat("0000000000");
        for(int i=0; i<m_Objects.size(); i++) {
            XReference ref = (XReference)m_Objects.elementAt(i);
            // Each entry is a 10-digit offset, generation 00000 and "n", 20 characters in all. For
            // example, offset 1234 is written as 0000001234.
            out.write(df.format(ref.getLocation()) + " 00000 n \n");
        }
        
        out.write(" \n");
        
        return startLocation;
    }
}
