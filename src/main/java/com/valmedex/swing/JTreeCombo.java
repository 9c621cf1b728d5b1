package com.valmedex.swing;

import com.valmedex.pub.Tools;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree selection button, presented as a "drop-down" tree selector.
 * Th button shows the current selected value, while clicking on it
 * a tree is displayed to select the new value.
 * Two ways are possible to manage the tree, either passing the 
 * TreeModel of the tree, or passing a TreePathProvider object.
 * Selected item may be an Object or a TreePath. Anyway a selection event
 * returns a TreePath, which is not granted back provided as it is.
 * @see JTreeCombo.SelectedDisplayValueProvider 
 */

public class JTreeCombo extends JButton {

	/**
	 * Fully transparent 8x4 icon; it only reserves room to the right of the text, where paint()
	 * draws the arrow by hand.
	 */
	private static final Icon icon;
	static {
		// Transparent bitmap stub to simulate button with drop down icon... 
		BufferedImage img = new BufferedImage(8,4,BufferedImage.TYPE_INT_ARGB);
		icon = new ImageIcon(img);
	}

	private TreeModel treeModel;
	private final JTree tree;
	private boolean popupVisible;
	private Object selectedValue;
	private TreePath selectedPath;
	private boolean selectionCanBeNull;

    private JDialog dialog; 
    private Color shadow;
    private Color darkShadow;
    private Color highlight;

    private final EventListenerList listenerList = new EventListenerList();
    
    private TreePathProvider pathProvider;
    private TreePathProvider.DoubleMap pathProviderDoubleMap;
    
    private int popupHeight = 180;
    private int popupWidth = 0;

    
    /**
     * Create a JTreeCombo based on a bluffing empty DefaultTreeModel.
     */
    public JTreeCombo() {
    	this(new DefaultTreeModel(null));
    }
    
    /**
     * Create a JTreeCombo based on a given TreeModel.
     * Selected object are assumed to be TreeNode or TreePath objects.
     * @param tm the provided TreeModel
     */
    public JTreeCombo(TreeModel tm) {
    	// The text is a single space rather than empty, so the initial preferred size already has
    	// a text-line height before any selection.
    	super(" ", icon);
		treeModel = tm;
		tree = new JTree(tm);
        init();
    }
    
    /**
     * Create a JTreeCombo based on a given root TreeNode.
     * @param root the given root
     */
    public JTreeCombo(TreeNode root) {
    	this(new DefaultTreeModel(root));
    }

    /**
     * Create a JTreeCombo based on a given TreeModel and a TreePathProvider.
     * The root object provided by the TreePathProvider is ignored.
     * @param tm the TreeModel to use
     * @param pathProvider the TreePathProvider to use
     */
    public JTreeCombo(TreeModel tm, TreePathProvider pathProvider) {
    	this(tm);
    	this.pathProvider = pathProvider;
    	if (pathProvider instanceof TreePathProvider.DoubleMap) {
    		pathProviderDoubleMap = (TreePathProvider.DoubleMap) pathProvider;
    	}
    }

    /**
     * Create a JTreeCombo based on a given TreeNodeProvider.
     * @param nodeProvider the given TreeNodeProvider (and root node)
     */
    public JTreeCombo(TreeNodeProvider nodeProvider) {
    	// A DoubleMap node provider is wrapped in the DoubleMap reverter so getSelectedItem can
    	// map paths back to objects; any other provider gets the one-way reverter.
    	this(new DefaultTreeModel(nodeProvider.getRootNode()),
    			nodeProvider instanceof TreeNodeProvider.DoubleMap
    			? (TreePathProvider) new TreePathProvider.TreeNodeDoubleMapReverter((TreeNodeProvider.DoubleMap) nodeProvider)
    			: (TreePathProvider) new TreePathProvider.TreeNodeProviderReverter(nodeProvider));
    }
    
