/*
 * Lays out a printable document built from HTML paragraphs and prints it to a printer or to a PDF
 * file, optionally mailing the PDF. A subclass's componiDocumento() fills an ordered list of
 * sections, paragraphs, page breaks and blank markers. impagina() measures each paragraph with the
 * shared offscreen Graphics2D and flows the paragraphs into Pagina objects, which are the
 * Printable pages handed out by the Pageable methods. selectPrinterOrPDFAndPrint() runs the choice
 * dialog, the preview, the print dialog and the job on a worker thread, and always ends in
 * dispose(). The constructor sets the static stampaInCorso and dispose() clears it, so only one
 * instance may exist between construction and disposal; the image URL connection and the PRINTINFO
 * tag filter find the document through that reference.
 */
package com.valmedex.util;

import com.valmedex.email.EmailSendDialog;
import com.valmedex.email.EmailToSend;
import com.valmedex.pdf.PDFPrinterJob;
import com.valmedex.pub.Tools;
import com.valmedex.swing.border.ComponentTitledBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import sun.print.RasterPrinterJob;

/**
 *
 * Document beeing printed.
 *
 * Classes derived from this one should override the <code>componiDocumento()</code> method.<br>
 * Page size and orientation is defined by the <code>Sezione</code> of the document.<br>
 * <code>def()</code> method is used to define the style mapping passed to the
 * HTML viewer (<code>javax.swing.text.html.StyleSheet</code>), that it's used
 * to remap style used to compose documen.t<br>
 */
abstract public class DocumentoPerStampa implements java.awt.print.Pageable, javax.swing.SwingConstants {
    
    /** logger */
    final protected static AFLogger logger = new AFLogger("af.DocumentoPerStampa", "DocPerStampa: ");

    static final public boolean MASTRUZZA = false;
    
    /** resource bundle */
    final static public ResourceBundle resources = ResourceBundle.getBundle("com/valmedex/util/resources/DocumentoPerStampa");
    /**
     * Looks up a message in the class resource bundle; a missing key makes ResourceBundle throw
     * MissingResourceException.
     */
    private static String resourceString(String key)
    {
        return resources.getString(key);
    }
    
    /**
     * Font given to every HtmlComponent at construction, before Paragrafo.add() derives a plain
     * variant of it for measuring.
     */
    private static final Font htmlComponentFont = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Tags replaced inside variable HtmlComponent text by HtmlComponent.updateContent(): PAGE_TAG
     * by the page number, NPAGES_TAG by the page count.
     */
    final static public String PAGE_TAG = "#$[PAGE]";
    final static public String NPAGES_TAG = "#$[NPAGES]";
    
	/**
	 * Values of cosaStampare, chosen with the radio buttons of the print dialog: all pages, one
	 * page (paginaDaStampare) or a range (paginaDa..paginaA).
	 */
	private static final int STAMPA_TUTTO = 0;
	private static final int STAMPA_UNAPAGINA = 1;
	private static final int STAMPA_RANGE = 2;

    public static final boolean PDF_SPECIAL_PAPER = false;

    /**
     * Decides how selectPrinterOrPDFAndPrint() routes the job. UNDEF means the user is asked
     * through DialogoPrinterPDF, and a dialog that still ends with UNDEF cancels the print.
     */
    public enum PrintMode
    {
        UNDEF,
        PRINTER,
        PDF
    }
	/**
	 * When true, the generated HTML of styled text, page-print skips and header/footer heights are
	 * logged at INFO level.
	 */
	static public boolean debug = false;

    /**
     * Scale used by the Sezione constructors that take no explicit scale; the no-argument
     * constructor sets it to 0.65.
     */
    final private float docDefaultPdfScale;
    /**
     * Shared offscreen graphics, built once from a 100x100 image. Pagination measures paragraphs,
     * headers and footers against it, so the measurements do not depend on which printer is
     * selected.
     */
    final protected static Graphics2D graphics2D;
    static {
        final GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
        graphics2D = e.createGraphics(new BufferedImage(100, 100, BufferedImage.TYPE_4BYTE_ABGR));
    }

    private Window printDialogParent = null;
    private String printTitle = null;
    @SuppressWarnings("FieldCanBeLocal")
	private String pdfOutputFile = null;

    /**
     * Composition list in insertion order: Sezione, Paragrafo, SaltoPagina and the blank markers.
     * The add() methods refuse any change once impaginato is true.
     */
    private final Vector<ElementiDocumento> elementi = new Vector<>();
	/**
	 * Set when impagina() has flowed elementi into pagine; later calls to impagina() return at
	 * once, so composition happens only once per document.
	 */
	private boolean impaginato = false;
	final protected HTMLEditorKit kit = new HTMLEditorKit();
	final protected StyleSheet styleContext = kit.getStyleSheet();
    private PrintMode printMode = PrintMode.UNDEF;
    private boolean haveToDisplayPrintDialog = true;
    private boolean pdf = false;
    /**
     * Maps a lower-case style name to its CSS declaration text; def() fills it and getStyle()
     * reads it.
     */
    private final TreeMap styleMap = new TreeMap();
    /**
     * Names already reported as missing by getStyle(), so each missing style is logged only once.
     */
    private final TreeMap styleNotFoundMap = new TreeMap();
    /**
     * Copied into each new Sezione for locS(); changing it later does not affect sections already
     * created.
     */
    private Locale locale = Locales.getCurrentLocale();
    /**
     * Set by getNumberOfPages() when composition fails. It makes impagina() skip its work and
     * getPrintable() refuse pages, and both print paths then skip their completion step.
     */
    private boolean errore = false;

    /**
     * Pagina objects in print order; a page's position in this list is the zero-based number
     * returned by getNumero().
     */
    private final Vector pagine = new Vector();
	protected int cosaStampare = STAMPA_TUTTO;
	/**
	 * One-based page numbers typed in the dialog; getNumberOfPages() may clamp the two range
	 * values to the pages that exist.
	 */
	protected int paginaDaStampare, paginaDa, paginaA;
		
	/**
	 * Holds one Boolean per pushBlank() call, so popBlank() knows whether the matching push
	 * emitted a BeginBlank marker.
	 */
	final private Stack blankStack = new Stack();

	/**
	 * Created by the print paths; getPrintable() advances it for each page that a print job
	 * requests.
	 */
	private AFProgressMonitor progressMonitor = null;
    /**
     * Page being drawn by Pagina.print(); while it is set, getInfo() answers page-specific names
     * from it.
     */
    private Pagina currentPrintedPage = null;

