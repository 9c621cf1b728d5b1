/*
 * Swing dialog for viewing and editing a value cache file: a chosen .jvalues file is read into a
 * list model shown in a four-column table, rows can be deleted, and the remaining entries can be
 * saved to a new file. The file starts with a long giving the offset of the first record, followed
 * by records that CachedJValue reads and writes itself. Loading replaces both the list model and
 * the table model, so later deletes and saves act on the loaded list.
 */
package com.valmedex.JSupRtLib.sql;

import com.valmedex.JSup.AEDialog;
import com.valmedex.pub.Tools;
import com.valmedex.swing.AFTable;
import com.valmedex.util.Locales;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.ListModel;

public class JValueCacheEditor extends AEDialog.CloseOnly
{
    /**
     * Backing list for the table; it is replaced together with the table model on load, and
     * saveCacheFile writes whatever it holds.
     */
    private Tools.Lists.VectorListModel<JValues.CachedJValue> jvVLM = new Tools.Lists.VectorListModel<>();
    private CachedJValueTableModel cachedJValueTableModel = new CachedJValueTableModel(jvVLM);
    private AFTable cachedJValueTable;

    public JValueCacheEditor(Window owner)
    {
	super(owner, "JSup JValue disk cache file editor");
    }

    @Override public void actionPerformed(ActionEvent ae)
    {
	super.actionPerformed(ae);

	// The command strings are the same names given to the buttons in compose.
	String cmd = ae.getActionCommand();
	if(cmd.equals("browseAndloadCacheFile"))
	    browseAndloadCacheFile();
	if(cmd.equals("saveCacheFile"))
	    saveCacheFile();
	if(cmd.equals("deleteJValue"))
	    deleteJValue();
    }


    @Override protected void compose() {

	newLine();
	cachedJValueTable = addTable("cachedJValueTable", new AFTable(cachedJValueTableModel), 500, 400);
	newColumn();

	int w = 120;
	button("browseAndloadCacheFile", Locales.string("Open file...##it=Apri file..."), 112, w);
	button("saveCacheFile", Locales.string("Save as...##it=Salva con nome..."), 115, w);
	vFiller();
	button("deleteJValue", Locales.string("Delete JValue##it=Cancella JValue"), 68, w);

	endColumn();
	endLine();
    }


    /**
     * After the overwrite confirmation the old file is deleted and rewritten from scratch; a write
     * error shows a message and skips the success notice.
     */
    private void saveCacheFile() {
	String caption = Locales.string("Save edited cache file##it=Salvataggio del file cache modificato");
	Tools.Files.Chooser fChooser = new Tools.Files.Chooser("jsup.jvalues.cachefile");
	fChooser.setFileFilter(new Tools.Files.Filter(".jvalues", "JValue cache files"));
	if(fChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
	    File cacheFile = fChooser.getSelectedFile();
	    if(cacheFile.exists() &&
	       !yesnoMessageBox(Locales.string("Do you really want to overwrite file ##it=Confermi di voler sovrascrivere il file ") + cacheFile + "?",
				caption))
		return;
	    if(cacheFile.isFile()) // being not a directory
		cacheFile.delete();
	    try {
		try(Tools.Files.ReadBufferedRandomAccessFile raf = new Tools.Files.ReadBufferedRandomAccessFile(cacheFile,
												 "rw")) {
		    // Header offset 8 points just past this 8-byte long, so records start right after it,
		    // which is where loadJValueCacheFile seeks.
		    raf.writeLong(8L);

		    for(JValues.CachedJValue jv: jvVLM)
			jv.writeTo(raf);

		    // Truncates the file at the end of the last record written, so no bytes remain beyond
		    // it.
		    raf.setLength(raf.getFilePointer());
		}
	    }
	    catch(IOException e) {
		errMessageBox(Locales.string("Error writing on cache file##it=Errore scrivendo il file cache")+": "+e.getMessage(),
			      caption);
		return;
	    }
	    String msg = String.format(Locales.string("Written %d jvalues to cache file '%s'##it=Scritti %d jvalue sul file '%s'"),
				       jvVLM.size(), cacheFile.toString());
	    System.err.println(msg);
	    infoMessageBox(msg, caption);
	}
    }



