/*
 * Tests the print document through a subclass, Doc, whose options (a page break first, a landscape
 * second page, a too-tall picture, a mail host) shape what componiDocumento lays out. Some tests
 * call pagination, HTML export or printOnPDF directly and check the returned values and the PDF
 * read back. Others drive selectPrinterOrPDFAndPrint through its Swing dialog, click its buttons
 * on the event thread and wait on the disposed latch. They then check which callbacks were
 * recorded in events, and in two tests what a local GreenMail server received.
 */
package com.valmedex.util;

import static com.valmedex.pdf.PdfReadBack.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valmedex.email.EmailToSend;
import com.valmedex.swing.Gui;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class DocumentoPerStampaTest {

    /**
     * Holds every PDF the tests write, including the e-mail attachment that Doc names doc.pdf.
     */
    @TempDir
    Path dir;

    /**
     * Started only by the e-mail tests; cleanUp stops it when set.
     */
    private GreenMail smtp;

    /** A caller's document: "Hello" and the page line, options for the cases below. */
    private class Doc extends DocumentoPerStampa {
        /**
         * Each flag, when set, adds one piece to the layout in componiDocumento.
         */
        boolean breakFirst, landscapeSecond, tall;
        String smtpHost;
        /**
         * Thread-safe lists, because the dialog tests read them only after waiting on dispose,
         * which may be reached away from the test thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>(), dialogErrors = new CopyOnWriteArrayList<>();
        /**
         * Counted down once by dispose; the dialog tests take this as the end of the whole print
         * flow.
         */
        final CountDownLatch disposed = new CountDownLatch(1);

        @Override
        protected void componiDocumento() throws Eccezione {
            // Every paragraph uses the "testo" style, and toHTML("testo") is asked for the same
            // name.
            def("testo", "font-family: sans-serif; font-size: 12pt");
            // Breaking before the first paragraph yields two pages, the first one empty.
            if (breakFirst) add(new SaltoPagina());
            newP().add("Hello", "testo");
            // The placeholders come out as "Page 1 of 1" in the one-page PDF.
            newP().add("Page #$[PAGE] of #$[NPAGES]", "testo", true);
            if (landscapeSecond) {
                // Opens a landscape section with 36-point margins; getPageFormat reports LANDSCAPE
                // for the page it starts.
                add(new Sezione(true, new Insets(36, 36, 36, 36), 0, 0));
                newP().add("Two", "testo");
            }
            // A 2000-pixel-high picture cannot fit a page, so pagination reports tooHighParagraph.
            if (tall) newP().add(new ImageIcon(new BufferedImage(10, 2000, BufferedImage.TYPE_INT_RGB)));
        }

        @Override public String toString() { return "Doc"; }
        @Override public void stampaAnnullata() { events.add("annullata"); super.stampaAnnullata(); }
        @Override public void stampaCompletata() { events.add("completata"); super.stampaCompletata(); }
        /**
         * Does not call super, so a layout error is only recorded and shows no message.
         */
        @Override public void erroreDiStampa(Eccezione e) { events.add("errore: " + e.getMessage()); }
        @Override public void dispose() { super.dispose(); disposed.countDown(); }

        /**
         * No recipient unless a mail host was set, tying the two e-mail settings together.
         */
        @Override protected String getDefaultEmailRecipient() { return smtpHost == null ? null : "you@b.example"; }
        @Override protected String getSMTPHost() { return smtpHost; }
        @Override protected String getEmailSender() { return "me@a.example"; }
        /**
         * The attachment is written in the temp directory; the e-mail test checks it is gone after
         * sending.
         */
        @Override protected File getAttachmentPdfFile() { return dir.resolve("doc.pdf").toFile(); }
        // the user confirms the e-mail as composed
        @Override protected boolean editEmailToSendPdf(Window owner, EmailToSend email) { return true; }

        /**
         * The dialog's error boxes go into dialogErrors instead of a modal window, so a refused
         * page number cannot block the test.
         */
        @Override
        protected DialogoPrinterPDF creteDialogoPrinterPDF(Window win, String title) {
            return new DialogoPrinterPDF(win, title) {
                @Override protected void errMessageBox(String msg, String title) { dialogErrors.add(msg); }
            };
        }
    }

    /**
     * Disposes every window on the event thread so a dialog left open cannot be found by the next
     * test.
     */
    @AfterEach
    public void cleanUp() throws Exception {
        if (smtp != null) smtp.stop();
        Gui.edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    public void composesOnePageToHtmlAndPdf() throws Exception {
        Doc d = new Doc();
        try {
            assertEquals(1, d.getNumberOfPages());
            assertTrue(d.toHTML("testo").contains(">Hello</td>"), d.toHTML("testo"));
        } finally {
            d.dispose();
        }
        File f = dir.resolve("one.pdf").toFile();
        d = new Doc();
        // Returns once the file is written, so events already holds "completata" on the next line.
        d.printOnPDF(null, "T", f.getPath());
        assertEquals(List.of("completata"), d.events);
        assertEquals(1, pages(f));
        assertEquals("595.44 x 841.68 pts (A4)", info(f, "Page size"));
        assertTrue(text(f).contains("Page 1 of 1"), text(f));
        // just below the 36-point top margin of the A4 page
        double top = top(f, "Hello");
        // The first line sits between 36 and 45 points from the top.
        assertTrue(top > 36 && top < 45, "" + top);
    }

    /** A portrait page, then a landscape one, chosen alone ("Solo la pagina: 2" of the dialog). */
    private Doc secondPageOnly() {
        Doc d = new Doc();
        d.landscapeSecond = true;
        // cosaStampare 1 is the single-page choice, and paginaDaStampare picks which page.
        d.cosaStampare = 1;
        d.paginaDaStampare = 2;
        return d;
    }

    @Test
    public void pageChoiceGivesThatPageWithItsFormat() throws Exception {
        Doc d = secondPageOnly();
        // With one page chosen, only that page is counted.
        assertEquals(1, d.getNumberOfPages());
        // "Dalla: 1 alla: 9": the range is cut to the pages there are
        d.cosaStampare = 2;
        d.paginaDa = 1;
        d.paginaA = 9;
        assertEquals(2, d.getNumberOfPages());
        // The upper bound 9 has been cut to the last page, 2.
        assertEquals(2, d.paginaA);
        // Back to the single page, whose landscape format now comes out as page 0.
        d.cosaStampare = 1;
        assertEquals(PageFormat.LANDSCAPE, d.getPageFormat(0).getOrientation());
        File f = dir.resolve("two.pdf").toFile();
        d.printOnPDF(null, "T", f.getPath());
        assertEquals(1, pages(f));
        assertTrue(text(f).contains("Two") && !text(f).contains("Hello"), text(f));
    }

    @Test
    public void paginationStartsWithTheDefaultSectionAndReportsTooTallParagraphs() throws Exception {
        Doc d = new Doc();
        d.breakFirst = true;
        try {
            // The break yields two pages with no error recorded.
            assertEquals(2, d.getNumberOfPages());
            assertTrue(d.toHTML("testo").contains("page-break-before:always"));
            assertEquals(List.of(), d.events);
        } finally {
            d.dispose();
        }
        d = new Doc();
        d.tall = true;
        try {
            // placed on a page of its own all the same
            assertEquals(2, d.getNumberOfPages());
            assertFalse(d.events.isEmpty());
            // Every recorded event is the tooHighParagraph error, possibly with more text after
            // it.
            for (String e : d.events) assertTrue(e.startsWith("errore: " + DocumentoPerStampa.resources.getString("tooHighParagraph")), e);
        } finally {
            d.dispose();
        }
    }

    @Test
    public void printerPreviewShowsTheChosenPageAndCancels() throws Exception {
        Doc d = secondPageOnly();
        d.setPrintMode(DocumentoPerStampa.PrintMode.PRINTER);
        // In PRINTER mode the dialog leads to a preview with one tab per chosen page.
        d.selectPrinterOrPDFAndPrint(null, "T");
        JTabbedPane tabs = Gui.showing(JTabbedPane.class);
        Gui.edt(() -> {
            assertEquals(1, tabs.getTabCount());
            // The tab is named after the document's page number, 2, not its position in the
            // preview.
            assertEquals("2", tabs.getTitleAt(0));
            Icon page = Gui.find(tabs.getComponentAt(0), JLabel.class, l -> true).getIcon();
            // Wider than tall: the preview keeps the landscape format of the chosen page.
            assertTrue(page.getIconWidth() > page.getIconHeight());
        });
        // Cancelling the preview disposes the document and reports only stampaAnnullata.
        Gui.clickLater(PageablePreview.resourceString("Cancel"));
        assertTrue(d.disposed.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("annullata"), d.events);
    }

    @Test
    public void cancelAfterARefusedPageNumberPrintsNothing() throws Exception {
        Doc d = new Doc();
        d.selectPrinterOrPDFAndPrint(null, "T");
        JRadioButton onePage = Gui.showing(JRadioButton.class, b -> "Solo la pagina:".equals(b.getText()));
        Window dialog = SwingUtilities.getWindowAncestor(onePage);
        // page 0 is refused, the dialog stays open
        Gui.edt(() -> {
            onePage.setSelected(true);
            JButton printer = Gui.find(dialog, JButton.class, b -> "Stampante".equals(b.getText()));
            assertNotNull(printer.getIcon());
            // No page number was typed in, so the printer button is refused with one error and the
            // dialog stays open.
            printer.doClick();
        });
        assertEquals(1, d.dialogErrors.size());
        assertTrue(dialog.isShowing());
        // The button text is looked up through Locales, as the dialog labels it in the current
        // locale.
        Gui.edt(() -> Gui.find(dialog, JButton.class, b -> Locales.string("Cancel##it=Annulla").equals(b.getText())).doClick());
        assertTrue(d.disposed.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("annullata"), d.events);
    }

    @Test
    public void pdfGoesByEmailAndItsFileIsRemoved() throws Exception {
        // Port 0 with dynamicPort lets the server pick a free port, read back on the next lines.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        Doc d = new Doc();
        d.smtpHost = "127.0.0.1:" + smtp.getSmtp().getPort();
        d.setPrintMode(DocumentoPerStampa.PrintMode.PDF);
        d.sendEmail = true;
        // PDF mode with sendEmail set goes through without any click: editEmailToSendPdf confirms,
        // and the flow ends at dispose.
        d.selectPrinterOrPDFAndPrint(null, "T");
        assertTrue(d.disposed.await(20, TimeUnit.SECONDS));
        // A mailed PDF records neither completata nor annullata.
        assertEquals(List.of(), d.events);
        assertFalse(dir.resolve("doc.pdf").toFile().exists());
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("you@b.example", m.getAllRecipients()[0].toString());
        // The subject is the document's toString, "Doc".
        assertEquals("Doc", m.getSubject());
        MimeMultipart mp = (MimeMultipart) m.getContent();
        // Part 1 of the message is the PDF attachment, named like getAttachmentPdfFile.
        assertEquals("doc.pdf", mp.getBodyPart(1).getFileName());
        File got = Files.write(dir.resolve("got.pdf"), mp.getBodyPart(1).getInputStream().readAllBytes()).toFile();
        assertTrue(text(got).contains("Page 1 of 1"));
    }

    @Test
    public void aBlankZoneLeavesItsPictureOut() throws Exception {
        BufferedImage red = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 100, 100);
        Doc d = new Doc() {
            @Override
            protected void componiDocumento() throws Eccezione {
                pushBlank(true);
                newP().add(new ImageIcon(red));
                popBlank();
            }
        };
        File f = dir.resolve("blank.pdf").toFile();
        d.printOnPDF(null, "T", f.getPath());
        // The point (80, 80) would be red if the picture had been drawn; white means the blank
        // zone kept it out.
        assertEquals(0xffffff, render(f, 1).getRGB(80, 80) & 0xffffff);
    }

    @Test
    public void aPageChoiceLeftOnGivesThePdfAllPages() throws Exception {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        Doc d = new Doc();
        d.smtpHost = "127.0.0.1:" + smtp.getSmtp().getPort();
        d.sendEmail = true;
        d.selectPrinterOrPDFAndPrint(null, "T");
        JRadioButton onePage = Gui.showing(JRadioButton.class, b -> "Solo la pagina:".equals(b.getText()));
        Window dialog = SwingUtilities.getWindowAncestor(onePage);
        Gui.edt(() -> {
            onePage.setSelected(true);
            // Unlike the printer button, the PDF button accepts the empty single-page choice, and
            // the mailed PDF still holds the whole one-page document.
            Gui.find(dialog, JButton.class, b -> "File PDF".equals(b.getText())).doClick();
        });
        assertTrue(d.disposed.await(20, TimeUnit.SECONDS));
        assertEquals(List.of(), d.events);
        MimeMultipart mp = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        File got = Files.write(dir.resolve("got.pdf"), mp.getBodyPart(1).getInputStream().readAllBytes()).toFile();
        assertTrue(text(got).contains("Page 1 of 1"), text(got));
    }
}
