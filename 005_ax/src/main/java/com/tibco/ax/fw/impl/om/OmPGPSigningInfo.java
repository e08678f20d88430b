/*
 * Holds PGP signing settings: the algorithm is kept as a string under "algo", and the credential
 * comes from the base class. Instances made with a parent start with SHA1 through onCreate, and
 * exp writes them as a "PGPSigningInfo" element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmPGPSigningInfo extends OmSecurityInfo implements ISigningInfo {

	private static final long serialVersionUID = 4959770876500226875L;
	public static final String CID = "PGPSI";

	public OmPGPSigningInfo() {
		super(CID);
	}

	public OmPGPSigningInfo(OmStoreItem p, String alias) {
		super(p, alias, CID);
		onCreate();
	}

	@Override
	public BCSecurityAlgo getAlgorithm() {
		return BCSigningAlgo.fromString(getValueAsString("algo"));
	}

	@Override
	public void setAlgorithm(BCSecurityAlgo algorithm) {
		// Only signing algorithms are stored; any other value is ignored and the previous one is
		// kept.
		if (algorithm instanceof BCSigningAlgo) {
			setValue("algo", algorithm.toString());
		}
	}
	
	@Override
	public void onCreate() {
		setAlgorithm(BCSigningAlgo.SHA1);
	}
	
	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "PGPSigningInfo");
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("algorithm", getAlgorithm().toString());
		ICredential cred = getCredential();
		// The credential attribute is written only when a credential exists.
		if ( cred != null ) {
			rootElem.setAttribute("credential", cred.getName());
		}
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
