/*
 * Wraps a Swing TableModel in a chain of row-mapping views: the base TableMap passes every call
 * and event straight through, Filter shows only the rows that pass all its criteria, and Sorter
 * shows the rows in a multi-column order. Each wrapper listens to the model it wraps and keeps
 * index arrays that map its own row numbers to the wrapped model's rows. It changes those arrays
 * in step with insert, delete and update events, or rebuilds them. It then fires its own events
 * with the mapped row numbers. Sorter also shares the last sort of each model kind, keyed by model
 * class and header text, across all its instances, and can drive the sort from clicks on a table
 * header.
 */
package com.valmedex.pub;

import com.valmedex.util.AFDialog;
import com.valmedex.util.AFLogger;
import com.valmedex.util.AFProgressMonitor;
import com.valmedex.util.Utility;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnModelExt;

/**
 * <b>Attenzione:</b> se non si aggiungono specifici TableModelListener, viene chiamato il metodo
 * {@link #removeTableModelListener(TableModelListener)} ed il <code>model</code>
 * viene rilasciato.
 */
public class TableMap 
     extends AFAbstractTableModel
  implements TableModelListener, Tools.Table.FormatProviderTableModel,
             Tools.Table.ColorProviderTableModel, Tools.Table.BackColorProviderTableModel, 
             TableCellEditorProvider, TableTooltipProvider {

  /**
   * The wrapped model: this object registers itself as its listener, and every call that is not
   * remapped is forwarded to it.
   */
  protected TableModel model;
  
  public static final ResourceBundle resources
	= ResourceBundle.getBundle("com/valmedex/pub/resources/TableMap");
  
	public static String resourceString(String key) {
    return resources.getString(key);
	}

  public TableModel getModel() {
		return model;
	}

  /**
   * Se <code>this.model</code> è per sua natura un TableMap ricorsivamente
   * scende nei modelli fino a trovarne uno che non sia un TableMap.
   * @return se <code>this.model</code> è per sua natura un TableMap il
   * modello non TableMap in fondo a tutto, altrimenti <code>model</code>
   */
  public TableModel getModelNotTableMap(){
    TableModel m;
    // The loop body is empty: the update step alone walks down the chain, so a Filter over a
    // Sorter over a plain model returns the plain model.
    for(m = getModel(); m instanceof TableMap; m = ((TableMap)m).getModel());
    return m;
  }
  
  /**
   * Sostituisce il model, spostando il listener dal vecchio model al nuovo.
   * @param model il nuovo model
   */
  public synchronized void setModel(TableModel model) {
    // The old model is detached before the new one is attached so that only one model can fire
    // into this wrapper. Re-setting the same model returns before any event is fired.
    waitIfNotifyingInEDT();
    if (model == this.model)
      return;
    if (this.model != null)
      this.model.removeTableModelListener(this);
	  this.model = model;
    model.addTableModelListener(this);
		fireTableStructureChanged();
	}

	public Object getValueAt(int aRow, int aColumn) {
		return model.getValueAt(aRow, aColumn);
	}

	public void setValueAt(Object aValue, int aRow, int aColumn) {
		model.setValueAt(aValue, aRow, aColumn);
	}

	public int getRowCount() {
  	// A released or never-set model reads as an empty table, so views can still ask for the size
  	// after the last listener was removed.
  	return (model == null) ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
  	return (model == null) ? 0 : model.getColumnCount();
	}

	public String getColumnName(int aColumn) {
		return model.getColumnName(aColumn);
	}

	public Class getColumnClass(int aColumn) {
  	return model.getColumnClass(aColumn);
	}

	public boolean isCellEditable(int row, int column) {
  	return model.isCellEditable(row, column);
	}

	public void tableChanged(TableModelEvent e) {
  	// The event is passed on unchanged because this base view keeps no row mapping of its own.
  	fireTableChanged(e);
	}
  
  /*
   * Implements Tools.Table.FormatProviderTableModel
   */
  
  public int getFontStyleFor(int row, int column) {
    // These defaults mean that the base map supplies no font style, colour, editor or tooltip.
    // Filter and Sorter override them to ask the wrapped model through the row mapping.
    return -1;
  }

  /*
   * Implements Tools.Table.ColorProviderTableModel
   */
  
  public Color getColorFor(int row, int column) {
    return null;
  }
  
  /*
   * Implements Tools.Table.BackColorProviderTableModel
   */
  
  public Color getBackColorFor(int row, int column) {
    return null;
  }
  
  /*
   * Implements TableCellEditorProvider
   */
  
  public TableCellEditor getTableCellEditor(JTable table, int rowIndex, int columnIndex) {
    return null;
  }

  /*
   * Implements TableTooltipProvider
   */
  
  public String getTableCellToolTipText(JTable table, int rowIndex, int columnIndex) {
    return null;
  }

  /*
   * In this implementation we release the model when the last listener is removed
   */
  public void removeTableModelListener(TableModelListener l) {
    // When the count of this wrapper's listeners drops to zero, it unhooks itself from the model
    // and drops the reference. After that, getRowCount and getColumnCount report 0.
    super.removeTableModelListener(l);
    if(listenerList.getListenerCount(TableModelListener.class) == 0
      && model != null){
      model.removeTableModelListener(this);
      model = null;
    }
  }

/******************************************************************************/
public static class Filter extends TableMap {
  
  public static final String[] MODE_String_ARRAY = Tools.splitString("Sottostringa,Inizia con,Espressione regolare",',');
  public static final int MODE_SUBSTRING = 0;
  public static final int MODE_STARTSWIDTH = 1;
  public static final int MODE_REGEX = 2;
  public static final int MODE_STARTWITHHTMLALSO = 3;
  public static final String FILTER_TOOLTIP = resourceString("FilterFieldTooltip");

  /**
   * One flag per row of the wrapped model, true when the row passed the criteria at the last
   * filter or event; tableChanged reads it to tell which rows change visibility.
   */
  protected boolean[] matchAr;
  /**
   * The sorted model row numbers of the shown rows, so shown row i is model row rowIndexes[i]. Its
   * length is kept equal to filteredCount, because tableChanged binary-searches it and compares
   * positions with its length.
   */
  protected int[] rowIndexes;
  protected int filteredCount;
  final protected Vector<Criteria> criteriaAr = new Vector<Criteria>();
  /**
   * Each entry is a copy of criteriaAr, pushed by saveCriteria or saveAndClearCriteria and popped
   * by restoreCriteria, so the calls must be paired like brackets.
   */
  final private Stack<Vector> criteriaArStack = new Stack<Vector>();

  public Filter(TableModel model) {
    // With no criteria yet, doFilter marks every model row as shown. Until it runs, filteredCount
    // is 0, so the structure event fired by setModel sees an empty table.
    super.setModel(model);
    doFilter();
  }

  synchronized public void saveAndClearCriteria() {
    // A shallow copy is pushed, so later adds and removes on criteriaAr do not alter the saved
    // list. The Criteria objects themselves are shared.
    criteriaArStack.push((Vector) criteriaAr.clone());
    criteriaAr.clear();
  }

  synchronized public void saveCriteria() {
    criteriaArStack.push((Vector) criteriaAr.clone());
  }

  synchronized public void restoreCriteria() {
    criteriaAr.clear();
    // pop throws EmptyStackException when no save came before; the current criteria are already
    // cleared at that point.
    criteriaAr.addAll(criteriaArStack.pop());
  }
  
  public Criteria getCriteria(int index) {
    return (Criteria) criteriaAr.get(index);
  }

  public void removeCriteria(int index) {
    criteriaAr.remove(index);
  }

  synchronized public void removeCriteriasOfType(Class clazz) {
    for(Iterator<Criteria> iter = criteriaAr.iterator(); iter.hasNext(); ){
      if(clazz.isInstance(iter.next()))
        iter.remove();
    }
  }

  public void addCriteria(Criteria criteria) {
    // None of the criteria methods refilter; callers must call doFilter afterwards for the shown
    // rows to change.
    criteriaAr.add(criteria);
  }
  
  public void addCriteria(int column, int mode, String criteria) {
    criteriaAr.add(new StringCriteria(column, mode, criteria));
  }
  
  public void addCriteria(int column, String criteria) {
    // Empty or null text adds nothing. A leading '*' selects substring mode, a leading '@' regex
    // mode, and text that the utility takes for HTML keeps its tags. For example "*abc" becomes
    // substring "abc", "@a.c" becomes regex "a.c", and "abc" becomes starts-with "abc".
    if(Utility.isEmpty(criteria))
      return;
    int mode;
    mode = MODE_STARTSWIDTH;
    if(criteria.charAt(0) == '*')
      addCriteria(column, MODE_SUBSTRING, criteria.substring(1));
    else
    if(criteria.charAt(0) == '@')
      addCriteria(column, MODE_REGEX, criteria.substring(1));
    else
    if(Utility.HTML.isHTML(criteria))
      addCriteria(column, MODE_STARTWITHHTMLALSO, criteria);
    else
      addCriteria(column, mode, criteria);
  }

  public int criteriaCount() {
    return criteriaAr.size();
  }
  
  public void clear() {
    criteriaAr.clear();
  }
  
  /**
   * A row matches only if it satisfies every criteria.
   */
  protected boolean modelLineMatches(int row, TableModel model) {
    // Criteria are ANDed and checking stops at the first that fails; with no criteria every row
    // matches.
    int n = criteriaCount();
    for(int j = 0; j < n ; j++){
      if(getCriteria(j).match(row,model) == false)
        return false;
    }
    return true;
  }

  synchronized public void doFilter() {
    waitIfNotifyingInEDT();
    // The lock on the wrapped model keeps it from changing while its rows are scanned. For 5 rows
    // where only rows 1 and 3 match, matchAr becomes F,T,F,T,F and rowIndexes becomes 1,3, with
    // filteredCount 2.
    synchronized(model) {
      int n = model.getRowCount();
      matchAr = new boolean[n];
      rowIndexes = new int[n];
      filteredCount = 0;
      for(int i = 0; i < n ; i++){
        if(modelLineMatches(i,model)) {
          matchAr[i] = true;
          rowIndexes[filteredCount++] = i;
        } else {
          matchAr[i] = false;
        }
      }
      // rowIndexes was sized for every row. The unused tail starting at filteredCount is removed
      // so that its length equals filteredCount.
      rowIndexes = Tools.Array.delete(rowIndexes, filteredCount, rowIndexes.length - filteredCount);
    }
    // The event is fired after the lock on the model is released.
    fireTableDataChanged();
  }

  /**
   * Selects the next row of the table, after the selected one, that matches the criteria.
   */
  synchronized public void doSearch(JTable table) {
    // The criteria are tested on the table's own model at the table's row numbers, not through
    // this filter's mapping. The search starts after the selected row and wraps: with 4 rows and
    // row 2 selected, it tests rows 3, 0, 1 and then 2.
    int startRow = table.getSelectedRow();
    int n = table.getRowCount();
    int row;
    if(n == 0)
      return;
    TableModel tableModel = table.getModel();
    // With no selection, starting at the last row makes the first increment wrap to row 0, so all
    // rows are searched from the top.
    if(startRow < 0)
      startRow = n - 1;
    row = startRow;
    do{
      if(++row >= n)
        row = 0;
      if(modelLineMatches(row, tableModel)){
        table.changeSelection(row,0,false,false);
        return;
      }
    } while(row != startRow);
    Tools.errMessageBox(resourceString("noRowFound"), resourceString("searchError"), table);
  }

  /** 
   * Keeps the filtered indexes in step with the changes of the model.
   */
  synchronized public void tableChanged(TableModelEvent e) {
    waitIfNotifyingInEDT();
    switch(e.getType()) {
      case TableModelEvent.UPDATE:
        // A last row of Integer.MAX_VALUE marks all rows as updated, so the whole filter is
        // rebuilt instead of walked row by row.
        if(e.getLastRow() == Integer.MAX_VALUE) {
          doFilter();
          return;
        }
        // A header row event is a change of structure: the filter is rebuilt and the change passed on.
        if(e.getFirstRow() == TableModelEvent.HEADER_ROW) {
          doFilter();
          fireTableStructureChanged();
          return;
        }
        // Each updated model row is looked up in rowIndexes. A negative result is turned into the
        // insertion point where the row would sit among the shown rows.
        int firstRow = e.getFirstRow();
        int n = e.getLastRow()-firstRow+1;
        try {
          for(int i = 0; i < n ; i++) {
            int index = Arrays.binarySearch(rowIndexes,firstRow + i);
            if(index < 0)
              index = -index - 1;
            // A row whose insertion point falls past the last shown row can only be added.
            if(index <= rowIndexes.length){
              // A change from hidden to shown inserts the row at its insertion point, and a change
              // from shown to hidden removes it from that position. Each case fires the matching
              // event with the shown row number.
              if(modelLineMatches(i + firstRow,model)) {
                if(matchAr[firstRow + i] == false) { //adding
                  matchAr[firstRow + i] = true;
                  rowIndexes = Tools.Array.insert(rowIndexes,index,new int[] { firstRow + i },1);
                  filteredCount++;
                  fireTableRowsInserted(index,index);
                  continue;
                }
              } else {
                if(matchAr[firstRow + i] == true) { //deleting now
                  matchAr[firstRow + i] = false;
                  rowIndexes = Tools.Array.delete(rowIndexes,index,1);
                  filteredCount--;
                  fireTableRowsDeleted(index,index);
                  continue;
                }
              }
              // This point is reached only when visibility did not change, and a row that stays
              // shown is reported as updated at its shown position.
              if(index < rowIndexes.length)
                fireTableRowsUpdated(index, index);
            }
          }
        } catch(IndexOutOfBoundsException ex){
          // If the arrays are out of step with the model, the mapping is rebuilt from scratch
          // rather than left wrong.
          doFilter();
        }
        break;
      case TableModelEvent.INSERT:
        // The new rows are tested first. The matching ones go into rowIndexes in one block, and
        // one flag per new row is kept for matchAr.
        firstRow = e.getFirstRow();
        n = e.getLastRow() - firstRow + 1;
        int insertedCount = 0;
        int[] insertedIndexes = new int[n];
        boolean[] insertedMatchAr = new boolean[n];
        for(int i = 0; i < n ; i++){
          if(modelLineMatches(i + firstRow,model)){
            insertedIndexes[insertedCount++] = i + firstRow;
            insertedMatchAr[i] = true;
          }else
            insertedMatchAr[i] = false;
        }
        // The search runs on the old rowIndexes. Every earlier shown row is below firstRow, so the
        // insertion point is where the new block belongs.
        int insertIndex = Arrays.binarySearch(rowIndexes,firstRow);
        if(insertIndex < 0)
          insertIndex = -insertIndex - 1;
        if(insertedCount > 0){
          rowIndexes = Tools.Array.insert(rowIndexes, insertIndex, insertedIndexes, insertedCount);
          filteredCount += insertedCount;
        }
        // Shown rows after the inserted block are shifted down by n model rows. Example:
        // rowIndexes 1,3 with rows 2..3 inserted and only row 2 matching gives 1,2,3 and then
        // 1,2,5.
        for(int i = insertIndex+insertedCount; i < filteredCount ; i++)
          rowIndexes[i] = rowIndexes[i] + n;
        // matchAr gets the n new flags at firstRow, so it stays one flag per model row.
        matchAr = Tools.Array.insert( matchAr, firstRow, insertedMatchAr, n );
        if(insertedCount > 0)
          fireTableRowsInserted(insertIndex,insertIndex+insertedCount-1);
        break;
      case TableModelEvent.DELETE:
        firstRow = e.getFirstRow();
        n = e.getLastRow() - firstRow + 1;
        int deleteCount = 0;
        // matchAr still holds the flags of the deleted rows, so counting them tells how many shown
        // rows go away.
        for(int i = 0; i < n ; i++)
          if( matchAr[ firstRow + i ] )
            deleteCount++;
        // rowIndexes is sorted, so the deleted shown rows form one run that starts at the
        // insertion point of firstRow.
        int deleteIndex = Arrays.binarySearch(rowIndexes,firstRow);
        if(deleteIndex < 0)
          deleteIndex = -deleteIndex - 1;
        if( deleteCount > 0 ) {
          rowIndexes = Tools.Array.delete(rowIndexes,deleteIndex,deleteCount);
          filteredCount -= deleteCount;
        }
        // Later shown rows move up by n model rows. Example: rowIndexes 1,3,5 with rows 2..3
        // deleted and row 3 shown gives 1,5 and then 1,3.
        for(int i = deleteIndex; i < filteredCount ; i++)
          rowIndexes[i] = rowIndexes[i] - n;
        matchAr = Tools.Array.delete(matchAr, firstRow, n);
        if(deleteCount > 0)
          fireTableRowsDeleted(deleteIndex,deleteIndex+deleteCount-1);
        break;
    }
  }

  public int getRowCount() {
    return filteredCount;
  }

  synchronized public Object getValueAt(int aRow, int aColumn) {
    // Shown row numbers are mapped to model rows; a row at or past filteredCount has no entry and
    // throws.
    return model.getValueAt(rowIndexes[aRow], aColumn);
  }

  synchronized public void setValueAt(Object aValue, int aRow, int aColumn) {
    model.setValueAt(aValue, rowIndexes[aRow], aColumn);
  }

  public int getColumnCount() {
    return model == null ? 0 : model.getColumnCount();
  }

  public String getColumnName(int aColumn) {
    return model.getColumnName(aColumn);
  }

  public Class getColumnClass(int aColumn) {
    return model.getColumnClass(aColumn);
  }

  synchronized public boolean isCellEditable(int row, int column) {
    return model.isCellEditable(rowIndexes[row], column);
  }

  /**
   * The provider calls below pass on only after mapping the shown row to the model row, so the
   * wrapped model answers for the right record.
   */
  public TableCellEditor getTableCellEditor(JTable table, int rowIndex, int columnIndex) {
    if(model instanceof TableCellEditorProvider)
      return ((TableCellEditorProvider)model).getTableCellEditor(table, rowIndexes[rowIndex], columnIndex);
    return null;
  }

  public int getFontStyleFor(int row, int column) {
    if(model instanceof Tools.Table.FormatProviderTableModel)
      return ((Tools.Table.FormatProviderTableModel)model).getFontStyleFor(rowIndexes[row], column);
    return -1;
  }

  public Color getColorFor(int row, int column) {
    if(model instanceof Tools.Table.ColorProviderTableModel)
      return ((Tools.Table.ColorProviderTableModel)model).getColorFor(rowIndexes[row], column);
    return null;
  }
  
  public Color getBackColorFor(int row, int column) {
    if(model instanceof Tools.Table.BackColorProviderTableModel)
      return ((Tools.Table.BackColorProviderTableModel)model).getBackColorFor(rowIndexes[row], column);
    return null;
  }

  public String getTableCellToolTipText(JTable table, int rowIndex, int columnIndex) {
    if(model instanceof TableTooltipProvider)
      return ((TableTooltipProvider)model).getTableCellToolTipText(table, rowIndexes[rowIndex], columnIndex);
    return null;
  }

  /******************************************************************************/
  /******************************************************************************/
  @FunctionalInterface
    public static interface Criteria {
      /**
       * Tests a model row, given by number, against the model it lives in. Filter passes either
       * its wrapped model or a table's model.
       */
      boolean match(int row, TableModel model);
    }

  /**
   * Matches one column's text against a pattern in one of the MODE_ constants. Both sides are
   * compared in upper case, so matching ignores case.
   */
  public static class StringCriteria implements Criteria {
    final public int column,mode;
    final public String criteria;
    private Pattern pattern;

    public StringCriteria(int column, int mode, String criteria) {
      super();
      this.column = column;
      this.mode = mode;
      // The text is upper-cased once here because match compares it with upper-cased cell text.
      this.criteria = criteria.toUpperCase();
      if(mode == MODE_REGEX)
        try{
          // The regex is compiled from the text as given, with the case-insensitive flag. A bad
          // pattern leaves pattern null, and then no row matches.
          pattern = Pattern.compile(criteria, Pattern.CASE_INSENSITIVE);
        } catch(PatternSyntaxException e) {
          pattern = null;
        }
    }

    protected String getValue(int row, TableModel model) {
      Object value = model.getValueAt(row, column);
      if(value == null)
        return null;
      return value.toString().toUpperCase();
    }
    
    /**
     * This is the method called for filtering a line
     */
    public boolean match(int row, TableModel model) {
      // An empty criteria accepts every row, and a null cell value rejects the row.
      if(criteria == null || criteria.length() == 0)
        return true;
      String s = getValue(row, model);
      if(s == null)
        return false;
      s = s.toUpperCase();
      switch(mode){
        case MODE_SUBSTRING:
          // Substring, starts-with and regex modes strip HTML tags from the cell text first.
          // Starts-with-HTML compares the raw text with its tags.
          return Utility.HTML.removeAllHTMLTagIfHTMLString(s).indexOf(criteria) >= 0;
        case MODE_STARTSWIDTH:
          return Utility.HTML.removeAllHTMLTagIfHTMLString(s).startsWith(criteria);
        case MODE_STARTWITHHTMLALSO:
          return s.startsWith(criteria);
        case MODE_REGEX:
          if(pattern == null)
            return false;
          Matcher m = pattern.matcher(Utility.HTML.removeAllHTMLTagIfHTMLString(s));
          return m.find();
      }
      return false;
    }

    /**
     * A criteria that is not tied to one column: the column is -1 and each row's cells are joined
     * into one string for the test.
     */
    public static class ForAllRow extends StringCriteria {
    private DateFormat dateFormat;
      public ForAllRow(String criteria){
        this(MODE_SUBSTRING, criteria);
        
      }

      public ForAllRow(int mode, String criteria){
        super(-1,mode,criteria);
        // Turns a two-digit year into four digits when the year field follows a non-letter, for
        // example a short pattern "dd/MM/yy" becomes "dd/MM/yyyy", so typed full years can match
        // dates.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        ((SimpleDateFormat)dateFormat).applyPattern(((SimpleDateFormat)dateFormat).toPattern().replaceAll("(?i)([^a-z])yy", "$1yyyy"));
      }

      public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
      }

      public DateFormat getDateFormat() {
        return dateFormat;
      }
      
      protected String toString(Object v, int col) {
        if(v == null)
          return null;
				if(v instanceof Date)
          return dateFormat.format((Date)v);
        return Tools.toString(v);
      }
      
      /**
       * Non-null cells are joined with '|': cells "ABC", null and 12 give "ABC|12". The pipe keeps
       * text from two cells from joining into one word.
       */
      protected String getValue(int row, TableModel model) {
        StringBuilder s = new StringBuilder();
        String value;
        int nC = model.getColumnCount();
        for(int i = 0; i < nC; i++) {
          value = toString(model.getValueAt(row, i), i);
          if(value != null){
            if(s.length() > 0)
              s.append('|');
            s.append(value);
          }
        }
        return s.toString();
      }

    }
  }
}

