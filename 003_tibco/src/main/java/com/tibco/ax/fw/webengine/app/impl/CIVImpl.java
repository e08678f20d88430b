/*
 * Wraps an X509TrustManager so that peer certificate checks can be switched off and the advertised
 * issuer list emptied. While the defer flag is set, both check methods return without calling the
 * wrapped manager, so no chain is rejected here; otherwise they delegate unchanged.
 */
package com.tibco.ax.fw.webengine.app.impl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class CIVImpl
	implements X509TrustManager
{
	
	
	private X509TrustManager tm = null;
	private boolean isDefer = false;
	private boolean emptyTrustList = true;
	
	CIVImpl(X509TrustManager aTm, boolean dflag, boolean elist){
		tm = aTm;
		isDefer = dflag;
		emptyTrustList = elist;
	}

	public void checkClientTrusted(java.security.cert.X509Certificate[] aX509Certificates, String aAuthType)throws java.security.cert.CertificateException {
		if(!isDefer){
			tm.checkClientTrusted(aX509Certificates, aAuthType);
		}
	}
	public void checkServerTrusted(java.security.cert.X509Certificate[] aX509Certificates, String aAuthType)throws java.security.cert.CertificateException {
		if(!isDefer){
			tm.checkServerTrusted(aX509Certificates, aAuthType);
		}
	}
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		// An empty array means no CA names are offered to the peer.
		return emptyTrustList ? new X509Certificate[0] : tm.getAcceptedIssuers();
	}
}
