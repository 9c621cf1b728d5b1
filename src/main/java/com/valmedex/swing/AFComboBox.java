/*
 * JComboBox whose drop-down list can be wider than the box itself: the constructors may store a
 * popup width, and getSize reports that width only when asked from the basic popup's location
 * method.
 */
package com.valmedex.swing;

import com.valmedex.util.Utility;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class AFComboBox extends JComboBox {

	public AFComboBox(ComboBoxModel aModel) {
		super(aModel);
	}

	public AFComboBox(Object[] items) {
		super(items);
	}

	public AFComboBox(java.util.Vector<?> items) {
		super(items);
	}

	public AFComboBox() {
	}
	
	
	public AFComboBox(ComboBoxModel aModel, int popupWidth) {
		super(aModel);
		this.setPopupWidth(popupWidth);
	}

	public AFComboBox(Object[] items, int popupWidth) {
		super(items);
		this.setPopupWidth(popupWidth);
	}

	public AFComboBox(java.util.Vector<?> items, int popupWidth) {
		super(items);
		this.setPopupWidth(popupWidth);
	}

	public AFComboBox(int popupWidth) {
		this.setPopupWidth(popupWidth);
	}
	/**
	 * Any value of 0 or less leaves getSize untouched, so the popup keeps the box's own width.
	 */
	private int popupWidth = -1;
	public void setPopupWidth(int w) { this.popupWidth = w; }
	public int getPopupWidth() { return this.popupWidth; }
	public Dimension getSize() {
        Dimension d = super.getSize();
        // The width is swapped only for this one caller, so layout and painting elsewhere still
        // see the real size.
        if ( popupWidth > 0 && Utility.getCallingMethod(0).equals("javax.swing.plaf.basic.BasicComboPopup.getPopupLocation") ) {

            d.width = popupWidth;
        }
        return d;
    }
}