/******************************************************************************/
/******************************************************************************/
public static class Sorter extends TableMap {

  /**
   * Copied into each new Sorter at construction; changing it later does not affect existing
   * instances.
   */
  private static boolean compareStringsWithNumbersDefault = true;
  static public void setCompareStringsWithNumbersDefault(
    boolean compareStringsWithNumbersDefault) {
    Sorter.compareStringsWithNumbersDefault = compareStringsWithNumbersDefault;
  }

  static public boolean isCompareStringsWithNumbersDefault() {
    return compareStringsWithNumbersDefault;
  }

  /**
   * Shared by all Sorters. It maps a key built from the innermost model's class and its column
   * names to the last SortInfo saved for that key, so a new table of the same kind can reopen with
   * the same sort.
   */
  private final static TreeMap sortInfoMap = new TreeMap();

    protected int compares;
    /**
     * indexes[viewRow] is the model row shown at that position, and reverseIndex[modelRow] is its
     * position. Both are identity maps until a sort runs.
     */
    protected int[] indexes;
    protected int[] reverseIndex;
    /**
     * Parallel lists: entry i is the i-th sort key column and whether it sorts ascending. The
     * first entry decides first.
     */
    final protected Vector<Integer> sortingColumns = new Vector<Integer>();
    final protected Vector<Boolean> ascendingAr = new Vector<Boolean>();
    protected JTable theTable;
    protected MouseAdapter listMouseListener;
    private boolean compareStringsWithNumbers;
    private String getHeaderAsString;

