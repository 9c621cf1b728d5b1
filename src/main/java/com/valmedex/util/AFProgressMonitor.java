/*
 * Tracks progress of a long task over a min..max range and shows a progress dialog only when
 * elapsed time and the progress so far suggest the work will take long enough. Each setProgress
 * call records the value. Once the bar exists, it pushes the value to the bar on the event thread,
 * throttled to about one update per hundredth of the range. Before that, it extrapolates the total
 * time from the start time and may call show. show builds the dialog on a separate thread, while
 * showModal builds it on the caller's thread. close hands close0 to the event thread, and close0
 * waits out a dialog that is still opening before disposing it, using the opening, closing and
 * closed flags shared between threads.
 */
package com.valmedex.util;

import com.valmedex.pub.Tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
* A dialog to shown to the user during preparation of data
* and which automatically pops up when preparation takes time.
*/
public class AFProgressMonitor { 
  /**
   * Top monitor of a group; set only when a group monitor is passed in, in which case the start
   * time and dialog are taken from it.
   */
  private AFProgressMonitor root;
  private JDialog dialog;
  private RepaintManager repaintManager;
  private JOptionPane pane;
  private JProgressBar myBar;
  private JLabel noteLabel;
  private Component parentComponent;
  private String note;
  private Object[] cancelOption = null;
  private Object message;
  private long T0;
  /**
   * Milliseconds after T0 before setProgress starts predicting the total time; millisToPopup is
   * the predicted total at or above which the dialog is shown.
   */
  private int millisToDecideToPopup = 500;
  private int millisToPopup = 2000;
  private int min;
  private int max;
  private int v;
  /**
   * Last value sent to the bar; together with reportDelta it limits how often the bar is updated.
   */
  private int lastDisp;
  private int reportDelta;
  private Icon icon;
  private boolean closing;
  private boolean closed;
  private boolean opening;
  private boolean paintAlways=false;
  /**
   * Time of the last forced repaint; paint skips requests that come within minForcedPaintDelay
   * milliseconds of it.
   */
  private long lastForcedPaint=0;
  private long minForcedPaintDelay=100;
  private boolean cancellable = false;

  
  /**
  * Creates a new progress monitor for the range <code>min</code> to <code>max</code>.
  * On construction makes no effect except for setup; the dialog pops up
  * later when reported progress shows that the work takes time.
  */
  public AFProgressMonitor(final Component parentComponent, final Object message, final String note, final int min, final int max) {
    this(parentComponent,message,note,min,max,null);
  }

  /**
  * Creates a new progress monitor with a dialog icon.
  */
  public AFProgressMonitor(final Component parentComponent, final Icon icon, final Object message, final String note, final int min, final int max) {
    this(parentComponent,message,note,min,max,null);
    this.icon = icon;
  }

  private AFProgressMonitor(final Component parentComponent, final Object message, final String note, final int min, final int max, final AFProgressMonitor group) {
    this.min = min;
    this.max = max;
    this.parentComponent = Utility.ownerWindow(parentComponent);
    cancelOption = new Object[1];
    cancelOption[0] = UIManager.getString("OptionPane.cancelButtonText");
    // One percent of the range, but at least 1; for example, 0..250 gives 2 and 0..50 gives 0,
    // which is raised to 1.
    if ( (reportDelta=(max-min)/100) < 1 ) reportDelta = 1;
    v = min;
    this.message = message;
    this.note = note;
    if (group!=null) {
      // Follows the group to its topmost monitor, so nested groups all share one start time and
      // one dialog.
      root = group.root!=null ? group.root : group;
      T0 = root.T0;
      dialog = root.dialog;
    } else {
      T0 = System.currentTimeMillis();
    }
  }
  
  public void setCancellable(boolean cancellable) {
    this.cancellable = cancellable;
  }
   
  private class ProgressOptionPane extends JOptionPane {
    ProgressOptionPane(final Object messageList, final Icon icon) {
      super(messageList,
              JOptionPane.INFORMATION_MESSAGE,
              JOptionPane.DEFAULT_OPTION,
              icon,
              cancelOption,
              null);
      // A non-cancellable monitor shows no buttons at all, so the user cannot produce the value
      // that isCanceled looks for.
      if ( !cancellable ) setOptions(new Object[0]);
    }

    /**
     * JOptionPane wraps long string messages at this many characters per line.
     */
    public int getMaxCharactersPerLineCount() {
      return 60;
    }
    /**
     * Builds a modal JDialog owned by the parent's window, using the Dialog constructor when that
     * window is a Dialog and the Frame constructor otherwise, and places it over the parent.
     */
    public JDialog createDialog(final Component parentComponent, final String title) {
      final Window parentWindow = Utility.ownerWindow(parentComponent);
      final JDialog dialog;
      if (parentWindow instanceof Dialog) {
        dialog = new JDialog((Dialog)parentWindow, title, true);
      } else {
        dialog = new JDialog((Frame)parentWindow, title, true);
      } 
      final Container contentPane = dialog.getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(this, BorderLayout.CENTER);
      dialog.pack();
      dialog.setLocationRelativeTo(parentComponent);
      return dialog;
    } 
  }