    /**
     * Create a JTreeCombo based on a given TreeModel and a TreeNodeProvider.
     * The root node provided by TreeNodeProvider is ignored.
     * @param tm the TreeModel to use
     * @param nodeProvider the TreeNodeProvider to use
     */
    public JTreeCombo(TreeModel tm, TreeNodeProvider nodeProvider) {
    	this(tm, nodeProvider instanceof TreeNodeProvider.DoubleMap
        ? (TreePathProvider) new TreePathProvider.TreeNodeDoubleMapReverter((TreeNodeProvider.DoubleMap) nodeProvider)
        : (TreePathProvider) new TreePathProvider.TreeNodeProviderReverter(nodeProvider));
    }
    
    /**
     * Bypass method to assign an updated TreeNodeProvider to the
     * JTreeCombo. If the provider modifies its range, a call to
     * this method is necessary to update the buttons's tree model.
     * @param nodeProvider the new TreeNodeProvider
     */
    public void setModel(TreeNodeProvider nodeProvider) {
    	setModel(new DefaultTreeModel(nodeProvider.getRootNode()), nodeProvider instanceof TreeNodeProvider.DoubleMap
    	        ? (TreePathProvider) new TreePathProvider.TreeNodeDoubleMapReverter((TreeNodeProvider.DoubleMap) nodeProvider)
    	        : (TreePathProvider) new TreePathProvider.TreeNodeProviderReverter(nodeProvider));
    }
    
    /**
     * Bypass method to assign an updated TreeModel to the JTreeCombo.
     * @param tm the new model
     * @param pathProvider the TreePathProvider to use, or null
     */
    public void setModel(TreeModel tm, TreePathProvider pathProvider) {
    	// The selection (and the button's text) is cleared before the model is swapped, so
    	// setSelectedValue0 fires no DESELECTED event for the old value.
    	selectedPath = null;
    	selectedValue = null;
    	setText("");
    	tree.setModel(treeModel = tm);
    	this.pathProvider = pathProvider;
    	pathProviderDoubleMap = pathProvider instanceof TreePathProvider.DoubleMap
    	    ? (TreePathProvider.DoubleMap) pathProvider
    	    : null;
    }
    
    /**
     * Bypass method to assign an updated TreeModel to the JTreeCombo.
     * @param tm the new model
     */
    public void setModel(TreeModel tm) {
        setModel(tm, null);
    }
    
    /**
     * Bypass method to assign an updated root node to the JTreeCombo's
     * TreeModel.
     * @param root the root node to assign
     */
    public void setRoot(TreeNode root) {
    	setModel(new DefaultTreeModel(root));
    }

        
    /**
     * sets the nodeProvider (both for the real JTree and for the mapping facility). 
     * @param nodeProvider the nodeProvider to set
     */
    public void setNodeProvider(TreeNodeProvider nodeProvider) {
        pathProvider = new TreePathProvider.TreeNodeProviderReverter(nodeProvider);
        pathProviderDoubleMap = null;
    	if (nodeProvider instanceof TreeNodeProvider.DoubleMap) {
    		pathProviderDoubleMap = new TreePathProvider.TreeNodeDoubleMapReverter((TreeNodeProvider.DoubleMap) nodeProvider);
    	}
    	if (treeModel instanceof DefaultTreeModel) ((DefaultTreeModel) treeModel).setRoot(nodeProvider.getRootNode());
    	else tree.setModel(treeModel = new DefaultTreeModel(nodeProvider.getRootNode()));
    }
    