    /**
     * With no model yet, an empty index map keeps the row lookups from failing before setModel.
     */
    public Sorter(){
      theTable = null;
      compareStringsWithNumbers = compareStringsWithNumbersDefault;
      getHeaderAsString = "";
      indexes = new int[0];
    }
    
    public Sorter(TableModel model) {
      theTable = null;
      compareStringsWithNumbers = compareStringsWithNumbersDefault;
      getHeaderAsString = "";
      setModel(model);
    }

  synchronized public final void setModel(TableModel model) {
      waitIfNotifyingInEDT();
      // Identity maps sized for the new model are in place before the structure event is fired.
      reallocateIndexes(model.getRowCount());
      super.setModel(model);
      // The second pass sizes the map from the model now stored in the field, and then a saved
      // sort for this model kind may be applied.
      reallocateIndexes();
      restoreSavedSort();
    }

    public void setCompareStringsWithNumbers(boolean compareStringsWithNumbers) {
      this.compareStringsWithNumbers = compareStringsWithNumbers;
    }

    public boolean isCompareStringsWithNumbers() {
      return compareStringsWithNumbers;
    }

    /**
     * Attenzione: se il numero di righe è troppo grande le performance possono crollare,
     * quindi l'ordinamento salvato viene ripristinato solo sotto le 1000 righe.
     *
     * @return true se è stato ripristinato un ordinamento salvato
     */
    public boolean restoreSavedSort(){
      // Only a saved sort for the same model class and column names is applied; larger tables keep
      // the model order.
      SortInfo sortInfo = (SortInfo)sortInfoMap.get(getSortInfoMapKey());
      if(sortInfo != null && model.getRowCount() < 1000 ){
        sortBy(sortInfo);
        return true;
      }
      return false;
    }

