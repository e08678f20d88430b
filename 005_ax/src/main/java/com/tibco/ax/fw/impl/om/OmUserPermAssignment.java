/*
 * A permission assignment owned by a user and stored as an item under that user. refreshName
 * rebuilds the item's name from an alias and the stored target type. exp writes the id,
 * description, action and target for UAC exports, and for a business agreement target it also
 * writes the names of both participants.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmUserPermAssignment extends OmPermAssignment implements IUserPermAssignment {
	
	public static final String MONIKER = "UserPermAssignment";

	public OmUserPermAssignment() {
		super(getGlobalMoniker());
	}

	public OmUserPermAssignment(OmUser g, String alias) {
		super(g, getGlobalMoniker(), alias);
	}
	
	public static String getGlobalMoniker() {
		return MONIKER;
	}
	
	protected String getMoniker() {
		return MONIKER;
	}
	
	public IUser getUser() {
	    return (OmUser)getParent();
	}

	public void refreshName(String alias) {
		// The name is built from the alias together with the current target type, so a rename
		// through here keeps the type part of the name and replaces the alias part.
		rename(combineTarget(alias, BCUACTargetType.fromString(getTargetType())));
	}
	
	public Element exp(Element element,XDesc descr) throws B2BException  {

	    Element rootElem = null;
	    
	    // Any other export type builds no element and returns null.
	    if (descr.getType() == XDesc.TYPE_UAC) {
		     rootElem = getExportRoot(element, MONIKER);

		     rootElem.setAttribute("_id", getName());
		     rootElem.setAttribute("desc", getDescription());
		     rootElem.setAttribute("action", getAction());
		     rootElem.setAttribute("targetType", getTargetType());
		     rootElem.setAttribute("targetName", getTargetName());

		     // for a business agreement target, also export both participant names
		     BCUACTargetType ttype = BCUACTargetType.fromString(getTargetType());
		     
		     if (BCUACTargetType.BIZAGREEMENT == ttype) {
		    	IBizAgreement ba = (IBizAgreement) getTarget();
		    		    	
		    	// When the agreement cannot be resolved, the two company attributes are left out.
		    	if(ba != null) {
		    		IParticipant a = ba.getCompanyA();
		    		IParticipant b = ba.getCompanyB();
		    		
		    		rootElem.setAttribute("companyA", a.getName());
		    		rootElem.setAttribute("companyB", b.getName());
		    	}
		     }
		     	     
	    }
	    
	    // With a null parent, the element is returned without being attached to anything.
	    if (element != null && rootElem != null)
	    	element.appendChild(rootElem);
	      
	    return rootElem;

	}

}
