/*
 * Holds an item's oid, owner oid, nid, name and value map, all set once by the constructor with no
 * setters; getValue returns the map that was passed in.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPseudoStoreItem;

import java.util.Map;

public class OmPseudoStoreItem implements IPseudoStoreItem
  {
  public OmPseudoStoreItem(String oid, String ownerOid, String nid, String name, Map<String,String> vals)
    {
    mOid = oid;
    mOwnerOid = ownerOid;
    mName = name;
    mNid = nid;
    mVals = vals;
    }

  public String getOid()
    {
    return mOid;
    }

  public String getOwnerOid()
    {
    return mOwnerOid;
    }

  public String getName()
    {
    return mName;
    }

  public String getNid()
    {
    return mNid;
    }

  public Map<String,String> getValue()
    {
    return mVals;
    }

  private String mOid;
  private String mOwnerOid;
  private String mName;
  private String mNid;
  private Map<String,String> mVals=null;
  }
