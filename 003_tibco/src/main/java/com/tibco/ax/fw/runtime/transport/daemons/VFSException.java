/*
 * Exception that extends B2BException directly rather than DaemonException, so it has no error
 * code and a catch clause for DaemonException does not catch it.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.util.B2BException;

public class VFSException extends B2BException {

  private static final long serialVersionUID = -3418461757748000077L;

  public VFSException(String msg) {
    super(msg);
  }

  public VFSException(String text, Exception subexception) {
    super(text, subexception);
  }

  public VFSException(Exception subexception) {
    super(subexception);
  }

}
