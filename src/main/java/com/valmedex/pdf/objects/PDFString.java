package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFFont;
import com.valmedex.pdf.util.PDFGlobalInfo;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/** 
 * <p>
 * PDFString provides the ability to add a String object to a PDF file.
 * </p>
 */
public class PDFString extends PDFStreamElement {
	private String m_Content; // the content of this string
	private PDFFont m_Font; // the font of this string
	private int m_FontSize; // the size of the font to use
	private AffineTransform m_Transform; // the transform to use for this string

	// constructor
	// x and y are relative to the default/base coordinate system, not the page
	// coordinate system
	public PDFString( double x, double y, String content, PDFFont font, int fontSize, Color color,
			AffineTransform transform, Area clipArea ) {
		super( x, y, color, clipArea );
		m_Font = font;
		m_FontSize = fontSize;
		m_Content = content;
		// clone the transform for the string
		m_Transform = ( AffineTransform ) transform.clone();
	}

	// gets the output string for the font of this string and the text of the string
	// this is used by PDFString and PDFStringList
	protected String getFontAndTextOutput() {
		String content = m_Content;
		int len = content.length();
		StringBuffer out = new StringBuffer( len + 10 );

		for ( int i = 0; i < len; i++ ) {
			char ch = content.charAt( i );

			// Chars at or above 0x100 are appended raw: the windows-1252 writer turns those of
			// WinAnsiEncoding, such as the euro sign or OE ligature, into their byte and any other
			// into '?'. A surrogate is written as '?' here, as the writer makes one byte of a pair.
			if ( Character.isSurrogate( ch ) ) {
				out.append( '?' );
			} else if ( ch >= 0x100 ) { 
				out.append( ch );
			} else if ( ch >= 0x80 ) {
				// Chars from 0x80 to 0xFF become three-digit octal escapes. For example, 0xE9
				// becomes \351. These values fit in one byte.
				out.append( String.format( "\\%03o", ( int ) ch ) );
			} else {
				// Parentheses and backslash are escaped because they would otherwise end the
				// literal string or start an escape.
				if ( ch == '(' || ch == ')' || ch == '\\' ) {
					out.append( '\\' );
				}

				out.append( ch );
			}
		}

		return "/" + m_Font.getFontName() + " " + m_FontSize + " Tf\n" + "(" + out + ") Tj\n";
	}

	// this method overrides the same method in PDFStreamElement
	// notice that the output string includes the following
	// stream operators
	// BT begin text
	// Tm set text matrix
	// Td absolute move text operator
	// Tf set font
	// Tj show text operator
	// ET end text
	public String getOutputString( PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber ) {
		StringBuffer out = getPrefix( stream, globalInfo, FILL_COLOR );

		// BT is the begin text operator
		// Tm is the text matrix operator
		// within a BT/ET clause
		// m_Transform.get* returns:
		// scaleX() shearX() translateX()
		// shearY() scaleY() translateY()
		// 0.0 0.0 1.0
		out.append( "BT\n" ).append( m_Transform.getScaleX() ).append( " " ).append( -m_Transform.getShearY() ).append(
				" " ).append( -m_Transform.getShearX() ).append( " " ).append( m_Transform.getScaleY() ).append( " " )
				.append( m_Transform.getTranslateX() + globalInfo.getPageHeight() * m_Transform.getShearX() ).append(
						" " ).append(
						-m_Transform.getTranslateY() - globalInfo.getPageHeight() * ( m_Transform.getScaleY() - 1 ) )
				.append( " Tm\n" );

		// Td is the move text operator, specified relative to the current transform
		out.append( m_X ).append( " " ).append( globalInfo.getPageHeight() - m_Y ).append( " Td\n" );

		out.append( getFontAndTextOutput() ).append( "ET\n" );

		return out.toString();
	}
}
