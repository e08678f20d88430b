/*
 * Base unchecked exception for this package; every constructor hands the cause to
 * RuntimeException, but only the message-and-cause constructor also stores it for
 * getNestedException.
 */
package com.tibco.ax.fw.util;

public class BCRuntimeException extends RuntimeException {
  static final long serialVersionUID = -3274578006611381167L;

  protected Throwable m_nested;

  public BCRuntimeException(String msg) {
    super(msg, null);
  }

  public BCRuntimeException(String msg, Throwable cause) {
    super(msg, cause);

    m_nested = cause;
  }

  public BCRuntimeException(Throwable cause) {
    super(null, cause);
  }

  public Throwable getNestedException() {
    return m_nested;
  }

}