    private final static Class classNumber = Number.class;
    private final static Class classDate = Date.class;
    private final static Class classGMTDate = GMTDate.class;
    private final static Class classString = String.class;
    private final static Class classIsString = Tools.Table.TableColumnClassString.class;
    private final static Class   classBoolean = Boolean.class;
    private final static Class classCompareable = Comparable.class;
    /**
     * The column class picks the comparison, tested in this order: Number by double, Date and
     * GMTDate by time, String by compareString, Boolean with false before true, then Comparable.
     * The cell text is the last resort.
     */
    protected int compareRowsByColumn(int row1, int row2, int column) {
      Class type = model.getColumnClass(column);
      // check for nulls
      TableModel data = model;
      Object o2, o1 = data.getValueAt(row1, column);
      o2 = data.getValueAt(row2, column);
      // Nulls come before any value and two nulls are equal, so the typed branches below never see
      // null.
      if(o1 == null && o2 == null)
        return 0;
      else if(o1 == null) // Define null less than everything.
        return -1;
      else if(o2 == null)
        return 1;
      // Numbers compare as doubles, so an Integer 2 and a Long 10 in the same column still order 2
      // before 10.
      if(classNumber.isAssignableFrom(type)) { //numbers
        Number n1 = (Number)data.getValueAt(row1, column);
        double d1 = n1.doubleValue();
        Number n2 = (Number)data.getValueAt(row2, column);
        double d2 = n2.doubleValue();
        if(d1 < d2)
          return -1;
        else if(d1 > d2)
          return 1;
        else
          return 0;
      } else
      if(classDate.isAssignableFrom(type)) { //dates (best before strings)
        Date d1 = (Date)data.getValueAt(row1, column);
        long n1 = d1.getTime();
        Date d2 = (Date)data.getValueAt(row2, column);
        long n2 = d2.getTime();
        if(n1 < n2)
          return -1;
        else if(n1 > n2)
          return 1;
        else
          return 0;
      } else
      if(classGMTDate.isAssignableFrom(type)) { //dates (best before strings)
        Date d1 = ((GMTDate)data.getValueAt(row1, column)).getDate();
        long n1 = d1.getTime();
        Date d2 = ((GMTDate)data.getValueAt(row2, column)).getDate();
        long n2 = d2.getTime();
        if(n1 < n2)
          return -1;
        else if(n1 > n2)
          return 1;
        else
          return 0;
      } else
      if(classString.isAssignableFrom(type) 
        || classIsString.isAssignableFrom(type)) 
        return compareString(column, o1.toString(), o2.toString());
      else
      if(classBoolean.isAssignableFrom(type)) {
        boolean b1 = (Boolean)data.getValueAt(row1, column);
        boolean b2 = (Boolean)data.getValueAt(row2, column);
        if(b1 == b2)
          return 0;
        else if(b1) // Defines false < true
          return 1;
        else
          return -1;
      } else 
      if(classCompareable.isAssignableFrom(type)){
        // Any failure of compareTo, such as mixed types, is swallowed and the code below falls
        // back to comparing the text.
        try {
          Comparable c1 = (Comparable)data.getValueAt(row1, column);
          Comparable c2 = (Comparable)data.getValueAt(row2, column);
          return c1.compareTo(c2);
        } catch(Throwable e) {}
      }
      Object v1 = data.getValueAt(row1, column);
      String s1 = v1.toString();
      Object v2 = data.getValueAt(row2, column);
      String s2 = v2.toString();
      int result = s1.compareTo(s2);
      return result;
    }
    
