package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IXmlFragList;

import java.util.Map;

/**
 * This interface represents a list of LDAP search parameters.
 * <p>
 */
public interface ILdapSearchParamList extends IXmlFragList {

  public Map getLdapSearchParamList();
  
  /**
   * Looks up one entry by name. getLdapSearchParamList returns every entry as a raw Map.
   */
  public ILdapSearchParam getLdapSearchParamByName(String name);

}
