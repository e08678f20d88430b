/*
 * Reads the SAML token that BCSTMUpdateTimerTask stores for a host in the configuration
 * repository, and hands out its proof token, assertion and assertion id. Every getter looks the
 * entry up again through getCurrentSecurityToken, and throws when the entry or the requested field
 * is missing.
 */
package com.tibco.ax.fw.saml.sbr;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

public class BCSimpleSTMClient implements ISTMClient , SAMLConstants{


	private IRepository repo;
	private BCTrace mTrace = TracerFactory.getTracer(BCSimpleSTMClient.class.toString());
	String hostName ;
	public BCSimpleSTMClient(String hostName) {
		
		this.hostName = hostName;
		init();
	}
	
	private void init() {
		 this.repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
	}
	
	private IUploadedFile getCurrentSecurityToken()  {

		
		// count starts at 3 and is incremented after the first pass, so count <= 3 fails and the
		// body runs once. A missing entry costs one 60-second sleep before null is returned.
		int count  = 3;		
		
		IUploadedFile currentSecurityToken;
		do {
			currentSecurityToken = (IUploadedFile) repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName(hostName+"STSSecurityToken");
			if (currentSecurityToken == null) {
				
				try {
					Thread.currentThread();
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag lets callers still see the interruption after
					// the sleep is cut short.
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
				
			}
			count++;
			
		}while ((count <= 3) && (currentSecurityToken == null));
		
		// url4 holds the expiry minus the margin, in epoch milliseconds. Once the current time
		// reaches it, the entry is looked up again by the same name and returned as found. A
		// missing url4 throws NullPointerException here.
		if( currentSecurityToken != null  && (System.currentTimeMillis() - Long.parseLong(currentSecurityToken.getValue("url4").toString())) >= 0 ) {
			mTrace.debug("token was expired, so need a new one.");
			currentSecurityToken = (IUploadedFile) repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName(hostName+"STSSecurityToken");
		}
		

		return currentSecurityToken;
	}

	@Override
	public String getProofTokenAsString() throws Exception {
		// When the first lookup finds the entry, a second full lookup reads the field; when it
		// finds nothing, the null check short-circuits and the exception below is thrown.
		String proofToke = getCurrentSecurityToken() == null ? null: (String) getCurrentSecurityToken().getValue("url1");
		if (proofToke == null) {
			throw new Exception("Can't get SAML Proof Token");
		}else {
			mTrace.debug("SAML Proof Token was got.");
			return proofToke;
		}
	}

	@Override
	public String getAssertionAsSring() throws Exception {
		byte[] content = getCurrentSecurityToken() == null ? null : getCurrentSecurityToken().getContent();
		if (content == null) {
			throw new Exception("Can't get SAML Assertion");
		}else {
			// The bytes are decoded with the platform default charset, which matches the writer's
			// getBytes() only when both sides run with the same default.
			String asseriton = new String(content);
			mTrace.debug("SAML Assertion was got:"+ asseriton);
			return asseriton;
			
		}


	}

	@Override
	public String getAssertionId() throws Exception {
		String assertionId =  getCurrentSecurityToken() == null ? null : (String) getCurrentSecurityToken().getValue("url3");
		if (assertionId == null) {
			throw new Exception("Can't get SAML Assertion ID");
		}else {
			mTrace.debug("SAML Assertion ID was got:"+assertionId);
			
			return assertionId;
		}


	}


}
