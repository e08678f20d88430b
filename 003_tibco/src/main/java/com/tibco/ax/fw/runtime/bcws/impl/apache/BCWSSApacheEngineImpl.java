package com.tibco.ax.fw.runtime.bcws.impl.apache;

import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSSCrypto;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSSSecurityEngine;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.w3c.dom.Document;

/**
 * The BCWSSApacheEngineImpl class implements the IBCWSSSecurityEngine interface.
 * All the methods specified in the interface are delegated to the vendor jar to accomplish things.
 */
public class BCWSSApacheEngineImpl implements IBCWSSSecurityEngine {

	protected WSSecurityEngine mApacheImpl = null;

	public BCWSSApacheEngineImpl() {

		// Get an in-memory instance of the Apache WS-Security engine
		mApacheImpl = new WSSecurityEngine();
	}

	/**
	 * This is a vendor crypto specific implementation of
	 * processSecurityHeader
	 */
	public Vector processSecurityHeader(org.w3c.dom.Document doc, String actor,
			CallbackHandler cb, IBCWSSCrypto bccrypto) throws BCWsException {
		Vector v = null;
		try {
			// The cast accepts only BCWSSCryptoImpl; any other IBCWSSCrypto implementation throws
			// ClassCastException. A null bccrypto passes the cast and reaches the engine as a null
			// Crypto.
			BCWSSCryptoImpl vendorImpl = (BCWSSCryptoImpl) bccrypto;
			Crypto crypto = null;
			if (vendorImpl != null) {
				crypto = vendorImpl.getVendorCrypto();
			}
			v = mApacheImpl.processSecurityHeader(doc, actor, cb, crypto);
		} 

		catch (WSSecurityException wse) {
			// Only WSSecurityException is wrapped; runtime exceptions from the engine pass through
			// unchanged.
			throw new BCWsException("WS Security Header failed", wse);
		}
		return v;
	}

	/**
	 * This is a vendor crypto specific implementation of
	 * processSecurityHeader
	 */
	public Vector processSecurityHeader(org.w3c.dom.Document doc, String actor,
			CallbackHandler cb, IBCWSSCrypto sigCrypto, IBCWSSCrypto decCrypto)
			throws BCWsException {
		Vector v = null;
		try {
			// Unlike the single-crypto overload, this one has no null check, so both arguments
			// must be non-null BCWSSCryptoImpl instances. The first is passed as the signature
			// crypto and the second as the decryption crypto.
			BCWSSCryptoImpl svendorImpl = (BCWSSCryptoImpl) sigCrypto;
			Crypto sigcrypto = svendorImpl.getVendorCrypto();
			BCWSSCryptoImpl decvendorImpl = (BCWSSCryptoImpl) decCrypto;
			Crypto deccrypto = decvendorImpl.getVendorCrypto();
			v = mApacheImpl.processSecurityHeader(doc, actor, cb, sigcrypto,
					deccrypto);
		} catch (WSSecurityException wse) {
			throw new BCWsException("WS Security Header failed", wse);
		}
		return v;
	}

}
