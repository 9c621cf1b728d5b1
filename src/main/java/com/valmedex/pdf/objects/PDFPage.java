package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFFont;
import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFImage;
import com.valmedex.pdf.util.PDFWriter;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/** 
 * <p>
 * PDFPage provides the ability to create a page in a PDF file.
 * </p>
 */
public class PDFPage {
	private Vector m_Streams; // the streams that make up this page
	private PDFStream m_CurrentStream; // the currently active stream
	private PageFormat m_PageFormat; // the page format for this page
	private Vector m_Images; // the images on this page
	private int m_PageObjectNumber; // the object number for this page
	private HashSet m_Fonts; // the fonts on this page

	// constructor
	public PDFPage( PageFormat pageFormat ) {
		m_PageFormat = pageFormat;
		m_Streams = new Vector();

		// create the first stream on the page based on the imageable area
		Area clipArea = new Area( new Rectangle2D.Double( pageFormat.getImageableX(), pageFormat.getImageableY(),
				pageFormat.getImageableWidth(), pageFormat.getImageableHeight() ) );
		// The initial black fill and stroke, the PDF defaults, must match what the element prefixes
		// compare against. An element whose color equals these emits no color operator.
		m_CurrentStream = new PDFStream( clipArea, Color.black, Color.black );
		m_Streams.addElement( m_CurrentStream );

		// Stays 0 until write() runs, so getPageObjectNumber is only meaningful after the page is
		// written.
		m_PageObjectNumber = 0; // uninitialized
		m_Fonts = new HashSet();
		m_Images = new Vector();
	}

	// adds a Font to the Fonts HashSet
	public void addFont( PDFFont font ) {
		// A PDFFont and a font name can both sit in the same set; writeFonts looks a name up among
		// the document's used fonts.
		m_Fonts.add( font );
	}

	// adds a font name to the Fonts HashSet
	public void addFont( String fontName ) {
		m_Fonts.add( fontName );
	}

	// adds an Image to the Images Vector
	public void addImage( PDFImage image ) {
		// A linear contains check keeps each image listed once in the XObject dictionary.
		if ( !m_Images.contains( image ) )
			m_Images.addElement( image );
	}

	// adds a stream element to the current Stream
	public void addStreamElement( PDFStreamElement streamElement ) {
		// Elements always go to the current stream, and this class only ever creates one.
		m_CurrentStream.addElement( streamElement );
	}

	// gets the page format for this page
	public PageFormat getPageFormat() {
		return m_PageFormat;
	}

	// gets the object number for this page
	public int getPageObjectNumber() {
		return m_PageObjectNumber;
	}

	// writes the page information into the PDF by doing the following:
	// 1) write all of the streams that make up this page
	// 2) write the page
	public int write( PDFGlobalInfo globalInfo, int firstStreamNumber, PDFWriter writer ) throws IOException {
		int currentStreamNumber = firstStreamNumber;
		// the streams flip y against this page's own paper, as the MediaBox below takes it
		globalInfo.setPageHeight( m_PageFormat.getPaper().getHeight() );

		// (1)
		for ( int x = 0; x < m_Streams.size(); x++ ) {
			PDFObject p = ( PDFObject ) m_Streams.elementAt( x );
			p.write( globalInfo, currentStreamNumber + x, writer );
		}

		// (2)
		m_PageObjectNumber = firstStreamNumber + m_Streams.size();
		// add the object number and its location to the XRefTable
		globalInfo.getXRefTable().addReference( m_PageObjectNumber, writer.getByteCount() );

		StringBuffer pageInfo = new StringBuffer();
		pageInfo.append( m_PageObjectNumber ).append( " 0 obj\n" ).append( "<<\n" ).append( "/Type /Page\n" ).append(
				"/Parent 2 0 R\n" );
		writer.write( pageInfo.toString() );

		StringBuffer mediaBox = new StringBuffer();
		mediaBox.append( "/MediaBox [0 0 " ).append( m_PageFormat.getPaper().getWidth() ).append( " " ).append(
				m_PageFormat.getPaper().getHeight() ).append( "]\n" );
		writer.write( mediaBox.toString() );

		StringBuffer contents = new StringBuffer();
		contents.append( "/Contents [\n" );
		// Content streams are listed in the same order and numbering used when they were written
		// above.
		for ( int x = 0; x < m_Streams.size(); x++ )
			contents.append( firstStreamNumber + x ).append( " 0 R\n" );
		contents.append( "]\n" );
		writer.write( contents.toString() );

		// write the resources
		writer.write( "/Resources\n<<\n/ProcSet " + globalInfo.getProcSetObjNumber() + " 0 R\n" );

		// write the loaded images
		writeImages( globalInfo, writer );

		// write the loaded fonts
		writeFonts( globalInfo, m_Fonts, writer );

		// end the resources
		writer.write( ">>\n" );

		// end the page
		writer.write( ">>\nendobj\n" );

		// return the number of object numbers used
		return ( 1 + m_Streams.size() );
	}

	// writes all of the fonts required for this page into the PDF
	private void writeFonts( PDFGlobalInfo globalInfo, HashSet fonts, Writer writer ) throws IOException {
		// An empty font set still writes an empty /Font dictionary.
		writer.write( "/Font\n<<\n" );

		Iterator it = fonts.iterator();
		while ( it.hasNext() ) {
			Object entry = it.next();
			PDFFont font = null;
			if ( entry instanceof PDFFont )
				font = ( PDFFont ) entry;
			else {
				// a name stands for the used font of that name, listed once
				Vector used = globalInfo.getFontManager().getUsedFonts();
				for ( int x = 0; x < used.size(); x++ )
					if ( ( ( PDFFont ) used.elementAt( x ) ).getFontName().equals( entry ) )
						font = ( PDFFont ) used.elementAt( x );
				if ( font == null || fonts.contains( font ) )
					continue;
			}
			writer.write( "/" + font.getFontName() + " " + font.getObjectNumber() + " 0 R\n" );
		}

		writer.write( ">>\n" );
	}

	// writes all of the loaded images for this page into the PDF
	private void writeImages( PDFGlobalInfo globalInfo, Writer writer ) throws IOException {
		// begin the XObject
		writer.write( "/XObject\n<<\n" );

		// write all of the images
		for ( int x = 0; x < m_Images.size(); x++ ) {
			PDFImage image = ( PDFImage ) m_Images.elementAt( x );
			writer.write( "/" + image.getImageName() + " " + image.getObjectNumber() + " 0 R\n" );
		}

		// end the XObject
		writer.write( ">>\n" );
	}
}
