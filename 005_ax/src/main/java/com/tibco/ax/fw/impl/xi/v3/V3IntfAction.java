/*
 * Collects one action entry of an operation: named string elements become properties and named ref
 * elements become reference links. The actionCode string is stored under "_id", and when none is
 * seen the action's own name is used instead, so "_id" is always present after the closing assoc
 * element.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public class V3IntfAction
  extends V3IntfCompBase
{
  public V3IntfAction(String name, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    setName(name);
    this.bFoundAC = false;
  }
  
  protected void startXmle(String ln, Map atts)
  {
    String _id = decodeName((String)atts.get("name"));
    if ("string".equals(ln))
    {
      if (!StringUtils.isEmpty(_id)) {
        // Renaming to "_id" gives the reader a single key for the action code whichever way it was
        // supplied.
        if ("actionCode".equals(_id))
        {
          this.bFoundAC = true;
          _id = "_id";
        }
        this.mProps.put(_id, atts.get("value"));
      }
    }
    else if ("ref".equals(ln))
    {
      if (!StringUtils.isEmpty(_id)) {
        this.mRefs.put(_id, atts.get("value"));
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    // The default only applies when no actionCode string appeared anywhere in the entry.
    if (("assoc".equals(ln)) && 
      (!this.bFoundAC)) {
      this.mProps.put("_id", getName());
    }
    if ("assoc".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  public Map getProps()
  {
    return this.mProps;
  }
  
  public Map getRefs()
  {
    return this.mRefs;
  }
  
  /**
   * The ordered map keeps document order, so properties are later applied in the order they were
   * read.
   */
  protected Map mProps = ListOrderedMap.decorate(new HashMap());
  protected Map mRefs = new HashMap();
  private boolean bFoundAC;
}
