/*
 * Runs the default certificate checks unchanged. When one fails, it keeps the failure message so
 * getDetails can report why after the exception has been rethrown. The message is overwritten by
 * each later failure and not cleared by a success, so it reflects only the most recent failure.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.DefaultCertificateVerifier;

import java.io.PrintStream;

public class FtpsCertificateVerifier extends DefaultCertificateVerifier
{
	private String mDetails;
	public FtpsCertificateVerifier(PrintStream bcTraceStream, TrustedCerts tc)
			throws AXSecurityException
	{
		super(bcTraceStream, tc, null);
	}
	
	public Cert[] authenticateClient(Cert[] clientCertChain)
			throws AXSecurityException
	{
		try
		{
			return super.authenticateClient(clientCertChain);
		}
		catch (AXSecurityException sece)
		{
			mDetails = sece.getMessage();
			throw sece;
		}
	}

	public Cert[] authenticateServer(Cert[] serverCertChain)
			throws AXSecurityException
	{
		try
		{
			return super.authenticateServer(serverCertChain);
		}
		catch (AXSecurityException sece)
		{
			mDetails = sece.getMessage();
			throw sece;
		}
	}
	
	public String getDetails()
	{
		return mDetails;
	}
}