    /**
     * HTML tags are stripped so the visible text decides the order. When compareStringsWithNumbers
     * is set, the comparison goes to the utility that compares strings with numbers.
     */
    protected int compareString(int column, String s1, String s2) {
      s1 = Utility.HTML.removeAllHTMLTagIfHTMLString(s1);
      s2 = Utility.HTML.removeAllHTMLTagIfHTMLString(s2);
      return compareStringsWithNumbers ?
        Tools.compareStringsWithNumbers(s1, s2) : s1.compareTo(s2);
    }

    /**
     * The keys are tried in order and the first non-zero result wins, negated for a descending
     * key. With keys 3 ascending and 1 descending, rows equal in column 3 that give 1 on column 1
     * return -1.
     */
    private int compare(int row1, int row2) {
      compares++;
      for(int level = 0; level < sortingColumns.size(); level++) {
        int column = ((Integer)sortingColumns.elementAt(level)).intValue();
        int result = compareRowsByColumn(row1, row2, column);
        if(result != 0)
          return ((Boolean)ascendingAr.get(level)).booleanValue() ? result : -result;
      }
      return 0;
    }

    private void reallocateIndexes() {
      reallocateIndexes(model.getRowCount());
    }

    /**
     * Both maps are reset to the identity, which drops any current sort order until sort runs
     * again.
     */
    private void reallocateIndexes(int rowCount) {
      // Set up a new array of indexes with the right number of elements
      // for the new data model.
      indexes = new int[rowCount];
      reverseIndex = new int[rowCount];

      // Initialise with the identity mapping.
      for(int row = 0; row < rowCount; row++) {
        indexes[row] = row;
        reverseIndex[row] = row;
      }
    }
    
