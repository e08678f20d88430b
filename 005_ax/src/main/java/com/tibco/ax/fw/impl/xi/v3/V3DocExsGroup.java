/*
 * Base for doc exchange group handlers. It gives subclasses helpers that add a new signer or
 * encrypter to the profile store's security info catalog and fill it from a credential and an
 * algorithm.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfoCatalog;
import com.tibco.ax.fw.impl.om.OmEncryptionInfo;
import com.tibco.ax.fw.impl.om.OmSigningInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

public abstract class V3DocExsGroup extends V3HandlerBase {
	//
	// constructor
	//
	public V3DocExsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected OmSigningInfo newSI(ICredential c, BCSecurityAlgo algo){
		ISecurityInfoCatalog sc = getPProfileStore().getSecurityInfoCatalog();
		OmSigningInfo si = (OmSigningInfo)sc.addSigner();
		// With a null credential the new entry is returned without a credential or algorithm; with
		// a null algorithm only the credential is set.
		if(c!=null){
			if(algo!=null)
				si.setAlgorithm(algo);
			si.setCredential(c);
		}
		
		return si;
	}
	
	protected OmEncryptionInfo newEI(ICredential c, BCSecurityAlgo algo){
		ISecurityInfoCatalog sc = getPProfileStore().getSecurityInfoCatalog();
		OmEncryptionInfo ei = (OmEncryptionInfo)sc.addEncrypter();
		// Same rules as newSI: a null credential skips both setters.
		if(c!=null){
			if(algo!=null)
				ei.setAlgorithm(algo);
			ei.setCredential(c);
		}
		
		return ei;
	}
}
