/*
 * Reads the interface section of a repository export as SAX events and merges it into the
 * grammar's interface directory tree. Top-level dir elements under the fixed interfaces prefix
 * become V3IntfDir handlers, and a references element becomes a V3IntfRefsGroup; each collects its
 * own nested content. Elements inside globalVariables are ignored. When the repository element
 * closes, resolve walks the collected directories and creates or reuses the matching
 * OmInterfaceDir, operation and action objects, copying their properties. Referenced files are
 * attached as uploaded files.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.impl.om.OmActionInfo;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3InterfaceReader
  extends V3IntfCompBase
{
  /**
   * The grammar and operation store are kept at the root of the handler chain, where nested
   * handlers read them back through getGrmr and getOS; mGm caches the grammar name for the
   * directory-flattening check.
   */
  public V3InterfaceReader(OmProtocolGrammar gm, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    setGrammar(gm);
    setOS(gm.getItemStore().getRepository().getOperationStore());
    mGm = gm.getName();
  }
  
  protected void startXmle(String ln, Map atts)
  {
    // The flag stays set until globalVariables closes, so dir and references elements nested
    // inside it are not collected.
    if ("globalVariables".equals(ln))
    {
      mProcessingGVs = true;
    }
    else if (!mProcessingGVs) {
      if ("dir".equals(ln))
      {
        // Only names under the interfaces prefix are kept, and only the last path token names the
        // directory. For a name ending in ".../Grammar/Orders", the split drops empty tokens and
        // the directory is named "Orders". The prefix itself has several tokens, so the sz - 2
        // index is always in range.
        String _id = decodeName((String)atts.get("name"));
        if (_id.startsWith("/tibco/private/ax/interfaces/"))
        {
          String[] tkns = StringUtils.split(_id, "/");
          int sz = tkns.length;
          String gn = tkns[(sz - 2)];
          _id = tkns[(sz - 1)];
          V3IntfDir d = new V3IntfDir(_id, this);
          // A later top-level directory with the same decoded name replaces the earlier one in
          // this map.
          mDirs.put(d.getName(), d);
        }
      }
      else if ("references".equals(ln))
      {
        mRefs = new V3IntfRefsGroup(this);
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("repository".equals(ln))
    {
      // resolve runs before control is handed back, so the interface tree is complete when the
      // enclosing handler sees the next event.
      resolve();
      resetDocumentHandler();
    }
    else if ("globalVariables".equals(ln))
    {
      mProcessingGVs = false;
    }
  }
  
  public Map getDirs()
  {
    return mDirs;
  }
  
  public Map getRefs()
  {
    // Returns an empty map when no references element was read, so callers never get null.
    return mRefs == null ? new HashMap() : mRefs.getRefs();
  }
  
  /**
   * Top-level directories go under the grammar's root directory. mDirs is a plain HashMap, so
   * their order is not defined; nested entries keep document order because V3IntfDir uses an
   * ordered map.
   */
  public void resolve()
  {
    OmInterfaceDir fc = (OmInterfaceDir)getGrmr().getRootDir();
    Iterator iter = mDirs.values().iterator();
    String gn = getGrmr().getName();
    while (iter.hasNext())
    {
      V3IntfDir dir = (V3IntfDir)iter.next();
      resolveOneDir(fc, dir);
    }
  }
  
  private void resolveOneDir(OmInterfaceDir parent, V3IntfDir dir)
  {
    // A V3IntfDir counts as an info node once it has collected any operation object; otherwise its
    // children are treated as further directories.
    if (dir.isDir()) {
      addOneDir(parent, dir);
    } else if (dir.isInfo()) {
      addOneInfo(parent, dir);
    }
  }
  
  private void addOneInfo(OmInterfaceDir parent, V3IntfDir dir)
  {
    String id = dir.getName();
    
    OmInterfaceDir fd = null;
    // An existing directory of the same name is reused and keeps its current properties; only a
    // newly added directory receives the exported directory properties.
    if ((fd = (OmInterfaceDir)parent.getDirByName(id)) == null)
    {
      fd = (OmInterfaceDir)parent.addDir(id);
      addDirProps(fd, dir.getDirNode());
    }
    if (!fd.isLeaf()) {
      throw new BCImportExportException("Interface node not leave");
    }
    Map subs = dir.getSubs();
    Iterator it = subs.values().iterator();
    while (it.hasNext())
    {
      V3IntfOpInfo op = (V3IntfOpInfo)it.next();
      addOneOpInfo(fd, op);
    }
  }
  
  private void addOneOpInfo(OmInterfaceDir parent, V3IntfOpInfo op)
  {
    String id = op.getName();
    OmOperationInfo oi = (OmOperationInfo)parent.getOperationByName(id);
    // An operation that already exists under this directory is left completely unchanged,
    // including its actions.
    if (oi != null) {
      return;
    }
    // The exported operationType selects the transaction type definition used to create the
    // operation.
    String t = (String)op.getProps().get("operationType");
    ITransactionTypeMeta def = getGrmr().getTransactionTypesMeta().getTransactionByName(t);
    
    oi = (OmOperationInfo)parent.addOperation(def, id);
    
    // The description is removed from the collected map so that addProps below does not also try
    // to apply it as a fragment property; this changes the V3IntfOpInfo's own map.
    t = (String)op.getProps().remove("description");
    
    oi.setDescription(t);
    
    addProps(oi.getFrag(), op.getProps(), op.getRefs());
    
    List lst = op.getActions();
    // Actions are applied in the order the actions group collected them.
    for (int i = 0; i < lst.size(); i++) {
      addOneAction(oi, (V3IntfAction)lst.get(i));
    }
  }
  
  private void addOneAction(OmOperationInfo parent, V3IntfAction act)
  {
    // Only actions whose type already exists on the operation are updated; an exported action with
    // no matching type is ignored. The _id property carries the action code, or the action's own
    // name when no actionCode string was read.
    OmActionInfo ai = (OmActionInfo)parent.getActionByType(act.getName());
    String an = (String)act.getProps().get("_id");
    String std = parent.getGrammar().getName();
    if (ai != null)
    {
      ai.renameActionCode(an);
      Map ps = act.getProps();
      Map rs = act.getRefs();
      
      String tt = ai.getActionTypeName();
      if ("RosettaNet".equals(std))
      {
        // The map is copied so the removals below leave the V3IntfAction's collected properties
        // intact. The four Action role and service values are taken out and the four Signal values
        // are discarded, so none of them reach addProps.
        ps = new HashMap(ps);
        String fromRole = (String)ps.remove("Action.FromRoleClassificationCode");
        String toRole = (String)ps.remove("Action.ToRoleClassificationCode");
        String fromService = (String)ps.remove("Action.FromBusinessServiceCode");
        String toService = (String)ps.remove("Action.ToBusinessServiceCode");
        
        ps.remove("Signal.FromRoleClassificationCode");
        ps.remove("Signal.ToRoleClassificationCode");
        ps.remove("Signal.FromBusinessServiceCode");
        ps.remove("Signal.ToBusinessServiceCode");
        // For request and notify actions the extracted role and service codes are stored on the
        // operation's fromRole, toRole, fromService and toService properties; for other action
        // types they are dropped.
        if (("request".equals(tt)) || 
          ("notify".equals(tt)))
        {
          Map m = parent.getProperties();
          IPropertyValue pv = (IPropertyValue)m.get("fromRole");
          pv.setValue(fromRole);
          pv = (IPropertyValue)m.get("toRole");
          pv.setValue(toRole);
          pv = (IPropertyValue)m.get("fromService");
          pv.setValue(fromService);
          pv = (IPropertyValue)m.get("toService");
          pv.setValue(toService);
        }
      }
      addProps(ai, ps, rs);
    }
  }
  
  private void addProps(OmXmlFrag frag, Map props, Map refs)
  {
    // Only keys that already name a value in the fragment are set; unknown keys are skipped.
    Iterator iter = props.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry ent = (Map.Entry)iter.next();
      String key = (String)ent.getKey();
      Object val = ent.getValue();
      OmPropertyValue pv = (OmPropertyValue)frag.getValueByName(key);
      if (pv != null) {
        pv.setValue(val);
      }
    }
    iter = refs.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry ent = (Map.Entry)iter.next();
      String key = (String)ent.getKey();
      Object val = ent.getValue();
      OmPropertyValue pv = (OmPropertyValue)frag.getValueByName(key);
      // A ref entry's value is a reference name. When it matches a collected V3IntfRef, a new
      // uploaded file is added to the common store's catalog with that reference's URL and decoded
      // bytes; each matching entry adds its own file. Unknown reference names leave the property
      // unchanged.
      if (pv != null)
      {
        V3IntfRef ref = (V3IntfRef)getRefs().get(val.toString());
        if (ref != null)
        {
          OmUploadedFile uf = (OmUploadedFile)getOS().getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile();
          uf.setUrl(ref.getUrl());
          uf.setContent(ref.getContent());
          pv.setValue(uf);
        }
      }
    }
  }
  
  private void addOneDir(OmInterfaceDir parent, V3IntfDir dir)
  {
    String id = dir.getName();
    boolean skip = false;
    // For the "RosettaNet" grammar, directories whose name is one character long, "Custom" or
    // "PIP" are not created; their children are attached directly to the parent. For example, a
    // chain Custom/X places X under the parent.
    if ("RosettaNet".equals(mGm)) {
      if ((id.length() == 1) || ("Custom".equals(id)) || ("PIP".equals(id))) {
        skip = true;
      }
    }
    OmInterfaceDir fd = null;
    if (skip) {
      fd = parent;
    } else if ((fd = (OmInterfaceDir)parent.getDirByName(id)) == null)
    {
      fd = (OmInterfaceDir)parent.addDir(id);
      addDirProps(fd, dir.getDirNode());
    }
    Map subs = dir.getSubs();
    Iterator it = subs.values().iterator();
    while (it.hasNext())
    {
      V3IntfDir d = (V3IntfDir)it.next();
      resolveOneDir(fd, d);
    }
  }
  
  private void addDirProps(OmInterfaceDir fc, V3IntfDirNode dn)
  {
    // Directories without a properties node keep their defaults; otherwise only property names the
    // directory already has are set.
    if (dn == null) {
      return;
    }
    Map props = dn.getProps();
    Iterator it = props.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry ent = (Map.Entry)it.next();
      String key = (String)ent.getKey();
      OmPropertyValue pv = (OmPropertyValue)fc.getProperties().get(key);
      if (pv != null) {
        pv.setValue(ent.getValue());
      }
    }
  }
  
  /**
   * Top-level directories keyed by decoded name; mRefs stays null until a references element is
   * seen.
   */
  private Map mDirs = new HashMap();
  private V3IntfRefsGroup mRefs;
  private String mGm;
  private boolean mProcessingGVs;
}
