/*
 * Declares one boolean method, isReset, for implementers to answer.
 */
package com.valmedex.pdf.objects;

public interface PDFStateful {
	public boolean isReset();
}