    /**
     * reverseIndex is rebuilt after each single-row change because insert and delete shift the
     * positions of every later row.
     */
    private void rebuildReverseIndexes() {
      reverseIndex = new int[indexes.length];
      for(int i = 0; i < indexes.length; i++)
        reverseIndex[indexes[i]] = i;
    }

    /**
     * A binary search over the first n entries of indexes, ordered by compare on the model rows.
     * It returns the position, or -(insertionPoint+1) when no equal row is found, like
     * Arrays.binarySearch.
     */
    private int binarySearch(int[] indexes, int n, int rowToSearch) {
      int low = 0;
      int high = n - 1;

      while(low <= high) {
        int mid =(low + high) >> 1;
        int res = compare(indexes[mid], rowToSearch);
        if(res < 0)
          low = mid + 1;
        else if(res > 0)
          high = mid - 1;
        else
          return mid; // key found
      }
      return -(low + 1);  // key not found.
    }

    /** Called when the model is changed */
    synchronized public void tableChanged(TableModelEvent e) {
      waitIfNotifyingInEDT();
      int first = e.getFirstRow();
      int last = e.getLastRow();
      int changedCount = last - first+1;
      int type = e.getType();
      int n = indexes.length;
      // Without sort keys the view is the identity, so the event is passed on unchanged.
      if(sortingColumns.size() == 0) {
        reallocateIndexes();
        fireTableChanged(e);
        return;
      } else if(changedCount == 1 && first != TableModelEvent.HEADER_ROW){
        int index = first;
        switch(type) {
          case TableModelEvent.INSERT:
            // The model has already inserted the row, so stored model rows at or after it move
            // down by one before the new row's sorted place is searched.
            for(int i = 0 ; i < n; i++)
              if(indexes[i] >= index)
                indexes[i] = indexes[i] + 1;
            // The search compares the new model row with the shifted rows, and a not-found result
            // is turned into its insertion point.
            index = binarySearch(indexes,n,index);
            if(index < 0)
              index = - index - 1;
            indexes = Tools.Array.insert(indexes, index, new int[]{first}, 1);
            rebuildReverseIndexes();
            fireTableRowsInserted(index, index);
            return;
          case TableModelEvent.DELETE:
            // reverseIndex still holds the layout from before the delete, so it gives the view
            // position to remove. Later model rows then move up by one: indexes 2,0,1 minus model
            // row 0 gives 2,1 and then 1,0.
            int tableIndex = reverseIndex[index];
            indexes = Tools.Array.delete(indexes, tableIndex, 1);
            n--;
            for(int i = 0; i < n; i++)
              if(indexes[i]>= index)
                indexes[i] = indexes[i] - 1;
            rebuildReverseIndexes();
            fireTableRowsDeleted(tableIndex, tableIndex);
            return;
          case TableModelEvent.UPDATE:
            // An updated row may need a new place, so it is removed and fired as deleted, then
            // searched again among the rest and inserted and fired at its new position.
            tableIndex = reverseIndex[index];
            indexes = Tools.Array.delete(indexes, tableIndex, 1);
            n--;
            fireTableRowsDeleted(tableIndex,tableIndex);
            index = binarySearch(indexes,n,index);
            if(index < 0)
              index = -index - 1;
            indexes = Tools.Array.insert(indexes, index, new int[]{first}, 1);
            rebuildReverseIndexes();
            fireTableRowsInserted(index,index);
            return;
        }
      }
      // Multi-row and header events rebuild from the identity and resort everything. A header
      // event is passed on first so views can take the structure change before the new order.
      reallocateIndexes();
      if(first == TableModelEvent.HEADER_ROW)
        fireTableChanged(e);
      sort(this);
    }

    /**
     * Only logs a warning with a stack trace when the map and the model disagree in size; it does
     * not repair the map.
     */
    private void checkModel() {
      if(indexes.length != model.getRowCount())
        AFLogger.genericLogMethod(Level.WARNING, "Sorter not informed of a change in model.", new Throwable());
    }
    
