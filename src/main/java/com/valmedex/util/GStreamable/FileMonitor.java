/*
 * Tracks the last-modified time of a file, or of a sibling with the "_zip" suffix when the file
 * itself is absent, by polling it on a shared daemon timer. When the date changes after the first
 * observation, registered listeners are told. The date of the version last read or written is kept
 * so that isModified reports changes made on disk since then. Writing needs an exclusive lock on a
 * ".lock" sibling, taken through lock(). A static set of held lock paths keeps two monitors in one
 * JVM off the same file. Writers from getObjWriter advance the loaded date when they close
 * confirmed.
 */
package com.valmedex.util.GStreamable;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

public class FileMonitor 
{
  /**
   * LockFailure means the lock file could not be taken; LockOnModifiedFile means the file changed
   * on disk since it was last read or written here.
   */
  static public class LockFailure extends Exception {}
  static public class LockOnModifiedFile extends Exception {}
  
  /**
   * A daemon timer, so it does not keep the JVM alive; its single thread runs the update tasks of
   * every monitor one after another.
   */
  static protected final Timer timer = new Timer(true);
  /**
   * Set by update() when neither the file nor its "_zip" sibling exists.
   */
  boolean doesNotExist;
  protected final int monitorRate;
  protected long loadedVersionDate;  
    //time (in milliseconds) since 1970/01/01 of file when it was last loaded/written 

  protected long currentVersionDate;  //as above, but when loaded now
  /**
   * Zero means no date has been seen yet, which update() uses to skip notifying on the first
   * observation.
   */
  protected long lastNotifiedVersionDate = 0;  //last date notified to listeners

  protected final String filePath; 
  protected File file, fileZip, lockFile;
  protected final TimerTask timerTask;
  private final EventListenerList fileUpdatedEventListener = new EventListenerList();
  private FileOutputStream lockStream;
  private FileLock lock;
  /** Lock files held in this JVM: closing another stream on one of them would release its lock. */
  private static final Set<String> heldLockFiles = new HashSet<String>();
  
  static public interface FileUpdatedEventListener extends EventListener {
    public void monitoredFileUpdated(FileMonitor monitor, long oldDate);
  }

  /**
   * update() runs once before scheduling, so the current date is known at construction; with
   * monitorRate 2000 the timer then checks at 2 s, 4 s and so on.
   */
  public FileMonitor(String filePath, int monitorRate) {
    this.filePath = translateFilePath(filePath);
    this.monitorRate = monitorRate;
    this.file = new File(this.filePath);
    this.fileZip = new File(this.filePath + "_zip");
    this.lockFile = new File(this.filePath + ".lock");
    update();
    this.timerTask = new TimerTask() {
      public void run() { update(); } // it also notifies listeners via events
    };
    timer.schedule(this.timerTask, monitorRate, monitorRate);
  }
  
  //#### loadFrom/saveTo
  
  public ObjReader getObjReader() throws GStreamException {
    return ObjReader.createFileInstance(this.filePath);
  }
  
  public ObjReader getObjReader(Component monitorParent, String monitorMsg) throws GStreamException {
    return ObjReader.createFileInstance(this.filePath, monitorParent, monitorMsg);
  }
  
  public ObjWriter getObjWriter() throws GStreamException {
    // Requires a prior lock(); a violation raises an unchecked Error rather than GStreamException.
    if(!isLocked()) throw new Error("FileMonitorJPrev.getObjWriter() called while not locked");
    try {
      return ObjWriter.createFileInstance(new ObjWriter.BackupableFileOutputStream(filePath) {
        public void close() throws java.io.IOException {
          super.close();
          // The loaded date advances only when the stream reports isConfirmed(), so an unconfirmed
          // write leaves isModified as it was.
          if(isConfirmed()) successfullyWritten();
        }
      });
    } catch(java.io.FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
      // NotFound.
      throw new GStreamException.NotFound("File not found: " + this.filePath);
    } catch(java.io.IOException e) {
      throw new GStreamException("I/O Exception creating output file: " + e.getMessage());
    }
  }
  
  public String getBaseDir() { throw new Error("No base directory defined"); }
  public String translateFilePath(String filePath) { 
    if(filePath.startsWith("@")) return getBaseDir() + filePath.substring(1);
    else return filePath;
  }

  // stops only this monitor: the timer is shared by all monitors
  public void close() { timerTask.cancel(); }
  
  public synchronized long getCurrentVersionDate() { return currentVersionDate; }
  
  public synchronized long getLoadedVersionDate() { return loadedVersionDate; }

