/*
 * Collects the list of actions under an operation's actions element, creating one V3IntfAction per
 * nested assoc element. Each action handles its own closing assoc, so the next assoc end seen here
 * closes the group itself.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class V3IntfActionsGroup
  extends V3IntfCompBase
{
  public V3IntfActionsGroup(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
  
  protected void startXmle(String ln, Map atts)
  {
    if ("assoc".equals(ln))
    {
      V3IntfAction a = new V3IntfAction((String)atts.get("name"), this);
      this.mActs.add(a);
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("assoc".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  public List getActions()
  {
    return this.mActs;
  }
  
  /**
   * List order is document order, which the reader follows when applying actions.
   */
  protected List mActs = new ArrayList();
}
