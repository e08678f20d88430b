package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmDBMapping extends OmStoreItem implements IDBMapping {

  /**
   * Model moniker; both constructors and getMoniker use it.
   */
  public static final String MONIKER = "DBMap";
  /**
   * Property holding the oid of the chosen JDBC info, not the object itself.
   */
  public static final String P_JOID = "jdbcOid";
  public static final String R_JDBC = "jdbc";

  public static String getGlobalMoniker() {
    return MONIKER;
  }

  public OmDBMapping() {
    super(getGlobalMoniker());
  }

  public OmDBMapping(OmStoreItem parent, String alias) {
    super(parent, getGlobalMoniker(), alias);
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmStoreItem#getMoniker()
   */
  public String getMoniker() {
    return MONIKER;
  }

  /**
   * @see IDBMapping#getJdbcInfo()
   */
  public IJdbcInfo getJdbcInfo() {
    // The parent must be an OmMonAndLog or null; with no parent, or no server info, the result is
    // null.
    OmMonAndLog mal = (OmMonAndLog) getParent();
    OmServerInfo si = mal == null ? null : (OmServerInfo) mal.getServerInfo();
    OmJdbcInfo ret = null;
    String oid = getValueAsString(P_JOID);
    // A null or empty stored oid means no JDBC info is set.
    if (StringUtils.isEmpty(oid)) {
      return ret;
    }
    if (si != null) {
      // Linear scan of the server's JDBC infos that stops at the first one whose oid string equals
      // the stored oid; with no match, null is returned.
      loop: for (Iterator it = si.getJdbcInfos().values().iterator(); it.hasNext();) {
        OmJdbcInfo ji = (OmJdbcInfo) it.next();
        if (oid.equals(ji.getOidAsString())) {
          ret = ji;
          break loop;
        }
      }
    }
    return ret;
  }

  public void setJdbcInfo(IJdbcInfo j) {
    getJdbcInfo();
    // Only the oid is stored, so a later getJdbcInfo finds the object again through the server
    // info; passing null clears it.
    setValue(P_JOID, j == null ? null : j.getOidAsString());
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmStoreItem#exp(Element, com.tibco.ax.fw.impl.xi.ngix.XDesc)
   */
  public Element exp(Element element, XDesc descr) throws B2BException {
    // Writes a DbEntry element with _id set to this mapping's name, and a jdbc attribute naming
    // the resolved JDBC info only when one is found. The element is appended under the given
    // element when that is not null, and it is returned either way.
    Element rootElem = getExportRoot(element, "DbEntry");
    rootElem.setAttribute("_id", getName());
    IJdbcInfo i = getJdbcInfo();
    if (i != null) {
      rootElem.setAttribute(R_JDBC, i.getName());
    }
    if (element != null)
      element.appendChild(rootElem);
    return rootElem;
  }

}
