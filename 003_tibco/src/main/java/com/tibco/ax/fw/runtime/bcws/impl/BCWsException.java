/*
 * Exception type for this package; each constructor passes its arguments unchanged to the
 * BCSOAPException constructor of the same shape.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.soap.BCSOAPException;

/**
 * A helper class for BCWS exceptions, using the same constructors as the
 * super class.
 */
public class BCWsException extends BCSOAPException {

  public BCWsException(String message) {
    super(message);
  }

  public BCWsException(String message, Exception exception) {
    super(message, exception);
  }

  public BCWsException(Exception exception) {
    super(exception);
  }

  public BCWsException(int errorCode, String message) {
    super(errorCode,message);
  }

  public BCWsException(int errorCode, String message, Exception exception) {
    super(errorCode,message, exception);
  }

  public BCWsException(String faultcode, String faultstring, String faultactor,
      String message, Exception exception) {
    super(faultcode, faultstring, faultactor, message, exception);

  }

  /**
   * Used in this package with an error code as the fault code, the error description as both fault
   * string and message, and no actor.
   */
  public BCWsException(String faultcode, String faultstring, String faultactor,
      String message) {
    super(faultcode, faultstring, faultactor, message);

  }

}
