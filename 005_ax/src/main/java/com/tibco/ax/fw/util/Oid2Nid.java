package com.tibco.ax.fw.util;

import java.io.Serializable;

/**
 * Encapsulates the operation Id (oid) and the operation name (nid)
 */
public class Oid2Nid implements Serializable {
  String  mOid;
  String  mNid;
  
  /**
   * Class contructor
   * @param oid operation Id
   */
  public Oid2Nid (String oid) {
    mOid = oid;
  }
  
  /**
   * Sets the operation name (nid)
   * @param nid operation name
   */
  public void setNid (String nid) {
    mNid = nid;
  }
  /**
   * Gets the operation name (nid)
   * @return the operation name
   */
  public String getNid () {
    return mNid;
  }
  /**
   * Gets the operation Id (oid)
   * @return operation Id
   */
  public String getOid () {
    return mOid;
  }
  
  /**
   * Overridden equals method. Compare operation Id (oid) to mOid 
   * @param o object to compare with
   * @return return boolean value, true if equal, otherwise false
   */
  public boolean equals (Object o) {
    // Equality depends on the oid alone; the nid is ignored. instanceof also rejects null, so o2n
    // is not null below.
    if (!(o instanceof Oid2Nid)) {
      return false;
    }
    Oid2Nid o2n = (Oid2Nid) o;
    if (o2n != null && o2n.getOid().equals(getOid())) {
      return true;
    }
    return false;
  }
  
  /**
   * Overridden hashCode method, consistent with equals. Based on the operation Id (oid)
   * @return hash code of the operation Id
   */
  public int hashCode () {
    return mOid == null ? 0 : mOid.hashCode();
  }
  
  /**
   * Overridden toString method. Returns operation name (nid)
   * @return operation name
   */
  public String toString() {
    // Returns null until setNid has been called.
    return getNid();
  }
}
