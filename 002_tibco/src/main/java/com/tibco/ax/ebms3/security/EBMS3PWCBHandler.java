/*
 * Supplies passwords to WSS4J by answering each WSPasswordCallback. For usage 2, the identifier is
 * looked up as an external user in the runtime's user store. If tpName is set, the user is also
 * checked to belong to that partner, and the user's stored password is returned. For usages 1 and
 * 3, the password given at construction is returned, and other usages leave the callback
 * untouched.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.wss4j.common.ext.WSPasswordCallback;

public class EBMS3PWCBHandler implements CallbackHandler {

	/**
	 * Stays empty unless the char[] constructor is used, which copies the array into a String.
	 */
	private String password = "";
	private String tpName ;
	public EBMS3PWCBHandler() {

	}

	public EBMS3PWCBHandler(String tpName) {
		this.tpName = tpName;
	}

	public EBMS3PWCBHandler(char[] pw, String tpName) {
		this.password = new String(pw);
		this.tpName = tpName;
	}

	@Override
	public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
	 
		for (int i = 0; i < callbacks.length; i++) {
			// Every callback must be a WSPasswordCallback, or this cast throws ClassCastException.
			WSPasswordCallback pwcb = (WSPasswordCallback) callbacks[i];
			String id = pwcb.getIdentifier();
			int usage = pwcb.getUsage();
			if(usage == 2) {
				IUACStore us = RuntimeBootstrap.sGetInstance().getConfigHandle().getUACStore();
			
				IUser user = us.getExternalUser(id);
		
				if (user == null) {
					// A missing user or a partner mismatch aborts the whole handle() call, so
					// later callbacks in the array are not served.
					throw new EBMS3PWCBException(1,"The user "+id+" not exist.");		
				}
				
				// The partner check runs only when tpName is non-blank; the no-argument
				// constructor therefore skips it.
				if(StringUtils.isNotBlank(tpName)) {
					IParticipant partner = user.getPartner();
					if (partner == null) {
						throw new EBMS3PWCBException(3,"related participant not exist.");
					}
					String pName = partner.getName();
					if(!StringUtils.equals(tpName, pName)) {	   
				    	throw new EBMS3PWCBException(3,"The user "+id+" is not belongs to Participant "+tpName+".");
				    }
				}

				String passwd = user.getPassword();
				pwcb.setPassword(passwd);
				
			} else if (usage == 3 || usage == 1)
	       	{
				// these usages get the configured key password
				pwcb.setPassword(password);
			}
	    }
	}


}
