package com.tibco.ax.fw.db;

/**
 * A stored binary message read from the database or a file; the entry that holds it asks
 * whether it has been closed before handing it out again.
 */
public interface IBinInputStream {

  /**
   * true if the stream is closed.
   */
  public boolean isClosed();
}
