package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/** 
 * <p>
 * PDFShape provides the ability to include a Shape object in a PDF page.
 * </p>
 */
public class PDFShape extends PDFStreamElement {
	private Shape m_Shape;
	private int m_ColorType;
	private AffineTransform m_Transform;

	// constructor where the transform and xOffset/yOffset will be used
	// xOffset and yOffset define the offset from the current position on the page
	public PDFShape( Shape shape, AffineTransform transform, Color color, boolean filled, double xOffset, double yOffset,
			Area clipArea ) {
		super( xOffset, yOffset, color, clipArea );
		m_Shape = shape;
		// clone the transform for the shape
		m_Transform = new AffineTransform( transform );
		// One shape is either filled or stroked, never both. This choice picks the prefix color
		// operator and the paint operator.
		m_ColorType = filled ? FILL_COLOR : STROKE_COLOR;
	}

	// constructor where all points are relative to the default/base coordinate system
	public PDFShape( Shape shape, AffineTransform transform, Color color, boolean filled, Area clipArea ) {
		// With no offset, the path's own coordinates are used after the transform.
		super( 0, 0, color, clipArea );
		m_Shape = shape;
		// clone the transform for the shape
		m_Transform = new AffineTransform( transform );
		m_ColorType = filled ? FILL_COLOR : STROKE_COLOR;
	}

	// this method overrides the same method in PDFStreamElement
	public String getOutputString( PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber ) {
		StringBuffer s = getPrefix( stream, globalInfo, m_ColorType );

		// create the shape string for the shape
		s.append( getIteratorString( globalInfo, m_Shape.getPathIterator( m_Transform ), m_X, m_Y ) );

		// use the proper PDF operation
		if ( m_ColorType == FILL_COLOR )
			s.append( "f\n" ); // fill the path
		else
			s.append( "S\n" ); // stroke the path

		return s.toString();
	}
}
