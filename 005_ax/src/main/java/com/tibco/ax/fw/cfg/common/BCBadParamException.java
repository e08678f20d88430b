/*
 * Unchecked error whose message names both the rejected value and the method that received it.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

public class BCBadParamException extends BCRuntimeException {

  public BCBadParamException(String method, String param) {
    super("Bad paramater value: " + param + " passed into method: " + method);
  }
}
