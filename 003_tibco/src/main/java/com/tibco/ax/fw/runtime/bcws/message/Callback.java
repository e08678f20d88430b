package com.tibco.ax.fw.runtime.bcws.message;

/**
 * This is a callback interface for the SoapMessage security handling It has no
 * functionality currently
 */
public interface Callback {
}
