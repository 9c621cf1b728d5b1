/*
 * Exercises PDFPrinterJob by printing Printables or Books into PDF files in a JUnit temporary
 * directory, then reading them back through the PdfReadBack helpers: page count, extracted text,
 * document info and rendered pages. The print helper wraps a list of painters in one Printable
 * appended to a Book, so page index i runs painter i and every page shares one PageFormat. Pixel
 * checks assume one rendered pixel per point, with the origin at the top left as in Java2D. For
 * example, fillRect(100, 100, 50, 50) is checked at its centre, 125,125.
 */
package com.valmedex.pdf;

import static com.valmedex.pdf.PdfReadBack.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.valmedex.pdf.objects.PDFPage;
import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PDFPrinterJobTest {

    /**
     * Colours as 24-bit RGB without alpha; black is written as a literal 0 in the pixel checks.
     */
    private static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

    /**
     * JUnit injects a fresh directory for each test, and every PDF is written there.
     */
    @TempDir
    Path dir;

    /** Pages 0 to n-1: a red square at 100,100 and "Hello page <n>". */
    private static Printable hello(int n) {
        return (g, pf, i) -> {
            // Returning NO_SUCH_PAGE at index n ends a Printable job; the drawn page number is
            // 1-based.
            if (i >= n) return Printable.NO_SUCH_PAGE;
            g.setColor(Color.red);
            g.fillRect(100, 100, 50, 50);
            g.setColor(Color.black);
            g.drawString("Hello page " + (i + 1), 100, 200);
            return Printable.PAGE_EXISTS;
        };
    }

    /** One page per painter, on the given paper, printed as a Book. */
    private File print(String name, PageFormat pf, int copies, List<Consumer<Graphics2D>> painters) throws Exception {
        Book book = new Book();
        // The count painters.size() registers that many pages of this one Printable; the Graphics
        // is cast, so the job must hand out a Graphics2D.
        book.append((g, f, i) -> {
            painters.get(i).accept((Graphics2D) g);
            return Printable.PAGE_EXISTS;
        }, pf, painters.size());
        File f = dir.resolve(name + ".pdf").toFile();
        PDFPrinterJob job = new PDFPrinterJob(f.getPath());
        job.setPageable(book);
        job.setCopies(copies);
        job.print();
        return f;
    }

    /** An image 10 high: red in its first redWidth columns, blue in the blueWidth after them. */
    private static BufferedImage redAndBlue(int redWidth, int blueWidth) {
        BufferedImage img = new BufferedImage(redWidth + blueWidth, 10, BufferedImage.TYPE_INT_RGB);
        Graphics ig = img.getGraphics();
        ig.setColor(Color.red);
        ig.fillRect(0, 0, redWidth, 10);
        ig.setColor(Color.blue);
        ig.fillRect(redWidth, 0, blueWidth, 10);
        ig.dispose();
        return img;
    }

    private static void assertPixel(int rgb, BufferedImage page, int x, int y) {
        // Masks off alpha and compares hex strings so a failure prints readable colours, e.g.
        // 0xffff0000 becomes "ff0000".
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(page.getRGB(x, y) & 0xffffff), "at " + x + "," + y);
    }

    @Test
    public void printsPrintableUpToTheDemoCapAndPageableWhole() throws Exception {
        File f = dir.resolve("three.pdf").toFile();
        PDFPrinterJob job = new PDFPrinterJob(f.getPath());
        job.setPrintable(hello(3));
        job.print();
        assertEquals(3, pages(f));
        assertTrue(text(f).contains("Hello page 3"), text(f));
        // Page 3's red square spans 100..150, so 125,125 is its centre.
        assertPixel(RED, render(f, 3), 125, 125);
        assertFalse(job.isCancelled());

        // the demo restriction: a Printable stops after page index 5
        job = new PDFPrinterJob(f.getPath());
        job.setPrintable(hello(8));
        job.print();
        // Indices 0 to 5 give six pages, and hitting the cap marks the job as cancelled.
        assertEquals(6, pages(f));
        assertTrue(job.isCancelled());
        assertFalse(text(f).contains("Hello page 7"));

        // A Book declares its own page count, so all eight pages print with no cap; text(f, 8, 8)
        // reads only the last page.
        Book book = new Book();
        book.append(hello(8), job.defaultPage(), 8);
        job = new PDFPrinterJob(f.getPath());
        job.setPageable(book);
        job.print();
        assertEquals(8, pages(f));
        assertTrue(text(f, 8, 8).contains("Hello page 8"));
    }

    @Test
    public void laterCopiesKeepTheirColoursAndClips() throws Exception {
        // Two copies of one page: the clip keeps the red fill to 0..50. Both pages are checked, so
        // the second copy must set its colour and clip again rather than rely on state left by the
        // first.
        File f = print("copies", new PDFPrinterJob(null).defaultPage(), 2, List.of(g -> {
            g.clipRect(0, 0, 50, 50);
            g.setColor(Color.red);
            g.fillRect(0, 0, 100, 100);
        }));
        assertEquals(2, pages(f));
        for (int page = 1; page <= 2; page++) {
            BufferedImage img = render(f, page);
            assertPixel(RED, img, 25, 25);
            assertPixel(WHITE, img, 75, 75);
        }
    }

    @Test
    public void placesContentOnItsOwnPaper() throws Exception {
        Paper a4 = new Paper();
        // A4 in points.
        a4.setSize(595.28, 841.89);
        PageFormat pf = new PageFormat();
        pf.setPaper(a4);
        // defaultPage sets a copy to Letter and leaves pf on A4
        assertEquals(612, new PDFPrinterJob(null).defaultPage(pf).getWidth());
        File f = print("a4", pf, 1, List.of(g -> g.fillRect(100, 100, 50, 50)));
        assertEquals("595.28 x 841.89 pts (A4)", info(f, "Page size"));
        BufferedImage img = render(f, 1);
        // The default colour is black. Checking 3 points above and below the square fixes its
        // vertical place, which would move by about 50 points (841.89 − 792) if the page height
        // were taken from Letter.
        assertPixel(0, img, 125, 103);
        assertPixel(WHITE, img, 125, 97);
        assertPixel(WHITE, img, 125, 153);
    }

    @Test
    public void graphicsStateIsKeptAsGraphics2DUsersSaveAndRestoreIt() throws Exception {
        // A 100-point "H" laid out with an identity transform, antialiasing and fractional
        // metrics; page 5 draws it and later looks up its outline.
        GlyphVector h = new Font("Dialog", Font.PLAIN, 100).createGlyphVector(new FontRenderContext(null, true, true), "H");
        File f = print("state", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> {
                // a white fill as the first thing drawn
                g.setColor(Color.white);
                g.fillRect(0, 0, 100, 100);
            },
            g -> {
                AffineTransform saved = g.getTransform();
                g.translate(200, 0);
                // Restoring the saved transform must undo the translate, so green lands at 0..100
                // and 250,50 stays white.
                g.setTransform(saved);
                g.setColor(Color.green);
                g.fillRect(0, 0, 100, 100);
            },
            g -> {
                g.clipRect(0, 0, 300, 300);
                g.translate(100, 100);
                Shape saved = g.getClip();
                // After the translate, the 0..300 clip reads as -100..200 in user space. The fill
                // at -60 lands at device 40..60, inside the clip; the one at 240 lands at
                // 340..360, outside it.
                g.clipRect(0, 0, 10, 10);
                g.setClip(saved);
                g.setColor(Color.blue);
                g.fillRect(-60, -60, 20, 20);
                g.fillRect(240, 240, 20, 20);
                assertEquals(new Rectangle(-100, -100, 300, 300), g.getClipBounds());
            },
            g -> {
                // after a clip change (a fill) the stroke colour is set again
                g.setColor(Color.red);
                g.drawLine(0, 10, 300, 10);
                g.clipRect(0, 0, 400, 400);
                g.fillRect(0, 100, 10, 10);
                // This line is drawn after a clip change and a fill, and is checked to still be
                // red at 150,50.
                g.drawLine(0, 50, 300, 50);
            },
            g -> {
                g.translate(100, 0);
                // The translate shifts the glyph right by 100, so the pixel check adds 100 to the
                // outline's x.
                g.drawGlyphVector(h, 0, 200);
            },
            g -> {
                // setClip(null) clears the clip; the text is written in WinAnsi, one byte a character
                g.clipRect(0, 0, 50, 50);
                g.setClip(null);
                g.setColor(Color.red);
                // Because the clip was removed, this fill covers 75,75, outside the former
                // 50-point clip.
                g.fillRect(0, 0, 100, 100);
                g.drawString("Prezzo 5 \u20ac pi\u00f9 IVA", 100, 200);
            }));
        assertPixel(WHITE, render(f, 1), 50, 50);
        BufferedImage img = render(f, 2);
        assertPixel(GREEN, img, 50, 50);
        assertPixel(WHITE, img, 250, 50);
        img = render(f, 3);
        assertPixel(BLUE, img, 50, 50);
        assertPixel(WHITE, img, 350, 350);
        img = render(f, 4);
        assertPixel(RED, img, 150, 10);
        assertPixel(RED, img, 150, 50);
        // inside the left stem of the H
        Rectangle r = h.getOutline(0, 200).getBounds();
        // Three points right of the outline's left edge, at mid height, falls inside the H's left
        // stem.
        assertPixel(0, render(f, 5), 100 + r.x + 3, (int) r.getCenterY());
        assertPixel(RED, render(f, 6), 75, 75);
        // Extraction must give back the euro sign and ù unchanged.
        assertEquals("Prezzo 5 \u20ac pi\u00f9 IVA", text(f, 6, 6).trim());
    }

    @Test
    public void imagesTakeTheirSourceRectangleClipAndBackground() throws Exception {
        BufferedImage redBlue = redAndBlue(10, 10);
        BufferedImage clear = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        File f = print("images", new PDFPrinterJob(null).defaultPage(), 1, List.of(g -> {
            // the blue half only
            g.drawImage(redBlue, 0, 0, 100, 100, 10, 0, 20, 10, null);
            // the whole image, clipped to its red half
            Graphics2D clipped = (Graphics2D) g.create();
            clipped.clipRect(200, 0, 50, 100);
            // The image spans 200..300 with red in 200..250. The clip keeps only that half, so
            // 275,50 stays white; disposing the copy keeps its clip off g.
            clipped.drawImage(redBlue, 200, 0, 100, 100, null);
            clipped.dispose();
            // a transparent image on a green background, moved down
            g.translate(0, 200);
            // A new ARGB image is fully transparent, so only the green background shows, moved to
            // y 205 by the translate.
            g.drawImage(clear, 0, 0, Color.green, null);
        }));
        BufferedImage img = render(f, 1);
        assertPixel(BLUE, img, 50, 50);
        assertPixel(RED, img, 225, 50);
        assertPixel(WHITE, img, 275, 50);
        assertPixel(GREEN, img, 5, 205);
    }

    @Test
    public void textOfWinAnsiBeyondLatin1KeepsItsGlyphs() throws Exception {
        File f = print("winansi", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> g.drawString("\u0152uvre \u0160 \u2122 \u20ac", 100, 200)));
        assertEquals("\u0152uvre \u0160 \u2122 \u20ac", text(f).trim());
    }

    @Test
    public void aSourceRectangleEndsBeforeItsSecondCorner() throws Exception {
        BufferedImage redBlue = redAndBlue(10, 10);
        // the red half only, as on any Graphics
        File f = print("corners", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> g.drawImage(redBlue, 0, 0, 100, 100, 0, 0, 10, 10, null)));
        BufferedImage img = render(f, 1);
        // Source x2 of 10 is exclusive: only the ten red columns are stretched over 0..100, so 101
        // is white rather than blue.
        assertPixel(RED, img, 95, 50);
        assertPixel(WHITE, img, 101, 50);
    }

    @Test
    public void aQuadraticCurveKeepsItsShape() throws Exception {
        Path2D.Double arch = new Path2D.Double();
        arch.moveTo(100, 100);
        // At t = 0.5 the curve is at 0.25·100 + 0.5·200 + 0.25·300 = 200 in x and 0.25·100 +
        // 0.5·300 + 0.25·100 = 200 in y.
        arch.quadTo(200, 300, 300, 100);
        arch.closePath();
        File f = print("quad", new PDFPrinterJob(null).defaultPage(), 1, List.of(g -> g.fill(arch)));
        BufferedImage img = render(f, 1);
        // the curve passes 200,200
        assertPixel(0, img, 200, 195);
        assertPixel(WHITE, img, 200, 205);
    }

    @Test
    public void aRenderedImageIsPlacedByItsTransform() throws Exception {
        BufferedImage red = redAndBlue(10, 0);
        File f = print("rendered", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> g.drawRenderedImage(red, new AffineTransform(2, 0, 0, 2, 300, 300))));
        BufferedImage img = render(f, 1);
        assertPixel(RED, img, 315, 315);
        assertPixel(WHITE, img, 5, 5);
    }

    @Test
    public void anAttributedSubRangeDrawsItsOwnText() throws Exception {
        AttributedString s = new AttributedString("xxHello");
        File f = print("subrange", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> g.drawString(s.getIterator(null, 2, 7), 100, 200)));
        assertEquals("Hello", text(f).trim());
    }

    @Test
    public void aFontAddedByNameIsListedOnceInThePageResources() throws Exception {
        PDFGlobalInfo info = new PDFGlobalInfo(3, 612, 792);
        // Giving the default font object number 4 lets the expected resource entry reference "4 0
        // R".
        info.getFontManager().getDefaultFont().setObjectNumber(4);
        PDFPage page = new PDFPage(new PDFPrinterJob(null).defaultPage());
        page.addFont("Helvetica");
        page.addFont(info.getFontManager().getDefaultFont());
        StringWriter out = new StringWriter();
        PDFWriter w = new PDFWriter(out);
        page.write(info, 5, w);
        w.flush();
        // Adding Helvetica by name and then as the default font object must leave a single
        // /Helvetica entry; the writer is flushed first so the text is complete.
        assertTrue(out.toString().contains("/Font\n<<\n/Helvetica 4 0 R\n>>"), out.toString());
    }

    @Test
    public void anImageStillLoadingIsDrawnAtItsSize() throws Exception {
        BufferedImage red = redAndBlue(10, 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Toolkit images decode asynchronously, so the size may not be known yet when drawn; the
        // 10×10 red image is still expected over 100..110.
        Image loading = Toolkit.getDefaultToolkit().createImage(png.toByteArray());
        File f = print("loading", new PDFPrinterJob(null).defaultPage(), 1, List.of(
            g -> g.drawImage(loading, 100, 100, null)));
        assertPixel(RED, render(f, 1), 105, 105);
    }
}
