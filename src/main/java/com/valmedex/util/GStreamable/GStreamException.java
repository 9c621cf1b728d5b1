/*
 * Checked exception for GStream reading and writing, with optional line positions taken from an
 * ObjReader and subclasses for a missing file and for stopping a read.
 */
package com.valmedex.util.GStreamable;

public class GStreamException extends Exception 
{
  public GStreamException(String message) { super(message); }

  static public class NotFound extends GStreamException {
    public NotFound(String message) { super(message); }
  }

  public GStreamException(String message, ObjReader r) {
    super(message +  " at line " + r.getCurrentLineNumber());
  }

  public GStreamException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public GStreamException(String msg, Throwable cause, ObjReader r) {
    super(msg + " at line " + r.getCurrentLineNumber(), cause);
  }

  public GStreamException(Throwable cause) {
    // Takes the cause's own message as this exception's message.
    super(cause.getMessage(), cause);
  }

  public GStreamException(Throwable cause, ObjReader r) {
    super(cause.getMessage() + " at line " + r.getCurrentLineNumber(), cause);
  }

  /**
   * Carries the fixed message "Stop read".
   */
  static public class StopRead extends GStreamException
  {
    public StopRead() { super("Stop read"); }
  }
    
}
