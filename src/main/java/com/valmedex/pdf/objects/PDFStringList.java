package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.Vector;

/** 
 * <p>
 * PDFStringList provides the ability to add a list of String objects to a PDF
 * file.  This is useful for batching a group of strings to reduce overhead. 
 * </p>
 */
public class PDFStringList extends PDFStreamElement {
	/**
	 * Each string contributes only its font and text. Its own position, color, transform and clip
	 * are ignored inside the list.
	 */
	private Vector m_Strings; // the vector of strings
	private AffineTransform m_Transform; // the transform to use for these strings
	
	// x and y are relative to the default/base coordinate system, not the page coordinate system
	public PDFStringList(double x, double y, Color color, AffineTransform transform, Area clipArea)
	{
		super(x, y, color, clipArea);
		
		m_Strings = new Vector();
		
		// clone the transform for the string
		m_Transform = (AffineTransform)transform.clone();
	}
	
	// adds a PDFString to this PDFStringList
	public void addString(PDFString pdfString)
	{
		m_Strings.addElement(pdfString);
	}
	
	// this method overrides the same method in PDFStreamElement
	// notice that the output string includes the same operators as
	// a PDFString, but they are placed around the list
	public String getOutputString(PDFStream stream, PDFGlobalInfo globalInfo, int streamNumber) 
	{
		// One prefix and one color apply to every string in the list.
		StringBuffer out = getPrefix(stream, globalInfo, FILL_COLOR);
				
		// BT is the begin text operator
		// Tm is the text matrix operator
		// within a BT/ET clause
		// m_Transform.get* returns:
		// scaleX() shearX() translateX()
		// shearY() scaleY() translateY()
		//  0.0      0.0      1.0
		out.append("BT\n").append(m_Transform.getScaleX()).append(" ")
			.append(-m_Transform.getShearY()).append(" ")
			.append(-m_Transform.getShearX()).append(" ")
			.append(m_Transform.getScaleY()).append(" ")
			.append(m_Transform.getTranslateX() + globalInfo.getPageHeight() * m_Transform.getShearX()).append(" ")
			.append(-m_Transform.getTranslateY() - globalInfo.getPageHeight() * (m_Transform.getScaleY() - 1)).append(" Tm\n");
		
		// Td is the move text operator, specified relative to the current transform
		out.append(m_X).append(" ").append(globalInfo.getPageHeight() - m_Y).append(" Td\n");
		
		PDFString pdfString;
		for (int x = 0; x < m_Strings.size(); x++)
		{
			pdfString = (PDFString)m_Strings.elementAt(x);
			// With no Td between strings, each Tj continues from where the previous string ended.
			out.append(pdfString.getFontAndTextOutput());
		}
		
		out.append("ET\n");

		return out.toString();
	}
}
