/*
 * StyledText keeps rich text as a single HTML string, htmlSource, which is its only state and may
 * be null. Plain text is derived by rendering that HTML in a JEditorPane. Paragraphs are added by
 * parsing the string into the private DocumentoHTML, inserting into its body element and writing
 * the document back. Serialization stores only htmlSource, with each line break and the spaces
 * after it removed. The nested Editor wraps an Ekit editor around one DocumentoHTML:
 * mapToStyledText loads a StyledText's HTML into it, and updateStyledText later writes the edited
 * document back into that same object, so mapping must come first.
 */
package com.valmedex.util;

import com.valmedex.pub.Tools;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.hexidec.ekit.EkitCore;
import com.hexidec.ekit.EkitCoreSpell;
import com.hexidec.ekit.component.ExtendedHTMLDocument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;

public class StyledText implements GStreamable
{
    public StyledText()
    {}

    /**
     * With htmlInit true the string is stored unchanged; otherwise it is converted by
     * Utility.HTML.pureTextToHTML and wrapped as the only paragraph of a minimal html/head/body
     * skeleton.
     */
    public StyledText(String initString,boolean htmlInit)
    {
        htmlSource = htmlInit ? initString : "<html><head></head><body><p>"+Utility.HTML.pureTextToHTML(initString)+"</p></body></html>";
    }

    /**
     * Returns the stored markup as it is, which is null for an empty or unread object.
     */
    public String getHtmlSource() { return htmlSource; }

    /**
     * Returns null when there is no source or the rendered document cannot be read; otherwise
     * returns the document's character content with markup removed.
     */
    public String getText()
    {
        String html = htmlSource;
        if (html==null) return null;
        
        // create a JEditorPane to render the html text
        JEditorPane htmlPane = new JEditorPane();
        // A new pane is built on every call, so the HTML is parsed again each time; setContentType
        // must come before setText or the string would be shown as literal text instead of being
        // parsed.
        htmlPane.setEditable(false);
        htmlPane.setContentType("text/html");
        htmlPane.setText(html);
        Document doc = htmlPane.getDocument();
        try 
        {
            String text = doc.getText(0, doc.getLength());
            // Only one leading newline is dropped, so the text starts at the first content
            // character; any later newlines are kept.
            return text!=null && text.startsWith("\n") ? text.substring(1) : text;
        } 
        catch (BadLocationException e) { return null; }
    }

    /**
     * Null means no content; appendParagraph treats null and empty alike through Tools.isEmpty.
     */
    protected String htmlSource;

    /**
     * An empty source becomes a fresh skeleton holding just the new paragraph; otherwise the
     * source is parsed, the paragraph is inserted at the start or end of the body, and the
     * document is serialized back into htmlSource.
     */
    public void appendParagraph(String text,boolean textIsHTML,boolean insertAtStart) 
    {
        String htmlTextToInsert = textIsHTML ? text : "<p>"+Utility.HTML.pureTextToHTML(text)+"</p>";
        if (Tools.isEmpty(htmlSource)) 
        {
            htmlSource = "<html><head></head><body>"+htmlTextToInsert+"</body></html>";
            return;
        }
        
        DocumentoHTML doc = new DocumentoHTML();
        // HTMLDocument.insertAfterStart and insertBeforeEnd throw IllegalStateException unless a
        // parser is set, and a document built directly has none.
        doc.setParser(new ParserDelegator());        
        HTMLEditorKit editorKit = new HTMLEditorKit();
        Reader r = new StringReader(htmlSource);
        // Parse failures are rethrown as an Error wrapping the original exception, so callers get
        // no checked exception.
        try { editorKit.read(r, doc, 0); }
        catch (BadLocationException | IOException  e) { throw new Error ("Exception "+e.getMessage(),e); }
        
        Element body = null;
        Element[] roots = doc.getRootElements();
        // Only the direct children of the first root, the html element, are scanned, and the first
        // element whose name attribute is the BODY tag is kept.
        for (int i = 0; i < roots[0].getElementCount(); i++) 
        {
            Element el = roots[0].getElement(i);
            if (el.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) 
            {
                body = el;
                break;
            }
        }
        
        try {            
            // insertAfterStart makes the new HTML the first content of body; insertBeforeEnd makes
            // it the last.
            if (insertAtStart) doc.insertAfterStart(body,htmlTextToInsert);
            else doc.insertBeforeEnd(body,htmlTextToInsert);
        }       
        catch (BadLocationException | IOException e) { throw new Error ("Exception "+e.getMessage(),e); }
        
        // If the resulting document holds only whitespace, htmlSource is set to null instead of to
        // markup.
        doc.updateStyledText(this);
    }

    /**
     * Each call reparses the HTML through getText, so the result can be null.
     */
    @Override
    public String toString() { return getText(); }

