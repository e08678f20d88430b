package com.tibco.ax.fw.runtime.bcws.impl;

import java.io.InputStream;

/**
 * This interface provides methods to make transformations between 
 * XMLStreamWrapper and InputStream
 */
public interface IBCWSDataWrapper {

  /**
   * @return the data input stream
   */
  public InputStream getDataStream();

  /**
   * @return the XMLStreamWrapper
   */
  public IBCWSXMLStreamWrapper getXMLStreamWrapper();

  /**
   * @param streamWrapper the XMLStreamWrapper used to set the wrapped stream
   */
  public void setXMLStreamWrapper(IBCWSXMLStreamWrapper streamWrapper);
}
