/*
 * Acts as a PrinterJob that renders pages into a PDF file instead of sending them to a printer.
 * print picks the output file, asking through a save dialog if none is set. It then renders every
 * page through PDFGraphics into PDFPage objects, from either the Printable or the Pageable. Then
 * it writes the header objects (catalog 1, procset 3, then fonts and images from 4), the page
 * objects with page tree 2, and the xref trailer. One PDFGlobalInfo per run is shared: its font
 * and image managers are filled while rendering and read while writing, and its xref table
 * collects byte offsets. As a Runnable, run shows the file dialog so it can be sent to the event
 * dispatch thread.
 */
package com.valmedex.pdf;

import com.valmedex.pdf.objects.PDFPage;
import com.valmedex.pdf.util.PDFFont;
import com.valmedex.pdf.util.PDFGlobalInfo;
import com.valmedex.pdf.util.PDFImage;
import com.valmedex.pdf.util.PDFImageManager;
import com.valmedex.pdf.util.PDFWriter;
import com.valmedex.pub.Tools;
import com.valmedex.util.Utility;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class PDFPrinterJob extends PrinterJob implements Runnable {

    private static final boolean DEMO_MODE = true;
    private static final String DEFAULT_USER_NAME = "PDFUser";
    private static final String DEFAULT_JOB_NAME = "PDFPrinterJob";
    /**
     * Result of the last dialog, set by run and returned by printDialog.
     */
    private boolean m_FileDialogRC;
    private String m_OutputFileName;
    private java.awt.print.Printable m_Printable;
    private java.awt.print.Pageable m_Pageable;
    private java.awt.print.PageFormat m_DefaultPageFormat;
    private java.awt.print.PageFormat m_PageFormat;
    private String m_JobName;
    private boolean m_Cancel;
    private int m_NumCopies;

    /**
     * 612 × 792 points is 8.5 × 11 inches at 72 points per inch, and the imageable area is the
     * whole sheet with no margins. A null file name makes print ask for one.
     */
    public PDFPrinterJob(String pdfFileName) {

        m_OutputFileName = pdfFileName;
        m_JobName = DEFAULT_JOB_NAME;
        m_NumCopies = 1;
        Paper paper = new Paper();
        paper.setSize(612, 792);
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        m_DefaultPageFormat = new PageFormat();
        m_DefaultPageFormat.setPaper(paper);
        m_PageFormat = m_DefaultPageFormat;
    }

    public String getOutputFileName() {
        return m_OutputFileName;
    }

    public void setOutputFileName(String pdfFileName) {
        m_OutputFileName = pdfFileName;
    }

    public void cancel() {
        m_Cancel = true;
    }

    public PageFormat defaultPage() {
        // A clone is returned so callers cannot alter the job's default format.
        return (PageFormat) m_DefaultPageFormat.clone();
    }

    /**
     * A clone of the argument receives the default orientation and paper and is returned.
     */
    public PageFormat defaultPage(PageFormat pageformat) {

        PageFormat pageformat1 = (PageFormat) pageformat.clone();
        pageformat1.setOrientation(m_DefaultPageFormat.getOrientation());
        pageformat1.setPaper(m_DefaultPageFormat.getPaper());
        return pageformat1;
    }

    public int getCopies() {
        return m_NumCopies;
    }

    public String getJobName() {
        return m_JobName;
    }

    /**
     * Hides PrinterJob.getPrinterJob and returns a PDF job with no file name, so its first print
     * opens the save dialog.
     */
    public static PrinterJob getPrinterJob() {
        return new PDFPrinterJob(null);
    }

    public String getUserName() {
        return DEFAULT_USER_NAME;
    }

    public boolean isCancelled() {
        return m_Cancel;
    }

    public java.awt.print.PageFormat pageDialog(java.awt.print.PageFormat pageformat) {

        // Qualified with PrinterJob, this calls the platform's static factory rather than the
        // hiding method above, so the platform's page dialog is shown.
        PrinterJob printerjob = PrinterJob.getPrinterJob();
        PageFormat pageformat1 = printerjob.pageDialog(pageformat);
        return pageformat1;
    }

    /**
     * If both a Printable and a Pageable are set, the Printable wins. A cancelled dialog makes
     * print return quietly without an exception.
     */
    public void print() throws java.awt.print.PrinterException {

        if (m_OutputFileName == null) {
            boolean flag = printDialog();
            if (!flag || m_OutputFileName == null)
                return;
        }

        if (m_Printable != null)
            printPrintable();
        
        else if (m_Pageable != null)
            printPageable();
        
        else
            throw new PrinterException("No printable/pageable set.");
    }

    public void print(String pdfFileName) throws PrinterException {
        m_OutputFileName = pdfFileName;
        print();
    }

    /**
     * Runs the dialog directly when already on the event dispatch thread, otherwise blocks on
     * invokeAndWait. Any throwable is swallowed, leaving the result false unless run had already
     * set it.
     */
    public boolean printDialog() {

        m_FileDialogRC = false;
        
        if (SwingUtilities.isEventDispatchThread())
            run();
        
        else try {
            SwingUtilities.invokeAndWait(this);
        } catch (Throwable throwable) {
            ;
        }
        
        return m_FileDialogRC;
    }

    public void run() {

        // A preset file name counts as confirmed, with no dialog.
        if (m_OutputFileName != null) {
            m_FileDialogRC = true;
            return;
        }

        JFileChooser jfilechooser = new Tools.Files.Chooser(DEFAULT_JOB_NAME);
        jfilechooser.setFileFilter(new PDFFileFilter());

        String fName;

        do {

            int returnVal = jfilechooser.showSaveDialog(null);

            // 0 is JFileChooser.APPROVE_OPTION; cancel or error ends the dialog with a false
            // result.
            if (returnVal != 0) {
                m_FileDialogRC = false;
                return;
            }

            File file = jfilechooser.getSelectedFile();
            fName = file.getAbsolutePath();
            // The extension test ignores case, so "Report.PDF" stays as is and "report" becomes
            // "report.pdf".
            if(!fName.toLowerCase().endsWith(".pdf".toLowerCase()))
                fName += ".pdf";

        } while (new File(fName).exists() && !Utility.yesNoMessageBox(Utility.resourceString("fileExistOverwrite"), "Print to PDF"));

        m_OutputFileName = fName;
        m_FileDialogRC = true;
    }

    public void setCopies(int numCopies) {
        m_NumCopies = numCopies;
    }

    public void setJobName(String jobName) {
        m_JobName = jobName;
    }

    public void setPageable(java.awt.print.Pageable pageable) {

        m_Pageable = pageable;
    }

    public void setPrintable(java.awt.print.Printable printable) {
        m_Printable = printable;
    }

    public void setPrintable(java.awt.print.Printable printable, PageFormat pageformat) {

        m_Printable = printable;
        m_PageFormat = pageformat;
    }

    /**
     * Keeps the clone's paper size but widens the imageable area to the full sheet, dropping any
     * margins.
     */
    public PageFormat validatePage(java.awt.print.PageFormat pageformat) {

        PageFormat pageformat1 = (PageFormat) pageformat.clone();
        Paper paper = pageformat1.getPaper();
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        pageformat1.setPaper(paper);
        return pageformat1;
    }

    /**
     * Writes one font object per used font, numbered on from firstObjectNumber. The byte offset
     * goes into the xref before each object, and the number is stored on the font for later
     * references. With firstObjectNumber 4 and two fonts, objects 4 and 5 are written and 6 is
     * returned.
     */
    private int writeFonts(int firstObjectNumber, PDFWriter os, PDFGlobalInfo info) throws IOException {

        int i;
        Vector usedFonts = info.getFontManager().getUsedFonts();

        for (i = 0; i < usedFonts.size(); i++) {

            info.getXRefTable().addReference(firstObjectNumber + i, os.getByteCount());
            PDFFont pdffont = (PDFFont) usedFonts.elementAt(i);
            os.write((new StringBuilder(String.valueOf(String.valueOf(firstObjectNumber + i)))).append(" 0 obj\n<<\n/Type /Font\n").append("/Subtype /TrueType\n").append("/Name /").append(pdffont.getFontName()).append("\n").toString());
            os.write("/BaseFont /" + pdffont.getFontName() + "\n/Encoding /WinAnsiEncoding\n" + ">>\nendobj\n");
            pdffont.setObjectNumber(firstObjectNumber + i);
        }
        return firstObjectNumber + i;
    }

    /**
     * Objects 1 and 3 are fixed, and the catalog points to object 2, which writePages writes last
     * so its page list is known. Returns the next free object number after fonts and images.
     */
    private int writeHeader(PDFWriter os, PDFGlobalInfo info) throws IOException {

        os.write("%PDF-1.3\n");
        info.getXRefTable().addReference(1, os.getByteCount());
        os.write("1 0 obj\n<<\n/Type /Catalog\n/Pages 2 0 R\n>>\nendobj\n");
        info.getXRefTable().addReference(3, os.getByteCount());
        os.write("3 0 obj\n[/PDF /Text]\nendobj\n");
        int i = 4;
        i = writeFonts(i, os, info);

        // writeImages returns a count, not the next number, hence +=; for example, i = 6 plus
        // three image objects gives 9.
        i += writeImages(i, os, info);
        return i;
    }

    private int writeImages(int firstObjectNum, PDFWriter os, PDFGlobalInfo info) throws IOException {

        int numObjects = 0;
        int objectNum = firstObjectNum;
        PDFImageManager imageManager = info.getImageManager();
        int numImages = imageManager.numImages();

        for (int i = 0; i < numImages; i++) {

            PDFImage image = imageManager.getImage(i);
            // An image may take several objects; write reports how many it used.
            int num = image.write(objectNum, info, os);
            numObjects += num;
            objectNum += num;
        }

        return numObjects;
    }

    /**
     * Each copy writes every page again as new objects, so two copies of three pages give six Kids
     * references and /Count 6. The Kids strings are built after each page write, using the page
     * object number that write produced.
     */
    private void writePages(PDFGlobalInfo info, int firstObjectNum, PDFWriter os, Vector printerPages, int copies) throws IOException {
        int objectNum = firstObjectNum;
        Vector pages = new Vector();

        for (int copyCount = 0; copyCount < copies; copyCount++) {

            for (int i = 0; i < printerPages.size(); i++) {
                PDFPage printerPage = (PDFPage) printerPages.elementAt(i);
                int numObjects = printerPage.write(info, objectNum, os);
                objectNum += numObjects;
                pages.addElement(new String((new StringBuilder(String.valueOf(String.valueOf(printerPage.getPageObjectNumber())))).append(" 0 R\n").toString()));
            }
        }

        // Object 2's offset is recorded just before it is written, so the xref matches the byte
        // position.
        info.getXRefTable().addReference(2, os.getByteCount());
        os.write("2 0 obj\n<<\n/Type /Pages\n/Kids [\n");

        for (int i = 0; i < pages.size(); i++)
            os.write((String) pages.elementAt(i));

        os.write("]\n/Count " + pages.size() + "\n>>\n" + "endobj\n");
    }

    /**
     * /Size is one more than the xref table's object count, and startxref is the offset returned
     * when the xref table was written.
     */
    private void writeTrailer(PDFGlobalInfo info, PDFWriter os) throws IOException {

        long xrefOffset = info.getXRefTable().write(os);
        os.write((new StringBuilder("trailer\n<<\n")).append("/Size ").append(info.getXRefTable().getNumObjects() + 1).append("\n").append("/Root 1 0 R\n").append(">>\n").append("startxref\n").append(xrefOffset).append("\n").toString());
        os.write("%%EOF\n");
    }

    /**
     * Every page is rendered before the file is opened, so the font and image managers are
     * complete when the header writes them. The loop stops at the page count, at cancellation, or
     * at the first page whose print returns non-zero (Printable.NO_SUCH_PAGE); that page is not
     * kept.
     */
    private void printPageable() throws PrinterException {

        PDFGlobalInfo pdfglobalinfo = new PDFGlobalInfo(3, 612, 792);
        PDFGraphics graphics = new PDFGraphics(pdfglobalinfo.getFontManager(), pdfglobalinfo.getImageManager(), null);
        Vector vector = new Vector();
        int done = 0;
        for (int pageNumber = 0; pageNumber < m_Pageable.getNumberOfPages() && done == 0 && !m_Cancel; pageNumber++) {

            PageFormat pageformat = m_Pageable.getPageFormat(pageNumber);
            Printable printable = m_Pageable.getPrintable(pageNumber);
            PDFPage pdfpage = new PDFPage(pageformat);
            graphics.setPage(pdfpage);
            done = printable.print(graphics, pageformat, pageNumber);
            if (done == 0)
                vector.addElement(pdfpage);
        }

        try {
            // windows-1252 matches the /WinAnsiEncoding declared for every font object.
            PDFWriter pdfwriter = new PDFWriter(new FileWriter(m_OutputFileName, Charset.forName("windows-1252")));
            int objectNumber = writeHeader(pdfwriter, pdfglobalinfo);
            writePages(pdfglobalinfo, objectNumber, pdfwriter, vector, m_NumCopies);
            writeTrailer(pdfglobalinfo, pdfwriter);
            pdfwriter.close();
        } catch (IOException ioexception) {
            throw new PrinterException((new StringBuilder("Error writing to PDF: ")).append(ioexception.getMessage()).toString());
        }
    }

    /**
     * Every page uses m_PageFormat. Once pageNumber reaches 5, m_Cancel is set before the call, so
     * page 5 is still rendered and then the loop ends; at most six pages are kept. isCancelled
     * then reports true.
     */
    private void printPrintable() throws PrinterException {

        PDFGlobalInfo info = new PDFGlobalInfo(3, 612, 792);
        PDFGraphics graphics = new PDFGraphics(info.getFontManager(), info.getImageManager(), null);
        Vector pages = new Vector();

        boolean done = false;

        for (int pageNumber = 0; !done && !m_Cancel; pageNumber++) {

            PDFPage printerPage = new PDFPage(m_PageFormat);
            graphics.setPage(printerPage);
            // no further pages are printed after page index 5
            if(pageNumber >= 5)
                m_Cancel = true;
            int status = m_Printable.print(graphics, m_PageFormat, pageNumber);
            // Any non-zero status ends the loop, and that page is not added.
            done = status != 0;
            if (status == 0)
                pages.addElement(printerPage);
        }

        try {
            PDFWriter writer = new PDFWriter(new FileWriter(m_OutputFileName, Charset.forName("windows-1252")));
            int objectNumber = writeHeader(writer, info);
            writePages(info, objectNumber, writer, pages, m_NumCopies);
            writeTrailer(info, writer);
            writer.close();
        } catch (IOException ioexception) {
            // The exception message carries the output file name rather than the IOException's
            // message.
            throw new PrinterException((new StringBuilder("Error writing to PDF: ")).append(m_OutputFileName).toString());
        }
    }
}