    /*  ******************************************************************************************************************

                                           INIZIO  (DE) SERIALIZZAZIONE

        
          ****************************************************************************************************** */
    
    @Override
    public void readFrom(ObjReader reader) throws GStreamException
    {
        // Any current source is dropped before reader.defaultReadFrom runs; readField below is the
        // only place in this class that sets it from the stream.
        htmlSource = null;
        reader.defaultReadFrom(this);
    }

    @Override
    public boolean readField(ObjReader r,String key) throws GStreamException
    {
        // Returns true only for the htmlSource key, read as a string; every other key gets false.
        if (key.equals("htmlSource")) { htmlSource = r.getStringV(); return true; }
        return false;
    }

    @Override /** non supportata */
    public boolean readField(String key,Object obj) throws GStreamException
    { return false; }

    /**
     * Matches a line feed, with or without a preceding carriage return, plus the spaces after it;
     * a match is deleted rather than replaced, so "<p>\n  Hi</p>" is written as "<p>Hi</p>" and
     * "a\nb" as "ab".
     */
    private static final Pattern htmlToReplacePattern = Pattern.compile("\\r?\\n *");
    @Override
    public synchronized void writeTo(ObjWriter w) throws GStreamException
    {
        // A null source writes no entry at all.
        if (htmlSource!=null) w.write("htmlSource",htmlToReplacePattern.matcher(htmlSource).replaceAll(""));
    }
    
    /** non hanno senso in questa classe */
    @Override public void setContainer(Object owner) {}
    @Override public synchronized void discarded() {}
        
    /*  ******************************************************************************************************************

                                             FINE  (DE) SERIALIZZAZIONE

          ****************************************************************************************************** */
        
      /*  ******************************************************************************************************************

                                          INIZIO CLASSE DocumentoHTML

          ****************************************************************************************************** */
    
    // HTMLDocument
    private static class DocumentoHTML extends ExtendedHTMLDocument
    {
        /**
         * While true, styleChanged notifications are ignored; Editor.mapToStyledText sets it only
         * for the duration of loading new text.
         */
        public boolean bloccaStyleChanged = false;

        private static final HTMLEditorKit htmlEditorKit = new HTMLEditorKit();

        /**
         * HTMLEditorKit.getStyleSheet returns the default sheet shared by kit instances, so the
         * body rule added below also applies to the other HTMLEditorKit instances created in this
         * file.
         */
        private static final StyleSheet _styleSheet = htmlEditorKit.getStyleSheet(); // il foglio di stile originale
        static { _styleSheet.addRule("body { margin-right: 0; margin-left: 0; margin-top: 0; margin-bottom: 0; "+
                                       "color: black; font-size: 14pt; " + "font-weight: normal; font-family: \"Sans-serif\"" +" }"); }
        /**
         * The new sheet links the shared one through addStyleSheet, so rules added to one
         * document's sheet stay local while lookups still fall back to the shared rules.
         */
        private static StyleSheet createStyleSheet()    // copia del foglio di stile originale
        {
            StyleSheet ss = new StyleSheet();
            ss.addStyleSheet(_styleSheet);
            return ss;
        }
	
        public DocumentoHTML() { super(new GapContent(),createStyleSheet()); }

        protected void styleChanged(Style style)
        {
            if (!bloccaStyleChanged) super.styleChanged(style);
        }

        /**
         * Returns null when the document text is only whitespace; otherwise returns the HTMLWriter
         * output with its first style block removed.
         */
        public String getHtmlSource()
        {
            try
            {
                if (getText(0,getLength()).trim().length()==0) return null;
                
                StringWriter writer = new StringWriter();
                HTMLWriter htmlW = new HTMLWriter(writer,this); 
                htmlW.write();
                writer.flush();
                writer.close();

                StringBuffer sb = writer.getBuffer();
                // rimuovo lo stile HTML della scrittura, perché troppo restrittivo (margine fisso a 0)
                removeStyleSheet(sb);


                return sb.toString(); 
            }
            catch (IOException e) { throw new Error("HTMLWriter.write() IOException: "+e.getMessage()); }
            catch (BadLocationException e) { throw new Error("HTMLWriter.write() BadLocationException: "+e.getMessage()); }
        }

        /**
         * Same output as getHtmlSource, but it is stored into the given StyledText; a
         * whitespace-only document sets its htmlSource to null and returns false.
         */
        public boolean updateStyledText(StyledText styledText)
        {
            try
            {
                if (getText(0,getLength()).trim().length()==0) { styledText.htmlSource = null; return false; }
                
                getStyleSheet();
                
                StringWriter writer = new StringWriter();
                HTMLWriter htmlW = new HTMLWriter(writer, this); 
                htmlW.write();
                writer.flush();
                writer.close();

                StringBuffer sb = writer.getBuffer();
                // rimuovo lo stile HTML della scrittura, perché troppo restrittivo (margine fisso a 0)
                removeStyleSheet(sb);

                styledText.htmlSource = sb.toString(); 
                return true;
            }
            catch (IOException e) { throw new Error("HTMLWriter.write() IOException: "+e.getMessage()); }
            catch (BadLocationException e) { throw new Error("HTMLWriter.write() BadLocationException: "+e.getMessage()); }
        }

