/*
 * Swing table model whose rows are mail recipients. Columns 0 and 1 show name and address; each
 * further column is a Boolean for one send group, taken from the group names given at
 * construction. Ticking or clearing a cell adds the group to, or removes it from, that recipient's
 * group set. Through GStreamable the list is written as repeated "recipient" objects and rebuilt
 * from them; each recipient checks its address before writing.
 */
package com.valmedex.util.tablemodels;

import com.valmedex.email.EmailToSend;
import com.valmedex.pub.SortedVector;
import com.valmedex.pub.Tools;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.valmedex.util.Locales;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of mail recipients and the send groups they belong to
 */
public class MailSendGroups extends AbstractTableModel implements GStreamable
{
  /**
   * Group i sits at column i + 2; with groups ["A", "B"] there are 4 columns and column 3 is "B".
   */
  static private final int FIRST_GROUP_COLUMN = 2;
  
  static public class Recipient implements GStreamable 
  {
    /**
     * A synchronized set, so single add, remove and contains calls are atomic; groupNames()
     * returns a copy for iteration.
     */
    private final Set<String> groupNameSet;
    private String name;
    private String mailAddr;
    
    public Recipient() {
      this.groupNameSet = Collections.synchronizedSet(new HashSet<String>());
    }
  
    public Recipient(String name, String mailAddr) {
      this();
      this.name = name;
      this.mailAddr = mailAddr;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMailAddr() { return mailAddr; }
    public void setMailAddr(String mailAddr) {  this.mailAddr = mailAddr; }

    public boolean isInGroup(String groupName) { return groupNameSet.contains(groupName); }
    public boolean putInGroup(String groupName) { return groupNameSet.add(groupName); }
    public boolean removeFromGroup(String groupName) { return groupNameSet.remove(groupName); }

    public Iterable<String> groupNames() { return new Vector<String>(this.groupNameSet); }

    //#### GStreamable

    public void readFrom(ObjReader r) throws GStreamException {
      r.defaultReadFrom(this);
    }
    public boolean readField(ObjReader r, String key) throws GStreamException {
      if(key.equals("name")) {
        this.name = r.getStringV();
        return true;
      } else if(key.equals("mailAddr")) {
        this.mailAddr = r.getStringV();
        return true;
      } else if(key.equals("sendMailGroup")) {
        this.groupNameSet.add(r.getStringV());
        return true;
      } else {
        return false;
      }
    }
    public boolean readField(String key, Object obj) throws GStreamException {
      return false;
    }
    public void writeTo(ObjWriter w) throws GStreamException {
      w.write("name", this.name);
      // The name is already written when a missing address throws, so the stream is left
      // part-written.
      if(Tools.isEmpty(this.mailAddr)) throw new GStreamException(String.format(Locales.string("Missing email address for %s##it=Manca l'indirizzo email per %s"), name));
      // Trimming also replaces the stored address, a side effect of writing.
      this.mailAddr = this.mailAddr.trim();
      if(!EmailToSend.isEmailValid(this.mailAddr)) throw new GStreamException(String.format(Locales.string("Invalid email address '%s' for %s##it=Indirizzo email non valido '%s' per %s"), this.mailAddr, name));
      w.write("mailAddr", this.mailAddr);
      for(String sendMailGroup: this.groupNameSet) w.write("sendMailGroup", sendMailGroup);
    }
    public void setContainer(Object c) {
    }
    public void discarded() {
    }
  }
  
  private final Vector<String/*GroupName*/> sendGroupNames;
  private final Vector<Recipient> recipientV;
  private boolean editable;
  
  public MailSendGroups(Collection<String/*GroupName*/> sendGroupNames, boolean editable)
  {
    this.recipientV = new Vector<Recipient>();
    // Column order follows this SortedVector built with StringWithNumberComparator; addAll copies
    // the names, so later changes to the caller's collection do not affect the columns.
    this.sendGroupNames = new SortedVector<String>(new Tools.StringWithNumberComparator());
    this.sendGroupNames.addAll(sendGroupNames);
    this.editable = editable;
  }
  
  public void setEditable(boolean editable) { this.editable = editable; }
  
