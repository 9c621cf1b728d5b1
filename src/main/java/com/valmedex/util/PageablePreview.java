/*
 * Shows a Pageable as a dialog of scaled page thumbnails, one tab per page, with buttons to zoom
 * into the selected page, request printing, or close. The constructors set the fields and call
 * init. init builds the layout, sizes the dialog to the screen and derives the thumbnail area from
 * the laid-out tab pane, then runs compose under a progress monitor to add a PrintableIcon tab for
 * each page. Each PrintableIcon draws its page by calling the page's Printable with a scaled
 * Graphics2D whenever it is painted. hide clears pageable, and callers read getPrintRequested
 * afterwards to learn whether Print was pressed.
 */
package com.valmedex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class PageablePreview extends JDialog
{
	/**
	 * Loaded once at class initialization; getString throws MissingResourceException for a key the
	 * bundle lacks.
	 */
	public static final ResourceBundle resources = ResourceBundle.getBundle("com/valmedex/util/resources/PageablePreview");

	public static String resourceString(String key)
	{
		return resources.getString(key);
	}
	
	protected Pageable pageable;
	protected JTabbedPane tabbedPane;
	/**
	 * Set once in init from the laid-out tab pane; maxRatio is maxWidth divided by maxHeight,
	 * which PrintableIcon compares with each page's ratio to pick the limiting side.
	 */
	protected int maxWidth, maxHeight;
	protected double maxRatio;
	/**
	 * Added to the tab numbers and subtracted from typed digits, so tabs show document page
	 * numbers rather than indexes.
	 */
	protected int pageOffset;
	protected JButton zoomButton, printButton, cancelButton;
	/**
	 * Set only by the Print button, so Cancel, Escape or closing the window leave it false.
	 */
	protected boolean printOk = false;
	protected final boolean printOption;
	private boolean hidden = false;
	
	/**
	 * Holds one label per composed page, in page order; compose checks whether it is empty to tell
	 * if any page was built.
	 */
	private final Vector labelAr = new Vector();

	public PageablePreview(Dialog owner, Pageable p, String title, boolean printOption)
	{
		super(owner, title);
		pageable = p;
		this.printOption = printOption;
		init();
	}

	public PageablePreview(Frame owner, Pageable p, String title, boolean printOption)
	{
		super(owner, title);
		pageable = p;
		this.printOption = printOption;
		init();
	}

	public PageablePreview(Pageable p, String title, boolean printOption)
	{
		super((Frame)null, title);
		pageable = p;
		this.printOption = printOption;
		init();
	}

	public boolean getPrintRequested()
	{
		return printOk;
	}
	
	private void init()
	{
		// A DocumentoPerStampa gets this dialog as the parent of its print dialog and supplies the
		// page offset; any other Pageable numbers its tabs from 1.
		if (pageable instanceof DocumentoPerStampa)
		{
			((DocumentoPerStampa)pageable).setPrintDialogParent(this);
			pageOffset = ((DocumentoPerStampa)pageable).getPageOffset();
		}
		else pageOffset = 0;
		
		setResizable(true);
		
		// Screen bounds are read before layout because the dialog is resized to them after pack.
		Rectangle r = getGraphicsConfiguration().getBounds();

		tabbedPane = new JTabbedPane(JTabbedPane.RIGHT);
		Box boxH = new Box(BoxLayout.X_AXIS); 
		boxH.add(tabbedPane);
		boxH.add(Box.createHorizontalStrut(5));
		Box boxV =  new Box(BoxLayout.Y_AXIS); 
		zoomButton = new JButton("Zoom", Utility.getImageIcon("lens.gif"));
		zoomButton.setIconTextGap(2);
		zoomButton.setMnemonic(KeyEvent.VK_Z);
		zoomButton.setMargin(new Insets(0,0,0,0));
		zoomButton.setEnabled(false);
		Dimension d = zoomButton.getPreferredSize();
		d.width = 80;
		zoomButton.setPreferredSize(d);
		zoomButton.setMinimumSize(d);
		zoomButton.setMaximumSize(d);
		zoomButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					zoom();
				}
			}
		);
		zoomButton.setDefaultCapable(false);
		zoomButton.setFocusable(false);
		boxV.add(zoomButton);
		boxV.add(Box.createVerticalGlue());
		printButton = new JButton(resourceString("Print"));
		// This size, with width 80, is also given to Cancel, so Cancel keeps that width even when
		// Print is left out.
		d = printButton.getPreferredSize();
		d.width = 80;
		if (printOption)
		{
			printButton.setPreferredSize(d);
			printButton.setMinimumSize(d);
			printButton.setMaximumSize(d);
			printButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						printOk = true;
						hide();
					}
				}
			);
			printButton.setDefaultCapable(true);
			printButton.setFocusable(false);
			// Enter triggers Print as the root pane's default button.
			getRootPane().setDefaultButton(printButton);
			boxV.add(printButton);
		}
		cancelButton = new JButton(resourceString(printOption ? "Cancel" : "Close"));
		cancelButton.setPreferredSize(d);
		cancelButton.setMinimumSize(d);
		cancelButton.setMaximumSize(d);
		cancelButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					hide();
				}
			}
		);
		cancelButton.setFocusable(false);
		boxV.add(cancelButton);
		boxH.add(boxV);
		getContentPane().add(boxH);
		pack();
		// Sizing to the screen and validating lay out the tab pane at its final size before its
		// width and height are read; for a 1000x700 pane, maxWidth is 800, maxHeight 690 and
		// maxRatio about 1.159.
		setSize(r.getSize());
		validate();
		tabbedPane.getInsets();
		maxWidth = tabbedPane.getWidth() - 200;
		maxHeight = tabbedPane.getHeight() - 10;
		maxRatio = (double) maxWidth / (double) maxHeight;
		tabbedPane.addKeyListener
		(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						hide();
						e.consume();
					}
					if (e.getKeyCode() == KeyEvent.VK_PAGE_UP)
					{
						// JTabbedPane rejects an out-of-range index with
						// IndexOutOfBoundsException, which these handlers swallow, so Page Down or
						// End past the last tab does nothing.
						if (tabbedPane.getSelectedIndex() > 0) try { tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() - 1); }
						catch (IndexOutOfBoundsException _e) { };
						e.consume();
					}
					if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
					{
						try { tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + 1); }
						catch (IndexOutOfBoundsException _e) { };
						e.consume();
					}
					if (e.getKeyCode() == KeyEvent.VK_HOME)
					{
						try { tabbedPane.setSelectedIndex(0); }
						catch (IndexOutOfBoundsException _e) { };
						e.consume();
					}
					if (e.getKeyCode() == KeyEvent.VK_END)
					{
						try { tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1); }
						catch (IndexOutOfBoundsException _e) { };
						e.consume();
					}
					if ((e.getKeyChar() >= '1') && (e.getKeyChar() <= '9'))
					{
						// Key '1' maps to index 0 minus the offset; with pageOffset 2, key '5'
						// gives index 2, whose tab is labelled 5, and keys below the offset give
						// negative indexes that are ignored.
						int pageN = e.getKeyChar() - '1' - pageOffset;
						if (pageN >= 0)
						{
							try { tabbedPane.setSelectedIndex(pageN); }
							catch (IndexOutOfBoundsException _e) { };
						}
						e.consume();
					}
				}
			}
		);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// compose() is a relatively lengthy job
		AFProgressMonitor pm = new AFProgressMonitor(getOwner(), Locales.string("Paging document...##it=Impaginazione documento..."), null, 0, 0);
		pm.show();
		pm.paintAlways();
		try { compose(); }
		finally { pm.close(); }
	}

	public void zoom()
	{
		ZoomDialog dialog = new ZoomDialog(tabbedPane.getSelectedIndex());
		dialog.buildAndShow();
	}
	
	/**
	 * pageable is cleared under the same lock compose holds; icons already built keep their own
	 * Printable and PageFormat, so they can still paint.
	 */
	public void hide()
	{
		hidden = true;
		super.hide();
		synchronized(this){
			pageable = null;
		}
	}
	
	protected synchronized void compose()
	{
		Border border = new LineBorder(Color.black);
		int nPage = pageable.getNumberOfPages();
		// -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES; the loop then runs until getPrintable or
		// getPageFormat throws IndexOutOfBoundsException for a page past the end.
		if (nPage == -1) nPage = java.lang.Integer.MAX_VALUE;
		try
		{
			for (int i = 0; i < nPage; i++)
			{
				JLabel label = new JLabel(new PrintableIcon(i));
				label.setBorder(border);
				Box box = Box.createHorizontalBox();
				box.add(Box.createHorizontalGlue());
				box.add(label);
				box.add(Box.createHorizontalGlue());
				// The tab title is the displayed page number: index plus one plus the offset.
				tabbedPane.addTab("" + (i + 1 + pageOffset), box);
				Utility.Look.setTabLook(tabbedPane);
				labelAr.add(label);
			}
			zoomButton.setEnabled(true);
		} catch (IndexOutOfBoundsException e)
		{
			// If the very first page fails, the preview closes itself; otherwise the pages built
			// so far stay and zoom is enabled.
			if (labelAr.isEmpty()) hide();
			else zoomButton.setEnabled(true);
		}
	}

	protected void map()
	{
	}

	/**
	 * Page image sized to fit the preview area, keeping the page's own width-to-height ratio.
	 */
	protected class PrintableIcon implements Icon
	{
		protected final int pageIndex;
		protected final Printable printable;
		protected final PageFormat pageFormat;
		protected final double scale;
		private final int width;
		private final int height;
		protected final double ratio;

		public PrintableIcon(int pageIndex)
		{
			this(pageIndex, false, maxWidth);
		}
		
		/**
		 * For a portrait 595x842-point page, ratio is about 0.707, below a maxRatio of 1.159, so
		 * height limits the image: imgH 690, imgW 487 and scale about 0.82. fullWidth always takes
		 * the width branch.
		 */
		public PrintableIcon(int pageIndex, boolean fullWidth, int maxWidth)
		{
			this.pageIndex = pageIndex;
			printable = pageable.getPrintable(pageIndex);
			pageFormat = pageable.getPageFormat(pageIndex);
			// Any orientation other than portrait swaps the paper's width and height.
			boolean landScape = pageFormat.getOrientation() != PageFormat.PORTRAIT;
			int w = (int)(landScape ? pageFormat.getPaper().getHeight() : pageFormat.getPaper().getWidth());
			int h = (int)(landScape ? pageFormat.getPaper().getWidth() : pageFormat.getPaper().getHeight());
			ratio = (double)w / (double)h;
			int imgH, imgW;
			if (fullWidth || !(ratio <= maxRatio))
			{
				imgW = maxWidth;
				imgH = (int)((double)imgW / ratio);
				scale = (double)imgW / (double)w;
			}
			else
			{
				imgH = maxHeight;
				imgW =  (int)((double)imgH * ratio);
				scale = (double)imgH / (double)h;
			}
			this.width = imgW;
			this.height = imgH;
		}

		public int getIconWidth()
		{
			return width;
		}

		public int getIconHeight()
		{
			return height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// The child graphics is translated to the icon's origin and clipped to its size, so
			// the page cannot draw outside the icon.
			Graphics2D g2 = (Graphics2D)g.create(x, y, width, height);
			g2.setRenderingHint
			(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON
			);
			g2.setRenderingHint
			(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON
			);	
			g2.setPaint(Color.white);
			g2.fillRect(0, 0, width, height);
			// Scaling comes after the white fill, so the fill uses pixel units while the Printable
			// draws in page points.
			g2.scale(scale, scale);
			// A PrinterException is dropped, leaving the page blank white, and the Printable's
			// return value is not checked.
			try { printable.print(g2, pageFormat, pageIndex); }
			catch (PrinterException e)	{};
		}
	}

	/**
	 * Shows one page at screen width minus 30 in a scroll pane and keeps the main tab selection in
	 * step with the page shown.
	 */
	private class ZoomDialog extends AFDialog
	{
		public int pageIndex;
		public PrintableIcon printableIcon;
		JLabel label;
		JScrollPane scrollPane;
		private final int iconWidth;

		public ZoomDialog(int pageIndex)
		{
			super(PageablePreview.this);
			this.pageIndex = pageIndex;
			Rectangle screenB = getGraphicsConfiguration().getBounds();
			iconWidth = screenB.width - 30;
			printableIcon = new PrintableIcon(pageIndex, true, iconWidth);
			updateTitle();
		}

		protected void compose()
		{
			newColumn();
			// The scroll pane is 20 pixels wider than the icon and as tall as the thumbnail area.
			scrollPane = addScrollPane(iconWidth + 20, maxHeight, 1, false, 5, 5);
			label = label(printableIcon, printableIcon.getIconWidth());
			endScrollPane();
			endColumn();
			
			scrollPane.getVerticalScrollBar().setUnitIncrement(25);
			
			// The label must be focusable to receive the key events handled below.
			label.setFocusable(true);
			label.addKeyListener
			(
				new KeyAdapter()
				{
					public void keyPressed(KeyEvent e)
					{
						JScrollBar sb = scrollPane.getVerticalScrollBar();
						// ctrl is true only when Ctrl is held without Alt or Shift.
						boolean ctrl = (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) == KeyEvent.CTRL_DOWN_MASK;
						// Without Ctrl, Page Up changes page only when already scrolled to the
						// top, and shows the previous page scrolled to its bottom; otherwise the
						// key is left to scroll within the page.
						if ((e.getKeyCode() == KeyEvent.VK_PAGE_UP) && (ctrl || (sb.getValue() <= sb.getMinimum())))
						{
							if (tabbedPane.getSelectedIndex() > 0)
							{
								setPage(tabbedPane.getSelectedIndex() - 1);
								sb.setValue(sb.getMaximum() - sb.getVisibleAmount());
								e.consume();
							}
						}
						if ((e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) && (ctrl || (sb.getValue() + sb.getVisibleAmount() >= sb.getMaximum())))
						{
							if (tabbedPane.getSelectedIndex() < tabbedPane.getTabCount() - 1)
							{
								setPage(tabbedPane.getSelectedIndex() + 1);
								sb.setValue(sb.getMinimum());
								e.consume();
							}
						}
						// Home and End follow the same rule: they jump to the first or last page
						// only with Ctrl or when scrolled fully to the matching end.
						if ((e.getKeyCode() == KeyEvent.VK_HOME) && (ctrl || (sb.getValue() <= sb.getMinimum())))
						{
							setPage(0);
							sb.setValue(sb.getMinimum());
							e.consume();
						}
						if ((e.getKeyCode() == KeyEvent.VK_END) && (ctrl || (sb.getValue() + sb.getVisibleAmount() >= sb.getMaximum())))
						{
							setPage(tabbedPane.getTabCount() - 1);
							sb.setValue(sb.getMaximum() - sb.getVisibleAmount());
							e.consume();
						}
						// Digits jump to a page as in the main dialog, but the event is not
						// consumed.
						if ((e.getKeyChar() >= '1') && (e.getKeyChar() <= '9'))
						{
							int pageN = e.getKeyChar() - '1' - pageOffset;
							if (pageN < 0) return;
							setPage(pageN);
							sb.setValue(sb.getMinimum());
						}
					}
				}
			);
		}
		
		/**
		 * The tab is selected first, so an out-of-range index throws before the icon, pageIndex or
		 * title change.
		 */
		private void setPage(int pageIndex)
		{
			try
			{
				tabbedPane.setSelectedIndex(pageIndex);
				label.setIcon(new PrintableIcon(pageIndex, true, iconWidth));
				this.pageIndex = pageIndex;
				updateTitle();
			}
			catch (IndexOutOfBoundsException e) { }
		}
		
		private void updateTitle()
		{
			// With offset 0, index 2 of 10 pages gives the Page label then "3/10 [title]"; with
			// offset 2 it gives "5 (3/10) [title]".
			if (pageOffset == 0) setTitle(resourceString("Page") + " " + (1 + pageIndex) + "/" + pageable.getNumberOfPages() + " [" + PageablePreview.this.getTitle() + "]");
			else setTitle(resourceString("Page") + " " + (1 + pageIndex + pageOffset) + " (" + (1 + pageIndex) + "/" + pageable.getNumberOfPages() + ") [" + PageablePreview.this.getTitle() + "]");
		}

		/**
		 * Left empty, so this dialog adds nothing of its own here.
		 */
		protected void okCancelLine()
		{
		}

		/**
		 * No fields to map, so this never throws ValidationException.
		 */
		protected void mapVar() throws ValidationException
		{
		}

	}
}
