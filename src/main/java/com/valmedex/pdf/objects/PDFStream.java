package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFWriter;

import java.awt.Color;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.Vector;

/** 
 * <p>
 * PDFStream provides the ability to add a Stream object to a PDF file.
 * </p>
 */
public class PDFStream extends PDFObject {
	private Vector m_ElementList; // vector of stream elements
	private Color m_FillColor; // the fill color for the stream
	private Color m_StrokeColor; // the stroke color for the stream
	private Area m_ClipArea; // the clip area for the stream

	// constructor
	public PDFStream( Area clipArea, Color fillColor, Color strokeColor ) {
		// Position is unused. Streams get their location from their object number.
		super( 0, 0 ); // position not required for a stream

		m_ElementList = new Vector();
		// This is the clip currently in effect in the output. getPrefix compares against it and
		// updates it while writing.
		m_ClipArea = clipArea;
		m_FillColor = fillColor;
		m_StrokeColor = strokeColor;
	}

	// adds a PDFStreamElement to this stream
	public void addElement( PDFStreamElement e ) {
		m_ElementList.addElement( e );
	}

	// gets the clip area for this stream
	public Area getClipArea() {
		return m_ClipArea;
	}

	// gets the element at the index requested
	public PDFStreamElement getElementAt( int i ) {
		return ( PDFStreamElement ) m_ElementList.elementAt( i );
	}

	// gets the fill color for this stream
	public Color getFillColor() {
		return m_FillColor;
	}

	// gets the stroke color for this stream
	public Color getStrokeColor() {
		return m_StrokeColor;
	}

	// gets the number of elements in this stream
	public int numElements() {
		return m_ElementList.size();
	}

	// sets the clip area for this stream
	public void setClipArea( Area clipArea ) {
		m_ClipArea = clipArea;
	}

	// sets the fill color for this stream
	public void setFillColor( Color color ) {
		m_FillColor = color;
	}

	// sets the stroke color for this stream
	public void setStrokeColor( Color color ) {
		m_StrokeColor = color;
	}

	// this method overrides the same method in PDFObject
	public void write( PDFGlobalInfo globalInfo, int streamNumber, PDFWriter writer ) throws IOException {
		StringBuffer streamText = new StringBuffer();

		// The outer q/Q pair brackets all elements, so the Q\nq emitted on a clip change always
		// pops to this saved state.
		streamText.append( "q\n" ); // save state

		// The elements update the tracked clip and colors; they are put back afterwards, so a
		// further copy of the page starts from the same state.
		Area clipArea = m_ClipArea;
		Color fillColor = m_FillColor, strokeColor = m_StrokeColor;
		// write all of the elements that make up this stream
		for ( int x = 0; x < m_ElementList.size(); x++ ) {
			PDFStreamElement element = ( PDFStreamElement ) m_ElementList.elementAt( x );
			streamText.append( element.getOutputString( this, globalInfo, streamNumber ) );
		}
		m_ClipArea = clipArea;
		m_FillColor = fillColor;
		m_StrokeColor = strokeColor;

		// restore state
		streamText.append( "Q\n" );

		// add the object number and its location to the XRefTable
		globalInfo.getXRefTable().addReference( streamNumber, writer.getByteCount() );

		StringBuffer streamHeader = new StringBuffer();
		// The length uses char count, which equals the byte count because the writer emits one
		// byte per char; PDFString writes each surrogate as '?' for this.
		streamHeader.append( streamNumber ).append( " 0 obj\n" ).append( "<<\n" ).append( "/Length " ).append(
				streamText.length() ).append( "\n" ).append( ">>\n" ).append( "stream\n" );
		writer.write( streamHeader.toString() );
		writer.write( streamText.toString() );
		writer.write( "endstream\n" + "endobj\n" );
	}
}
