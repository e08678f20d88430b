/*
 * Signing settings for a user, stored under a parent item with class id "USI". The algorithm is
 * read from the stored "algo" string and parsed as a signing algorithm. exp writes a
 * UserSigningInfo element with the item's name and, when there is one, its credential's name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IUserSigningInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmUserSigningInfo extends OmSecurityInfo implements IUserSigningInfo {
	
	private static final long serialVersionUID = 420851157392779661L;
	public static final String CID = "USI";

	public OmUserSigningInfo() {
		super(CID);
	}

	public OmUserSigningInfo(OmStoreItem p, String alias) {
		super(p, alias, CID);
		onCreate();		
	}

	
	public void onCreate() {
	
	}

	/**
	 * Get the value currently associated with key "algo", a string.
	 */
	public BCSecurityAlgo getAlgorithm() {
		// The string is parsed through BCSigningAlgo, so the value returned is a signing algorithm
		// even though the declared type is the broader BCSecurityAlgo.
		return BCSigningAlgo.fromString(getValueAsString("algo"));
	}

	public void setAlgorithm(BCSecurityAlgo algorithm) {
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		
		// The descriptor's type is not checked here, so every export call builds this element.
		Element rootElem = getExportRoot(element, "UserSigningInfo");
		
		rootElem.setAttribute("_id", getName());
		
		ICredential cred = getCredential();
		// The credential attribute is left out when no credential is linked.
		if(cred != null)
			rootElem.setAttribute("credential", cred.getName());
		
		if(element != null)
			element.appendChild(rootElem);
		
	    return rootElem;
	}
}
