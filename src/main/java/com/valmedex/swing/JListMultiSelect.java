package com.valmedex.swing;

import java.awt.event.KeyEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * JListMultiSelect is a simple class to allow for multiple selection of items by clicking on individual items
 * within a JList rather than requiring CTRL or SHIFT.
 *
 */
public class JListMultiSelect extends JList {

	/**
	 * Creates a new multi-selectable JList
	 *
	 * @param listData ListModel holding the values for the list
	 */
	public JListMultiSelect(ListModel listData) {
		super(listData);

		// Calls super directly because this class's own setSelectionModel and setDragEnabled
		// always throw.
		super.setSelectionModel(new ListMultiSelectionModel());
		super.setDragEnabled(true);
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {

		// Adding CTRL to every key event makes keyboard navigation behave like CTRL-navigation, so
		// arrow keys move the lead without replacing the selection.
		int originalModifiers = e.getModifiers();
		e.setModifiers(originalModifiers | java.awt.event.InputEvent.CTRL_MASK);
		// The keystroke is rebuilt with CTRL as well, so lookup finds the CTRL bindings and the
		// modified event matches the keystroke.
		KeyStroke sks = KeyStroke.getKeyStroke(ks.getKeyCode(),
				ks.getModifiers() | java.awt.event.InputEvent.CTRL_MASK, ks.isOnKeyRelease());
		try {
			return super.processKeyBinding(sks, e, condition, pressed);
		} finally {
			e.setModifiers(originalModifiers);
		}
	}

	/**
	 * Overrides setSelectionModel.  Not supported for JListMultiSelect.
	 *
	 * @throws UnsupportedOperationException
	 */
	public void setSelectionModel(ListSelectionModel selectionModel) {
		throw new UnsupportedOperationException("Can't change custom ListSelectionModel used by JListMultiSelect");
	}

	/**
	 * Overrides setDragEnabled.  Not supported for JListMultiSelect.
	 *
	 * @throws UnsupportedOperationException
	 */
	public void setDragEnabled(boolean dragEnabled) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Class to allow for a ListSelectionModel that toggles the selection of an individual entry if selected
	 * without the need for CTRL or SHIFT.
	 */
	private static class ListMultiSelectionModel extends DefaultListSelectionModel {

		/** If indices are the same, checks to see if the index is selected.  If selected, deselects it.  Else, selects it.
		 *
		 * @param index0 int starting index
		 * @param index1 int ending index
		 */
		public void setSelectionInterval(int index0, int index1) {
			// A single-index request, as from a plain click, toggles that index instead of
			// replacing the selection; a range such as SHIFT-click or a drag still replaces it.
			if (index0 == index1) {
				if (isSelectedIndex(index0)) {
					removeSelectionInterval(index0, index1);
				} else {
					addSelectionInterval(index0, index1);
				}
				return;
			}
			super.setSelectionInterval(index0, index1);
		}
	}
}
