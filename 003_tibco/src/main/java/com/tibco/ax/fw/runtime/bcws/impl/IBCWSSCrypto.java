package com.tibco.ax.fw.runtime.bcws.impl;

/**
 * Marker interface for WS-Security crypto implementations.
 */
public interface IBCWSSCrypto {

}
