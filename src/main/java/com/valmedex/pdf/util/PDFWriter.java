/*
 * A BufferedWriter that counts the characters passed through it. Callers read getByteCount before
 * writing an object to get its offset in the output, for example for XRefTable.addReference.
 */
package com.valmedex.pdf.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class PDFWriter extends BufferedWriter {
    
    private long m_BytesWritten = 0;

    public PDFWriter(Writer out) {
        super(out);
    }

    public PDFWriter(Writer out, int sz) {
        super(out, sz);
    }
    
    public long getByteCount() {
        return m_BytesWritten;
    }
    
    @Override
    public void write(char[] cbuf, int off, int len)
    throws IOException {
        m_BytesWritten += len;
        super.write(cbuf, off, len);
    }

    @Override
    public void write(int c)
    throws IOException {
        m_BytesWritten++;
        super.write(c);
    }

    @Override
    public void write(String str, int off, int len)
    throws IOException {
        m_BytesWritten += len;
        
        // Adds len to the count once, then clamps the range and hands each character to
        // BufferedWriter.write(int). That skips this class's write(int), so the character is not
        // counted again.
        int max = Math.min(off + len, str.length());
        for(int i=Math.max(off, 0); i<max; i++) {
            super.write(str.charAt(i));
        }
    }
    
    @Override
    public void write(String str) throws IOException {
        write(str, 0, str.length());
    }
}
