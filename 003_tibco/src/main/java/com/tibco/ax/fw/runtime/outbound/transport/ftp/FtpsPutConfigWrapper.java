/*
 * Extends the FTP put settings with the two credentials an FTPS connection needs: the certificate
 * identifying the remote server and the private key that authenticates this side. Both come from
 * the FTPS transport. When it has no key, the constructor asks the protocol binding between the
 * two participants for the sending participant's authentication key. Any exception during that
 * lookup leaves the key null.
 */
package com.tibco.ax.fw.runtime.outbound.transport.ftp;

import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCTrace;

public class FtpsPutConfigWrapper extends FtpPutConfigWrapper
{
	private ICertificateCredential mCertificate;
	private IPrivateKeyCredential mPrivateKey;
	
	public FtpsPutConfigWrapper(String url)
	{
		super(url);
	}
	public FtpsPutConfigWrapper(MessageContext msgContext, IFtpsTransport trInfo, BCTrace trace)
	{
		super(msgContext, trInfo, trace);
		mCertificate = trInfo.getRemoteServerIdentity();
		mPrivateKey = trInfo.getAuthenticationIdentity();
		try
		{
			if(mPrivateKey == null) {
				mPrivateKey = msgContext.getConfigReader()
				.getProtocolBinding(msgContext.getFromParticipant(), msgContext.getToParticipant())
				.getView(msgContext.getFromParticipant()).getAuthenticationKey();
			}
		}
		catch (Exception ex)
		{
			// no key from the protocol binding; keep what the transport provided
		}
	}
	
	public ICertificateCredential getCertificateCredential()
	{
		return mCertificate;
	}
	public void setCertificateCredential(ICertificateCredential c)
	{
		mCertificate = c;
	}
	
	public IPrivateKeyCredential getPrivateKeyCredential()
	{
		return mPrivateKey;
	}
	public void setPrivateKeyCredential(IPrivateKeyCredential p)
	{
		mPrivateKey = p;
	}

}