  public void addRecipient(String name, String mailAddr) {
    Recipient recipient = new Recipient(name, mailAddr);
    // The new row goes at the end, so with 3 recipients it becomes row 3 and the event reports 3
    // to 3.
    final int row = this.recipientV.size();
    this.recipientV.add(recipient);
    fireTableRowsInserted(row, row);
  }
  
  public void removeRecipient(int index) {
    // An index out of range throws here, before any event is fired.
    this.recipientV.remove(index);
    fireTableRowsDeleted(index, index);
  }
  
  public Vector<Recipient> getRecipientInGroup(String groupName) {
    Vector<Recipient> v = new Vector<Recipient>();
    // Locks the Vector's own monitor, the one its synchronized mutators use, so the scan is not
    // interleaved with them.
    synchronized(this.recipientV) {
      for(Recipient recipient: this.recipientV) if(recipient.isInGroup(groupName)) v.add(recipient);
    }
    return v;
  }
  
  /**
   * A copy of the list; the Recipient objects themselves are shared with the model.
   */
  public Vector<Recipient> getAllRecipients() { return new Vector<Recipient>(this.recipientV); }
  
  /**
   * Reporting Boolean makes a JTable use its default checkbox renderer and editor for group
   * columns.
   */
  public Class getColumnClass(int columnIndex) { return columnIndex < FIRST_GROUP_COLUMN ? String.class : java.lang.Boolean.class; }
  public String getColumnName(int columnIndex) {
    if(columnIndex == 0) return Locales.string("Recipient name##it=Nome destinatario");
    else if(columnIndex == 1) return Locales.string("EMail address##it=Indirizzo email");
    else return sendGroupNames.get(columnIndex - FIRST_GROUP_COLUMN);
  }
  public int getRowCount() { return this.recipientV.size(); }
  public int getColumnCount() { return FIRST_GROUP_COLUMN + this.sendGroupNames.size(); }
  public Object getValueAt(int rowIndex, int columnIndex) {
    final Recipient recipient = this.recipientV.get(rowIndex);
    if(columnIndex == 0) return recipient.getName();
    else if(columnIndex == 1) return recipient.getMailAddr();
    else return recipient.isInGroup(this.sendGroupNames.get(columnIndex - FIRST_GROUP_COLUMN)); 
  }
  /**
   * Every cell is editable or none is, by the single flag.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) { return editable; }
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Also guards direct calls, not only edits that a JTable already blocks through
    // isCellEditable.
    if(!this.editable) return;
    final Recipient recipient = this.recipientV.get(rowIndex);
    if(columnIndex == 0) recipient.setName(aValue.toString());
    else if(columnIndex == 1) recipient.setMailAddr(aValue.toString());
    else {
      // aValue must be a non-null Boolean, otherwise the cast or unboxing throws.
      if((Boolean)aValue) recipient.putInGroup(this.sendGroupNames.get(columnIndex - FIRST_GROUP_COLUMN));
      else recipient.removeFromGroup(this.sendGroupNames.get(columnIndex - FIRST_GROUP_COLUMN));
    }
    // Fired even when the value did not change.
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  //#### GStreamable
  
  public void readFrom(ObjReader r) throws GStreamException {
    // Clearing first makes a read replace the list instead of appending to it.
    this.recipientV.clear();
    r.defaultReadFrom(this);
  }
  public boolean readField(ObjReader r, String key) throws GStreamException {
    // Each "recipient" entry is read into a new Recipient and appended; any other key returns
    // false.
    if(key.equals("recipient")) {
      final Recipient recipient = new Recipient();
      recipient.readFrom(r);
      this.recipientV.add(recipient);
      return true;
    } // else ignored
    return false;
  }
  public boolean readField(String key, Object obj) throws GStreamException {
    return false;
  }
  public void writeTo(ObjWriter w) throws GStreamException {
    // Uses the same "recipient" key that readField expects; an invalid address in any recipient
    // aborts the write with its exception.
    for(Recipient recipient: this.recipientV) w.writeSingleObject("recipient", recipient);
  }
  public void setContainer(Object c) {
  }
  public void discarded() {
  }
  
}
