/*
 * Declares one LDAP search definition, an XML fragment that links back to its owning
 * ILdapSearchParamList and its ILdapInfo, with user and group name filters, base DN, user-name
 * attribute and a user-to-group map ID; display name and description have no setters.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IXmlFrag;

/**
 * This interface represents LDAP search parameters.
 * <p>
 */
public interface ILdapSearchParam extends IXmlFrag {

  public ILdapInfo getLdapInfo();
  
  public ILdapSearchParamList getParent();
  
  public String getDisplayName();

  public String getDescription();

  public String getUserNameFilter();

  public void setUserNameFilter(String userNameFilter);

  public String getGroupNameFilter();

  public void setGroupNameFilter(String groupNameFilter);

  public String getBaseDn();

  public void setBaseDn(String baseDn);

  public String getUserToGroupMapID();

  public void setUserToGroupMapID(String userToGroupMap);

  public String getUserNameAttribute();

  public void setUserNameAttribute(String userNameAttr);
}
