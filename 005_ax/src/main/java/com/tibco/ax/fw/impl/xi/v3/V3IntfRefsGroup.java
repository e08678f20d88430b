/*
 * Collects all referenced files under a references element, creating one V3IntfRef per object
 * keyed by its decoded name; a repeated name replaces the earlier one. Each ref handles its own
 * closing object, and this group hands control back when the references element ends.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class V3IntfRefsGroup
  extends V3IntfCompBase
{
  public V3IntfRefsGroup(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
  
  protected void startXmle(String ln, Map atts)
  {
    if ("object".equals(ln))
    {
      V3IntfRef r = new V3IntfRef((String)atts.get("name"), this);
      this.mRefs.put(r.getName(), r);
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("references".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  public Map getRefs()
  {
    return this.mRefs;
  }
  
  private Map mRefs = new HashMap();
}