    private synchronized void sort(Object sender) {
      waitIfNotifyingInEDT();
      checkModel();
      JTable table = theTable;
      // The thread priority is lowered by 3, not below the minimum, for the time of the sort, and
      // the finally block puts it back even if the sort throws.
      int threadPriority = Thread.currentThread().getPriority();
      Thread.currentThread().setPriority(Math.max(threadPriority - 3, Thread.MIN_PRIORITY));
      Tools.ThreadContentionMonitor.longOperationBegin("TableMap.Sorter.sort()");
      try{
        if(sortingColumns.size() > 0) {
          compares = 0;
          // Over 5000 rows a progress monitor is opened, and sortEnded closes it.
          startingSort(indexes.length);
          quickSort(indexes, 0, indexes.length - 1);
        }
        // reverseIndex is rebuilt from the sorted indexes even when no key is set, so the two maps
        // always agree after sort.
        for(int i = 0; i < indexes.length; i++)
          reverseIndex[indexes[i]] = i;
        synchronized(this) {
          if(table != null) {
            table.getTableHeader().setFont(com.valmedex.util.AFDialog.DEFAULT_TABLE_HEADER_FONT);
            for(int i = 0; i < table.getColumnCount(); i++) {
              TableColumnModel columnModel = table.getColumnModel();
              // For a TableColumnModelExt the column comes from the list that includes hidden
              // columns, indexed by model column. This header text then carries the sort markers
              // from getColumnName.
              TableColumn tableColumn = (columnModel instanceof TableColumnModelExt) ?
                (TableColumn) ((TableColumnModelExt)columnModel).getColumns(true).get(table.convertColumnIndexToModel(i)) :
                columnModel.getColumn(i);
              tableColumn.
                setHeaderValue(getColumnName(table.convertColumnIndexToModel(i)));
            }
            table.getTableHeader().repaint();
          }
        }              
      } finally{
        sortEnded();
        Thread.currentThread().setPriority(threadPriority);
        Tools.ThreadContentionMonitor.longOperationEnd("TableMap.Sorter.sort()");
      }
      // The data event is fired after the priority and progress are restored and outside the
      // header update.
      fireTableDataChanged();
    }

    private int sortNIndexes = 0;
    private AFProgressMonitor progressMonitor = null;
  
    /**
     * sortNIndexes keeps the row count that the progress monitor's range was set from.
     */
    protected void startingSort(int nIndexes) {
      sortNIndexes = nIndexes;
      if(nIndexes > 5000)
        progressMonitor =
          new AFProgressMonitor(theTable,"Ordinamento in corso",null,0,nIndexes);
    }
    
    protected void sortEnded() {
      if(progressMonitor != null){
        progressMonitor.close();
        progressMonitor = null;
      }
    }
    
    /**
     * Progress is shown as the low end of the range being sorted, and the monitor is repainted
     * when the sort runs on the event thread.
     */
    protected void quickSort(int[] a, int lo0, int hi0) {
      if(progressMonitor != null) {
        if(SwingUtilities.isEventDispatchThread())
          progressMonitor.paintAlways();
        progressMonitor.setProgress(lo0);
      }
      int lo = lo0;
      int hi = hi0;
      if(lo >= hi)
        return;
  
      // The middle element of the range is used as pivot
      if(hi-lo == 1){
        // A two-element range only needs one compare and at most one swap.
        if(compare(a[lo], a[hi]) > 0)
          swap(a, lo, hi);
      } else {
        // The pivot is tracked by position, so when a swap moves it, the index follows it to its
        // new slot.
        int pivot = (lo + hi) / 2;
        while(lo <= hi) {
            // Search forward from a[lo] until an element is found that
            // is greater than or equal the pivot, or the end of the range
            while(lo < hi0 && compare(a[lo], a[pivot]) < 0)
                lo++;

            // Search backward from a[hi] until element is found that
            // is less than or equal to the pivot, or the start of the range
            while(hi > lo0 && compare(a[hi], a[pivot]) > 0)
              hi--;

            // Swap elements if lo and hi have not crossed
            if(lo <= hi) {
              // If a swap occurs involving the pivot, then the pivot
              // becomes at that point a part of the sorted partition
              if(pivot == lo)
                  pivot = hi;
              else if(pivot == hi)
                  pivot = lo;
              // Swap elements pointed to by lo and hi
              swap(a,lo,hi);
              // Move lo ot the next position and decrease hi
              lo++; hi--;
            }
        }

        // Ricursevely sort the lower partition
        if(lo0 < hi)
            quickSort(a, lo0, hi);

        // Ricursevely sort the upper partition
        if(lo < hi0)
            quickSort(a, lo, hi0);
      }
    }

    private static void swap(int a[], int i, int j) {
        int T;
        T = a[i]; a[i] = a[j]; a[j] = T;
    }

    public boolean isCellEditable(int row, int column) {
      checkModel();
      return model.isCellEditable(indexes[row], column);
    }

    synchronized public Object getValueAt(int aRow, int aColumn) {
      checkModel();
      return model.getValueAt(indexes[aRow], aColumn);
    }
    
    /**
     * Converts a view row to its model row; getTableRow does the opposite. Both read the maps of
     * the last sort or event.
     */
    synchronized public int getModelRow(int aRow){
      return indexes[aRow];
    }

    synchronized public int getTableRow(int modelRow){
      return reverseIndex[modelRow];
    }

    synchronized public void setValueAt(Object aValue, int aRow, int aColumn) {
      checkModel();
      model.setValueAt(aValue, indexes[aRow], aColumn);
    }

    public void sortByColumn(int column) {
      sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean ascending) {
      sortByColumn(column, ascending, false);
    }

    public TableCellEditor getTableCellEditor(JTable table, int rowIndex, int columnIndex) {
      if(model instanceof TableCellEditorProvider)
        return ((TableCellEditorProvider)model).getTableCellEditor(table, indexes[rowIndex], columnIndex);
      return null;
    }

    synchronized public int getFontStyleFor(int row, int column) {
      if(model instanceof Tools.Table.FormatProviderTableModel)
        return ((Tools.Table.FormatProviderTableModel)model).getFontStyleFor(indexes[row], column);
      return -1;
    }

    public Color getColorFor(int row, int column) {
      if(model instanceof Tools.Table.ColorProviderTableModel)
        return ((Tools.Table.ColorProviderTableModel)model).getColorFor(indexes[row], column);
      return null;
    }
    
    public Color getBackColorFor(int row, int column) {
      if(model instanceof Tools.Table.BackColorProviderTableModel)
        return ((Tools.Table.BackColorProviderTableModel)model).getBackColorFor(indexes[row], column);
      return null;
    }

    public String getTableCellToolTipText(JTable table, int rowIndex, int columnIndex) {
      if(model instanceof TableTooltipProvider)
        return ((TableTooltipProvider)model).getTableCellToolTipText(table, indexes[rowIndex], columnIndex);
      return null;
    }

    /**
     * Returning to model order is also saved, so other tables of the same kind then open unsorted.
     */
    synchronized public void clearSort() {
      sortingColumns.clear();
      ascendingAr.clear();
      reallocateIndexes();
      sort(this);
      saveSortInfo();
    }

