package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFImage;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/** 
 * <p>
 * PDFImageElement provides the ability to include an image in a PDF page.
 * </p>
 */
public class PDFImageElement extends PDFStreamElement {
	private PDFImage m_Image; // the image information
	private int m_DrawWidth; // the draw width
	private int m_DrawHeight; // the draw height
	/**
	 * Only set when a background color is given. It draws the color under transparent pixels,
	 * before the image's q/Q pair.
	 */
	private PDFShape m_BgndRect; // handle the bkg color for images with transparency
	private AffineTransform m_Transform; // optional transform to apply to the image

	// constructor
	// xPos and yPos are relative to the default/base coordinate system, not the
	// page coordinate system
	public PDFImageElement( double xPos, double yPos, PDFImage image, Color bgndColor, AffineTransform transform,
			Area clipArea ) {
		// The image is drawn at its own pixel size. A null image throws here.
		this( xPos, yPos, image.getWidth(), image.getHeight(), image, bgndColor, transform, clipArea );
	}

	// constructor allowing the user to provide a drawWidth/Height different
	// than the image width/height
	public PDFImageElement( double xPos, double yPos, int drawWidth, int drawHeight, PDFImage image, Color bgndColor,
			AffineTransform transform, Area clipArea ) {
		super( xPos, yPos, bgndColor, clipArea );
		m_Image = image;
		m_DrawWidth = drawWidth;
		m_DrawHeight = drawHeight;

		// clone the transform for the image
		m_Transform = new AffineTransform( transform );

		// handle the case where a bgnd color is provided by drawing a filled
		// rectangle behind the image
		if ( bgndColor != null )
			m_BgndRect = new PDFShape( new Rectangle2D.Double( xPos, yPos, drawWidth, drawHeight ), transform, bgndColor, true, clipArea );
	}

	// this method overrides the same method in PDFStreamElement
	public String getOutputString( PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber ) {
		// The clip, then the fill rect, so the image paints over it. Both stay outside the q/Q pair,
		// as they change the stream's clip and fill color state.
		String s = getPrefix( stream, globalInfo, NO_COLOR ).toString();
		if ( m_BgndRect != null )
			s += m_BgndRect.getOutputString( stream, globalInfo, streamNumber );
		s += "q\n";

		// build an image transform to flip the image for the PDF format
		AffineTransform matrix = new AffineTransform( 1, 0, 0, -1, 0, globalInfo.getPageHeight() );

		// concatinate the optional transform supplied for the image
		matrix.concatenate( m_Transform );

		// concatinate the image transform to move the image to the correct location
		matrix.concatenate( new AffineTransform( 1, 0, 0, 1, m_X, m_Y ) );

		// concatinate the image transform to scale the image to the correct size
		matrix.concatenate( new AffineTransform( m_DrawWidth, 0, 0, -m_DrawHeight, 0, m_DrawHeight ) );

		// apply the image transform
		s += matrix.getScaleX() + " " + matrix.getShearY() + " " + round( matrix.getShearX() ) + " "
				+ round( matrix.getScaleY() ) + " " + round( matrix.getTranslateX() ) + " "
				+ round( matrix.getTranslateY() ) + " cm\n";

		// all that remains is to add the correct image name to reference the image
		s += "/" + m_Image.getImageName() + " Do\n" + "Q\n";

		return s.toString();
	}
}