        /**
         * Deletes only the first match, the style element HTMLWriter emits in the head; any later
         * style blocks stay.
         */
        private void removeStyleSheet(StringBuffer sb)
        {
            sb.toString().toCharArray();
            Matcher m = stylePattern.matcher(sb);
            if (m.find()) sb.delete(m.start(),m.end());
        }
        /**
         * With MULTILINE, $ and ^ match at line ends and starts, so a match runs from the end of
         * the line before the style element to the indentation of the line after it; DOTALL lets
         * the lazy .*? cross lines and stop at the first closing style tag.
         */
        private static Pattern stylePattern = Pattern.compile("\\s*$\\s*<style type=\"text/css\">.*?</style>\\s*^\\s*",Pattern.MULTILINE|Pattern.DOTALL);
        
        /*************************************************************************************************
         *  
         *  Un hack/trick per aggiornare i componenti della UI, dopo che le modifiche al 
         *  Modello sono stati effettuati (inserimento del testo)
         *  
         * ********************************************************************************************/
        private final Vector thingsToDoAfterNotify = new Vector();

        /** il Runnable toDo verrà eseguito dopo la notifica degli eventi al Modello */
        public synchronized void invokeAfterNotify(Runnable toDo)
        { thingsToDoAfterNotify.add(toDo); }

        /**
         * The field is still null if this runs from the superclass constructor, before field
         * initialisers. Queued tasks run in insertion order; a failing task is logged and the rest
         * still run. The size is rechecked on each pass, so a task queued by a running task on the
         * same thread also runs before the clear.
         */
        protected synchronized void afterNotify()
        {
            if (thingsToDoAfterNotify==null) return;
            for (int i=0;i<thingsToDoAfterNotify.size();i++)
            {
                try { ((Runnable)thingsToDoAfterNotify.get(i)).run(); }
                catch (Throwable e) { AFLogger.genericLogMethod(Level.WARNING, "thingsToDoAfterNotify exc", e); }
            }
            thingsToDoAfterNotify.clear();
        }
        
        /**
         * Listeners are notified first and queued work runs afterwards, so each Runnable sees the
         * document and its views already updated; the change and remove overrides below follow the
         * same order.
         */
        protected void fireInsertUpdate(DocumentEvent e) 
        { super.fireInsertUpdate(e); afterNotify(); }

        protected void fireChangedUpdate(DocumentEvent e) 
        { super.fireChangedUpdate(e); afterNotify(); }

        protected void fireRemoveUpdate(DocumentEvent e) 
        { super.fireRemoveUpdate(e); afterNotify(); }
    
    }

    /*  ******************************************************************************************************************

                                            INIZIO CLASSE  Editor

          ****************************************************************************************************** */
    
    public static interface EditorInterface
    {
        public void mapToStyledText(StyledText styledText);

        /** inserisce il testo nella sottostante struttura dati StyledText */
        public boolean updateStyledText();

        /** ritorna la sottostante struttura dati StyledText */
        public StyledText getStyledText();
    }
    
    /**
     * A panel whose vertical Box holds a single bar, the Ekit menu bar with the toolbar's buttons
     * appended, above the Ekit editor.
     */
    public static class Editor extends JPanel implements EditorInterface 
    {
        public Editor(int width,int height) 
        {
            setPreferredSize(new Dimension(width,height));

            // create the monster! fill in configuration options
            String sDocument = null;
            String sStyleSheet = null;
            URL urlStyleSheet = null;
            boolean bIncludeToolBar = true;
            boolean bIncludeSourceVW = false;
            boolean bIncludeAdvancedMenu = true;
            boolean bEditModeExclusive = true;
            String sLanguage = null;
            String sCountry = null;
            boolean bEncodeStyles = false;
            boolean bLogging = false;
            boolean bMultiLevelUndoRedo = true;
            
            doc = new DocumentoHTML();
            // The same DocumentoHTML is handed to the Ekit core and kept in doc, which
            // updateStyledText and getHtmlSource later write out.
            ekit = new EkitCoreSpell(sDocument,sStyleSheet,null,null,urlStyleSheet,bIncludeToolBar,bIncludeSourceVW,bIncludeAdvancedMenu,bEditModeExclusive,sLanguage,sCountry,bEncodeStyles,bLogging,true,bMultiLevelUndoRedo,"BL|IT|UD|SP|AL|AC|AR|AJ",false,doc);
 		    
            JToolBar toolbar = ekit.getToolBarMain(bIncludeToolBar);
            menubar = ekit.getMenuBar();
            Box box = new Box(BoxLayout.Y_AXIS);
            box.setAlignmentX(0);box.setAlignmentY(0.5f);
            box.setPreferredSize(new Dimension(width,height));
            add(box);
            Container contentPane=box;
            menubar.add(new AFDialog.DialogContainer.Filler(false));
            // A Swing component has one parent, so adding each toolbar component to the menubar
            // removes it from the toolbar; only the menubar is placed in the panel.
            for (Component c : toolbar.getComponents()) menubar.add(c);
            contentPane.add(menubar);
            contentPane.add(ekit);
        }
        
