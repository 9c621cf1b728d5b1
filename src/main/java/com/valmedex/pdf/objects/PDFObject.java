/*
 * Abstract base for PDF objects that hold an integer position and write themselves out through
 * write.
 */
package com.valmedex.pdf.objects;

import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFWriter;

import java.io.IOException;

public abstract class PDFObject
{
	protected int m_X, m_Y;
	
	public PDFObject(int x, int y)
	{
		m_X = x;
		m_Y = y;
	}
	
	/**
	 * PDFPage passes each of its streams a consecutive object number here.
	 */
	public abstract void write(PDFGlobalInfo prefs, int currentObjectNumber, PDFWriter writer) throws IOException;
}
