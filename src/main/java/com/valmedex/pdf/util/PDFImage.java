/*
 * Turns an AWT image, or a rectangle of one, into two PDF image XObjects. The first is 8-bit RGB
 * and the second is a 1-bit mask built from alpha, and each is Flate-compressed and then
 * hex-encoded. write records each object's offset in the XRefTable before writing it and returns
 * 2, because it uses objNum and objNum+1. The RGB object's /Mask refers to the second of these.
 * getImageName depends on the object number that write sets, so it gives "Im0" before write runs.
 * equals lets PDFImageManager reuse an image that was already added.
 */
package com.valmedex.pdf.util;

import com.valmedex.util.Utility;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.swing.ImageIcon;

public class PDFImage {
    private Image m_Image;
    /**
     * Stays 0 until write assigns the first of the image's two object numbers.
     */
    private int m_ObjectNumber;
    
    private int m_SrcX;
    private int m_SrcY;
    private int m_Width;
    private int m_Height;
    
    private static int imageIndex = 0;
    
    public PDFImage(Image img) {
        // getWidth(null) and getHeight(null) return -1 if the image is not yet loaded, so the image
        // is loaded first (arguments are evaluated left to right).
        this(loaded(img), 0,0,img.getWidth(null), img.getHeight(null));
    }
    
    private static Image loaded(Image img) {
        // ImageIcon waits through a MediaTracker until the image is loaded.
        new ImageIcon(img);
        return img;
    }
    
    public PDFImage(Image img, int x, int y, int width, int height) {
        m_Image = img;
        m_ObjectNumber = 0;
        
        m_SrcX = x;
        m_SrcY = y;
        m_Width = width;
        m_Height = height;
        
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PDFImage) {
            // Equality compares the images and the source rectangles; comparing with a
            // non-PDFImage throws instead of returning false.
            PDFImage o = (PDFImage)obj;
            return m_SrcX == o.m_SrcX && m_SrcY == o.m_SrcY && m_Width == o.m_Width && m_Height == o.m_Height
                    && Utility.Images.equal(m_Image, o.m_Image);
        }
        throw new ClassCastException();
    }
    
    public int getHeight() {
        return m_Height;
    }
    
    public String getImageName() {
        return "Im" + m_ObjectNumber;
    }
    
    public int getObjectNumber() {
        return m_ObjectNumber;
    }
    
    public int getWidth() {
        return m_Width;
    }
    
    /**
     * @return int The number of objects corresponding to this image.
     */
    public int write(int objNum, PDFGlobalInfo globalInfo, PDFWriter out)
    throws IOException {
        m_ObjectNumber = objNum;
        
        // The first object is for the image itself
        globalInfo.getXRefTable().addReference(objNum, out.getByteCount());
        
        // Compressing into memory first lets /Length be known before the stream is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        // Passing false for nowrap keeps the zlib header and checksum that FlateDecode expects.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
        OutputStream dos = new DeflaterOutputStream(baos, deflater, 8192);
        
        // Ask the java Image object for the bytes directly
        int rgbData[] = new int[m_Width * m_Height];
        
        // With offset 0 and scansize m_Width, pixel (x, y) of the rectangle lands at rgbData[y *
        // m_Width + x] as packed default-model ARGB.
        PixelGrabber pg = new PixelGrabber(m_Image, m_SrcX, m_SrcY, m_Width, m_Height, rgbData, 0, m_Width);
        try {
            pg.grabPixels();
        } catch (InterruptedException ex) {
            throw new IOException("Error getting image");
        }
        
        // Writes three bytes per pixel and drops alpha here. For example, 0x80FF4020 gives the
        // bytes FF 40 20.
        for(int i=0; i<(m_Width * m_Height); i++) {
            int b1 = (rgbData[i]>>16) & 0x00ff;
            int b2 = (rgbData[i]>>8) & 0x00ff;
            int b3 = (rgbData[i]) & 0x00ff;
            dos.write((byte)b1);
            dos.write((byte)b2);
            dos.write((byte)b3);
        }
        
        // Closing finishes and flushes the compressed data into baos. end then frees the Deflater,
        // which must come after close.
        dos.close();
        deflater.end();
        baos.close();
        
        byte[] buffer = baos.toByteArray();
        
        // /Length is twice the compressed size because each byte becomes two hex digits. The
        // filters are listed in decode order, so hex is undone before inflation.
        out.write(String.valueOf(objNum) + " 0 obj\n" +
                "<<\n" +
                "/Type /XObject\n" +
                "/Subtype /Image\n" +
                "/Mask " + (objNum + 1) + " 0 R\n" +
                "/Width " + m_Width + "\n" +
                "/Height " + m_Height + "\n" +
                "/ColorSpace /DeviceRGB\n" +
                "/BitsPerComponent 8\n" +
                "/Length " + (buffer.length*2) + "\n" + 
                "/Filter [/ASCIIHexDecode/FlateDecode]\n" +
                ">>\n" +
                "stream\n");
        
        for(int i=0; i<buffer.length; i++) {
            int b = ((int)buffer[i])&0xff;
            writeHex(b, out);
        }
        
        out.write("\nendstream\n" +
                "endobj\n");
        
        // The second object is an image mask.
        globalInfo.getXRefTable().addReference(objNum + 1, out.getByteCount());
        
        baos = new ByteArrayOutputStream(1024);
        deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
        dos = new DeflaterOutputStream(baos, deflater, 8192);
        
        int byteCount = 0;
        // Each row starts a fresh byte, since image rows must begin on a byte boundary.
        for(int i=0; i<m_Height; i++) {
            
            int index = i * m_Width;
            
            for(int j=0; j<m_Width; j+=8) {
                int b = 0;
                int div = 0;
                for(;div<8 && j+div<m_Width; div++) {
                    int at = (rgbData[index+j+div]>>24) & 0x00ff;
                    
                    b <<= 1;
                    // A pixel with alpha below 128 gets bit 1. Under the default mask decoding
                    // that leaves the pixel unpainted, while opaque pixels get 0 and are painted.
                    if(at < 128)
                        b |= 1;
                }
                
                // Left-aligns a partial last byte. For a width of 10, the second byte of a row
                // holds 2 bits shifted left by 6, so its low six bits are zero.
                b <<= (8-div);
                
                dos.write(b);
                
                byteCount++;
                
            }
        }
        
        dos.close();
        deflater.end();
        baos.close();
        
        buffer = baos.toByteArray();
        
        out.write(String.valueOf(objNum + 1) + " 0 obj\n" +
                "<<\n" +
                "/Type /XObject\n" +
                "/Subtype /Image\n" +
                "/ImageMask true\n" +
                "/Width " + m_Width + "\n" +
                "/Height " + m_Height + "\n" +
                "/ColorSpace /DeviceGray\n" +
                "/BitsPerComponent 1\n" +
                "/Length " + (buffer.length*2) + "\n" + 
                "/Filter [/ASCIIHexDecode/FlateDecode]\n" +
                ">>\n" +
                "stream\n");
        
        for(int i=0; i<buffer.length; i++) {
            int b = ((int)buffer[i])&0xff;
            writeHex(b, out);
        }
        
        out.write("\nendstream\n" +
                "endobj\n");
        
        // Tells the caller how many object numbers were used, so the next free one is objNum + 2.
        return 2;
    }
    
    private void writeHex(int b, Writer out)
    throws IOException {
        // Pads single digits so every byte takes exactly two characters. For example, 10 becomes
        // "0a", which keeps /Length equal to twice the byte count.
        if(b < 16)
            out.write("0" + Integer.toHexString(b));
        else
            out.write(Integer.toHexString(b));
    }
}
