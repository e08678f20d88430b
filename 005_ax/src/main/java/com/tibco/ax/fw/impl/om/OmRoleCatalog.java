package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmRoleCatalog extends OmItemCatalog implements IRoleCatalog {

  /**
   * CID
   */
  public final static String  CID                      = "RoleCatalog";
 
  /**
   * constructor
   * 
   * @param store
   */
  public OmRoleCatalog(SOStore store) {
    super(store, OmRole.getGlobalMoniker());
  }

  /**
   * The addItem result is cast to OmRole, the type this catalog is built for.
   */
  @SuppressWarnings("unchecked")
  /**
   * Add a role into the role catalog
   */
  @Override
  public IRole addRole(String name) {
    OmRole role = (OmRole) addItem(name);
    return role;
  }

  /**
   * Get a role
   * 
   * @param name String
   * @return IRole
   */
  @SuppressWarnings("unchecked")
  @Override
  public IRole getRoleByName(String name) {
	  // Looks the name up in getAll() and gives null when it is absent.
	  return (IRole) getAll().get(name);
  }
  
  @Override
  public IRole getRoleByOid(String oid) {
	  return (IRole) getItemByOid(oid);
  }

  /**
   * Remove a role
   * 
   * @param name String
   */
  @Override
  public void removeRoleByName(String name) {
     removeItemByName(name);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void removeRole(IRole role) {
	  // A null role is ignored. Removal goes by name.
	  if ((role != null)) {
		  removeRoleByName(role.getName());
		}
  }
  
  @SuppressWarnings("unchecked")
@Override
  public Map getRoles() {
	  // Callers get a read-only view, so changes must go through the add and remove methods.
	  return UnmodifiableMap.decorate(getAll());
  }
  
  
  /**
   * Get the default service code (the name of the "Other" role)
   *
   * @param config
   * @return service code, or empty if there is no such role
   * 
   */
  public static String getDefaultServiceCode(IRepository config){
	  // Returns the role's own name, so the result is either "Other" or empty.
	  String code = "";
	  IRoleCatalog cat = config.getPProfileStore().getRoleCatalog();
	  IRole role = cat.getRoleByName("Other");
	  if(role!=null)
		  code = role.getName();
	  
	  return code;
  }
  
  /**
   * Get the default role (the service of the "Other" role)
   *
   * @param config
   * @return role, or empty if there is no such role
   * 
   */
  public static String getDefaultRole(IRepository config){
	  // Returns the service of the "Other" role, e.g. "Other Service" once onCreate has derived
	  // it. Empty when there is no such role.
	  String role = "";
	  IRoleCatalog cat = config.getPProfileStore().getRoleCatalog();
	  IRole role1 = cat.getRoleByName("Other");
	  if(role1!=null)
		  role = role1.getService();
	  
	  return role;
  }
  
	  /**
	   * Find the role with the given name
	   * 
	   * @param config
	   * @param role
	   * @return IRole
	   */
	  public static IRole findByName(IRepository config, String role) {
		  // An empty or null name gives null without touching the repository.
		  return StringUtils.isEmpty(role) ? null :
	      config.getPProfileStore().getRoleCatalog().getRoleByName(role);
	  }

	  /**
	   * Find the role with the given repository path
	   * 
	   * @param config
	   * @param path
	   * @return IRole
	   */
	  public static IRole findByRepoPath(IRepository config, String path) {
		  // Uses only the oid part of the repository path. A path with no oid gives null.
		  final String oid = BCUtils.splitOidFromRepoPath(path);
		  return StringUtils.isEmpty(oid) ? null :
	     config.getPProfileStore().getRoleCatalog().getRoleByOid(oid);
	  }
	  
	  /**
	   * Gets a list of available protocol service codes.
	   *
	   * @param config
	   * @return service codes, ordered by role name
	   */    
	  public static String[] getListOfServiceCodes(IRepository config) {
	    // The TreeMap copy sorts by key, so codes follow role-name order: roles "Buyer" and
	    // "Seller" give "Buyer Service", then "Seller Service".
	    Map roles = new TreeMap(config.getPProfileStore().getRoleCatalog().getRoles());
	    int i = 0;
	    String[] names = new String[roles.size()];
	    for(Iterator it = roles.values().iterator(); it.hasNext();) {
	      IRole role = (IRole) it.next();
	      names[i++] = role.getService();
	    }
	    return names;
	  }
	  
	  /**
	   * Gets a list of available roles.
	   *
	   * @param config
	   * @return role names in alphabetical order
	   */ 
	  public static String[] getListOfRoles(IRepository config) {
	    // Sorted the same way, by the catalog's keys.
	    Map roles = new TreeMap(config.getPProfileStore().getRoleCatalog().getRoles());
	    int i = 0;
	    String[] names = new String[roles.size()];
	    for(Iterator it = roles.values().iterator(); it.hasNext();) {
	      IRole role = (IRole) it.next();
	      names[i++] = role.getName();
	    }
	    return names;
	  }  

	  @SuppressWarnings("unused")
	@Override
	  public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
	    // type 1: the catalog itself; type 2: role bindings of an enabled protocol
	    if (descr.getType() == IDesc.TYPE_INSTALL) {
	      // Steps past the RoleCatalog root, then reads Entry elements until none is left.
	      Element impElem = Utils.getImportRoot(reader, "RoleCatalog");
	      while ((impElem = Utils.getImportRoot(reader, "Entry", true)) != null) {
	    	String id = impElem.getAttribute("_id");
	    	String desc = impElem.getAttribute("description");
	    	try{
	        // An entry that cannot be added is skipped, and the remaining entries still import.
	        IRole r = this.addRole(id);
	        if (desc != null) {
	        	r.setDescription(desc);
	        }
	    	}catch(Exception e){
	    		// skip entries that cannot be added
	    	}
	      }
	    } else if (descr.getType() == IDesc.TYPE_PROFILE) {
	      // For type 2 the descriptor is an array: the enabled protocol first, then the element
	      // that holds the RoleBinding children.
	      Object[] new_descr = (Object[])descr.getDescriptor();
	      IEnabledProtocol protocol = (IEnabledProtocol) new_descr[0];
	      Element roleBindings = (Element) new_descr[1];
	      NodeList rbList = roleBindings.getElementsByTagName("RoleBinding");
	      for (int i = 0; i < rbList.getLength(); i++) {
		      Element rb = (Element) rbList.item(i);
		      String id = rb.getAttribute("_id");

		      // A binding that names an unknown role creates the role first.
		      IRole r = getRoleByName(id);
		      if (r == null) {
		    	  try{
		    		  r = addRole(id);
		    	  }catch(Exception e){
					// skip roles that cannot be added
				}
		      }
		      try{
			      protocol.addRoleBinding(r);
		      }catch(Exception e){}
	      }
	    }
	  }
}