  public void addFileUpdatedEventListener(FileUpdatedEventListener l) {
    this.fileUpdatedEventListener.add(FileUpdatedEventListener.class, l);
  }
  public void removeFileUpdatedEventListener(FileUpdatedEventListener l) {
    this.fileUpdatedEventListener.remove(FileUpdatedEventListener.class, l);
  }
  
  /**
   * Not synchronized; it reads lockStream directly.
   */
  public boolean isLocked() {return lockStream != null;}
  
  /**
   * loadedVersionDate starts at 0, so an existing file counts as modified until successfullyRead
   * or successfullyWritten runs, and lock() fails before that.
   */
  public synchronized boolean isModified() { return this.currentVersionDate > this.loadedVersionDate; }
  
  public synchronized void lockAsNecessary() throws LockFailure, LockOnModifiedFile {
    if(lockStream == null) lock();
  }
  /**
   * Steps: refuse if modified, reserve the path in heldLockFiles, open the file and tryLock, then
   * refresh the date and check again.
   */
  public synchronized void lock() throws LockFailure, LockOnModifiedFile {
    if(lockStream != null) throw new Error("FileMonitor.lock() called twice");
    if(isModified()) throw new LockOnModifiedFile();
    // add() returns false when another monitor in this JVM already holds the same lock path, so
    // the file is never opened a second time.
    synchronized(heldLockFiles) { if(!heldLockFiles.add(lockFile.getAbsolutePath())) throw new LockFailure(); }
    try {
      //create exclusive lock file and lock it
      lockStream = new FileOutputStream(lockFile);
      // tryLock returns null when another process holds the lock and throws when this JVM holds an
      // overlapping one; both become failure here.
      try { lock = lockStream.getChannel().tryLock(); } catch(OverlappingFileLockException e) { lock = null; }
      if(lock == null) throw new IOException();
    } catch(IOException e) {
      // On failure the stream is closed and the reservation dropped, so a later lock() can retry.
      if(lockStream != null) try{lockStream.close();} catch(IOException ex) {} //close the stream on lock failure
      lockStream = null;
      synchronized(heldLockFiles) { heldLockFiles.remove(lockFile.getAbsolutePath()); }
      throw new LockFailure();
    }
    // The file may have changed between the first check and acquiring the lock; unlock() then
    // releases everything and deletes the lock file before the exception is thrown.
    update();
    if(isModified()) {
      unlock();
      throw new LockOnModifiedFile();
    }
  }
  
  /**
   * Releases the channel lock before closing its stream and ignores I/O errors on either; calling
   * it without a lock raises Error.
   */
  public synchronized void unlock() {
    if(lockStream == null) throw new Error("FileMonitor.unlock() called without lock()");
    try {
      lock.release();
      lockStream.close();
    } catch(IOException e) {}
    lock = null;
    lockStream = null;
    this.lockFile.delete();
    synchronized(heldLockFiles) { heldLockFiles.remove(lockFile.getAbsolutePath()); }
  }
  
  /**
   * Runs from the timer thread and from callers under the same monitor. When neither file exists
   * it returns without touching currentVersionDate. The plain file wins over the "_zip" one.
   * Listeners receive the previous notified date: last 1000, now 2000 gives oldDate 1000, then
   * last becomes 2000.
   */
  protected synchronized void update() {
    this.doesNotExist = ! file.exists() && ! fileZip.exists();
    if(this.doesNotExist) return; //nothing to monitor
    this.currentVersionDate = this.file.exists() ? this.file.lastModified() : this.fileZip.lastModified();
    if(this.currentVersionDate != this.lastNotifiedVersionDate) {
      if(this.lastNotifiedVersionDate != 0) {
        //tell others that fileVersionDate has changed (except the first time resource is loaded)
        Object[] listeners = this.fileUpdatedEventListener.getListeners(FileUpdatedEventListener.class);
        for(int i = 0; i < listeners.length; i++)
          ((FileUpdatedEventListener)listeners[i]).monitoredFileUpdated(this, this.lastNotifiedVersionDate);
      }
      this.lastNotifiedVersionDate = this.currentVersionDate;
    }
  }
  
  /**
   * Call after loading the file: the current date becomes the loaded one, so isModified is false
   * until the next change on disk.
   */
  public synchronized void successfullyRead() {
    update();
    this.loadedVersionDate = this.currentVersionDate;
  }
  
  /**
   * Invoked from the writer's close() in getObjWriter.
   */
  protected synchronized void successfullyWritten() {
    update();
    this.loadedVersionDate = this.currentVersionDate;
  }
  
  public String getFilePath() {
    return this.filePath;
  }
  
}