  public int getProgress() {
    return v;
  }

  /**
  * Increments the progress monitor's progress by one.
  */
  public synchronized void increment() {
    // Goes through setProgress, so the same throttling and popup decision apply.
    setProgress(v+1);
  }
  /**
  * Increments the progress monitor's progress by one and changes the note to
  * <code>note</code>.
  */
  public synchronized void incrementAndSetNote(final String note) {
    this.note=note;
    if ( noteLabel != null ) noteLabel.setText(note);
    increment();
  }
  /**
  * Updates the progress bar with a new value. If the difference between 
  * the current progress bar value and the new value is large enough 
  * (specified by the min/max range of the dialog divided by 100), 
  * the bar will be repainted. Otherwise, no change will be made until 
  * this method is called again with a nv parameter that is sufficiently 
  * larger than the current bar value.
  */
  public void setProgress(final int nv) {
    v = nv;
    // With reportDelta 2 and lastDisp 10, values 10 and 11 are only stored, and 12 updates the
    // display.
    if ( nv >= lastDisp + reportDelta ) {
      lastDisp = nv;
      final JProgressBar bar = myBar;
      if ( bar != null ) {
        Tools.invokeInEventDispatchThreadMT(
          new Runnable() {
            public void run() {
              bar.setValue(nv);
            }
          } 
        );
        // The bar update is queued on the event thread, so paintAlways also repaints synchronously
        // from the calling thread.
        if ( paintAlways ) paint();
      } else {
        final long T = System.currentTimeMillis();
        final long dT = (int)(T-T0);
        if ( dT >= millisToDecideToPopup ) {
          final int predictedCompletionTime;
          if ( nv > min ) {
            // Linear extrapolation: with dT 600, range 0..100 and nv 20, the result is 600*100/20
            // = 3000, which is at least 2000, so the dialog is shown.
            predictedCompletionTime = (int)(dT * (max - min) / (nv - min));
          } else {
            // No progress yet, so the prediction is taken as exactly millisToPopup, which always
            // shows the dialog once the decision time has passed.
            predictedCompletionTime = millisToPopup;
          }
          if ( predictedCompletionTime >= millisToPopup ) show();                      
        }    
      }
    }
  }
  
  // Shows the dialog modally on the calling thread.
  public void showModal() {
    JProgressBar bar = new JProgressBar();
    synchronized(this) {
      // myBar is claimed inside the lock, so a concurrent show or showModal sees it and builds no
      // second dialog; nothing is shown after close.
      if ( closed || myBar!=null ) return;
      myBar=bar;
      opening = true;
    }
    // A 0..0 range hides the bar, leaving only the message and the note.
    if ( min==0 && max==0 ) {
      myBar.setVisible(false);        
    } else {
      myBar.setMinimum ( min );
      myBar.setMaximum ( max );
      myBar.setValue ( v );
    }
    if ( note != null ) noteLabel = new JLabel(note);
    pane = new ProgressOptionPane(new Object[]{message,noteLabel,myBar},icon);
    dialog = pane.createDialog(parentComponent,UIManager.getString("ProgressMonitor.progressText"));
    dialog.setModalityType( AFDialog.getDefaultModalityType() );
    dialog.setResizable(false);
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // While the dialog is modal, this call blocks until close hides it, and only then is opening
    // cleared.
    dialog.show();
    opening = false;                
  }
  
  /**
   * On the event thread, r is queued to run later so that it executes inside the modal dialog's
   * event loop; on any other thread, the dialog is shown first and r runs on the caller.
   */
  public void showAndRun(final Runnable r) {
    if(SwingUtilities.isEventDispatchThread()){
      Utility.invokeReallyLaterInEventDispatchThread(r);
      showModal();
    } else {
      show();
      r.run();
    }
  }

  public void paintAlways() { paintAlways=true; paint(); }
  /**
   * Forces the dialog up if needed and repaints the pane immediately, at most once per
   * minForcedPaintDelay milliseconds.
   */
  public synchronized void paint() {
    final long LFP = lastForcedPaint;
    final long now = System.currentTimeMillis();
    if ( !closed && (LFP == 0 || now - LFP >= minForcedPaintDelay) ) {
      show();
      int tryCount=0;
      if ( (dialog==null || dialog.isShowing()) && tryCount++ < 10 ) {
        try { Thread.sleep( 50 ); } catch(InterruptedException e) {}
      }
      if ( dialog != null && dialog.isShowing() ) {
        dialog.getRootPane();
        pane.paintImmediately(0,0,pane.getWidth(),pane.getHeight());
        lastForcedPaint = now;
      }
    }
  }