    synchronized public void sortByColumn(int column, boolean ascending, boolean add) {
      sortByColumn0(column, ascending, add);
      sort(this);
      saveSortInfo();
    }

    /**
     * The first column replaces the keys and the rest are added. A null ascending array sorts all
     * keys ascending.
     */
    synchronized public void sortByColumns(int[] columns, boolean[] ascending) {
      int n = columns.length;
      for(int i = 0; i < n; i++)
        sortByColumn0(columns[i], ascending != null ? ascending[i] : true, i > 0);
      sort(this);
      saveSortInfo();
    }
    
    /**
     * Restores keys without saving them again, because they already came from sortInfoMap.
     */
    private void sortBy(SortInfo sortInfo){
      if(sortInfo == null)
        return;
      int n = sortInfo.getSize();
      for(int i = 0; i < n; i++)
        sortByColumn0(sortInfo.getColumn(i), sortInfo.getAscending(i), i > 0);
      sort(this);
    }

    /**
     * Without add, the keys are replaced. With add, a column already among the keys is left as it
     * is, with its first direction, so a repeated click with Ctrl does not flip it.
     */
    private void sortByColumn0(int column, boolean ascending, boolean add) {
      if(!add) {
        sortingColumns.removeAllElements();
        ascendingAr.removeAllElements();
      } else {
        for(int i = 0; i < sortingColumns.size(); i++) {
          if(sortingColumns.get(i) == column)
            return;
        }
      }
      sortingColumns.addElement(column);
      ascendingAr.addElement(ascending);
    }

    private String getHeaderAsString(){
      StringBuffer s = new StringBuffer();
      int n = getColumnCount();
      for(int i = 0; i < n; i++) {
        if(i > 0)
          s.append("|");
        s.append(super.getColumnName(i));
      }
      return s.toString();
    }

    /**
     * The base column names are used, without sort markers, so the key stays the same whatever the
     * current sort.
     */
    private String getSortInfoMapKey(){
      return getModelNotTableMap().getClass().getName() + ":" + getHeaderAsString();
    }

    /**
     * SortInfo copies the key lists, so later changes to this Sorter do not alter the saved entry.
     */
    private void saveSortInfo(){
      sortInfoMap.put(getSortInfoMapKey(), getSortInfo());
    }

    /**
     * Takes over the header's click sorting for the table. A JXTable has its own sorting switched
     * off so the two do not both react.
     */
    synchronized public void addMouseListenerToHeaderInTable(JTable table) {
      final Sorter sorter = this;
        if(table instanceof JXTable)
          ((JXTable)table).setSortable(false);
      final JTable tableView = table;
      theTable = table;
      tableView.setColumnSelectionAllowed(false);
      listMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          synchronized(Sorter.this){
            TableColumnModel columnModel = tableView.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = tableView.
              convertColumnIndexToModel(viewColumn);
            // A single click on a real column sorts by it: Alt clears the sort, Shift sorts
            // descending, and Ctrl adds the column as a further key instead of replacing the keys.
            if(e.getClickCount() == 1 && column != -1) {
                int shiftPressed = e.getModifiers()&InputEvent.SHIFT_MASK;
                int ctrlPressed = e.getModifiers()&InputEvent.CTRL_MASK;
                int altPressed = e.getModifiers()&InputEvent.ALT_MASK;
                if(altPressed != 0){
                  synchronized(Sorter.this){
                    clearSort();
                  }
                  return;
                }
                boolean ascending =(shiftPressed == 0);
                final boolean add =(ctrlPressed != 0);
                sorter.sortByColumn(column, ascending, add);
            }
          }
        }
      };
      JTableHeader th = tableView.getTableHeader();
      //clear previous listeners
      MouseListener[] mlAr = th.getMouseListeners();
      // Header listeners of the same anonymous class, that is ones set by this method on any
      // Sorter, are removed so only this Sorter answers clicks.
      for(int i = 0; i < mlAr.length; i++){
        if(mlAr[i].getClass() == listMouseListener.getClass())
          th.removeMouseListener(mlAr[i]);
      }
      //now add my listener
      th.addMouseListener(listMouseListener);
      th.setToolTipText(resourceString("SorterHeaderTooltip"));
    }
    
    /**
     * Detaches from the header and forgets the table, so later sorts no longer update header
     * texts.
     */
    synchronized public void releaseMouseListenerAndTable() {
      if(theTable != null)
        theTable.getTableHeader().removeMouseListener(listMouseListener);
      theTable = null;
      listMouseListener = null;
    }

    /**
     * A key column's name gets its direction marker as a prefix. With more than one key, the
     * marker is also preceded by the key's rank: the second key of two, descending, shows "2", the
     * descending marker and then the name.
     */
    synchronized public String getColumnName(int aColumn) {
      for(int i = 0; i < sortingColumns.size(); i++) {
        if(sortingColumns.get(i) == aColumn) {
          String name = "";
          if(sortingColumns.size() > 1)
            name = name + (i+1);
          name = name +(ascendingAr.get(i).booleanValue() ? "\u25B2" : "\u25BC");
          return name + super.getColumnName(aColumn);
        }
      }
      return super.getColumnName(aColumn);
    }
    
    private SortInfo getSortInfo(){
      return new SortInfo(sortingColumns, ascendingAr);
    }

    /**
     * An unchangeable snapshot of the sort keys and their directions, stored in sortInfoMap and
     * replayed by sortBy.
     */
    public static class SortInfo {
      final private int[] sortingColumns;
      final private boolean[] ascendingAr;
      SortInfo(Vector<Integer> sortColV, Vector<Boolean> ascendingV){
        int n = sortColV.size();
        sortingColumns = new int[n];
        ascendingAr = new boolean[n];
        for(int i = 0; i < n; i++){
          sortingColumns[i] = sortColV.get(i);
          ascendingAr[i] = ascendingV.get(i);
        }
      }

      int getColumn(int i){
        return sortingColumns[i];
      }
      
      boolean getAscending(int i){
        return ascendingAr[i];
      }
      
      int getSize(){
        return sortingColumns.length;
      }
    }
}

}
