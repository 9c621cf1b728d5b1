package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;

import java.awt.Color;
import java.awt.geom.Area;

/** 
 * <p>
 * PDFFillRect provides the ability to add a filled rectangle to a PDF page.
 * </p>
 */
public class PDFFillRect extends PDFStreamElement {
	private int m_Width; // width of rectangle in default/base coordinate system
	private int m_Height; // height of rectangle in default/base coordinate system

	// constructor
	// x and y are relative to the default/base coordinate system, not the page
	// coordinates
	public PDFFillRect( double x, double y, int width, int height, Color color, Area clipArea ) {
		super( x, y, color, clipArea );
		m_Width = width;
		m_Height = height;
	}

	// this method overrides the same method in PDFStreamElement
	public String getOutputString( PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber ) {
		// The rectangle's top-left is (m_X, m_Y) in a y-down system; PDF's y axis points up, so
		// the lower-left corner is at pageHeight - m_Y - m_Height. With a page height of 792,
		// y=100 and height=50, that gives 642.
		StringBuffer s = getPrefix( stream, globalInfo, FILL_COLOR );
		// Width and height are emitted unflipped, so the re operand is the bottom-left corner plus
		// a positive size.
		s.append( m_X ).append( " " ).append( globalInfo.getPageHeight() - m_Y - m_Height ).append( " " ).append(
				m_Width ).append( " " ).append( m_Height ).append( " re\nf\n" );
		return s.toString();
	}
}
