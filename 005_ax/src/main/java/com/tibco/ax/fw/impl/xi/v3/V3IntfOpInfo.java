/*
 * Collects one operation object: named string elements become properties, named ref elements
 * become reference links, and an assoc named "actions" starts an action group. Other assoc
 * elements are ignored.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public class V3IntfOpInfo
  extends V3IntfCompBase
{
  public V3IntfOpInfo(String name, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    setName(name);
  }
  
  public List getActions()
  {
    // Returns an empty list when the operation had no actions element, so callers can loop without
    // a null check.
    if (this.mActs == null) {
      return Collections.EMPTY_LIST;
    }
    return this.mActs.getActions();
  }
  
  public Map getProps()
  {
    return this.mProps;
  }
  
  public Map getRefs()
  {
    return this.mRefs;
  }
  
  protected void startXmle(String ln, Map atts)
  {
    String _id = decodeName((String)atts.get("name"));
    if ("assoc".equals(ln))
    {
      if ("actions".equals(_id)) {
        this.mActs = new V3IntfActionsGroup(this);
      }
    }
    else if ("string".equals(ln))
    {
      if (!StringUtils.isEmpty(_id)) {
        this.mProps.put(_id, atts.get("value"));
      }
    }
    else if ("ref".equals(ln)) {
      if (!StringUtils.isEmpty(_id)) {
        this.mRefs.put(_id, atts.get("value"));
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("object".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  /**
   * Properties in document order; the reader later removes "description" from this map before
   * applying the rest.
   */
  protected Map mProps = ListOrderedMap.decorate(new HashMap());
  protected Map mRefs = new HashMap();
  protected V3IntfActionsGroup mActs;
}
