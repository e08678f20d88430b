/*
 * Collects, for one inbound DocExchange element, its _id and the credentials and algorithms named
 * by the nested SigningInfo and EncryptionInfo elements. V3IBDocExsGroup reads them through the
 * getters when its group closes. Control returns at the DocExchange closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3IBDocExchange extends V3HandlerBase {
	//
	// constructor
	//
	public V3IBDocExchange(XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler);
		init(atts);
	}
	
	public ICredential getSI(){
		return mSI;
	}
	
	public ICredential getEI(){
		return mEI;
	}
	
	public BCSecurityAlgo getSIAlgo(){
		return mSIAlgo;
	}
	
	public BCSecurityAlgo getEIAlgo(){
		return mEIAlgo;
	}
	
	public String getID(){
		return mID;
	}
	
	protected void startXmle(String ln, Map atts){
		// Read for every element and used only by the two branches below.
		String cn = get(atts, CREDNAME);
		String algo = null;
		if(SINFO.equals(ln)){
			algo = get(atts, MSGDIGALGO);
			// An empty or missing algorithm attribute keeps the earlier value, which starts as
			// null.
			if(!StringUtils.isEmpty(algo))
			    mSIAlgo = BCSigningAlgo.fromString(algo);
			// The signing credential comes from the partner profile, while the encryption
			// credential below comes from the host.
			mSI = getProfile().getCredentialByName(cn);
		}
		else if(EINFO.equals(ln)){
			algo = get(atts, ENCRYPTALGO);
			if(!StringUtils.isEmpty(algo))
			    mEIAlgo = BCEncryptionAlgo.fromString(algo);
			mEI = getHost().getCredentialByName(cn);
		}
	}
	
	protected void endXmle(String ln){
		if(DX.equals(ln))
			resetDocumentHandler();
	}
	
	protected void init(Map atts){
		// The id is fixed at construction from the opening DocExchange attributes.
		mID = getName(atts);
	}

	protected BCSecurityAlgo mSIAlgo;
	protected BCSecurityAlgo mEIAlgo;
	protected ICredential mSI;
	protected ICredential mEI;
	protected String mID;
}
