/*
 * Handler that only stores its back handler and adds no element handling of its own.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

public class V3LocationId
  extends XmlHandlerBase
{
  public V3LocationId(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
}
