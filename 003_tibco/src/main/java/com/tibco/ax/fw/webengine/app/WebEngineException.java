/*
 * Engine failure as a B2BException built from a message, a cause or both, plus a bind flag that
 * stays false until setBind is called.
 */
package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.util.B2BException;

public class WebEngineException
    extends B2BException {

  private boolean isBind = false;

  public WebEngineException(String text, Exception subexception) {
    super(text, subexception);
  }

  public WebEngineException(Exception subexception) {
    super(subexception);
  }

  public WebEngineException(String message) {
    super(message);
  }


  public boolean isBind() {
    return isBind;
  }

  public void setBind(boolean bind) {
    isBind = bind;
  }
}