  /**
  * Pops up the dialog immediately. Note that close() must always 
  * be called before discarding AFProgressDialog and upper-level frames.
  */
  public synchronized void show() {
    if ( closed || myBar != null ) return;
    final JProgressBar bar = new JProgressBar();
    final boolean hiddenBar = min==0 && max==0;
    // The dialog is shown from its own thread because a modal show blocks, while the caller must
    // go on with its work.
    final Thread showThread = new Thread("Progress dialog show") {
      public void run() {
        if ( hiddenBar ) {
          myBar.setVisible(false);        
        } else {
          myBar.setMinimum ( min );
          myBar.setMaximum ( max );
          myBar.setValue ( v );
        }
        if ( note != null ) noteLabel = new JLabel(note);
        pane = new ProgressOptionPane(new Object[]{message,noteLabel,myBar},icon);
        dialog = pane.createDialog(parentComponent,UIManager.getString("ProgressMonitor.progressText"));
        dialog.setModalityType( AFDialog.getDefaultModalityType() );
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.show();
        opening = false;                
      }
    };
    // myBar is assigned before the thread starts because the thread reads it.
    if ( myBar == null ) myBar=bar;
    opening = true;
    showThread.start();
    // Polls every 50 ms until the bar is on screen; this is skipped for a hidden bar, which would
    // never report showing, and an interrupt ends the wait.
    for(;!hiddenBar && !myBar.isShowing();) {
      try { Thread. sleep ( 50 ); } catch(InterruptedException e) {break;}
    }    
  }
  /**
  * Closes the dialog, freeing resources associated with the dialog.
  * Every object's construction, this method must be called.
  * Automatically waits for dialog to be shown.
  */
  public void close() {
    // The actual teardown runs on the event thread through close0.
    Tools.invokeInEventDispatchThreadMT(new Runnable() { public void run() { close0(); } });
  }
  private void close0() {
    final boolean nowOpening;
    synchronized(this) {
      // closing makes every call after the first a no-op.
      if ( closing ) return;
      closing = true;
      nowOpening = opening;
      // When no dialog is being opened, the monitor is marked closed at once, so a later show
      // returns without building one.
      if ( !nowOpening ) closed = true;
    }
    // While a dialog is opening, polls every 100 ms until it is visible or opening clears, so the
    // dispose below does not run before the dialog appears.
    for ( boolean foPending=nowOpening;foPending;foPending=opening ) {
      JDialog d = dialog;
      if ( d!=null && d.isVisible() ) break;
      try { Thread.sleep(100); } catch(InterruptedException e) {} 
    }
    if ( dialog != null ) {
      synchronized(this) {
        // Hiding and disposing ends the blocked modal show; clearing the fields makes isCanceled
        // return false.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(false);
        dialog.hide();
        dialog.dispose();
        dialog = null;
        pane = null;
        myBar = null;
      }
    }
    closed=true;
  }
  
  public boolean isClosed() { return closed; }

  public Component getParent() { return parentComponent; }
  
  public Dialog getDialog() { return dialog; }
  
  public int getMinimum() { return min; }
  public synchronized void setMinimum(final int m) { 
    min=m; 
    final JProgressBar bar = myBar;
    if ( bar != null ) Tools.invokeInEventDispatchThreadMT(
      new Runnable() { 
        public void run() { 
          bar.setMinimum(min);
        } 
      }
    );
  }
  public int getMaximum() { return max; }
  public synchronized void setMaximum(final int m) { 
    max=m; 
    final JProgressBar bar = myBar;
    if ( bar != null ) Tools.invokeInEventDispatchThreadMT(
      new Runnable() { 
        public void run() { 
          bar.setMaximum(max);
        } 
      }
    );
  }

  /**
   * The monitor counts as cancelled only when the pane's chosen value equals the cancel button
   * text; it is false before the dialog is built and after close.
   */
  public boolean isCanceled() {
    if (pane == null) return false;
    Object v = (Object)pane.getValue();
    return ((v != null) && (cancelOption.length == 1) &&
            (v.equals(cancelOption[0])));
  }

  public void setMillisToDecideToPopup(int millisToDecideToPopup) {
    this.millisToDecideToPopup = millisToDecideToPopup;
  }

  public int getMillisToDecideToPopup() {
    return millisToDecideToPopup;
  }
  public void setMillisToPopup(int millisToPopup) {
    this.millisToPopup = millisToPopup;
  }

  public int getMillisToPopup() {
    return millisToPopup;
  }
  
 public synchronized void setNote(final String note) {
    this.note=note;
    if ( noteLabel != null ) noteLabel.setText(note);
    // The label change is a Swing update from the calling thread, so paintAlways forces it to the
    // screen.
    if ( paintAlways ) paint();
 }
 
 public String getNote() { return note; }
}
