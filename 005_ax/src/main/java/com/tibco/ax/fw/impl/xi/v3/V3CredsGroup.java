/*
 * Handles the children of a credentials element. Each Credential element is looked up by name in
 * the repository keystore for the current partner profile, or created as a certificate credential.
 * The result is recorded in the creds map shared through the root handler. Control returns on the
 * credentials closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3CredsGroup extends V3HandlerBase {
	//
	// constructor
	//
	public V3CredsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}  
	
	protected void startXmle(String ln, Map atts){
		if(CREDENTIAL.equals(ln)){
			//type
			String ct = get(atts, XSITYPE);
			//name
			String id = getName(atts);
			//file name
			String cid = get(atts, ULF_CID);
			//get keystore
			IKeyStore ks = getRepo().getKeyStore();
			//get existing cred
			ICredential c = ks.getCredentialByName(getProfile(), id);
			//create cert credential
			if(c==null && CCREDTYPE.equals(ct)){
				//new cert cred
				c = ks.addCredential(id, BCCredentialType.CERTIFICATE);
				// A credential is created only when none exists and the type is the certificate
				// type; the uploaded-file id becomes its URL.
				c.setUrl(cid);
				//save
				getProfile().attachCredential(c);
			}
			// Found or created credentials are stored under the file id; any other case adds
			// nothing.
			if(c!=null){
				getCreds().put(cid, c);
			}
		}
	}
	
	protected void endXmle(String ln){
		if(CREDENTIALS.equals(ln))
			resetDocumentHandler();
	}
}
