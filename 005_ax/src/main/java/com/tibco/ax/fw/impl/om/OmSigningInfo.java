/*
 * Holds a signing configuration whose algorithm name is stored under "algo". The store-backed
 * constructor sets SHA1 through onCreate, while the no-argument constructor leaves the algorithm
 * unset. setAlgorithm ignores anything that is not a BCSigningAlgo. exp writes a SigningInfo
 * element with the name, the algorithm and, when present, the credential name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmSigningInfo extends OmSecurityInfo implements ISigningInfo {

	public static final String CID = "SI";

	public OmSigningInfo() {
		super(CID);
	}

	public OmSigningInfo(OmStoreItem store, String name) {
		super(store, name, CID);
		onCreate();
	}

	public BCSecurityAlgo getAlgorithm() {
		return BCSigningAlgo.fromString(getValueAsString("algo"));
	}

	public void setAlgorithm(BCSecurityAlgo algo) {
		// Other security algorithm kinds are ignored, and the previous value is kept.
		if (algo instanceof BCSigningAlgo)
			setValue("algo", algo.toString());
	}

	public void onCreate() {
		setAlgorithm(BCSigningAlgo.SHA1);
	}

	// /////////////////////////////////////////////////////////////////////////
	// export
	// /////////////////////////////////////////////////////////////////////////

	public Element exp(Element element, XDesc descr) throws B2BException {
		Element e = getExportRoot(element, "SigningInfo");
		e.setAttribute("_id", getName());
		e.setAttribute("algorithm", getAlgorithm().toString());
		ICredential c = getCredential();
		// The credential attribute is left out when no credential is linked.
		if (c != null)
			e.setAttribute("credential", c.getName());
		if (element != null)
			element.appendChild(e);
		return e;
	}
}
