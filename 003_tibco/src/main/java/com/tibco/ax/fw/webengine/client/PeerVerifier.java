package com.tibco.ax.fw.webengine.client;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.ssl.DefaultHostNameVerifier;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Do the necessary hostname verification of the peer server. In addition
 * to the standard hostname check, we check for wildcards and use the first
 * certificate of the chain only
 */
public class PeerVerifier extends DefaultHostNameVerifier {
	
	private static volatile AbstractVerifier verifier = new StrictHostnameVerifier();
	
	public void verify(Cert[] chain, Cert cert, String hostname)
			throws AXSecurityException {
		try {
			// An empty hostname skips the strict check, which uses only the first chain
			// certificate; the parent check always runs, with a null hostname.
			if (!"".equals(hostname)) 
				verifier.verify(hostname, chain[0].getCertificate());	
			super.verify(chain, cert, null);
		} catch (Exception e) {
			// Any failure, including an empty chain, surfaces as AXSecurityException.
			throw new AXSecurityException(e);
		}
	}	
}
