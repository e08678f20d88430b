/*
 * Holds PGP encryption settings: the algorithm is stored as a string under "algo", and the
 * credential comes from the base class. Instances made with a parent start with DES3 through
 * onCreate, and exp writes them as a "PGPEncryptionInfo" element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmPGPEncryptionInfo extends OmSecurityInfo implements IEncryptionInfo {
	private static final long serialVersionUID = -5963376941459234986L;
	public static final String CID = "PGPEI";

	public OmPGPEncryptionInfo() {
		super(CID);
	}

	public OmPGPEncryptionInfo(OmStoreItem p, String alias) {
		super(p, alias, CID);
		onCreate();
	}

	@Override
	public BCSecurityAlgo getAlgorithm() {
		return BCEncryptionAlgo.fromString(getValueAsString("algo"));
	}

	@Override
	public void setAlgorithm(BCSecurityAlgo algorithm) {
		// Algorithms that are not encryption algorithms are ignored without error, and the
		// previous value is kept.
		if (algorithm instanceof BCEncryptionAlgo) {
			setValue("algo", algorithm.toString());
		}
	}
	
	@Override
	public void onCreate() {
		setAlgorithm(BCEncryptionAlgo.DES3);
	}
	
	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "PGPEncryptionInfo");
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("algorithm", getAlgorithm().toString());
		ICredential cred = getCredential();
		// The credential attribute is left out when no credential is set.
		if ( cred != null ) {
			rootElem.setAttribute("credential", cred.getName());
		}
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
