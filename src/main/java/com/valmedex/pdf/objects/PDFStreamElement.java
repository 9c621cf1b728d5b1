package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/** 
 * <p>
 * PDFStreamElement provides the ability to add a StreamElement object to a PDF
 * file.
 * </p>
 */
public abstract class PDFStreamElement {
	// m_X and m_Y are relative to the default/base coordinate system of the stream,
	// not the page
	protected double m_X, m_Y; // position of element
	/**
	 * This clip is in absolute page coordinates and is compared by equality with the stream's
	 * current clip.
	 */
	protected Area m_ClipArea; // clip area of element
	protected Color m_Color; // color of element

	// constants for representing the color type
	protected static final int FILL_COLOR = 1;
	protected static final int STROKE_COLOR = 2;
	/**
	 * getPrefix sets the clip only.
	 */
	protected static final int NO_COLOR = 0;

	// constructor
	// x and y are relative to the deafult/base coordinate system, not the page
	// coordinates
	public PDFStreamElement( double x, double y, Color color, Area clipArea ) {
		m_X = x;
		m_Y = y;
		m_Color = color;
		m_ClipArea = clipArea;
	}

	// this provides the default concrete implementation for a PathIterator
	// where the x and y coordinates are not offset
	protected String getIteratorString( PDFGlobalInfo globalInfo, PathIterator iterator ) {
		return getIteratorString( globalInfo, iterator, 0, 0 );
	}

	// this provides a default concrete implementation for a PathIterator
	protected String getIteratorString( PDFGlobalInfo globalInfo, PathIterator iterator, double xOffset, double yOffset ) {
		String str = new String();
		// All six slots are offset on every segment, including unused ones. Harmless, since only
		// the slots valid for the type are read.
		double[] points = new double[ 6 ];
		double moveToX = 0;
		double moveToY = 0;
		double curX = 0;
		double curY = 0;

		while ( !iterator.isDone() ) {
			int type = iterator.currentSegment( points );

			// offset the points by the xOffset and yOffset supplied
			points[ 0 ] += xOffset;
			points[ 1 ] += yOffset;
			points[ 2 ] += xOffset;
			points[ 3 ] += yOffset;
			points[ 4 ] += xOffset;
			points[ 5 ] += yOffset;

			// The y value is flipped with pageHeight - y because the input is y-down. For example,
			// y=100 on a 792 page gives 692.
			if ( type == PathIterator.SEG_MOVETO ) {
				// m is the move to operator
				str += ( round( points[ 0 ] ) + " " + round( globalInfo.getPageHeight() - points[ 1 ] ) + " m\n" );
				// save the move to points (for a close path operator)
				moveToX = points[ 0 ];
				moveToY = points[ 1 ];
				curX = points[ 0 ];
				curY = points[ 1 ];
			} else if ( type == PathIterator.SEG_LINETO ) {
				// l is the line to operator
				str += ( round( points[ 0 ] ) + " " + round( globalInfo.getPageHeight() - points[ 1 ] ) + " l\n" );
				curX = points[ 0 ];
				curY = points[ 1 ];
			} else if ( type == PathIterator.SEG_CUBICTO ) {
				// c is the double bezier curve operator
				str += ( round( points[ 0 ] ) + " " + round( globalInfo.getPageHeight() - points[ 1 ] ) + " "
						+ round( points[ 2 ] ) + " " + round( globalInfo.getPageHeight() - points[ 3 ] ) + " "
						+ round( points[ 4 ] ) + " " + round( globalInfo.getPageHeight() - points[ 5 ] ) + " c\n" );
				curX = points[ 4 ];
				curY = points[ 5 ];
			} else if ( type == PathIterator.SEG_QUADTO ) {
				// the quadratic curve is written as the equivalent cubic with the c operator
				double c1x = curX + 2.0 / 3.0 * ( points[ 0 ] - curX );
				double c1y = curY + 2.0 / 3.0 * ( points[ 1 ] - curY );
				double c2x = points[ 2 ] + 2.0 / 3.0 * ( points[ 0 ] - points[ 2 ] );
				double c2y = points[ 3 ] + 2.0 / 3.0 * ( points[ 1 ] - points[ 3 ] );
				str += ( round( c1x ) + " " + round( globalInfo.getPageHeight() - c1y ) + " "
						+ round( c2x ) + " " + round( globalInfo.getPageHeight() - c2y ) + " "
						+ round( points[ 2 ] ) + " " + round( globalInfo.getPageHeight() - points[ 3 ] ) + " c\n" );
				curX = points[ 2 ];
				curY = points[ 3 ];
			} else if ( type == PathIterator.SEG_CLOSE ) {
				// re-use the last x and y (at the m operation) and add the l operation on it
				str += ( round( moveToX ) + " " + round( globalInfo.getPageHeight() - moveToY ) + " l\n" );
				curX = moveToX;
				curY = moveToY;
			}

			iterator.next();
		}

		return str;
	}

	// Each subclass needs to implement this to
	// return the output string for the stream element
	public abstract String getOutputString( PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber );

	// provides the prefix for a stream element based on whether it has changed from
	// the old values
	public StringBuffer getPrefix( PDFStream stream, PDFGlobalInfo globalInfo, int childColorType ) {
		StringBuffer s = new StringBuffer();
		boolean clipChange = false;

		// if the clip area has changed, request a change operator
		if ( !m_ClipArea.equals( stream.getClipArea() ) ) {
			// Q is the restore operator for the last clip
			// q is the relative save for the next clip (which is ended by
			// the Q operator at the end of the stream)
			s.append( "Q\nq\n" );
			// Q also brings the colors back to the PDF defaults
			stream.setFillColor( Color.black );
			stream.setStrokeColor( Color.black );

			// range check the clip area
			if ( m_ClipArea != null ) {
				if ( m_ClipArea.isEmpty() ) {
					// re is the rectangle operator
					// W is the clipping operator
					// n ends the clipping path object without filling/stroking it
					s.append( "0 0 0 0 re\nW n\n" );
				} else {
					s.append( getIteratorString( globalInfo, m_ClipArea.getPathIterator( null ) ) ).append( "W n\n" );
				}

				// clip area is in absolute coordinates
				stream.setClipArea( m_ClipArea );
			}

			clipChange = true;
		}

		// if there has been a clip change for this stream, or if the color
		// has changed from the parent, add the change color operator
		if ( childColorType == FILL_COLOR ) {
			// Color components are scaled to 0..1 and rounded to three decimals. For example,
			// 128/255 gives 0.502.
			if ( clipChange || !m_Color.equals( stream.getFillColor() ) ) {
				// rg is the non-stroking color operator
				s.append( round( m_Color.getRed() / 255.0 ) ).append( " " ).append(
						round( m_Color.getGreen() / 255.0 ) ).append( " " ).append(
						round( m_Color.getBlue() / 255.0 ) ).append( " rg\n" );
				stream.setFillColor( m_Color );
			}
		} else if ( childColorType == STROKE_COLOR ) {
			if ( clipChange || !m_Color.equals( stream.getStrokeColor() ) ) {
				// RG is the stroking color operator
				s.append( round( m_Color.getRed() / 255.0 ) ).append( " " ).append(
						round( m_Color.getGreen() / 255.0 ) ).append( " " ).append(
						round( m_Color.getBlue() / 255.0 ) ).append( " RG\n" );
				stream.setStrokeColor( m_Color );
			}
		}

		return s;
	}

	// this is a round method used throughout the object classes
	public static double round( double x ) {
		// Rounds to three decimals. For example, 1.23456 becomes 1.235.
		return Math.round( x * 1000.0 ) / 1000.0;
	}
}