        /**
         * Enables or disables every direct child of the merged bar, makes both the rich and the
         * source pane read-only or editable, then applies the flag to the Ekit core and to this
         * panel.
         */
        public void setEnabled(boolean enabled)
        {
            menubar.getMenuCount();
            Component[] comps = menubar.getComponents();
            for (Component comp : comps ) comp.setEnabled(enabled);
            
            ekit.getTextPane().setEditable(enabled);
            ekit.getSourcePane().setEditable(enabled);
            ekit.setEnabled(enabled);
            super.setEnabled(enabled);
        }

        /**
         * Builds a JTextPane with its own HTMLEditorKit and drag support and keeps it in textPane.
         */
        protected JTextComponent createEditor() 
        {
            JTextPane p = new JTextPane();
            HTMLEditorKit editorKit = new HTMLEditorKit();
            p.setEditorKit(editorKit);
            
            
            p.setDragEnabled(true);
            p.addKeyListener(new KeyAdapter()
            {
                public void keyPressed(KeyEvent ke)
                {
                    if ((ke.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK|KeyEvent.CTRL_DOWN_MASK|KeyEvent.ALT_DOWN_MASK))!=KeyEvent.CTRL_DOWN_MASK) return;
                }
            });
            textPane = p;
            return p;
        }
        
        public void destroy() { 
            ekit.destroy();  
        }
        
        /**
         * Remembers the target and loads its htmlSource with style-change notifications blocked;
         * any Throwable from loading is printed and the flag is still reset.
         */
        public void mapToStyledText(StyledText styledText)
        {
            this.styledText = styledText;
            doc.bloccaStyleChanged = true;
            try { ekit.setDocumentText(styledText.htmlSource); }
            catch (Throwable e) { e.printStackTrace(); }
            doc.bloccaStyleChanged = false;
        }
        
        /**
         * Needs mapToStyledText first: with no target, the field access inside
         * DocumentoHTML.updateStyledText throws NullPointerException.
         */
        public boolean updateStyledText() { return doc.updateStyledText(styledText); }
        public StyledText getStyledText() { return styledText; }

        public HTMLDocument getDocumentoHTML() { return doc; }
        
   		public JTextPane getEditor() { return ekit.getTextPane(); }
   		public JTextArea getHTMLSourceEditor() { return ekit.getSourcePane(); }
   		public JMenuItem getMenuItem(String name) { return ekit.getMenuItem(name); } 
   		public Container getJToolbar() { return menubar; }
   		public String getHtmlSource()
   		{
   		    String source = doc.getHtmlSource();
   		    // Applies the same line-break removal as writeTo, so this output matches what would be
   		    // serialized.
   		    return source==null ? null : source.replaceAll("\\r?\\n *", "");
   		}
   		/**
   		 * Falls back to the key itself when the bundle has no entry for it.
   		 */
   		protected String getResourceString(String nm) 
   		{
   	        String str = nm;
   	        try { str = resources.getString(nm); } 
   	        catch (MissingResourceException mre) {}
   	        return str;
   	    }
        
        private DocumentoHTML doc;
        private StyledText styledText;
        protected JTextPane textPane;
        private EkitCore ekit;
        private static ResourceBundle resources;
        static 
        {
            // If the bundle is missing, class initialisation logs at SEVERE and calls
            // System.exit(0).
            try { resources = ResourceBundle.getBundle("com/valmedex/util/resources.StyledTextEditor"); }
            catch (MissingResourceException mre) { AFLogger.genericLogMethod(Level.SEVERE,"Editor.properties not found"); System.exit(0); }
        }
        private final JMenuBar menubar;
        
        /**
         * Delegates to the document's queue, so the task runs after the next insert, change or
         * remove notification.
         */
        public synchronized void invokeAfterNotify(Runnable toDo) { doc.invokeAfterNotify(toDo); }
    }
    
    public static class Eccezione extends Exception
    {
        /**
         * A checked exception carrying only a message.
         */
        public Eccezione(String msg) { super(msg); }
    }
}