    /**
     * Maps a zero-based job page index to a document page index, because the job only sees the
     * selected pages. Printing only page 5 gives offset 4, so job index 0 fetches pagine.get(4);
     * the range 3..7 gives offset 2.
     */
    protected int getPageOffset()
    {
        switch (cosaStampare)
        {
            case STAMPA_TUTTO: return 0;
            case STAMPA_UNAPAGINA: return paginaDaStampare-1;
            case STAMPA_RANGE: return paginaDa-1;
            default: throw new Error("cosaStampare="+cosaStampare);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    
    public Locale getLocale() {
        return locale;
    }

    
    /**
     * Return true if some errors occurred
     * @return
     */
    public boolean getErrorOccurred()
    {
        return errore;
    }
		
    /**
     * Registra nel log la finalizzazione dell'oggetto
     */
    protected void finalize() throws Throwable
    {
        logger.log(Level.CONFIG, "DocumentoPerStampa object finalized");
        super.finalize();
    }

    /**
     * Creazione di un <code>DocumentoPerStampa</code> con la scala di default
     */
	public DocumentoPerStampa()
	{
		// Delegates with a default PDF scale of 0.65.
		this(0.65f);
	}

    public DocumentoPerStampa(float docDefaultPdfScale)
    {
        this.docDefaultPdfScale = docDefaultPdfScale;
        // Enforces the single-instance rule under the class lock: a second document created before
        // the first is disposed throws Error. Every print path calls dispose() in a finally block,
        // which frees the slot.
        synchronized (DocumentoPerStampa.class) {
            if (stampaInCorso != null) throw new Error("A DocumentoPerStampa instance already exists");
            stampaInCorso = this;
        }
    }

    /**
     * Deallocate the object resource
     */
    public void dispose()
    {
        // Releases all composition and print state. Because elementi and pagine end up empty while
        // impaginato stays true, the document offers no pages afterwards.
        currentPrintedPage = null;
        for (ElementiDocumento elemento : elementi)
        {
            elemento.dispose();
        }
        elementi.clear();
        pagine.clear();
        styleMap.clear();
        styleNotFoundMap.clear();
        progressMonitor = null;
        printDialogParent = null;
        printTitle = null;
        // The temporary PDF attachment is deleted here too, so the file is removed after an email
        // has been sent or has failed.
        if (emailAttachFile != null)
        {
            //noinspection ResultOfMethodCallIgnored
            emailAttachFile.delete();
        }
        // Clears the slot only if this instance owns it, so disposing a stale document cannot
        // release another document's slot.
        synchronized (DocumentoPerStampa.class) {
            if (stampaInCorso == this) {
                stampaInCorso = null;
            }
        }
    }

    /**
     * Restituisce il dialog parent specificato in <code>selectPrinterOrPDFAndPrint()</code>; puo' essere null
     */
    public Window getPrintDialogParent()
    {
        return printDialogParent;
    }

    /**
     * Permette di impostare il printDialogParent che normalmente viene specificato
     * in <code>selectPrinterOrPDFAndPrint()</code>.
     */
    public void setPrintDialogParent(Window win)
    {
        printDialogParent = win;
    }

    /**
    * Permette di forzare la tipologia del Job di stampa (altrimenti viene data conferma all'utente).
    */
    public void setPrintMode(PrintMode printMode)
    {
        this.printMode = printMode;
    }

    /**
     * Permette di forzare la non necessita' di chiedere conferma per la stampa all'utente
     */
    public void setHaveToDisplayPrintDialog(boolean haveToDisplayPrintDialog)
    {
        this.haveToDisplayPrintDialog = haveToDisplayPrintDialog;
    }


    /**
     * Restituise il titolo impostato attraverso selectPrinterOrPDFAndPrint()
     */
    public String getPrintTitle()
    {
        return printTitle;
    }

    /**
     * Restituisce il nome file del PDF prodotto in caso di fruitizione di stampa PDF
     */
    public String getPDFOutputFile()
    {
        return pdfOutputFile;
    }

    // Dati per l'invio tramite email

    /** Indirizzo del ricevente */
    protected String emailRecipient;

    /** Se true invia via email; il destinatario e' nella stringa 'emailRecipient' */
    protected boolean sendEmail = false;

    /** File PDF temporaneo da inviare allegato all'email */
    protected File emailAttachFile = null;

    //<editor-fold defaultstate="collapsed" desc=" EMAIL ">

    // ***********************************************************************************************************
    // GESTIONE INVIO EMAIL
    // ***********************************************************************************************************

    /**
     * Indirizzo del destinatario di default; se null l'invio per email non viene proposto
     * @return
     */
    protected String getDefaultEmailRecipient()
    {
        // Returning null, as the base class does, hides the email option. DialogoPrinterPDF
        // derives canSendEmail from this value and stores it in emailRecipient as the prefilled
        // recipient.
        return null;
    }
    /**
     * Restituisce un array contenente tutti gli indirizzi salvati per il completamento del destinatario
     * @return
     */
    protected String[] getEmailRecipientCompletitionArray()
    {
        // Null means no autocompletion is attached to the recipient field.
        return null;
    }
    /**
     * Restituisce un nome del file PDF che viene allegato all'email (e' solo il nome del file, senza path)
     * @return
     */
    protected String getPdfFilename()
    {
        // Takes the document's toString(), removes the characters not allowed in file names and
        // adds the .pdf extension.
        final String fName = Tools.Files.clearFileNameFromForbiddenChars(toString()) + ".pdf";
        return fName;
    }
    /**
     * Restituisce il <code>File</code> temporaneo che viene allegato all'email
     * @return
     */
    protected File getAttachmentPdfFile()
    {
        // Places the attachment in the JVM temporary directory; selectPrinterOrPDFAndPrint()
        // points the PDF job there when sendEmail is set.
        final File tempDir = new File(System.getProperty("java.io.tmpdir"));
        return new File(tempDir, getPdfFilename());
    }
    /**
     * Restituisce l'indirizzo del server SMTP che invia l'email
     * @return
     */
    protected String getSMTPHost()
    {
        // The base versions of this method and of getEmailSender() throw Error, and
        // createEmailToSend() calls both. A subclass that returns a default recipient must
        // therefore override them.
        throw new Error("not implemented");
    }
    /**
     * Restituisce l'indirizzo del mittente dell'email
     * @return
     */
    protected String getEmailSender()
    {
        throw new Error("not implemented");
    }

    /**
     * Restituisce l'oggetto dell'email da inviare
     * @return
     */
    protected String getEmailSubject()
    {
        return toString();
    }
    /**
     * Restituisce il testo di default del body dell'email da inviare
     * @return
     */
    protected String getEmailDefaultBody()
    {
        // The text uses the Locales packed format: the default text, then ##it= and the Italian
        // text.
        return Locales.string("See attached file##it=Vedi allegato");
    }
    /**
     * Permette di editare il messaggio da inviare per email.
     * <p>Ritorna <code>true</code> se l'utente ha confermato la spedizione.
     * <b>Overridabile</b>
     * @param owner
     * @param emailToSend
     * @return
     */
    protected boolean editEmailToSendPdf(Window owner, EmailToSend emailToSend)
    {
        // Shows the email dialog with the given owner and returns whether the user confirmed. The
        // sender field becomes editable only when emailSenderCanBeEdited() returns true.
        final EmailSendDialog emailSendDialog = new EmailSendDialog(owner, Locales.string("Send PDF by email##it=Invia PDF per email"), emailToSend);
        if (emailSenderCanBeEdited())
        {
            emailSendDialog.canEditSender = true;
        }
        return emailSendDialog.buildShowAndOkPressed();
    }
    /**
     * Crea un messaggio da inviare per email, composto dall'indirizzo del servers SMTP, dell'email del mittente,
     * dell'email del destinatario, dall'oggetto del messaggio, dal testo del messaggio, ecc.
     * @return
     */
    protected EmailToSend createEmailToSend()
    {
        // Builds the message from the overridable getters; emailRecipient holds the address mapped
        // from the print dialog.
        return new EmailToSend(
                getSMTPHost(),
                getEmailSender(),
                emailRecipient,
                null,
                null,
                getEmailSubject(),
                getEmailDefaultBody(),
                false,
                null,
                0
                );
    }
    /**
     * Chiamato quando il messaggio non e' stato inviato; mostra un messaggio di errore.
     *
     * @param email
     * @param exception
     */
    protected void cantSendEmail(EmailToSend email, MessagingException exception)
    {
        Tools.errMessageBox(Locales.string("Can't send email: ##it=Errore durante l'invio dell'email: ") + exception.getMessage(), Locales.string("Email delivery error##it=Errore nell'invio email"));
    }

    /**
     * Indica se il mittente all'invio puo' essere editato dall'utente.
     * @return
     */
    protected boolean emailSenderCanBeEdited()
    {
        return false;
    }

    /** Nome del mailer da impostare nell'email (se non vuoto) */
    protected String getMailerName()
    {
        return null;
    }

    /**
     * Scrive l'email, la edita, l'invia (se non e' stata annullata).
     * @return vero se e' stata inviata l'email.
     */
    protected boolean composeEditAndSendEmail()
    {

        // Called after a successful PDF job when sendEmail is set. The PDF at emailAttachFile is
        // attached before the message is edited, so the file must already exist at this point.
        final EmailToSend email = createEmailToSend();
        email.attachFile(emailAttachFile);
        if (editEmailToSendPdf(null, email))
        {
            String mailerName = getMailerName();
            // A null or empty mailer name leaves the message's mailer name untouched by this
            // method.
            if (Tools.notEmpty(mailerName))
            {
                email.setMailerName(mailerName);
            }
            try
            {
                email.send();
                return true;
            }
            catch (MessagingException e)
            {
                cantSendEmail(email, e);
                return false;
            }
        }
        else
        {
            // The user cancelled the email dialog, so the message is marked as discarded and false
            // is returned.
            email.discarded();
            return false;
        }
    }
    //</editor-fold>
    public void stampaAnnullata()
    {
        // Called whenever the print is abandoned (choice dialog, preview or print dialog
        // cancelled); it only deletes the temporary attachment.
        if (emailAttachFile != null)
        {
            //noinspection ResultOfMethodCallIgnored
            emailAttachFile.delete();
        }
    }

    /**
     * Called after a successful job that sends no email; it deletes any temporary attachment.
     */
    public void stampaCompletata()
    {
        if (emailAttachFile != null)
        {
            //noinspection ResultOfMethodCallIgnored
            emailAttachFile.delete();
        }
    }

    /**
     * Hook that receives composition and print errors; the base version ignores them. Pagina.add()
     * also calls it for a paragraph taller than the page body.
     */
    public void erroreDiStampa(Eccezione e)
    {
    }


    /** Stampa su PDF */
    public void printOnPDF(Window win, String title, String pdfFileName)
    {
        // Prints straight to a PDF job aimed at pdfFileName, without offering the printer/PDF
        // choice. Unlike selectPrinterOrPDFAndPrint(), it runs on the calling thread and never
        // sets the pdf flag, so isPDF() stays false during this job.
        try
        {
            final PrinterJob job;

            {
                job = new PDFPrinterJob(pdfFileName);
            }

            // Sets a global JDK-internal flag. The PDF paths set it to false and the printer path
            // sets it to true before each job, so the job started last decides its value.
            RasterPrinterJob.shapeTextProp = false;

            progressMonitor = new AFProgressMonitor(win, title, "Creazione file PDF in corso...", -1, 10);

            progressMonitor.setProgress(0);
            progressMonitor.show();

            // getNumberOfPages() triggers componiDocumento() and pagination here, so composition
            // runs while the progress monitor is visible.
            progressMonitor.setMaximum(getNumberOfPages());


            if (wantPreviewInPDF())
            {
                final PageablePreview preview;
                if (win instanceof Dialog)
                {
                    preview = new PageablePreview((Dialog)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                }
                else
                {
                    preview = new PageablePreview((Frame)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                }
                preview.setModal(true);
                try
                {
                    preview.show();
                }
                finally
                {
                    preview.hide();
                }

                // Closing the preview without asking to print abandons the job.
                if (preview.getPrintRequested() == false)
                {
                    stampaAnnullata();
                    return;
                }
            }

            try
            {
                // The job's own dialog can still change the target or cancel; cancelling abandons
                // the print.
                if (job.printDialog() == false)
                {
                    stampaAnnullata();
                    return;
                }
            }
            catch (HeadlessException e)
            {
                throw new Eccezione(e.getMessage());
            }

            // Records the file name actually chosen, which callers read later through
            // getPDFOutputFile().
            pdfOutputFile = ((PDFPrinterJob)job).getOutputFileName();

            job.setJobName(DocumentoPerStampa.this.toString());
            job.setPageable(DocumentoPerStampa.this);

            try
            {
                // job.print() pulls its pages through getNumberOfPages(), getPageFormat() and
                // getPrintable(). stampaCompletata() runs only if no composition error was
                // flagged.
                job.print();
                if (! errore)
                    stampaCompletata();
            }
            catch (PrinterException e)
            {
                throw new Eccezione("Errore di stampa: " + e.getMessage());
            }
        }
        catch (Eccezione e)
        {
            erroreDiStampa(e);
        }
        finally
        {
            // Chiudo il monitor
            if (progressMonitor != null)
            {
                progressMonitor.close();
            }
            // Runs on every exit, cancels included, so this instance always releases the singleton
            // slot.
            dispose();
        }
    }

    protected DialogoPrinterPDF creteDialogoPrinterPDF(Window win, String title)
    {
        return new DialogoPrinterPDF(win, title);
    }

    /**
     * Chiede se stampare su stampante o su PDF (se non impostato con <code>setPrintMode()</code>)
     * ed esegue la stampa in un thread separato.
     */
    public void selectPrinterOrPDFAndPrint(final Window win, final String title)
    {
        // The dialogs and the job all run on a low-priority worker thread; only the choice dialog
        // is shown through the event dispatch thread.
        final Thread thread = new Thread()
        {
            public void run()
            {
                // These are recorded on the worker thread, so getPrintDialogParent() and
                // getPrintTitle() return them only after the thread has started.
                printDialogParent = win;
                printTitle = title;
                try
                {
                    // Creating the dialog also copies getDefaultEmailRecipient() into
                    // emailRecipient through the dialog's field initialiser.
                    final DialogoPrinterPDF dialogo = creteDialogoPrinterPDF(win, title);
                    PrintMode pMode = printMode;
                    if (pMode == PrintMode.UNDEF)
                    {
                        // pMode takes whatever dialogo.result holds once this call returns. A
                        // cancelled dialog leaves it UNDEF, which reaches the default branch and
                        // cancels.
                        Tools.invokeInEventDispatchThread(new Runnable() {
                            public void run() {
                                dialogo.buildAndShow();
                            }
                        });
                        pMode = dialogo.result;
                    }

                    final PrinterJob job;
                    switch (pMode)
                    {
                        case PRINTER:
                            job = PrinterJob.getPrinterJob();
                            break;
                        case PDF:
                            job = PDFPrinterJob.getPrinterJob();
                            // isPDF() reads this flag; it selects the PDF branch below and the
                            // attachment handling after the print dialog.
                            pdf = true;
                            break;
                        default:
                            stampaAnnullata();
                            return;
                    }

                    if (!isPDF())
                    {
                        // Printer path. The preview is always shown, and the job starts only if
                        // the user asks to print from it.
                        RasterPrinterJob.shapeTextProp = true;

                        progressMonitor = new AFProgressMonitor(win, title, "Stampa in corso...", -1, 10);
                        progressMonitor.setProgress(0);
                        progressMonitor.show();
                        progressMonitor.setMaximum(getNumberOfPages());
                        // errore is set by getNumberOfPages() when componiDocumento() fails; the
                        // Eccezione thrown here reaches erroreDiStampa() through the catch below.
                        if (errore) throw new Eccezione();

                        final PageablePreview preview;
                        if (win instanceof Dialog)
                        {
                            preview = new PageablePreview((Dialog)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                        }
                        else
                        {
                            preview = new PageablePreview((Frame)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                        }
                        preview.setModal(true);
                        try
                        {
                            preview.show();
                        }
                        finally
                        {
                            preview.hide();
                        }

                        if (preview.getPrintRequested() == false)
                        {
                            stampaAnnullata();
                            return;
                        }
                    }
                    else
                    {
                        // When email is requested, the PDF is written to the temporary attachment
                        // file instead of the job's default name; the print dialog can still
                        // change that name.
                        if (sendEmail)
                        {
                            ((PDFPrinterJob)job).setOutputFileName(getAttachmentPdfFile().toString());
                        }
                        RasterPrinterJob.shapeTextProp = false;

                        progressMonitor = new AFProgressMonitor(win, title, "Creazione file PDF in corso...", -1, 10);
                        progressMonitor.setProgress(0);
                        progressMonitor.show();
                        progressMonitor.setMaximum(getNumberOfPages());
                        if (errore) throw new Eccezione();

                        // The PDF preview is optional and stays off unless a subclass overrides
                        // wantPreviewInPDF().
                        if (wantPreviewInPDF())
                        {
                            final PageablePreview preview;
                            if (win instanceof Dialog)
                            {
                                preview = new PageablePreview((Dialog)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                            }
                            else
                            {
                                preview = new PageablePreview((Frame)win, DocumentoPerStampa.this, "Anteprima " + title, true);
                            }
                            preview.setModal(true);
                            try
                            {
                                preview.show();
                            }
                            finally
                            {
                                preview.hide();
                            }

                            if (preview.getPrintRequested() == false)
                            {
                                stampaAnnullata();
                                return;
                            }
                        }
                    }

                    try
                    {
                        // With haveToDisplayPrintDialog false, the job starts without the system
                        // dialog; cancelling the dialog abandons the print.
                        if (haveToDisplayPrintDialog && job.printDialog() == false)
                        {
                            stampaAnnullata();
                            return;
                        }
                    }
                    catch (HeadlessException e)
                    {
                        throw new Eccezione(e.getMessage());
                    }

                    // The output name is read after the dialog because the dialog may have changed
                    // it, and the email attachment follows that final name.
                    if (isPDF())
                    {
                        pdfOutputFile = ((PDFPrinterJob)job).getOutputFileName();
                        if (sendEmail)
                        {
                            emailAttachFile = new File(pdfOutputFile);
                        }
                    }

                    job.setJobName(DocumentoPerStampa.this.toString());
                    job.setPageable(DocumentoPerStampa.this);

                    try
                    {
                        // For an emailed PDF, composeEditAndSendEmail() takes the place of
                        // stampaCompletata(). Either way, dispose() in the finally block deletes
                        // the attachment.
                        job.print();
                        if (! errore)
                        {
                            if (isPDF() && sendEmail)
                                composeEditAndSendEmail();
                            else
                                stampaCompletata();
                        }
                    }
                    catch (PrinterException e)
                    {
                        throw new Eccezione("Errore di stampa: " + e.getMessage());
                    }
                }
                catch (Eccezione e)
                {
                    // An Eccezione from composition, from a headless environment or from the
                    // wrapped PrinterException ends up here.
                    erroreDiStampa(e);
                }
                finally
                {
                    // Chiudo il monitor
                    if (progressMonitor != null)
                    {
                        progressMonitor.close();
                    }
                    // Runs after every outcome, including cancels.
                    DocumentoPerStampa.this.dispose();
                }
            }
        };
        // Low priority keeps the worker from competing with the user interface while it paginates
        // and prints.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /** Involucro di pannello di scelta del tipo di stampa */
    protected class DialogoPrinterPDF extends AFDialog
    {
        /**
         * Set by the printer or PDF button before okListener(); selectPrinterOrPDFAndPrint() reads
         * it once the dialog has finished.
         */
        public PrintMode result = PrintMode.UNDEF;
        private AFDialog.DialogContainer emailFrame;
        private ComponentTitledBorder emailFrameBorder;

        /**
         * Initialising this field writes the default recipient into the outer emailRecipient,
         * which prefills the recipient field. With no default recipient, the email frame is left
         * out and the email fields are never mapped.
         */
        private final boolean canSendEmail = (emailRecipient = getDefaultEmailRecipient()) != null; // se non c'e' l'indirizzo predefinito allora non e' predisposto per inviare l'email

        public DialogoPrinterPDF(Window owner, String title)
        {
            super(owner, title);
            setFieldSource(DocumentoPerStampa.this); // per dafault prende i field da <i>this</i>
        }

        /**
         * The choice is recorded before okListener(), so mapVar() can tell which target was
         * picked.
         */
        public void actionPerformed(ActionEvent ev)
        {
            final String cmd = ev.getActionCommand();
            if (cmd.equals("printer"))
            {
                result = PrintMode.PRINTER;
                okListener();
            }
            if (cmd.equals("pdf"))
            {
                result = PrintMode.PDF;
                okListener();
            }
        }

        @Override
        public void cancelListener()
        {
            // A choice whose input failed validation left result set: Cancel must not print.
            result = PrintMode.UNDEF;
            super.cancelListener();
        }

        /**
         * Typing a page number selects the matching radio button and makes the printer button the
         * default, since page selection applies only to printers.
         */
        public void fieldChanged(String name)
        {
            if (name.equals("paginaDaStampare"))
            {
                getRadioButton("printOnePage").setSelected(true);
                makePrinterDefault();
            }
            if (name.equals("paginaDa") || name.equals("paginaA"))
            {
                getRadioButton("printRange").setSelected(true);
                makePrinterDefault();
            }
            if (name.equals("sendEmail"))
            {
                enableFields();
            }
        }

        private void makePrinterDefault()
        {
            getRootPane().setDefaultButton((JButton)getButton("printer"));
        }

        /**
         * Lays out the printer button beside the page-selection column, then the PDF button with
         * the optional email frame. Both buttons are 150x50 with icons and the mnemonics S and P.
         */
        protected void compose()
        {
            newColumn("Stampa verso:");
            vSpace(20);
            newLine(); hSpace(30);
            final JButton printer = button("printer", "Stampante", 0, 200);
            hSpace(10);


            newColumn("Pagine da stampare:");
            radioButton("printAll", "Tutte", "cosaStampare").setFocusable(false);
            vSpace(2); newLine();
            radioButton("printOnePage", "Solo la pagina:", "cosaStampare").setFocusable(false);
            hSpace(0); textField("paginaDaStampare", 3);
            endLine();
            vSpace(2); newLine();
            radioButton("printRange", "Dalla:", "cosaStampare").setFocusable(false);
            hSpace(0); textField("paginaDa", 3);
            label("alla:", -1); textField("paginaA", 3);
            endLine();
            endColumn();

            hSpace(30);
            endLine();
            vSpace(15);
            newLine(); hSpace(30);
            final JButton pdf = button("pdf", "File PDF", 0, 200);
            if (emailRecipient != null)
            {
                composeEmailRecipientFrame();
            }
            hSpace(30);
            endLine();

            printer.setDefaultCapable(true);
            printer.setPreferredSize(new Dimension(150, 50));
            printer.setIcon(Utility.getImageIcon("printer.gif"));
            printer.setMnemonic('S');
            pdf.setDefaultCapable(true);
            pdf.setPreferredSize(new Dimension(150, 50));
            pdf.setIcon(Utility.getImageIcon("pdf.gif"));
            pdf.setMnemonic('P');

            // Typing S or P while either button has focus clicks the printer or the PDF button,
            // matching the mnemonics.
            KeyListener kl = new KeyAdapter()
                {
                    public void keyTyped(KeyEvent e)
                    {
                        char c = Character.toUpperCase(e.getKeyChar());
                        if (c == 'S')
                            printer.doClick();
                        if (c == 'P')
                            pdf.doClick();
                    }
                };

            printer.addKeyListener(kl);
            pdf.addKeyListener(kl);
            vSpace(20);
            endColumn();
            // Called once after layout, so the email fields start enabled or disabled according to
            // the checkbox.
            enableFields();
        }

        /**
         * The checkbox is drawn inside the frame's titled border and registered under the name
         * sendEmail, so map() and isSelected() can find it.
         */
        protected void composeEmailRecipientFrame()
        {
            JCheckBox checkBox = new JCheckBox(Locales.string("Send by email##it=Invia per email"));
            addToNameMap("sendEmail", checkBox);
            emailFrame = newColumn("Extra:");
            emailFrameBorder = new ComponentTitledBorder(checkBox, emailFrame, BorderFactory.createEtchedBorder());
            emailFrame.setBorder(emailFrameBorder);
            newLine();
                hSpace(10);
                label(Locales.string("Recipient:##it=Destinatario:"), -1);
                JTextField emailRecF = textField("emailRecipient", 20);
                hSpace(10);
            endLine();
            // Autocompletion uses the overridable address list; null leaves the field plain.
            final String[] emailRecipientCompletitionArray = getEmailRecipientCompletitionArray();
            if (emailRecipientCompletitionArray != null)
            {
                new TextCompletitionHandler(emailRecF, new CompletitionProvider.Array(emailRecipientCompletitionArray));
            }
            endColumn();
        }

		/**
		 * Copies the dialog values into the outer document, which the constructor set as field
		 * source. Page choices matter only for the printer; any other result forces printing every
		 * page.
		 */
		protected void mapVar() throws ValidationException
		{
			map("cosaStampare");
            if (isOutbound() && (result != PrintMode.PRINTER)) cosaStampare = STAMPA_TUTTO;
            if (isOutbound() && (result == PrintMode.PRINTER))
            {
                logger.log(Level.INFO, "dialog", "cosaStampare="+cosaStampare);
                switch (cosaStampare)
                {
                    case STAMPA_TUTTO:
                        break;
                    case STAMPA_UNAPAGINA:
                        map("paginaDaStampare");
                        // Only a lower bound is checked here; a page beyond the end of the
                        // document makes getNumberOfPages() report 0 pages.
                        if (paginaDaStampare <= 0)
                        {
                            throw new ValidationException("Il numero della pagina da stampare non e' valido", "paginaDaStampare");
                        }
                        break;
                    case STAMPA_RANGE:
                        map("paginaDa");
                        map("paginaA");
                        // A range needs 1 <= paginaDa <= paginaA. getNumberOfPages() later clamps
                        // both ends to the page count, so 3..9 on a 5-page document prints pages
                        // 3..5.
                        if (paginaDa <= 0)
                            throw new ValidationException("Numero di pagina da cui partire a stampare non valida", "paginaDa");
                        if (paginaA < paginaDa)
                            throw new ValidationException("Numero di pagina fino alla quale stampare non valida", "paginaA");
                        break;
                }
            }
            // The email fields exist only when a default recipient was given, so they are mapped
            // only in that case.
            if (canSendEmail) mapEmailFields();
		}

        protected void mapEmailFields() throws ValidationException
        {
            map("sendEmail");
            map("emailRecipient");
        }

        /**
         * Refuses to send without a recipient. Without email the recipient is cleared, so later
         * code sees a null address.
         */
        @Override protected void validateInput() throws ValidationException
        {
            if (sendEmail)
            {
                if (Tools.isEmpty(emailRecipient))
                {
                    throw new ValidationException(Locales.string("Enter the email recipient##it=Inserire il destinatario dell'email"));
                }
            }
            else // elimino il destinatario, cosi' vien da se'
            {
                emailRecipient = null;
            }
        }

        /**
         * Returns null instead of an OK button. It also removes the default button once queued
         * events have run, so Enter does nothing until a page field edit makes the printer button
         * the default.
         */
        @Override
        protected JButton okButton()
        {
            Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {
                public void run() {
                    getRootPane().setDefaultButton(null);
                }
            });
            return null;
        }


        /**
         * Enables the fields inside the titled border only while the sendEmail checkbox is ticked.
         */
        private void enableFields()
        {
            if (canSendEmail)
            {
                if (emailFrameBorder != null)
                {
                    emailFrameBorder.setInnerEnabled(isSelected("sendEmail"));
                }
            }
        }
    }

    /**
     * Overridable; returning true adds a preview window before the print dialog in both PDF paths.
     */
    protected boolean wantPreviewInPDF()
    {
        return false;
    }

    /**
     * URL connection whose content is a GIF image that renders a fixed sample text in the font
     * described by the URL query. The document comes from stampaInCorso.
     */
    public static class VALMEDEXPrintURLConnection extends URLConnection
    {
        private DocumentoPerStampa doc;
        private ByteArrayInputStream bais;
        public VALMEDEXPrintURLConnection(URL u)
        {
            super(u);
            setUseCaches(false);
            doc = stampaInCorso;
            String s = "Mario Rossi";

            logger.log(Level.INFO, "PrintUrlConnection", "query="+getURL().getQuery());

            // The query string carries the encoded font, which Utility.Fonts.decode() turns back
            // into a Font.
            Font font = Utility.Fonts.decode(getURL().getQuery());
            TextLayout layout = new TextLayout(s, font, doc.graphics2D.getFontRenderContext());
            // The image takes the pixel size of the laid-out text's bounds.
            Rectangle r = layout.getBounds().getBounds();

            BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaint(Color.WHITE);
            g2.fill(new Rectangle(0, 0, r.width, r.height));
            g2.setPaint(Color.BLACK);
            g2.setFont(font);
            // The text is drawn in black on white with antialiasing; a baseline at r.height-1
            // keeps the glyphs inside the image height.
            g2.drawString(s, 0, r.height-1);

            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole image is encoded up front, so connect() has nothing to do and every
                // getInputStream() call returns the same in-memory stream.
                GIFWriter gw = new GIFWriter(baos, image);
                gw.write();
                bais = new ByteArrayInputStream(baos.toByteArray());
            } catch (Exception e)
            {
                throw new Error("Exception: "+e.getMessage());
            }
        }
    

        // Opens a communications link to the object referenced by this
        // URL, if such a connection has not already been established.
        public void connect() throws IOException
        {
        }

        // Returns an input stream that reads from this open connection.
        public InputStream getInputStream() throws IOException {
            return bais;
        }

        public String getContentType()
        {
            return "image/gif";
        }

    }
	
	/** Restituisce l'ultimo componente del paragrafo corrente */
	public Component c()
	{
		// Last component of the current paragraph; it works only when the last element is a
		// paragraph that already has a component.
		return p().c();
	}

	public JComponent jc()
	{
		return (JComponent)c();
	}



    /** Indica se la stampa richiesta e' su PDF */
    public boolean isPDF()
    {
        return pdf; 
    }
	
	// ESTERNAL METHODS FOR COMPOSING DOCUMENT
		
	public double defaultPageWidth()
	{
		// A4 size in inches (8.27 x 11.69). The default Sezione constructors use it, and
		// Paragrafo.toHTML() uses the width for alignment padding.
		return 8.27; // A4
	}
	
	public double defaultPageHeight()
	{
		return 11.69; // A4
	}
	
	/**
	 * Exports the composed elements as one HTML page: pStyleName's definition becomes the rule for
	 * p, each Paragrafo becomes a table row, and a new table opens whenever the column count
	 * changes. It reads elementi directly, so composition must already have run; getStyle() throws
	 * Eccezione if the style is undefined.
	 */
	public String toHTML(String pStyleName) throws Eccezione
	{
		final StringBuilder s = new StringBuilder();
		s.append("<html>\n");
		s.append("<head>\n");
		s.append("<STYLE type=\"text/css\" >\n").append("<!--\n").append("p {").append(getStyle(pStyleName)).append("}\n").append("-->\n").append("</STYLE>\n");
		s.append("</head>\n");
		s.append("<body>\n");
		// A value of -1 means no table is open, so the next paragraph opens one.
		int prevColumnCount = -1;
		for (ElementiDocumento e : elementi)
		{
            final int columnCount;
            if (e instanceof Paragrafo)
            {
                final Paragrafo p = (Paragrafo)e;
                columnCount = p.getColumnCount();
                s.append(p.toHTML(prevColumnCount));
            }
            else if (e instanceof SaltoPagina)
            {
                // A page break closes the open table and inserts a break marked to start a new
                // page. Resetting to -1 makes the next paragraph open a fresh table.
                if (prevColumnCount >= 0)
                {
                    s.append("</table>\n");
                }
                s.append("<br clear=all style='mso-special-character:line-break;page-break-before:always'>\n");
                columnCount = -1;
            }
            else
            {
                // Sections count as zero columns.
                columnCount = 0;
            }
            prevColumnCount = columnCount;
		}
		s.append("\n</body>\n</html>");
		return s.toString();
	}
	
	/**
	 * Defines a style as CSS declaration text. A name of the form "name=base" copies the base text
	 * first: if normale is "font-size:10pt", then def("titolo=normale", "font-weight:bold") stores
	 * "font-size:10pt; font-weight:bold" under titolo.
	 */
	public void def(String styleName, String s)
	{
		if (s != null)
		{
			// A trailing semicolon is rejected because inheritance and getStyle() add "; "
			// themselves, which would produce ";;".
			if (s.trim().endsWith(";")) throw new Error("Style definition ends with ';'");
		}
		// Names are stored in lower case, so lookups ignore case.
		styleName = styleName.toLowerCase();
		final int k = styleName.indexOf('=');
		if (k >= 0)
		{
			final String baseStyle = (String)styleMap.get(styleName.substring(k+1));
			// The base style must be defined earlier; otherwise an Error is thrown.
			if (baseStyle == null) throw new Error("Base style "+styleName.substring(k+1)+" not defined");
			// A null or blank extension keeps only the base text.
			s = baseStyle.trim() + ((s == null || s.trim().length() == 0) ? "" : "; "+s);
			styleName = styleName.substring(0, k);
		}
		// A later def() with the same name replaces the earlier definition.
		styleMap.put(styleName, s);
	}
	
	/**
	 * Returns a style's declaration text. A "+" suffix adds inline declarations:
	 * "normale+color:red" gives the normale text followed by "; color:red".
	 */
	public String getStyle(String styleName) throws Eccezione
	{
		String add = null;
		int plusIndex = styleName.indexOf('+');
		if (plusIndex >=0)
		{
			add = "; " + styleName.substring(plusIndex+1);
			styleName = styleName.substring(0, plusIndex);
		}
		final String styleDef = (String)styleMap.get(styleName.toLowerCase());
		// A missing or empty definition throws Eccezione; Paragrafo.add(text, style, ...) catches
		// it and falls back to unstyled text.
		if (styleDef == null || styleDef.length() == 0)
		{
			// The warning is keyed by the name as written, not lower-cased.
			if (styleNotFoundMap.get(styleName) == null)
			{
				logger.log(Level.WARNING, "style "+styleName+" not found");
				styleNotFoundMap.put(styleName, styleName);
			}
			throw new Eccezione();
		}
		else
		{
			return add != null ? styleDef+add : styleDef;
		}
	}
	
	/**
	 * Appends a paragraph. An empty document first gets a default Sezione, so elementi always
	 * starts with a section and pagination always has a current page.
	 */
	public void add(Paragrafo paragrafo)
	{
		if (impaginato) throw new Error("impaginato");
		if (elementi.size() == 0) elementi.add(new Sezione());
		elementi.add(paragrafo);
	}

    /** Aggiunge un nuovo paragrafo e lo restituisce */
    public Paragrafo newP()
    {
        // Creates, appends and returns a paragraph with zero spacing.
        add(new Paragrafo());
        return p();
    }

    /** Aggiunge un nuovo paragrafo con spaziature e lo restituisce */
    public Paragrafo newP(Insets insets)
    {
        add(new Paragrafo(insets));
        return p();
    }

    /**
     * Restituise il paragrafo corrente
     */
    public Paragrafo p()
    {
        // The current paragraph is the last element. The cast fails if that element is a Sezione
        // or a SaltoPagina, and right after pushBlank(true) this returns the blank marker.
        return (Paragrafo) elementi.lastElement();
    }

    /**
     * Restituisce la sezione corrente (l'ultima aggiunta)
     */
    public Sezione s()
    {
        // Searches backwards, so it returns the section in force for paragraphs added now; throws
        // Error if no section has been added yet.
        for (int i = elementi.size()-1; i >= 0; i--)
        {
            if (elementi.get(i) instanceof Sezione) return (Sezione) elementi.get(i);
        }
        throw new Error();
    }

    /**
     * Opens a nested zone whose paragraphs are laid out but not printed when blank is true. With
     * false it only records the level, so callers can push conditionally.
     */
    public void pushBlank(boolean blank)
    {
        blankStack.push(new Boolean(blank));
        if (blank) beginBlank();
    }

    public void popBlank()
    {
        // pushBlank(true), pushBlank(false), popBlank(), popBlank() emits exactly one BeginBlank
        // and one EndBlank. Popping more often than pushing throws EmptyStackException.
        final Boolean b = (Boolean) blankStack.pop();
        if (b) endBlank();
    }

    private void beginBlank()
    {
        add(new BeginBlank());
    }

    private void endBlank()
    {
        add(new EndBlank());
    }

    /**
	 * Aggiunge un salto pagina
	 */
	public void add(SaltoPagina saltoPagina)
	{
		if (impaginato) throw new Error("impaginato");
		// as add(Paragrafo): a default section comes first
		if (elementi.size() == 0) elementi.add(new Sezione());
		elementi.add(saltoPagina);
	}

	/**
	 * Se l'ultimo elemento e' una sezione, rimpiazza l'elemento,
	 * altrimenti viene aggiunta.
	 */
	public void add(Sezione sezione)
	{
		if (impaginato) throw new Error("impaginato");
		// Consecutive sections collapse into the last one, so a section defined right after
		// another does not leave an empty page; the replaced section is not disposed.
		if (elementi.size() > 0 && (elementi.lastElement() instanceof Sezione))
		{
			elementi.set(elementi.size()-1, sezione);
		}
		else
		{
			elementi.add(sezione);
		}
	}

    /**
     * Compone l'intero documento chiamando gli altri metodi pubblici della classe
     */
    abstract protected void componiDocumento() throws Eccezione;

    /**
     * Hook for Paragrafo.toHTML(): a subclass appends HTML for a component that is not an
     * HtmlComponent and returns true. Returning false gets the component logged and skipped.
     */
    protected boolean componentToHTML(Paragrafo p, Component c, StringBuilder s)
    {
        return false;
    }

    /**
     * Width in points of a component that is not an HtmlComponent, used for alignment padding in
     * Paragrafo.toHTML(); 0 by default.
     */
    protected int getComponentWidth(Paragrafo p, Component c)
    {
        return 0;
    }

    /**
     * Composes and paginates in one pass. Each Sezione starts a new page and measures its header
     * and footer, and each SaltoPagina starts a new page in the current section. Each paragraph is
     * measured and offered to the current page, whose add() throws the next Pagina when the page
     * overflows; blank markers only change a nesting count that flags the paragraphs between them.
     */
    private void impagina() throws Eccezione
    {
        // Runs at most once: after success impaginato stops it, after a failure errore does. If
        // componiDocumento() throws, impaginato stays false and the exception propagates.
        if (impaginato || errore) return;
        componiDocumento();
        pagine.clear();
        Pagina pagina = null;
        Sezione sezione = null;
        final Graphics2D g2 = graphics2D; // tanto e' static !!
		int blankCount = 0;
        for (ElementiDocumento elemento : elementi)
        {
            if (elemento instanceof SaltoPagina)
            {
                // Page numbers are one-based: a new page gets the number of existing pages plus
                // one.
                pagina = new Pagina(sezione, pagine.size()+1);
                pagine.add(pagina);
            }
            else if (elemento instanceof Sezione)
            {
                sezione = (Sezione) elemento;
				// The count resets so an open blank zone does not carry into the next section.
				blankCount = 0;
                pagina = new Pagina(sezione, pagine.size()+1);
                pagine.add(pagina);
                // Measuring the header and footer may raise topBodyMargin and bottomBodyMargin
                // before any body paragraph is placed.
                sezione.calcolaDimensioni(g2);
            }
            else
            {
                // paragrafi e specialParagrafi
                if (elemento instanceof SpecialParagrafo)
                {
                    // Blank markers change only the nesting count here; they are not placed on
                    // pages.
                    if (elemento instanceof BeginBlank) blankCount++;
                    if (elemento instanceof EndBlank) blankCount--;
                }
                else
                {
                    final Paragrafo p = (Paragrafo)elemento;
                    // A paragraph inside any open blank zone is flagged. Paragrafi.print() then
                    // skips it and its printComponent() paints nothing, but it still takes up
                    // space on the page.
                    p.blank = blankCount > 0;
                    p.calcolaDimensioni(g2);
                    // Pagina.add() reports a full page by throwing the next Pagina, which already
                    // holds this paragraph and any paragraphs kept with it; that page becomes the
                    // current one.
                    try
                    {
                        pagina.add(p);
                    }
                    catch (Pagina nuovaPagina)
                    {
                        pagine.add(nuovaPagina);
                        pagina = nuovaPagina;
                    }
                }
            }
        }
        impaginato = true;
    }

    /**
     * Paginates on first use. The index is zero-based into pagine, so an index past the end throws
     * the Vector's ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("UnusedDeclaration")
	public Pagina pagina(int index) throws Eccezione
    {
        impagina();
        return (Pagina)pagine.get(index);
    }

    /**
     * Returns the number of pages in the set.
     */
    public int getNumberOfPages()
    {
        // Paginates on the first call and returns how many pages the job will see. A composition
        // failure is reported to erroreDiStampa() only once, sets errore and yields -1.
        try
        {
            impagina();
            switch (cosaStampare)
            {
                case STAMPA_TUTTO: return pagine.size();
                // One page if the requested number exists, otherwise 0: page 7 of a 5-page
                // document gives 0.
                case STAMPA_UNAPAGINA: return paginaDaStampare <= pagine.size() ? 1 : 0;
                case STAMPA_RANGE:
                {
                    // Clamps the range in place, so the fields that getPageOffset() reads change
                    // too. On 5 pages, 3..9 becomes 3..5 and gives 3; 8..9 becomes 5..5 and gives
                    // 1.
                    if (paginaA > pagine.size()) paginaA = pagine.size();
                    if (paginaDa > pagine.size()) paginaDa = pagine.size();
                    if (paginaDa > paginaA) paginaDa = paginaA;
                    return paginaA-paginaDa+1;
                }
                default: throw new Error("cosaStampare="+cosaStampare);
            }
        }
        catch (Eccezione e)
        {
            if (! errore)
            {
                erroreDiStampa(e);
                errore = true;
            }
            return -1;
        }
    }

    /**
     * Answers PRINTINFO names for HTMLPaneFiltered. While Pagina.print() runs, the current page
     * answers PAGENR with its number. NPAGES gives the page count, which is 100 until pagination
     * finishes, and any other name throws Error.
     */
    public synchronized String getInfo(String infoName)
    {
        // tra "pagina corrente" e "tutte le pagine" preferisco la "pagina corrente"
        final String info;
        if (currentPrintedPage != null && ((info = currentPrintedPage.getInfo(infoName)) != null)) return info;
        if (infoName.equalsIgnoreCase("NPAGES")) return getNumberOfPagesInternal()+"";
        // parte di stampa interna
        if (infoName.equalsIgnoreCase("PAGENR")) return "100"; // fittizzia per il calcolo del numero di pagine (spazio 100 nel testo)
        throw new Error(infoName);
    }

    private int getNumberOfPagesInternal()
    {
        return impaginato ? pagine.size() : 100; // Numero pagine fittizzio
    }


    /**
     * Returns the <code>PageFormat</code> of the page specified by
     * <code>pageIndex</code>.
     *
     * @param pageIndex zero based index of the requested page.
     * @return the <code>PageFormat</code> describing the size and
     *         orientation.
     * @throws IndexOutOfBoundsException if the Pageable does not
     *         contain the requested page.
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
    {
        // Shifts the job's page index by getPageOffset(), like getPrintable(), and takes the
        // format from the page's section, so all pages of one section share size and orientation.
        // A composition error turns into an Error here.
        try
        {
            // the same document page as getPrintable(pageIndex)
            return pagina(pageIndex+getPageOffset()).sezione.pageFormat;
        }
        catch (Eccezione e)
        {
            logger.logMethod(Level.WARNING, "page format exc", e);
            throw new Error("getPageFormat");
        }
    }

    public java.awt.print.Printable getPrintable(int pageIndex) throws java.lang.IndexOutOfBoundsException
    {
        // After a composition failure the job is told that there are no pages.
        if (errore) throw new IndexOutOfBoundsException();
        try
        {
            // Looks one frame up the stack: calls from PageablePreview do not advance the progress
            // monitor, so only a real print job moves it.
            final StackTraceElement[] stack = new Throwable().getStackTrace();
            if (!stack[1].getClassName().startsWith(PageablePreview.class.getName()))
            {
                if (progressMonitor != null) progressMonitor.setProgress(pageIndex);
            }
            return pagina(pageIndex+getPageOffset());
        }
        catch (IndexOutOfBoundsException e)
        {
            // Out-of-range indexes are rethrown as a plain IndexOutOfBoundsException, the
            // exception the Pageable contract names.
            throw new IndexOutOfBoundsException();
        }
        catch (Eccezione e)
        {
            logger.logMethod(Level.WARNING, "get printable exc", e);
            throw new Error("getPrintable");
        }
    }

    /**
     * A set of consecutive <code>Paragrafo</code>.
     * <code>Paragrafi</code> are used in <code>Pagina</code> and,
     * as header and footer, in <code>Sezione</code>.
     */
    public class Paragrafi
    {
        /**
         * Backing list; split() truncates it in place.
         */
        private final Vector<Paragrafo> paragrafi = new Vector<Paragrafo>();
		
		public Paragrafi()
		{
		}
		
        /** Aggiunge un nuovo paragrafo e lo restituisce */
        public Paragrafo newP()
        {
            add(new Paragrafo());
            return p();
        }

        /** Aggiunge un nuovo paragrafo con spaziature e lo restituisce */
        public Paragrafo newP(Insets insets)
        {
            add(new Paragrafo(insets));
            return p();
        }

        /**
         * Indica se il <code>Paragrafi</code> supporta il blanking (se
         * non e' vero i paragrafi vengono stampati anche all'interno
         * di un "begin blank"/"end blank")
         */
        protected boolean supportBlanking()
        {
            // Headers and footers override this to return false, so their paragraphs print even
            // inside a blank zone.
            return true;
        }

		public void add(Paragrafo p)
		{
			paragrafi.add(p);
		}

		public int size()
		{
			return paragrafi.size();
		}

		public Paragrafo get(int index)
		{
			return paragrafi.get(index);
		}
		
		/**
		 * Ritorna il paragrafo corrente.
		 */
		public Paragrafo p()
		{
			return (Paragrafo)paragrafi.lastElement();
		}
		
		/**
		 * Moves the paragraphs from splitFromIndex to the end into a new Paragrafi and truncates
		 * this one. With five paragraphs, split(3) returns paragraphs 3 and 4 and keeps 0..2;
		 * split(0) moves them all. An index outside 0..size()-1 throws.
		 */
		public Paragrafi split(int splitFromIndex)
		{
			if (splitFromIndex >= 0 && splitFromIndex < size())
			{
				final Paragrafi newParagrafi = new Paragrafi();
				for (int i = splitFromIndex; i < size(); i++)
				{
					newParagrafi.add(get(i));
				}
				paragrafi.setSize(splitFromIndex);
				return newParagrafi;
			}
			throw new ArrayIndexOutOfBoundsException(splitFromIndex);
		}

        /**
         * Aggiorna il contenuto dei paragrafi in base alla pagina
         * (numero di pagina, numero di pagine).
         */
        public void updateContent(Pagina pagina)
        {
            // Lets variable HTML cells substitute the page number and page count of the page being
            // printed.
            for (int i = 0, n = size(); i < n; i++)
            {
                get(i).updateContent(pagina);
            }
        }

        /**
         * Stampa i paragrafi a partire dalla coordinata y; restituisce la y raggiunta
         */
        public int print(Graphics2D g2, int y, Sezione sezione, Pagina pagina)
		{
            // Stacks paragraphs downward from y, using each paragraph's measured height. Top
            // spacing goes before every paragraph except the first, bottom spacing after every
            // paragraph except the last, and x comes from the alignment within the section width.
            final Rectangle clip = g2.getClipBounds();
            // updateContent() va chiamato abbastanza presto, altrimenti non e' sicuro il calcolo del width()
            updateContent(pagina);
			final double width = sezione.width();
			for (int i = 0; i < paragrafi.size(); i++)
			{
				final Paragrafo p = (Paragrafo)paragrafi.get(i);
				if (i > 0) y += p.spaziature.top;
                final int w = p.width(sezione);
                final int x;
                // Any alignment other than LEFT, CENTER or RIGHT throws Error.
                switch (p.allineamento)
                {
                    case SwingConstants.CENTER:
                        // With section width 500 and paragraph width 300, x is 100 when centred
                        // and 200 when right-aligned.
                        x = (int)(width-w)/2; break;
                    case SwingConstants.RIGHT:
                        x = (int)(width-w); break;
                    case SwingConstants.LEFT:
                        x = 0; break;
                        default: throw new Error("p.allineamento="+p.allineamento);
					}

				// The location is set on every pass because it also defines the bounds used by the
				// clip test below.
				p.setLocation(x, y);
				// Special paragraphs always "print". Other paragraphs are skipped outside the clip,
				// or inside a blank zone when blanking applies.
				if (p instanceof SpecialParagrafo
                        || (clip == null || p.getBounds().intersects(clip)) && (!supportBlanking() || !p.blank))
				{
                    p.print(g2, sezione);
 				}
				// Skipped paragraphs still advance y, so positions do not depend on the clip or on
				// blanking.
				y += p.height(sezione);
				if (i < paragrafi.size()-1) y += p.spaziature.bottom;
			}
			return y;
		}
		
		public void dispose()
		{
            for (int i = 0, n = size(); i < n; i++)
            {
                get(i).dispose();
            }
		}

        /**
         * Exports a header or footer as table rows, like DocumentoPerStampa.toHTML(); the first
         * row opens a table, and a new table opens whenever the column count changes.
         */
        public String toHTML()
        {
            final StringBuilder s = new StringBuilder();
            int prevColumnCount = -1;
            for (Paragrafo p : paragrafi)
            {
                final int columnCount = p.getColumnCount();
                s.append(p.toHTML(prevColumnCount));
                prevColumnCount = columnCount;
            }
            return s.toString();
        }
	}
	
	/**
	 * Header or footer paragraphs of a Sezione. margine is the gap from the top edge for a header,
	 * and the gap below the body for a footer, in unscaled layout units.
	 */
	public class IntestazionePieDiPagina extends Paragrafi
	{
		protected int margine;

        @Override
        protected boolean supportBlanking()
        {
            return false;
        }

        /**
         * Measures every paragraph with the given graphics; height() means nothing until this has
         * run.
         */
        public synchronized void calcolaDimensioni(Graphics g)
		{
            for (int i = 0, n = size(); i < n; i++)
            {
                get(i).calcolaDimensioni(g);
            }
		}
		
		public void setMargine(int margine)
		{
			this.margine = margine;
		}
		
		public int getMargine()
		{
			return this.margine;
		}
		
		/**
		 * Total height including inter-paragraph spacing, added up the same way as
		 * Pagina.getTotalHeight(); Sezione.calcolaDimensioni() uses it to widen the body margins.
		 */
		public int height(Sezione s)
		{
            int h = 0;
            for (int i = 0, n=size(); i < n; i++)
            {
                final Paragrafo p = get(i);
                if (i > 0) h += p.spaziature.top;
                h += p.height(s);
                if (i < n-1) h += p.spaziature.bottom;
            }
            return h;
		}
	}

	/**
	 * Marker element that makes impagina() start a new page in the current section.
	 */
	public class SaltoPagina implements ElementiDocumento
	{
		public void dispose()
		{
		}
	}
	
	/**
	 * Common type of the items in elementi; each releases its resources in dispose().
	 */
	public interface ElementiDocumento
	{
		public void dispose();
	}

    /**
     * Page setup in force for the following paragraphs until the next section: paper size,
     * margins, orientation, scale, header and footer. Body layout uses unscaled units, meaning
     * printer points divided by scale.
     */
    public class Sezione implements ElementiDocumento
    {
		public final IntestazionePieDiPagina intestazione = new IntestazionePieDiPagina();
		public final IntestazionePieDiPagina pieDiPagina = new IntestazionePieDiPagina();
        /**
         * Built once in the constructor; getPageFormat() returns it for every page of this
         * section.
         */
        final PageFormat pageFormat;
		/**
		 * Space reserved above and below the body, in unscaled units; calcolaDimensioni() may
		 * enlarge it to fit the header and footer.
		 */
		public int topBodyMargin, bottomBodyMargin;
		/**
		 * Pagina.print() applies this factor to the whole page, so 0.65 draws layout units at 65%
		 * size.
		 */
		public final double scale;
        /**
         * Counter changed by BeginBlank and EndBlank when they are printed.
         */
        private int blankCount = 0;
        private Locale locale;
		
		/**
		 * @param width larghezza in pollice
		 * @param height altezza in pollice
		 * @param scale zoom da dare al font per riempire la pagina
		 */
		public Sezione(double scale, double width, double height, boolean landscape, Insets insets, int topBodyMargin, int bottomBodyMargin)
		{
			this.scale = scale;
			final Paper paper = new Paper();
			// Converts inches to points at 72 per inch, so A4 becomes 595.44 x 841.68.
			paper.setSize(width*72, height*72);
			// Insets are in points. Without them, a 36-point (half-inch) margin is left on each
			// side, so A4 has a 523.44 x 769.68 imageable area.
			if (insets != null)
				paper.setImageableArea(insets.left, insets.top, paper.getWidth()-insets.left-insets.right, paper.getHeight()-insets.top-insets.bottom);
			else
				paper.setImageableArea(36, 36, paper.getWidth()-72, paper.getHeight()-72);
			
			pageFormat = new PageFormat();
			// The orientation is set on the PageFormat, so the imageable width and height it
			// reports are swapped in landscape.
			pageFormat.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
			pageFormat.setPaper(paper);
			this.topBodyMargin = topBodyMargin;
			this.bottomBodyMargin = bottomBodyMargin;
            locale = DocumentoPerStampa.this.locale;
        }

        public Sezione(double width, double height, boolean landscape, Insets insets, int topBodyMargin, int bottomBodyMargin, double requestedWidth, double requestedHeight)
		{
            // Chooses the scale at which a requested logical page of requestedWidth x
            // requestedHeight fits. Here insets must not be null, because calcScale() reads them.
            this(calcScale(width, height, landscape, insets, requestedWidth, requestedHeight), width, height, landscape, insets, topBodyMargin, bottomBodyMargin);
		}

        public Sezione()
        {
            // Uses values defined in object layout
            this(docDefaultPdfScale, defaultPageWidth(), defaultPageHeight(), false, null, 0, 0);
        }

		/**
		 * Provides only a preffered viewer scale (based on the default page size
		 */
        public Sezione(boolean landscape, Insets insets, int topBodyMargin, int bottomBodyMargin)
		{
            // Uses values defined in object layout
            this(docDefaultPdfScale, defaultPageWidth(), defaultPageHeight(), landscape, insets, topBodyMargin, bottomBodyMargin);
		}

		/**
		 * Provides only a preffered viewer scale (based on the default page size
		 */
        public Sezione(boolean landscape, Insets insets, int topBodyMargin, int bottomBodyMargin, double requestedWidth, double requestedHeight)
		{
			// Same as the constructor above, on the default page size.
			this(calcScale(defaultPageWidth(), defaultPageHeight(), landscape, insets, requestedWidth, requestedHeight), defaultPageWidth(), defaultPageHeight(), landscape, insets, topBodyMargin, bottomBodyMargin);
		}

        public Sezione(int topBodyMargin, int bottomBodyMargin)
        {
            // Uses values defined in object layout
            this(docDefaultPdfScale, defaultPageWidth(), defaultPageHeight(), false, null, topBodyMargin, bottomBodyMargin);
        }

		/**
		 * If the header margin plus header height exceeds topBodyMargin, the body margin grows to
		 * that sum: margin 20 and header 50 with topBodyMargin 40 give 70. The footer sets
		 * bottomBodyMargin the same way, and neither margin ever shrinks.
		 */
		void calcolaDimensioni(Graphics2D g2)
		{
			intestazione.calcolaDimensioni(g2);
			final int hH = intestazione.height(this);
			if (intestazione.margine + hH > topBodyMargin)
				topBodyMargin = intestazione.margine + hH;
			pieDiPagina.calcolaDimensioni(g2);
			final int fH = pieDiPagina.height(this);
			if (fH + pieDiPagina.margine > bottomBodyMargin)
				bottomBodyMargin = pieDiPagina .margine + fH;
		}
		
        public double height()
        {
            // Body height available to paragraphs; with A4 defaults, 769.68/0.65 = 1184.1, minus
            // both body margins.
            return pageFormat.getImageableHeight()/scale-topBodyMargin-bottomBodyMargin;
        }
        
        public double imageableHeight()
        {
            // Full imageable height in unscaled units; Pagina.print() places the footer from it.
            return pageFormat.getImageableHeight()/scale;
        }
		
		/**
		 * With A4 defaults, 523.44/0.65 is about 805 units.
		 */
		public double width()
		{
			return pageFormat.getImageableWidth()/scale;
        }
		
		public void dispose()
		{
			intestazione.dispose();
			pieDiPagina.dispose();
		}

        public void beginBlank() { blankCount++; }
        public void endBlank() { blankCount--; }
        public boolean isBlank() { return (blankCount > 0); }

        public String locS(String localePackedString)
        {
            // Resolves a locale-packed string with the locale captured when the section was
            // created.
            return Locales.string(localePackedString, locale);
        }
    }

    /**
     * One horizontal row of components, usually HtmlComponent cells, laid out from left to right.
     * It is measured offscreen with the shared Graphics2D and drawn later through Swing printing.
     */
    public class Paragrafo extends JPanel implements SwingConstants, ElementiDocumento
    {
        /**
         * tieniConIlPrecedente and tieniConIlSuccessivo ask Pagina.add() to keep this paragraph on
         * the same page as the previous or the next one.
         */
        public boolean nuovaPagina, tieniConIlPrecedente, tieniConIlSuccessivo;
        /**
         * The predicates receive (previous, next). The defaults just return the flags; replacing
         * them lets the decision depend on the neighbouring paragraph.
         */
        public BiPredicate<Paragrafo, Paragrafo> valutaSeTenereConIlPrecedente = (previous, next) -> tieniConIlPrecedente;
        public BiPredicate<Paragrafo, Paragrafo> valutaSeTenereConIlSuccessivo = (previous, next) -> tieniConIlSuccessivo;
        /**
         * Package-private; Paragrafi.print() accepts only LEFT, CENTER and RIGHT.
         */
        int allineamento = SwingConstants.LEFT;
		/**
		 * Spacing in unscaled units: top and bottom go between paragraphs and become spacer rows
		 * in toHTML(), and left shifts the drawing origin in print().
		 */
		public final Insets spaziature;
        /**
         * Non-null only during calcolaDimensioni() and print(); getGraphicsConfiguration() returns
         * it, so Swing measures and draws against the graphics in use.
         */
        private GraphicsConfiguration graphicsConfig;
        private boolean reshaping = false; // per evitare ricorsione per via del metodo "isShowing()" in "BasicHTML.createHTMLView()"
		/**
		 * Set by impagina() for paragraphs inside a blank zone.
		 */
		boolean blank = false;

        public Paragrafo(Insets spaziature)
        {
            setOpaque(false);
            // Components flow horizontally from the left, aligned to the top; allignBottom() and
            // allignMiddle() install other vertical alignments.
            setLayout(new AFDialog.DialogContainer.DCLayout(this, HORIZONTAL, LEFT, TOP));
            this.spaziature = spaziature;
        }

        public Paragrafo()
        {
            this(new Insets(0, 0, 0, 0));
        }

        /**
         * Joins the tag-free text of the HTML cells with " | ", each shortened by
         * Tools.stringMaxDot to 30 characters; print() puts it in its error message.
         */
        public String toString()
        {
			final StringBuilder s = new StringBuilder();
            for (int i=0; i < getComponentCount(); i++)
            {
                final Component c = getComponent(i);
                if (c instanceof HtmlComponent)
                {
                    if (s.length() > 0) s.append(" | ");
                    s.append(Tools.stringMaxDot(c.toString(), 30));
                }
            }
            return s.toString();
        }

        public void allignBottom()
        {
            setLayout(new AFDialog.DialogContainer.DCLayout(this, HORIZONTAL, LEFT, BOTTOM));
        }

        public void allignMiddle()
        {
            setLayout(new AFDialog.DialogContainer.DCLayout(this, HORIZONTAL, LEFT, CENTER));
        }

        public Paragrafo setAllineamento(int allign)
        {
            this.allineamento = allign;
            return this;
        }

        public int getAllineamento() {
            return allineamento;
        }

        public Paragrafo add(String htmlText) throws Eccezione
        {
            // Without an explicit width, the cell spans the current section's width.
            return add(htmlText, (int) s().width());
        }

        public Paragrafo add(String htmlText, int width) throws Eccezione
        {
            return add(htmlText, width, false);
        }

        public Paragrafo add(String htmlText, int width, boolean variable) throws Eccezione
		{
            // Plain text is wrapped in html and body tags so that the JLabel renders it as HTML.
            if (!BasicHTML.isHTMLString(htmlText)) htmlText = "<html><body>"+htmlText+"</body></html>";
            // Variable cells keep their raw text so updateContent() can replace the page tags at
            // print time.
            HtmlComponent l = new HtmlComponent(htmlText, variable, width);
            l.setFont(l.getFont().deriveFont(Font.PLAIN));
            l.setMaximumSize(new Dimension(width, Short.MAX_VALUE));
            l.setMinimumSize(new Dimension(width, 0));
            // A separate HTML view measures the text: laid out at the cell width with a
            // provisional height of 400, its preferred vertical span gives the height. A span of
            // 23.2 becomes round(23.7) = 24.
            View v = javax.swing.plaf.basic.BasicHTML.createHTMLView(l, htmlText);
            v.setSize(width, 400f);
            int height = Math.round((float) (v.getPreferredSpan(View.Y_AXIS)+0.5));
            ((View)l.getClientProperty("html")).setSize(width, height);
            // Preferred, minimum and maximum sizes are all fixed to the measured size, so the
            // layout can neither stretch nor shrink the cell.
            l.setPreferredSize(new Dimension(width, height));
            l.setMaximumSize(new Dimension(width, height));
            l.setMinimumSize(new Dimension(width, height));
            add(l);

            return this;
        }

        public Paragrafo add(String asciiText, String style) throws Eccezione
        {
            return add(asciiText, style, (int) s().width(), false);
        }

        /**
         * The text is first resolved for the locale of the current section.
         */
        public Paragrafo addLoc(String asciiLocalizedText, String style) throws Eccezione
        {
            return add(s().locS(asciiLocalizedText), style, (int) s().width(), false);
        }

        public Paragrafo add(String asciiText, String style, boolean variable) throws Eccezione
        {
            return add(asciiText, style, (int) s().width(), variable);
        }

        public Paragrafo add(String asciiText, String styleName, int width) throws Eccezione
        {
            return add(asciiText, styleName, width, false);
        }

        public Paragrafo addLoc(String asciiLocalizedText, String styleName, int width) throws Eccezione
        {
            return add(s().locS(asciiLocalizedText), styleName, width, false);
        }

        public Paragrafo add(String asciiText, String styleName, int width, boolean variable) throws Eccezione
		{
            try
            {
            	if (debug)
            	{
            		logger.log(Level.INFO, "html=<p style=\""+getStyle(styleName)+"\">"+Utility.HTML.pureTextToHTML(asciiText)+"</p>");
            	}
                // The text is escaped into HTML and wrapped in a p element that carries the
                // style's declarations.
                return add("<p style=\""+getStyle(styleName)+"\">"+Utility.HTML.pureTextToHTML(asciiText)+"</p>", width, variable);
            }
            catch (Eccezione e)
            {
            	if (debug)
            	{
            		logger.log(Level.INFO, "html='"+Utility.HTML.pureTextToHTML(asciiText)+"'");
            	}
                // An undefined style falls back to the escaped text without any style instead of
                // failing.
                return add(Utility.HTML.pureTextToHTML(asciiText), width, variable);
            }
		}

        public Paragrafo add(Icon icon) throws Eccezione
		{
			// Icons go into an opaque white label sized exactly to the icon.
			final JLabel lbl = new JLabel(icon);
            lbl.setOpaque(true);
            lbl.setBackground(Color.white);
            Dimension d;
            lbl.setPreferredSize(d = new Dimension(icon.getIconWidth(),
										icon.getIconHeight()));
            lbl.setMinimumSize(d);
            add(lbl);

            return this;
        }

        public Paragrafo add(int width) throws Eccezione
		{
			// An empty HTML cell of the given width, which leaves a horizontal gap.
			return add("", width);
        }

        /**
         * Reloads every HTMLPaneFiltered child, so its PRINTINFO tags are substituted again for
         * the page being printed.
         */
        protected void updateHTMLPaneFiltered()
		{
            for (int i=0, n = getComponentCount(); i < n; i++)
            {
                final Component c = getComponent(i);
                if (c instanceof HTMLPaneFiltered)
                {
					HTMLPaneFiltered pane = (HTMLPaneFiltered)c;
					URL url = pane.getPage();
					// JEditorPane.setPage() does not reload a URL it already shows; clearing the
					// stream description makes it reload and filter the page again.
					pane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
					try {
						pane.setPage(url);
					} catch (IOException e) {
						throw new Error("IOException: "+e.getMessage());
					}
                }
			}
		}
		
        /**
         * Draws the paragraph at its location plus the left spacing, on a copy of the graphics,
         * scaled down when it is wider than the section.
         */
        public synchronized void print(Graphics g, DocumentoPerStampa.Sezione sezione)
		{
			updateHTMLPaneFiltered();
            Point p = getLocation();
            Graphics2D g2 = (Graphics2D)g.create();
            g2.translate(p.x + spaziature.left, p.y);
            // A paragraph 600 units wide in a 500-unit section is drawn at 500/600 = 0.833,
            // matching height() and width().
            if (super.getWidth() > sezione.width())
            {
                final double scalatura = sezione.width()/super.getWidth();
                g2.scale(scalatura, scalatura);
            }
            graphicsConfig = g2.getDeviceConfiguration();
            // The addNotify() call in calcolaDimensioni() makes the panel displayable, so a
            // paragraph that was never measured throws Error here.
            if (isDisplayable() == false)
                throw new Error("Non sono state calcolate le dimensioni per "+this);
            super.print(g2);
            graphicsConfig = null;
            g2.dispose();
        }
        
        /**
         * Sizes the paragraph to its preferred size and lays out its children, while
         * getGraphicsConfiguration() reports the measuring graphics.
         */
        public synchronized void calcolaDimensioni(Graphics g)
        {
            Graphics2D g2 = (Graphics2D)g;
            graphicsConfig = g2.getDeviceConfiguration();
            setFont(new Font(null, Font.PLAIN, 10));
            setSize(getPreferredSize());
            // Creates the peer, so the component counts as displayable, which print() requires.
            addNotify();
            validate();
            graphicsConfig = null;
        }

        /** Converte il Paragrafo in una riga di tabella HTML (tag <tr>),
         * aprendo una nuova tabella se cambia il numero di colonne
         * @param prevColumnCount
         * @return
         */
        public String toHTML(int prevColumnCount)
		{
            // Emits one table row. A table is opened when there is no previous row
            // (prevColumnCount -1), or closed and reopened when the column count differs from the
            // previous row's.
            final StringBuilder s = new StringBuilder();
            if (prevColumnCount >= 0)
            {
                if (prevColumnCount != getColumnCount())
                {
                    s.append("</table>\n");
                    s.append("<table").append(">");
                }
            }
            else
            {
                s.append("<table").append(">");
            }


            final StringBuilder style = new StringBuilder();
            // Only Utility.Borders.Simple borders are translated to CSS; other borders are logged
            // and dropped.
            Border b = getBorder();
            if (b instanceof Utility.Borders.Simple)
            {
                final Utility.Borders.Simple sb = (Utility.Borders.Simple)b;
                style.append(sb.toHTMLStyle());
            } else if (b != null)
            {
                logger.log(Level.INFO, "ignoring border of type " + b.getClass().getName());
            }

            // Spacing becomes an empty row whose height is the spacing in points divided by 72 and
            // then halved, so a top spacing of 10 gives about 0.069in.
            if (spaziature.top > 0)
            {
                s.append("<tr style=\"" + "height:" + (spaziature.top / 72. / 2.0) + "in;" + "\"></tr>\n");
            }
            // A paragraph named thead is wrapped in a thead element.
            boolean thead = "thead".equals(getName());
            if (thead) s.append("<thead>");
            s.append("<tr")
                    .append(" valign=top style=\"").append(style).append("\">\n");
            // Right and centre alignment are imitated with a leading spacer cell. On A4 (595.44
            // points), cells totalling 400 leave 195.44, or 97.72 when centred, giving 2.714in or
            // 1.357in; a gap of 1 point or less adds no cell.
            if (allineamento == RIGHT || allineamento == CENTER)
            {
                int totWidth = 0;
                for (int i = 0; i < getComponentCount(); i++)
                {
                    Component c = getComponent(i);
                    if (c instanceof HtmlComponent)
                    {
                        totWidth += ((HtmlComponent)c).getHTMLWidth();
                    }
                    else
                    {
                        totWidth += getComponentWidth(this, c);
                    }
                }
                double missing = defaultPageWidth()*72 - totWidth;
                if (allineamento == CENTER) missing /= 2;
                if (missing > 1)
                {
                    s.append("<td style=\"width: "+(missing/72)+"in;\">&nbsp;</td>\n");
                }
            }
            // Components that are not HtmlComponent are exported only if componentToHTML() handles
            // them.
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                if (c instanceof HtmlComponent)
                {
                    s.append(((HtmlComponent)c).toHTML_TD());
                }
                else
                {
                    if (!componentToHTML(this, c, s))
                    {
                        logger.log(Level.INFO, "ignoring element of type " + c.getClass().getName());
                    }
                }
            }
            s.append("</tr>");
            if ( thead) s.append("</thead>");

            if (spaziature.bottom > 0)
            {
                s.append("<tr style=\"" + "height:" + (spaziature.bottom / 72. / 2.0) + "in;" + "\"></tr>\n");
            }
            return s.toString();
		}

        public void updateContent(Pagina pagina)
		{
            for (int i=0, n=getComponentCount(); i<n; i++)
            {
                Component c = getComponent(i);
                if (c instanceof HtmlComponent)
				{
					HtmlComponent htmlDaAggiornare = (HtmlComponent)c;
					htmlDaAggiornare.updateContent(pagina);
                }
			}
		}
		
        /**
         * Scales the height by the same factor print() applies: h 120 with width 600 in a 500-unit
         * section gives 100. A null section gives the raw height.
         */
        public int height(Sezione s)
        {
            int w = super.getWidth(), h = super.getHeight();
            return s != null && w > s.width() ? (int)(h*s.width()/w) : h;
        }

        public int width(Sezione s)
        {
			// The width never exceeds the section width, matching the scaled drawing.
			return s != null ? Math.min(super.getWidth(), (int)s.width()) : super.getWidth();
        }

        public void dispose()
		{
			// Drops the peer and all children, so the paragraph cannot be printed afterwards.
			removeNotify();
            removeAll();
		}
		
		public Component c()
		{
            // Throws if the paragraph has no components.
            return getComponent(getComponentCount()-1);
		}
		
        public JComponent jc()
		{
            return (JComponent)c();
		}
        
        public synchronized boolean isShowing()
        {
            // Outside reshape() this reports true, although the panel is never on screen.
            return reshaping == false;
        }
        
        public GraphicsConfiguration getGraphicsConfiguration()
        {
            // Null outside calcolaDimensioni() and print().
            return graphicsConfig;
        }
        
        public synchronized void reshape(int x, int y, int w, int h)
        {
            reshaping = true;
            try
            {
                super.reshape(x, y, w, h);
            }
            finally
            {
                reshaping = false;
            }
        }

        /**
         * Paints the border and then the component, after which Swing prints the children; a blank
         * paragraph paints neither.
         */
        protected void printComponent(Graphics g)
        {
            if (blank) return;
            paintBorder(g);
            paintComponent(g);
        }

        /**
         * Empty because printComponent() already paints the border.
         */
        protected void printBorder(Graphics g)
        {
        }
        /**
         * Permette di impostare (dopo aver chiamato il metodo <code>add()</code>) il valore dell'allineamento
         * x speciale dell'ultimo componente aggiunto.
         * @param specialXAllign valore dell'allineamento speciale
         * @return <i>this</i>
         */
        public Paragrafo setSpecialXAxisAlign(int specialXAllign)
        {
            ((HtmlComponent)c()).setSpecialXAxisAlign(specialXAllign);
            return this;
        }

        /**
		 * Restituisce il numero di componenti HTML del paragrafo, ossia il numero
		 * di colonne generate da <code>toHTML()</code>
		 * @return
		 */
        public int getColumnCount()
		{
			// Counts only HtmlComponent children, the ones toHTML() turns into cells; icons and
			// other components are not counted.
			int count = 0;
            for (int i=0, n=getComponentCount(); i < n; i++)
			{
                if (getComponent(i) instanceof HtmlComponent)
				{
					count++;
				}
			}
			return count;
        }

        /**
         * JLabel that renders one HTML cell at a fixed layout width; variable cells rewrite their
         * text for each page.
         */
        private class HtmlComponent extends JLabel implements AFDialog.DialogContainer.DCLayout.SpecialXAxisAlign
		{
			protected final String htmlText;
			protected final boolean variable;
            protected final int width;

            public HtmlComponent(String htmlText, boolean variable, int width)
			{
				super(htmlText);
                setFont(DocumentoPerStampa.htmlComponentFont);
                this.htmlText = htmlText;
				this.variable = variable;
                this.width = width;
                if (variable)
				{
					// Variable text is substituted once at construction with page number 100 and,
					// while pagination is unfinished, page count 100.
					updateContent(new Pagina(null, 100));
                }
            }

            public String toString()
			{
                // Text with all HTML tags removed, which Paragrafo.toString() uses.
                return Utility.HTML.removeAllHTMLTag(htmlText);
            }

            public int getHTMLWidth()
			{
				return width;
			}
			
            /**
             * Emits the cell as a td element whose width is in inches (points divided by 72: 144
             * gives 2.0in).
             */
            public String toHTML_TD()
			{
                final StringBuilder s = new StringBuilder();
                String body = Utility.HTML.getBody(htmlText);
                final StringBuilder style = new StringBuilder();
                // When the body is exactly one <p style=...> element, its style moves onto the td
                // and only its content is kept; a nested p leaves the body unchanged.
                if (body.startsWith("<p ") && body.endsWith("</p>"))
                {
                    if (body.indexOf("<p>", 3) < 0 && body.indexOf("<p ", 3) < 0)
                    {
                        final Matcher m = pHTMLCompomentPattern.matcher(body);
                        if (m.matches())
                        {
                            style.append(m.group(1)).append(";");
                            body = m.group(2);
                        }
                    }
                }
                // An empty cell gets a non-breaking space so it keeps its width in HTML.
                if (Tools.isEmpty(body)) body = "&nbsp;";
                style.append("width: ").append((width/72.)).append("in; ");
                Border b = getBorder();
                if (b instanceof Utility.Borders.Simple)
                {
                    final Utility.Borders.Simple sb = (Utility.Borders.Simple)b;
                    style.append(sb.toHTMLStyle());
                }
                else if (b != null)
                {
                    logger.log(Level.INFO, "ignoring border of type "+b.getClass().getName());
                }

                s.append("<td style=\"").append(style).append("\">");
                s.append(body);
				s.append("</td>\n");
				return s.toString();
            }

            /**
             * Set together by setSpecialXAxisAlign(); the layout reads them through the
             * SpecialXAxisAlign interface.
             */
            private boolean hasSpecialXAxisAlign = false;
            private int specialXAllign;

            /**
             * Indica se il <code>Component</code> ha un allineamento speciale sull'asse X.
             * @return
             */
            public boolean hasSpecialXAxisAlign() {
                return hasSpecialXAxisAlign;
            }

            /**
             * Se <code>hasSpecialXAxisAlign()</code> restituisce il valore dell'allineamento sull'asse X
             * altrimenti restituisce 0.
             * @return
             */
            public int getSpecialXAxisAlign() {
                return specialXAllign;
            }

            public void setSpecialXAxisAlign(int specialXAllign) {
                this.specialXAllign = specialXAllign;
                this.hasSpecialXAxisAlign = true;
            }

            /**
             * Checks the enclosing paragraph's blank flag, so cells inside blank zones stay empty.
             */
            protected void printComponent(Graphics g)
            {
                if (blank) return;
                paintBorder(g);
                paintComponent(g);
            }

            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
            }

            protected void printBorder(Graphics g)
            {
            }

            /**
             * Replaces the page tags in the original text and shows the result: "Pag. #$[PAGE] di
             * #$[NPAGES]" on page 3 of 7 becomes "Pag. 3 di 7". Each pass replaces one occurrence
             * of each tag, and the loop stops when neither tag is left.
             */
            public void updateContent(Pagina pagina)
			{
				// Cells that are not variable keep their text.
				if (variable == false) return;
                StringBuilder s = new StringBuilder(htmlText);
                int start, end;
				do {
                    start = s.indexOf(PAGE_TAG);
                    if (start >= 0) s.replace(start, start+PAGE_TAG.length(), pagina.nr+"");
                    end = s.indexOf(NPAGES_TAG);
                    if (end >= 0)
                    {
                        s.replace(end, end+NPAGES_TAG.length(), getNumberOfPagesInternal()+"");
                    }
				} while (start >= 0 || end >= 0);
				// Because the raw htmlText is kept, each page starts again from the tags rather
				// than from the previous page's numbers.
				setText(s.toString());
            }
        }


    }

    /**
     * Matches a body made of a single p element with a style attribute; group 1 captures the style
     * text and group 2 the content.
     */
    final static private Pattern pHTMLCompomentPattern = Pattern.compile("^\\<p \\bstyle=\\\"([^\\\"]+)\\\"\\>(.*)\\<\\/p\\>$");
    /**
     * Class representing one of page in the printPreview
     */
    public class Pagina extends Throwable implements java.awt.print.Printable
    {
        /**
         * A printed page: a section plus the body paragraphs placed on it. It extends Throwable so
         * that Pagina.add() can hand a new page back to impagina() by throwing it.
         */
        final Sezione sezione;
        final Paragrafi paragrafi;
        /**
         * One-based number used for PAGENR and PAGE_TAG, whereas getNumero() is the zero-based
         * position in pagine.
         */
        final int nr;
        // Indica l'altezza totale aggiornata ogni volta che aggiungo un "Paragrafo"
        private double doubleLastTotalHeight = 0;

        public Pagina(Sezione sezione, int nr)
        {
            this.sezione = sezione;
            paragrafi = new Paragrafi();
            this.nr = nr;
        }

        /**
         * Costruisco la pagina con i paragrafi di "paragrafi" a partire da "splitFrom", seguiti da "paragrafo"
         */
        public Pagina(Sezione sezione, int nr, Paragrafi paragrafi, int splitFrom, Paragrafo paragrafo)
        {
            // Builds an overflow page by moving the paragraphs from splitFrom onwards off the old
            // page and appending the new paragraph; the running height is then recomputed from
            // scratch.
            this.sezione = sezione;
            this.nr = nr;
            this.paragrafi = paragrafi.split(splitFrom);
            this.paragrafi.add(paragrafo);
            doubleLastTotalHeight = getTotalHeight();
        }

        /**
         * Restituisce l'altezza totale dei paragrafi, spaziature comprese
         */
        public double getTotalHeight()
        {
            // Heights 100 and 200, with bottom spacing 10 on the first and top spacing 5 on the
            // second, add up to 315.
            double totalHeight = 0;
            for (int i=0; i < paragrafi.size(); i++)
            {
                final Paragrafo p = paragrafi.get(i);
                if (i > 0) totalHeight += p.spaziature.top;
                totalHeight += p.height(sezione);
                if (i < paragrafi.size()-1) totalHeight += p.spaziature.bottom;
            }
            return totalHeight;
        }

        /**
         * Aggiunge un paragrafo alla pagina controllando se c'e'
         * ancora spazio per scriverlo.
         * @param paragrafo
         */
        public void add(Paragrafo paragrafo) throws Pagina
        {
            // Fits the paragraph under the running height or throws the next page. With A4
            // defaults (body height 1184.1), three paragraphs of 300 reach 900, and a fourth would
            // reach 1200, so a new page holding it is thrown.
            final int count = paragrafi.size();
            // The last paragraph's bottom spacing is added only once another paragraph follows it.
            if (count > 0) doubleLastTotalHeight += paragrafi.get(count-1).spaziature.bottom;
            double h = doubleLastTotalHeight;
            if (count > 0) h += paragrafo.spaziature.top;
            final int ph = paragrafo.height(sezione);
            // A paragraph taller than the body cannot fit on any page; it is reported and then
            // placed anyway.
            if (ph > sezione.height())
            {
                erroreDiStampa(new Eccezione(resourceString("tooHighParagraph")+" "+(getNumero()+2)));
                
            }
            h += ph;
            // The first paragraph of a page is always accepted, so an oversized paragraph never
            // produces a chain of empty pages.
            if (h > sezione.height() && paragrafi.size() != 0)
            {
                // When the new paragraph is bound to the last one, the loop walks back to the
                // nearest unbound pair and moves everything after it, together with the new
                // paragraph, to the next page. With five paragraphs where 3 keeps with 4, the pair
                // (3,4) is bound and (2,3) is not, so paragraphs 3 and 4 move.
                if (paragrafo.valutaSeTenereConIlPrecedente.test(paragrafi.p(), paragrafo) || paragrafi.p().valutaSeTenereConIlSuccessivo.test(paragrafi.p(), paragrafo))
                {
                    for (int i=paragrafi.size()-1; i > 0; i--)
                    {
                        Paragrafo previous = paragrafi.get(i-1), current = paragrafi.get(i);
                        if (! (
                                paragrafi.get(i).valutaSeTenereConIlPrecedente.test(previous, current) ||
                                paragrafi.get(i-1).valutaSeTenereConIlSuccessivo.test(previous, current) )
                            )
                        {
                            throw new Pagina(sezione, pagine.size()+1, paragrafi, i, paragrafo);
                        }
                    }
                }
                // Reached when nothing binds the new paragraph, or when every pair back to the
                // first is bound; the page then breaks just before the new paragraph, and the
                // empty new page accepts it.
                final Pagina newPagina = new Pagina(sezione, pagine.size()+1);
                newPagina.add(paragrafo);
                throw newPagina;
            }
            doubleLastTotalHeight = h;
            paragrafi.add(paragrafo);
        }

        public String getInfo(String infoName)
        {
            // Only PAGENR is page-specific; for any other name getInfo() falls back to the
            // document.
            if (infoName.equals("PAGENR")) return nr+"";
            return null;
        }

        /**
         * Printable entry point: translates to the imageable origin, scales by the section scale,
         * then draws the header, body and footer. While it runs, the page is registered as
         * currentPrintedPage, so PRINTINFO lookups see its number.
         */
        public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
		{
            pageIndex += getPageOffset(); // per la stampa selettiva di paina, ad es. solo la 5^, oppure dalla 3^ alla 7^
            synchronized (DocumentoPerStampa.this)
            {
                // A page that is already printing makes a second, concurrent print throw Error.
                if (currentPrintedPage != null) throw new Error("currentPrintedPage != null");
                currentPrintedPage = this;
            }
			RepaintManager.currentManager ((Component)null);
            try
            {
                // getPrintable() fetched this page with the same offset, so the index normally
                // matches; any other index gets NO_SUCH_PAGE.
                if (pageIndex != getNumero())
                {
                    if (debug)
                    {
                        logger.log(Level.INFO, "NO_SUCH_PAGE");
                    }
                    return NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D)g.create();
                g2.translate(pf.getImageableX(), pf.getImageableY());
                final double scale = sezione.scale, width = sezione.width();

                g2.scale(scale, scale);

                // The header starts at its margin; the returned y is only used for the debug
                // height.
                int y = sezione.intestazione.print(g2, sezione.intestazione.margine, sezione, this);
                final int headerH = y - sezione.intestazione.margine;
                // The body starts at topBodyMargin, which calcolaDimensioni() raised to clear the
                // header.
                paragrafi.print(g2, sezione.topBodyMargin, sezione, this);

                // The footer starts at the imageable height minus bottomBodyMargin plus the footer
                // margin: with 1184 units, bottomBodyMargin 60 and margin 10, it starts at 1134.
                y = sezione.pieDiPagina.print(g2, (int)sezione.imageableHeight()-sezione.bottomBodyMargin+sezione.pieDiPagina.margine, sezione, this);
                final int footerH = y - ((int)sezione.imageableHeight()-sezione.bottomBodyMargin+sezione.pieDiPagina.margine);
                g2.dispose();
                if (debug)
                {
                    logger.log(Level.INFO, "page "+(pageIndex+1)+": headerH="+headerH+", footerH="+footerH+", clip="+g2.getClipBounds());
                }
                return PAGE_EXISTS;
            }
            finally
            {
                // Cleared even on NO_SUCH_PAGE or an exception, so the next page can register.
                currentPrintedPage = null;
            }
		}

        /**
         * Zero-based position found by a linear search of pagine; -1 while the page has not been
         * added.
         */
        public int getNumero()
        {
            return pagine.indexOf(this);
        }
    }

      /**
        * Serve soltanto per identificare l'HTMLTextComponent
        */
       public static class HTMLTextComponent extends JComponent
       {
           HTMLTextComponent(HTMLDocument doc)
           {
             // Place holder for the real component
           }
       }

    /**
     * <code>Utility.HTMLPane</code> che sostituisce i tag PRINTINFO con le informazioni di stampa
     */
    public class HTMLPaneFiltered extends  Utility.HTMLPane // JTextPane
    {
          public HTMLPaneFiltered(boolean syncLoad)
              {
                  super(syncLoad);
              }

          public HTMLPaneFiltered(String htmlText, HTMLEditorKit kit)
          {
            super(htmlText, kit);
          }

        public  HTMLPaneFiltered()
        {
        }

        public HTMLPaneFiltered(URL url) throws java.io.IOException
        {
            super(url);
        }

        public HTMLPaneFiltered(String page) throws java.io.IOException
        {
            super(page);
        }

        public HTMLPaneFiltered(URL url, boolean syncLoad) throws java.io.IOException
        {
            super(url, syncLoad);
        }

        public HTMLPaneFiltered(String page, boolean syncLoad) throws java.io.IOException
        {
            super(page, syncLoad);
        }

        /**
         * Every stream the pane loads passes through DocInfoReader, so PRINTINFO tags are replaced
         * as the page is read, using the current state of stampaInCorso.
         */
        protected InputStream getStream(URL page) throws IOException
		{
			InputStream is = super.getStream(page);
            if (debug)
            { 
                logger.log(Level.INFO, "HTMLPaneFiltered", "page="+page);
            }
            return new DocInfoReader(is);
		}

		protected class DocInfoReader extends InputStream
        {
      	    /**
      	     * Tags take the form <PRINTINFO:NAME>; NAME is trimmed and passed to getInfo().
      	     */
      	    private static final String PRINTINFOTAG_PREFIX = "<PRINTINFO:";

            // Inputs
            private final BufferedReader reader;
            
            /**
             * Holds the current line as bytes. pos reaches len when the next line must be read,
             * and both start at -1 so the first read() fills the buffer.
             */
            private byte[] line = null;
            private int len = -1;
            private int pos = -1;

            public DocInfoReader(InputStream is)
            {
                this.reader = new BufferedReader(new InputStreamReader(is));
            }


            private void fill() throws IOException
            {
                String s = reader.readLine();
                // The end of input is signalled with EOFException, which read() turns into -1.
                if (s == null) throw new EOFException();
                // readLine() drops line terminators, so each line gets a \n back; \r\n input comes
                // out as \n.
                String l = substitute(s) + "\n";

                // The substituted line is encoded with the platform default charset and then
                // served byte by byte.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStreamWriter w = new OutputStreamWriter(baos);
                w.write(l);
                w.close();
                line = baos.toByteArray();
                len = line.length;
                pos = 0;
            }

			/** Sostituisce i tag di tipo PrintInfo
             * @param s
             * @return
             */
            protected String substitute(String s)
            {
                // Replaces tags from left to right until none remains. While the third page of
                // seven prints, "Pag. <PRINTINFO:PAGENR> di <PRINTINFO:NPAGES>" becomes "Pag. 3 di
                // 7".
                StringBuilder sb = new StringBuilder(s);
                do
                {
                    int start = sb.indexOf(PRINTINFOTAG_PREFIX);
                    if (start < 0) return sb.toString();
                    // A tag without a closing > makes indexOf return -1, and the substring call
                    // then throws.
                    int end = sb.indexOf(">", start);
                    String infoName = sb.substring(start+PRINTINFOTAG_PREFIX.length(), end).trim();
                    String subst = stampaInCorso.getInfo(infoName);
                    // A null answer becomes an empty string; an unknown name makes getInfo() throw
                    // Error.
                    sb.replace(start, end+1, Utility.nonNullString(subst));
                }
                while (true);
            }


            public int read() throws IOException
            {
                try
                {
                    if (pos >= len) fill();
                }
                catch (java.io.EOFException e)
                {
                    return -1;
                }
                // Masks the byte to 0..255, as the InputStream contract requires.
                return line[pos++] & 0xFF;
            }
        }
    }
    /**
     * Eccezione utilizzata da <code>componiDocumento()</code> e durante la stampa.
     */
    static public class Eccezione extends Exception
    {
        public Eccezione(String msg)
        {
            super(msg);
        }

        public Eccezione()
        {
        }

        public Eccezione(String s, Throwable throwable)
        {
            super(s, throwable);
        }

        public Eccezione(Throwable throwable)
        {
            super(throwable);
        }
    }

    /**
     * Returns the largest scale at which a requestedWidth x requestedHeight layout fits the paper
     * minus the insets, swapping the requested sides in landscape. A4 with 36-point insets and a
     * request of 800 x 1100 gives min(523.44/800, 769.68/1100) = min(0.654, 0.700) = 0.654.
     */
    private static double calcScale(double width, double height, boolean landscape, Insets insets, double requestedWidth, double requestedHeight)
    {
        double scaleW = (width*72.-insets.left-insets.right)/(landscape ? requestedHeight : requestedWidth);
        double scaleH = (height*72.-insets.top-insets.bottom)/(landscape ? requestedWidth : requestedHeight);
        double scale = Math.min(scaleW, scaleH);
        logger.log(Level.INFO, "scale="+scale);
        return scale;
    }

    // *****************************************************************************************
    // PARAGRAFI SPECIALI CHE SEGNANO L'INIZIO E LA FINE DI UNA ZONA "BLANK"
    // *****************************************************************************************
    private class SpecialParagrafo extends Paragrafo implements ElementiDocumento
    {
        /**
         * Zero-size marker paragraph that is never measured. impagina() counts these markers but
         * never places them on a page, while Paragrafi.print() always calls their print().
         */
        private SpecialParagrafo()
        {
            super();
        }

        @Override
        public int height(Sezione s) {
            return 0;
        }

        @Override
        public int width(Sezione s) {
            return 0;
        }

        @Override
        public synchronized void calcolaDimensioni(Graphics g) {
        }
    }

    private class BeginBlank extends SpecialParagrafo
    {
        private BeginBlank()
        {
            super();
        }

        /**
         * Printing the marker only moves the section's counter; nothing is drawn.
         */
        @Override
        public synchronized void print(Graphics g, DocumentoPerStampa.Sezione sezione) {
            sezione.beginBlank();
            logger.log(Level.FINE, "begin blank");
        }
    }

    private class EndBlank extends SpecialParagrafo
    {
        private EndBlank()
        {
            super();
        }

        @Override
        public synchronized void print(Graphics g, Sezione sezione) {
            sezione.endBlank();
            logger.log(Level.FINE, "end blank");
        }
    }

    /**
     * Set by the constructor and cleared by dispose(); VALMEDEXPrintURLConnection and
     * DocInfoReader reach the current document only through it.
     */
    private static DocumentoPerStampa stampaInCorso; // documento attualmente in uso (una sola istanza alla volta)
    
}