    /**
     * Register a listener for the item events generated by this combo box.
     * @param l the listener to add
     */
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class,l);
    }

    /**
     * Delete an registered listener for the item events generated
     * by this combo box.
     * @param l the listener to remove
     */
    public void removeItemListener(ItemListener l) {
    	listenerList.remove(ItemListener.class,l);
    }

	/**
	 * Get the knowledge whether the selection can be null or not.
	 * @return selectionCanBeNull 
	 */
	public boolean getSelectionCanBeNull() {
		return selectionCanBeNull;
	}

    /**
     * Set whether the selection can be null or not.
     * The clearSelection method is allowed only if this flag is true.
     * @param b true to allow null selection
     */
    public void setSelectionCanBeNull(boolean b) {
    	selectionCanBeNull = b;
    }
    
    /**
     * Returns the selection as a nullable array of objects.
     * @return the selected object, or null
     */
    public Object[] getSelectedObjects() {
    	Object o = getSelectedItem();
    	if (o == null) { return null; }
    	return new Object[] { o };
    }
    
    /**
     * Returns the selected object, mapped starting from selectede TreePath.
     * @return the selected object 
     */
    public Object getSelectedItem() {
    	// The field is copied into a local so the null check and the call use the same reference.
    	TreePathProvider.DoubleMap ppdm = pathProviderDoubleMap;
    	// With a DoubleMap, the result is computed again from selectedPath on every call, so it
    	// may differ from the object passed to setSelectedItem.
    	return ppdm != null
    	    ? ppdm.getObjectForTreeMap(selectedPath)
    	    : selectedValue;
    }
    
    /**
     * Get the object mapped for the given TreePath.
     * @param path the path to map
     * @return Object returned from doubleMap supplied, or the last path component when only the single map is supplied
     */
    public Object getObjectForTreeMap(TreePath path) {
        TreePathProvider.DoubleMap ppdm = pathProviderDoubleMap;
        return ppdm != null
            ? ppdm.getObjectForTreeMap(path)
            : path.getLastPathComponent();
    }
    
    /**
     * Sets the selected object.
     * @param o the object to set as the current selected one
     */
    public void setSelectedItem(Object o) {
    	TreePath tp = setTreeSelectedValue(o);
    	// The stored value is the path's last component, not o itself. A TreePath argument is
    	// therefore stored as its node.
    	setSelectedValue0(tp != null ? tp.getLastPathComponent(): null, tp);
    }
    
    /**
     * Set the selected path to null
     * @throws Error if the selection cannot be null (use setSelectionCanBeNull(true) to allow null selection)
     */
    public void clearSelection() {
    	if (!selectionCanBeNull) {
    		// An Error is thrown rather than an exception, so ordinary catch (Exception) blocks
    		// will not catch it.
    		throw new Error("selection cannot be null");
    	}
    	setSelectedItem(null);
    }
    
    /**
     * Set the height of the popup window containing the tree
     * @param height the height to set (by default set to 180)
     */
    public void setPopupHeight(int height) {
    	popupHeight = height;
    }
    
	/**
	 * set popup width
     * @param width the width to set (by default setted to this button's width)
	 */
	public void setPopupWidth(int width) {
		this.popupWidth = width;
	}

    /**
     * Add an action listener.
     * An action is fired (with string "closed") after closing the tree
     * "drop down".
     * @param l the listener to add
     */
    
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class,l);
    }

    /**
     * Remove an action listener
     * @param l the listener to remove
     */
    public void removeActionListener(ActionListener l) {
    	listenerList.remove(ActionListener.class,l);
    }
    
    /**
     * Fire an actionEvent to all registered action listeners.
     * @param ae the event to fire
     */
    protected void fireActionEvent(ActionEvent ae) {
    	ActionListener[] listenerAr = (ActionListener[]) listenerList.getListeners(ActionListener.class);
    	for (int i=0; i<listenerAr.length; i++) {
    		listenerAr[i].actionPerformed(ae);
    	}
    }
    
    /**
     * This is set when focus comes back to the button from the tree. The mouse press that moved
     * the focus then does not reopen the popup that the tree's focus loss is closing.
     */
    private boolean pressedFromTree = false;
    private boolean processingTreeFocusLost = false;
    
    private void init() {
    	// These are the colours of the disabled and pressed arrow, taken from the look-and-feel's
    	// combo box keys.
    	shadow = UIManager.getColor("ComboBox.buttonShadow");
    	darkShadow = Color.black;
    	highlight = UIManager.getColor("ComboBox.buttonHighlight");

    	setHorizontalTextPosition(LEFT);
    	setHorizontalAlignment(LEFT);

    	setMargin(new Insets(0,2,0,0));

    	Dimension d = getPreferredSize();
    	// The fixed width of 100 overrides the width computed from the text; the height is kept.
    	d.width = 100;
    	setPreferredSize(d);

		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					showPopup();
				}
				if (e.getKeyCode() == KeyEvent.VK_DELETE && selectionCanBeNull) {
					clearSelection();
				}
			}
		});

		final ButtonModel bm = getModel();
		// super is used so that this listener goes into JButton's list and not into listenerList,
		// which receives only the "closed" events.
		super.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent ae) {
            if (!pressedFromTree) {
               showHidePopup();
            }
         }
      });
        
		tree.addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent e) {
            processingTreeFocusLost = true;
            // hidePopup is deferred so that a click on the button, which takes focus from the
            // tree, is handled before the popup closes. While the flag is true, the change
            // listener does not reset pressedFromTree.
            Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {
               public void run() {
                  hidePopup();
                  processingTreeFocusLost = false;
               }
            });
         }
      });
        
		bm.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				// Armed but not pressed means the mouse was released over the button. This ends
				// the suppression started by a focus return from the tree.
				if (bm.isArmed() && !bm.isPressed() && !processingTreeFocusLost) {
					pressedFromTree = false;
				}
			}
		});

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (e.getOppositeComponent() == tree) {
                    pressedFromTree = true;
                }
            }
         });

		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_ENTER || keyCode ==  KeyEvent.VK_ESCAPE) {
					hidePopup();
				}
				if (keyCode ==  KeyEvent.VK_DELETE && selectionCanBeNull) {
					hidePopup();
					// The popup is hidden first so the "closed" action fires before the item
					// events of the cleared selection.
					clearSelection();
				}
			}
		});

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent tse) {
				// the new selection; null when it is cleared (tse.getPath() is then the removed path)
				TreePath tp = tse.getNewLeadSelectionPath();
				// userSelectedValue overrides may veto a selection by throwing SecurityException;
				// the tree is then put back to the last accepted path.
				try {
					userSelectedValue(tp != null ? tp.getLastPathComponent(): null, tp);
				} catch (SecurityException e) {
					tree.setSelectionPath(selectedPath);
				}
			}
		});
    }
    
    /**
     * Private method to fire an ItemEvent to all registered ItemListeners.
     * @param state the state changing to ItemEvent.SELECTED or ItemEvent.DESELECTED
     * @param item the item object
     */
    private void fireItemEvent(int state, Object item) {
    	ItemListener[] lAr = (ItemListener[]) listenerList.getListeners(ItemListener.class);
    	// One event object is shared by every listener.
    	ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, state);
    	for (int i=0; i<lAr.length; i++) {
    		lAr[i].itemStateChanged(e);
    	}
    }

	public void paint(Graphics g) {
		super.paint(g);
		Dimension d = getSize();
	    Insets insets = getInsets();
		int w = d.width;
		int h = d.height;

		Color origColor = g.getColor();

		boolean isPressed = getModel().isPressed();
		boolean isEnabled = isEnabled();

		// Below 5 pixels in either direction no arrow is drawn.
		if (h < 5 || w < 5) {
		    g.setColor(origColor);
		    return;
		}

		// The arrow is one third of the smaller inner size, clamped to 2..6. For example, h=24 and
		// w=100 give (24-4)/3=6.
		int size = Math.min((h-4)/3, (w-4)/3);
		size = Math.min(size, 6);
		size = Math.max(size, 2);
		// The arrow sits left of the right inset, over the transparent icon area.
		paintTriangle(g, w - (size*2)-insets.right, (h-size)/2, size, isEnabled);
		g.setColor(origColor);
	}

	private void paintTriangle(Graphics g, int x, int y, int size, boolean isEnabled) {
		Color oldColor = g.getColor();
		int mid, i, j;

		j = 0;
		size = Math.max(size, 2);
		// Every row is centred on mid, so the width shrinks by 2 pixels per row. With size 6, mid
		// is 2 and the rows are 11, 9, …, 1 pixels wide.
		mid = (size / 2) - 1;

		g.translate(x, y);
		g.setColor(isEnabled ? darkShadow : shadow);
		// When disabled, an offset highlight copy is drawn first so that the shadow triangle looks
		// embossed.
		if (!isEnabled) {
		    g.translate(1,1);
		    g.setColor(highlight);
		    for (i = size-1; i >= 0; i--) {
			g.drawLine(mid-i, j, mid+i, j);
			j++;
		    }
		    g.translate(-1,-1);
		    g.setColor(shadow);
		}
		
		j = 0;
		for (i = size-1; i >= 0; i--) {
		    g.drawLine(mid-i, j, mid+i, j);
		    j++;
		}
		// The translation is undone so that the caller's Graphics is left as it was received.
		g.translate(-x, -y);
		g.setColor(oldColor);
	}

    /**
     * Check whether the tree is showing or not (the popup is visible ...)
     * @return false if the popup window is hidden, true if the window is showing
     */
    public boolean isPopupVisible() {
    	return popupVisible;
    }

    /**
     * Show or hide the popup according to the current state.
     */
    private synchronized void showHidePopup() {
    	if (popupVisible) { hidePopup(); }
    	else { showPopup(); }
    }

	/**
	 * Make the popup visible (a dialog with the tree).
	 */
	public synchronized void showPopup() {
    	// A second call while the popup is open does nothing, so only one dialog ever exists.
    	if (popupVisible) { return; }
		createDialog();
		TreePath tp = tree.getSelectionPath();
		if (tp != null) {
			tree.scrollPathToVisible(tp);
		}
    	popupVisible = true;
    }
    
    /**
     * Make the popup invisible.
     */
    public synchronized void hidePopup() {
    	if (popupVisible && dialog != null) {
    		// After hide and dispose, the dialog reference is dropped and a new dialog is built on
    		// the next showPopup.
    		dialog.hide();
    		dialog.dispose();
    		dialog = null;
    		popupVisible = false;
    		fireActionEvent(new ActionEvent(this, 0, "closed"));
    	}
    }
    
    /**
     * Method hiding implementation details, in order to set selected value.
     * Used internally, called by tree selection listener registered by inner
     * logic.
     * Override this method to get information from tree selection.
     * @param o the object selected
     * @param tp the selected path
     * @throws SecurityException whenever you regard the selection as illegal
     */
    protected void userSelectedValue(Object o, TreePath tp) throws SecurityException {
    	setSelectedValue0(o, tp);
    }

    /**
     * Private method to set the selected value and update the button's text.
     * If the parameter is different from the current selected object,
     * ITEM_STATE_CHANGED events are fired (DESELECTED for the old value,
     * SELECTED for the new one).
     * @param o the value to select
     * @param tp the path of the value
     */
    private synchronized void setSelectedValue0(Object o, TreePath tp) {
    	// This is an identity comparison, so an equal but distinct object still counts as a change
    	// and fires events.
    	if (o == selectedValue) { return; }
    	
        // tells the old selected value is no longer selected
        if (selectedValue != null) { fireItemEvent(ItemEvent.DESELECTED, selectedValue); }
    	
		selectedValue = o;
		selectedPath = tp;
		
		// request the display object for the value...
		String string = o instanceof SelectedDisplayValueProvider
		    ? ((SelectedDisplayValueProvider) o).getDisplayValueWhenSelected()
		    : (o != null ? o.toString(): null); 
        // Null text would be replaced by the empty string, so the button text is never null.
        setText(string != null ? string: "");
        
        if (o != null) { fireItemEvent(ItemEvent.SELECTED, o); }
    }

    private Object getTreeSelectedValue() {
    	TreePath tp = tree.getSelectionPath();
        return tp != null ? tp.getLastPathComponent(): null;
    }
    
    private TreePath setTreeSelectedValue(Object o) {
        if (o == null) {
        	tree.clearSelection();
        	return null;
        }

        TreePath tp;
        
        if (pathProvider != null) {
            tp = pathProvider.getTreePathFor(o);
        } else if (o instanceof TreeNode) {
            tp = TreePathProvider.TreeNodeProviderReverter.getPathFor((TreeNode) o);
        } else if (o instanceof TreePath) {
            tp = (TreePath) o;
        } else if (o.getClass().isArray()) {
            // An array is only accepted if it is an Object[]; a primitive array throws
            // ClassCastException.
            tp = new TreePath((Object[]) o);
        } else {
            throw new Error("only TreeNode or TreePath are supported");
        }
        
        if (tp != null) {
        	tree.setSelectionPath(tp);    	
        } else {
        	tree.clearSelection();
        }
        
        return tp;
        
    }
    
    protected int getPopupWidth() {
        // A width of 0 means the popup follows the button's current width.
        return popupWidth == 0 ? getWidth() : popupWidth;
    }

    private void createDialog() {    	
        // A new scroll pane is created on every open. This moves the shared tree out of the
        // previous, already disposed, pane.
        JScrollPane sp = new JScrollPane(tree);

        Dimension buttonSize = getSize();
        Dimension spSize = new Dimension(getPopupWidth(), popupHeight);
        sp.setMaximumSize(spSize);
        sp.setPreferredSize(spSize);
        
        Window owner = SwingUtilities.getWindowAncestor(this);
        // With no window ancestor, owner is null and the dialog gets a null Frame owner.
        dialog = owner instanceof Dialog ? new JDialog((Dialog) owner) : new JDialog((Frame) owner);
        dialog.setUndecorated(true);
        dialog.getContentPane().add(sp);
        dialog.pack();
        
        Point p = getLocationOnScreen();
        p.translate(0, buttonSize.height);
        Dimension d = dialog.getSize();
        // The extra 15 pixels make room for a vertical scroll bar.
        d.width += 15;
        dialog.setSize(d);
        
        Rectangle sd;
        // get screen dimension
        sd = dialog.getGraphicsConfiguration().getBounds();
        
        // The screen edges are its origin plus its size, so a monitor with an offset origin is
        // measured against its own edges.
        if (p.x + d.width > sd.x + sd.width) {
            p.x = sd.x + sd.width - d.width;
        }
        
        // If the popup does not fit below the button, it opens above the button instead.
        if (p.y + d.height > sd.y + sd.height) {
            p.y = getLocationOnScreen().y - d.height;
        }
        
        dialog.setLocation(p);

        dialog.setModal(false);
        dialog.show();
    }
    
    /**
     * override setModel(ButtonModel) so that the ButtonModel can be set
     * only once, by the super constructor call
     * @param newModel the ButtonModel to set to the super component
     * @throws Error if a ButtonModel is already set
     */
    public void setModel(ButtonModel newModel) {
    	// The JButton constructor calls setModel once while getModel() is still null. Any later
    	// call is rejected because the listeners in init are attached to the first model.
    	if (getModel() != null) {
    		throw new Error("invalid call for a JTreeCombo");
    	} else {
    		super.setModel(newModel);
    	}
    }
    
    /**
     * If you don't override the toString() method of the
     * selected object, implementing this interface you
     * can define a custom text for the button.
     */
    public interface SelectedDisplayValueProvider {
    	/**
    	 * the text for the button
    	 * @return the text shown when this object is selected
    	 */
    	abstract String getDisplayValueWhenSelected();
    }

}