    private void browseAndloadCacheFile() {
	Tools.Files.Chooser fChooser = new Tools.Files.Chooser("jsup.jvalues.cachefile");
	fChooser.setFileFilter(new Tools.Files.Filter(".jvalues", "JValue cache files"));
	if(fChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	    File cacheFile = fChooser.getSelectedFile();
	    try {
		Vector<JValues.CachedJValue> jvalueV = loadJValueCacheFile(cacheFile);
		// The new table model wraps the new list; the table is then rebound and its column widths
		// set again.
		jvVLM = new Tools.Lists.VectorListModel<>(jvalueV);
		cachedJValueTableModel = new CachedJValueTableModel(jvVLM);
		cachedJValueTable.setModel(cachedJValueTableModel);
		Tools.Table.setPreferredColumnWidths(cachedJValueTable,  "120!DT 100 80 100");
	    }
	    catch(IOException e) {
		errMessageBox(Locales.string("Error loading cache file##it=Errore leggendo il file cache")+": "+e.getMessage(),
			      "Cache file load");
	    }
	}
    }


    /**
     * Reads the header offset, seeks there and decodes records until the file pointer reaches the
     * length measured at open; an empty record area gives an empty vector.
     */
    private Vector<JValues.CachedJValue> loadJValueCacheFile(File cacheFile) throws IOException {
	Vector<JValues.CachedJValue> jvalueV = new Vector<>();

	JValues.CachedJValue jv;

	try(Tools.Files.ReadBufferedRandomAccessFile raf = new Tools.Files.ReadBufferedRandomAccessFile(cacheFile, "rw")) {
	    long pos;
	    long len;
	    
	    pos = raf.readLong(); // offset stored in the file header
	    raf.seek(pos); // read the values from that offset on
	    len = raf.length();

	    while(raf.getFilePointer() < len) {
		jv = new JValues.CachedJValue(raf);
		jvalueV.add(jv);
	    }
	}
	
	return jvalueV;
    }


    private void deleteJValue() {
	String caption = Locales.string("Delete JValue##it=Elimina JValue");
	int idx = cachedJValueTable.getSelectedRow();
	if(idx < 0) {
	    errMessageBox(Locales.string("Select the JValue to delete##it=Selezionare il JValue da cancellare"),
			  caption);
	    return;
	}
	// Deletes from the list that the current table model wraps.
	jvVLM.remove(idx);
	// After the removal the following row sits at idx, so it is selected; when the last row was
	// deleted nothing is reselected.
	if(idx < jvVLM.size())
	    cachedJValueTable.changeSelection(idx, 0, false, false); // keep the row at the same index selected
    }


    private static class CachedJValueTableModel extends Tools.Table.ListModelToTableModelBase<JValues.CachedJValue>
    {
	public CachedJValueTableModel(ListModel listModel) {
	    super(listModel,
		  new Object[] {
		      Date.class, "Data/ora",
		      String.class, "Id",
		      Double.class, "Value",		      
		      String.class, "Quality"
		      } );
	}


	/**
	 * Column -1 returns the whole entry rather than a cell value; columns 0 to 3 follow the class
	 * and name pairs given to the constructor, and any other index throws Error.
	 */
	@Override protected Object getValueFor(JValues.CachedJValue jv, int columnIndex) {    
	    switch(columnIndex) {
	    case -1: return jv;
	    case 0: return jv.getDatetime();
	    case 1: return jv.getId();
	    case 2: return jv.getValue();
	    case 3: return jv.getQuality().toString();
	    default: throw new Error("columnIndex="+columnIndex);
	    }
	}
    } // class CachedJValueTableModel


}
