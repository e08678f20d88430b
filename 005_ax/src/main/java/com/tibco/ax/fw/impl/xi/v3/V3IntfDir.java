/*
 * Collects one interface directory: nested dir elements become child V3IntfDir handlers, the
 * object named "_DIR_PROPS_NODE_" holds the directory's own properties, and any other named object
 * is an operation. Once an operation has been seen the directory is an info (leaf) node.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public class V3IntfDir
  extends V3IntfCompBase
{
  public V3IntfDir(String name, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    setName(name);
  }
  
  public boolean isDir()
  {
    return !isInfo();
  }
  
  public boolean isInfo()
  {
    return this.mInfo;
  }
  
  public V3IntfDirNode getDirNode()
  {
    return this.mDirNode;
  }
  
  public Map getSubs()
  {
    return this.mSubs;
  }
  
  protected void startXmle(String ln, Map atts)
  {
    // The raw name is passed on undecoded because the child constructors decode it through
    // setName.
    String _id = (String)atts.get("name");
    if ("dir".equals(ln))
    {
      // A subdirectory that appears after any operation object makes the import fail.
      if (this.mInfo) {
        throw new BCImportExportException("bad dir node");
      }
      V3IntfDir d = new V3IntfDir(_id, this);
      this.mSubs.put(d.getName(), d);
    }
    else if ("object".equals(ln))
    {
      if ("_DIR_PROPS_NODE_".equals(_id))
      {
        this.mDirNode = new V3IntfDirNode(this);
      }
      else if (!StringUtils.isEmpty(_id))
      {
        V3IntfOpInfo o = new V3IntfOpInfo(_id, this);
        this.mInfo = true;
        this.mSubs.put(o.getName(), o);
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("dir".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  /**
   * Children keyed by decoded name in document order; a repeated name replaces the earlier child
   * in place.
   */
  protected Map mSubs = ListOrderedMap.decorate(new HashMap());
  private boolean mInfo;
  protected V3IntfDirNode mDirNode;
}
