/*
 * Pins the server's leaf certificate by serial number on top of the default host-name check. After
 * that check passes, the first certificate of the incoming chain must have the same serial number
 * as the expected certificate. With a null or empty chain, or no expected certificate, only the
 * default check applies.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.ssl.DefaultHostNameVerifier;

import java.math.BigInteger;

public class FtpsLeafVerifier extends DefaultHostNameVerifier
{
	public void verify(Cert[] incomingCertChain, Cert expectedCert,
			String expectedHostName) throws AXSecurityException
	{
		super.verify(incomingCertChain, expectedCert, expectedHostName);
		if (incomingCertChain == null || expectedCert == null)
			return;
		if (incomingCertChain.length == 0)
			return;
		BigInteger ourleafsn = expectedCert.getCertificate().getSerialNumber();
		BigInteger recleafsn = incomingCertChain[0].getCertificate().getSerialNumber();
		if (!ourleafsn.equals(recleafsn))
		{
			// Both serial numbers are shown in hexadecimal.
			throw new AXSecurityException("The incoming server certificate's serial number '"+
						recleafsn.toString(16)+"' is different from the expected serial number '"+ourleafsn.toString(16));			
		}
	}
}
