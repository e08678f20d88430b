/*
 * Collects the string properties of a directory's properties object, keyed by decoded name, until
 * that object closes. Unnamed strings are skipped.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public class V3IntfDirNode
  extends V3IntfCompBase
{
  public V3IntfDirNode(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
  
  protected void startXmle(String ln, Map atts)
  {
    if ("string".equals(ln))
    {
      String _id = decodeName((String)atts.get("name"));
      if (!StringUtils.isEmpty(_id)) {
        this.mProps.put(_id, atts.get("value"));
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("object".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  public Map getProps()
  {
    return this.mProps;
  }
  
  /**
   * Keeps document order so properties are applied in the order they were read.
   */
  private Map mProps = ListOrderedMap.decorate(new HashMap());
}
