/*
 * Links one user to the group that owns this store item, keeping only the user's oid as the item's
 * name. getUser looks that oid up again in the repository's UAC store on each call. exp writes a
 * UAC export element that holds the user's display name and category, and appends it to the given
 * parent when there is one.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmUserGroupAssignment extends OmStoreItem implements IUserGroupAssignment {
	
	public static final String MONIKER = "UserGroupAssignment";

	public OmUserGroupAssignment() {
		super(getGlobalMoniker());
	}

	public OmUserGroupAssignment(OmGroup g, String alias) {
		super(g, getGlobalMoniker(), alias);
	}
	
	public static String getGlobalMoniker() {
		return MONIKER;
	}
	
	protected String getMoniker() {
		return MONIKER;
	}
	
	public IGroup getGroup() {
	    return (OmGroup)getParent();
	}

	public void setUser(com.tibco.ax.fw.cfg.uac.IUser user) {
		// The item's name is the user oid, so setting a new user renames the item.
		setName(user.getOidAsString());
	}
	
	public IUser getUser() {
		String userOid = getName();
		IUACStore us = ((IRepository) ss()).getUACStore();
		return us.getUserByOid(userOid);
	}
	
	
	public Element exp(Element element,XDesc descr) throws B2BException  {

	    Element rootElem = null;	    
	    
	    // Any other export type builds no element, and the method then returns null without
	    // appending anything.
	    if (descr.getType() == XDesc.TYPE_UAC) {
		     rootElem = getExportRoot(element, MONIKER);

		     rootElem.setAttribute("userDisplayName", getUser().getDisplayName());
		     rootElem.setAttribute("userCategory", getUser().getFlavor().toString());
	    }
	    
	    if (element != null && rootElem != null)
	    	element.appendChild(rootElem);
	      
	    return rootElem;
	}

}
