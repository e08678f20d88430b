/*
 * Builds HTTPS settings for an EBICS exchange, either from a message context and EBICS transport
 * configuration or from an explicit server certificate and private key. Both constructors set the
 * security preference to HIGH, and the cipher suites come from a fixed list.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.common.IEbicsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.MessageContext;

public class EbicsV1ConfigWrapper extends HttpsConfigWrapper {

	public EbicsV1ConfigWrapper(MessageContext msgContext, IEbicsTransport trInfo) {
		super("");

		this.mRemoteServerIdentity = trInfo.getRemoteServerIdentity();
		disableCache = false;
		setTimeout(trInfo.getSocketTimeout());
		setProxyInfo(trInfo.getPreferredProxy());
		setHighSecPref("HIGH");

		// If no key was set, this uses the sending participant's authentication key from the
		// binding between sender and receiver. Any lookup failure leaves mPrivateKey null.
		try {
			//fall back to the authentication key of the sending participant
	        if (mPrivateKey == null) {
	            mPrivateKey = msgContext.getConfigReader().getProtocolBinding(msgContext
	                    .getFromParticipant(), msgContext.getToParticipant()).getView(msgContext
	                    .getFromParticipant()).getAuthenticationKey();
	        }
	    } catch (Exception e) {

	    }

	}

	public EbicsV1ConfigWrapper(ICertificateCredential cert, IPrivateKeyCredential key) {
		super("");
		this.mRemoteServerIdentity = cert;
		this.mPrivateKey = key;
		disableCache = false;
		setHighSecPref("HIGH");
	}


	/**
	 * Override this method in order to specify a specific set of cipher suites.
	 */
	@Override
	public int[] getPreferredCipherSuites() {
	 	// This fixed list replaces the superclass choice. A new array is built on each call, so a
	 	// caller may change it freely.
	 	int[] ciphers = {21,20,9};
	    return ciphers;
	}

}
