package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;
import com.valmedex.util.DocumentoPerStampa;
import com.valmedex.util.Utility;

import java.awt.Color;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintText extends DocumentoPerStampa {
    String title;
    InputStream is;
    
    private String titolo;
    
    private static final float ZOOM=0.75f;
    
    public PrintText(File fileToPrint, String title, float zoom) throws IOException {
        super(zoom);
        File inputFileName = fileToPrint;
        titolo=title;
        try {
            is = new FileInputStream(inputFileName);
        } catch (IOException e) {
            // the caller gets no object to dispose(), so the one-document slot is released here
            dispose();
            throw e;
        }
    }
    
    public PrintText(String textToPrint, String title, float zoom) throws IOException {
        super(zoom);
        titolo=title;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        OutputStreamWriter osw=new OutputStreamWriter(baos, StandardCharsets.ISO_8859_1);
        osw.write(textToPrint);
        osw.close();
        is = new ByteArrayInputStream(baos.toByteArray());
    }
    @Override
    public String toString() {
        return titolo;
    }
    @Override
    protected boolean wantPreviewInPDF() {
        return true;
    }
    protected void defStyles() {
        def("header", "font-family: sans-serif; font-size: 15pt; font-weight: bold");
        def("normale", "font-family: monospace; font-size: 15pt");
  
    }
    private int interlinea=12;
    final Pattern picaCondensedPattern = Pattern.compile("([\u000f\u0012])");
    private static final String picaFont="<font size=+0>";
    private static final String condensedFont="<font style=\"font-size: 9pt\">";
    
    protected void defHeader()  throws Eccezione {
        if (Tools.notEmpty(titolo)) {
            s().intestazione.newP().add(titolo,"header");
            s().intestazione.p().setBorder(Utility.Borders.Simple.getB(Color.BLACK, 1.0, 1.0));
            s().intestazione.newP().add("&nbsp;");//allineo i contenuti sotto al titolo
        }
    }
   

    @Override
    protected void componiDocumento() throws Eccezione {
        defStyles();
        add(new DocumentoPerStampa.Sezione(ZOOM, defaultPageWidth(),defaultPageHeight(), false, new java.awt.Insets(20,30,20,30), 0,0));//NO 2-columns
        defHeader();
        boolean needSaltoPagina=false;//problemi a voler mandare form-feed a inizio pagina prossima
        try {
            while(true) {
                String line=getLine();
                if (line==null) break;
                newP();
                
                String sAr[]=line.split("\r+");//raramente potrà capitare di avere più \r adiacenti: forse da sostituire con un semplice ==    
                segments:
                for(int i=0;i<sAr.length;i++) {
                    
                    while(sAr[i].length()>0) {
                        char ch=sAr[i].charAt(0);
                        if(ch=='\f') {
                            needSaltoPagina=true;/*forse andrebbe eliminato un eventuale \r che segue il \f*/
                            sAr[i]=sAr[i].substring(1);
                            if(sAr[i].length()==0) continue segments;// solo form-feed: il salto pagina va col pezzo successivo
                        } else if (ch=='\017') {// \017 e \022 intercettiamoli prima di mettere &#nn per la rispettiva sequenza html
                            condensed = true;
                            sAr[i]=sAr[i].substring(1);
                        } else if (ch=='\022') {// \017 e \022 intercettiamoli prima di mettere &#nn per la rispettiva sequenza html
                            condensed = false;
                            sAr[i]=sAr[i].substring(1);
                        } else {
                            break;
                        }
                    }
                    
                    
                    if (sAr[i].length()==0) sAr[i]=" ";
                    
                    if(needSaltoPagina) {
                        add(new DocumentoPerStampa.SaltoPagina());
                        needSaltoPagina=false;
                    }
                    Matcher m=picaCondensedPattern.matcher(sAr[i]);
                    StringBuilder html=new StringBuilder();
                    int lastPicaCondPos=0;
                    while (m.find()) {
                        int nextPicaCondPos=m.start();
                        html.append((condensed?condensedFont:picaFont)+
                                pureTextToHTML(sAr[i].substring(lastPicaCondPos,nextPicaCondPos),false)+
                                "</font>");
                        condensed = m.group(1).charAt(0)=='\017';
                        lastPicaCondPos=nextPicaCondPos+1;
                    }
                    if(lastPicaCondPos<sAr[i].length())
                        html.append((condensed?condensedFont:picaFont)+
                                pureTextToHTML(sAr[i].substring(lastPicaCondPos),false)+
                                "</font>");
                    
                    newP().add("<p style=\""+getStyle("normale")+
                                    "\">"+html+"</p>",(int)s().width(),false);
                    Insets spaz=p().spaziature;
                    spaz.top=0;
                    p().calcolaDimensioni(graphics2D);
                    if(i<sAr.length-1) spaz.bottom=-p().height(null);
                    else spaz.bottom=Math.round(interlinea*(14F)/12F+2)-p().height(null);
                }
            } 
        } catch(EOFException __se) {
            //OK
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                is.close();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    private boolean condensed = false;//pica
    
    private String pureTextToHTML(final String s_, boolean useDIV) {
        String s=s_;
        for(int i=0;i<s.length();i++) {
            String subst=null;
            char c=s.charAt(i);
            switch (c) {
            case ' ':
                subst=s.substring(0,i)+"&nbsp;"+pureTextToHTML(s.substring(i+1), useDIV);
                break;
            case '\n':
                return s.substring(0,i)+(useDIV?"<div>":"<p>")+(i<s.length()-1?pureTextToHTML(s.substring(i+(s.charAt(i+1)=='\r'?2:1)),useDIV):"");
            case '"':
            case '<':
            case '>':
            case '&':
                subst=s.substring(0,i)+(
                        c=='<'?"&lt;":
                            c=='>'?"&gt;":
                                c=='&'?"&amp;":
                                    c==':'?"&#58;":
                                        c==';'?"&#59;":
                                            c==' '?"&nbsp;":
                                                "&quot;")+(i<s.length()?pureTextToHTML(s.substring(i+1), useDIV):"");
                break;
            default:
                if (c<' '||c>127) {// 127 è il delete
                    // conversione parziale per caratteri accentati
                    if (c=='\u008d') c='ì'; else 
                        if (c=='\u0085') c='à'; else
                        if (c=='\u008a') c='è'; else
                        if (c=='\u0082') c='é'; else
                        if (c=='\u0095') c='ò'; else
                        if (c=='\u0097') c='ù'; else
                        if (c=='\u00f8') c='°'; 
                    String code="&#"+String.valueOf((int)c)+";";
                    if (c=='\017'&&!condensed) {code=condensedFont;condensed = true;}
                    if (c=='\022'&&condensed) {code=picaFont;condensed = false;}
                    subst=s.substring(0,i)+code+
                            pureTextToHTML(s.substring(i+1), useDIV);
                    break;
                }
                continue;
            }
                
            return subst;
        }
        return s;
    }
    
    private boolean formFeedOnNextLine=false;
    private String getLine() throws IOException {
        StringBuffer s=new StringBuffer();
        if(formFeedOnNextLine) {s.append("\f");formFeedOnNextLine=false;}
        while(true) {
            int v=is.read();
            if(v==-1) {
                if (s.length()>0) {
                    if (s.charAt(s.length()-1)=='\f') s.delete(s.length()-1, s.length());
                    break;
                } else throw new EOFException();
            }
            if(v==27) {//gestisco la sequenza ESC A n per cambiare l'interlinea
                int code=is.read();
                if(code=='A') {
                    interlinea=is.read();
                }
                v=is.read();
            }
            char c=(char)v;
            if (c=='\f') {formFeedOnNextLine=true;break;}// c'è una doppia intelligenza all'uscita dai caratteri che trattiamo qui
            if (c=='\n') break;
            if(c=='\r'&&s.length()==0); /*salto il cr iniziale se serve*/
            else s.append(c);
        }
        int p;
        for(p=s.length();p>0&&s.charAt(p-1)=='\r';p--); //elido l'eventuale \r finale
        
        return s.substring(0,p);
    }

    @Override
    public void erroreDiStampa(Eccezione e) {
        JSupInterface.JSupUtility.errMessageBox(e.getMessage(), "Print error");
    }

}
