/*
 * Tests a print preview dialog built over a Pageable, using a two-page Book whose pages differ
 * only in where a black square is drawn. Because show() on a modal dialog blocks until it closes,
 * keys are sent from a background thread once the dialog is showing. Each key sequence ends with a
 * key the test expects to close the dialog. After show() returns, the tests check the tabs, the
 * zoom button and whether printing was requested.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.valmedex.swing.Gui;

public class PageablePreviewTest {

    /** Two pages, each a black square at a place of its own. */
    private static Book twoPages() {
        Book book = new Book();
        // Both pages share this printable, and the page index i moves the square 200 points right.
        // Page 0 fills x 100..200 and page 1 fills x 300..400, both over y 100..200.
        book.append((g, pf, i) -> {
            g.setColor(Color.black);
            g.fillRect(100 + 200 * i, 100, 100, 100);
            return Printable.PAGE_EXISTS;
        }, new PageFormat(), 2);
        return book;
    }

    /** The keys typed on the page tabs while the preview is up, pressed and released. */
    private static void typeWhenShown(PageablePreview p, int... keys) {
        // The caller blocks in show(), so keys must come from another thread. It polls every 20 ms
        // until the dialog is showing, so no key is sent before the tabs exist.
        new Thread(() -> {
            try {
                while (!Gui.call(p::isShowing)) Thread.sleep(20);
                for (int key : keys) {
                    // Digits 1 to 9 carry their own character, so the event reads as typing that
                    // digit. Other keys get CHAR_UNDEFINED, which pressed and released events of
                    // non-character keys need.
                    char c = key >= '1' && key <= '9' ? (char) key : KeyEvent.CHAR_UNDEFINED;
                    Gui.edt(() -> {
                        // Each key is sent as a press and then a release, with the tab pane as the
                        // event's source and target.
                        for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(p.tabbedPane,
                                    new KeyEvent(p.tabbedPane, id, System.currentTimeMillis(), 0, key, c));
                    });
                }
            } catch (Exception e) {
                // An exception ends only this helper thread; the test's own thread keeps waiting
                // in show().
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    public void enterAsksToPrintAllPages() throws Exception {
        PageablePreview p = new PageablePreview(twoPages(), "T", true);
        p.setModal(true);
        typeWhenShown(p, KeyEvent.VK_ENTER);
        // Returns only once the Enter key has closed the modal dialog.
        p.show();
        assertTrue(p.getPrintRequested());
        assertEquals(2, p.tabbedPane.getTabCount());
        assertNotNull(p.zoomButton.getIcon());
        assertEquals("2", p.tabbedPane.getTitleAt(1));
        // the second tab shows the second page
        JLabel label = Gui.find(p.tabbedPane.getComponentAt(1), JLabel.class, l -> true);
        BufferedImage img = new BufferedImage(label.getIcon().getIconWidth(), label.getIcon().getIconHeight(), BufferedImage.TYPE_INT_RGB);
        label.getIcon().paintIcon(label, img.getGraphics(), 0, 0);
        // 612 is the width in points of a default PageFormat's letter paper, so scale maps page
        // points to image pixels. Point (350,150) lies in page 2's square, while (150,150) is
        // where page 1's square sits and must be white here.
        double scale = img.getWidth() / 612.0;
        assertEquals(Color.black.getRGB(), img.getRGB((int) (350 * scale), (int) (150 * scale)));
        assertEquals(Color.white.getRGB(), img.getRGB((int) (150 * scale), (int) (150 * scale)));
    }

    @Test
    public void keysTurnPagesAndEscapeCancels() throws Exception {
        PageablePreview p = new PageablePreview(twoPages(), "T", true);
        p.setModal(true);
        int[] seen = new int[1];
        // A one-element array lets the lambda count selection changes.
        p.tabbedPane.addChangeListener(e -> seen[0]++);
        typeWhenShown(p, KeyEvent.VK_END, KeyEvent.VK_HOME, '2', KeyEvent.VK_ESCAPE);
        p.show();
        assertFalse(p.getPrintRequested());
        assertFalse(p.isShowing());
        // END to page 2, HOME to page 1, "2" to page 2
        assertEquals(3, seen[0]);
        assertEquals(1, p.tabbedPane.getSelectedIndex());
    }

    @Test
    public void anUnknownPageCountStillEnablesZoom() throws Exception {
        Book book = twoPages();
        // Reports UNKNOWN_NUMBER_OF_PAGES over the same two pages, yet the test still expects
        // exactly two tabs and an enabled zoom button.
        Pageable unknown = new Pageable() {
            public int getNumberOfPages() { return Pageable.UNKNOWN_NUMBER_OF_PAGES; }
            public PageFormat getPageFormat(int i) { return book.getPageFormat(i); }
            public Printable getPrintable(int i) { return book.getPrintable(i); }
        };
        PageablePreview p = new PageablePreview(unknown, "T", true);
        assertEquals(2, p.tabbedPane.getTabCount());
        assertTrue(p.zoomButton.isEnabled());
        // Never shown, so the dialog is disposed here directly.
        p.dispose();
    }
}
