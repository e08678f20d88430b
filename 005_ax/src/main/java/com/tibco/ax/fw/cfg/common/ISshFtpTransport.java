/*
 * Declares settings for an SSH based FTP channel that also takes on the FTP flavor and PGP
 * transport contracts. These cover an authentication mode, a public key credential for the remote
 * server and a private key credential for this side, preferred cipher, digest and compression,
 * username and password, a scripts file, a transfer mode, a start and end time, polling, and
 * retries. Six String keys under the public.routing.sshftp prefix name the size, large flag,
 * filename, sendertp, receivertp and protocol for routing.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

public interface ISshFtpTransport extends IChannelInfo, IFtpFlavorTransport, IPgpEnabledTransport {
	public static final String	ROUTING_MSG_SIZE                = "public.routing.sshftp.message.size";
	public static final String	ROUTING_MSG_ISLARGE             = "public.routing.sshftp.message.islarge";
	public static final String	ROUTING_MSG_FILENAME            = "public.routing.sshftp.message.filename";
	public static final String	ROUTING_MSG_SENDERTP            = "public.routing.sshftp.message.sendertp";
	public static final String	ROUTING_MSG_RECEIVERTP          = "public.routing.sshftp.message.receivertp";
	public static final String	ROUTING_PROTOCOL                = "public.routing.sshftp.protocol";
	
	public void setAuthenticationMode(BCSSHFTPAuthConstant mode);
	public BCSSHFTPAuthConstant getAuthenticationMode();
    public ISshPublicKeyCredential getRemoteServerIdentity();
	public void setRemoteServerIdentity(ISshPublicKeyCredential identity);
    public ISshPrivateKeyCredential getAuthenticationIdentity();
	public void setAuthenticationIdentity(ISshPrivateKeyCredential identity);
	public void setPreferredCipher(BCSSHFTPCipherConstant alg);
	public BCSSHFTPCipherConstant getPreferredCipher();
	public void setPreferredDigest(BCSSHFTPDigestConstant alg);
	public BCSSHFTPDigestConstant getPreferredDigest();
	public void setPreferredCompression(BCSSHFTPComprConstant alg);
	public BCSSHFTPComprConstant getPreferredCompression();
	/**
	 * Subject and comment are read per IParticipant and have no setters here, so they cannot be
	 * stored through this interface.
	 */
	public String getSubject(IParticipant trpt);
	public String getComment(IParticipant trpt);
	
    /**
     * GET and PUT readiness are two separate boolean queries, so a channel can report one
     * direction as configured without the other.
     */
    public boolean isConfiguredForGET();
    public boolean isConfiguredForPUT();

    public String getUsername();
    public void setUsername(String name);
	public String getPassword();
    public void setPassword(String name);
    
    public IUploadedFile getScriptsFile();
    public void setScriptsFile(IUploadedFile f);    
                
	public BCFtpConstant getTransferMode();
	public void setTransferMode(BCFtpConstant mode);
	
	/**
	 * Start and end times are plain ints with no unit or range stated. The polling interval is a
	 * long, while retry count and retry interval are ints.
	 */
	public void setStartTime(int time);
    public int getStartTime();                
   
    public void setEndTime(int time);

    public int getEndTime();
   	public void setPollingInterval(long interval);
	public long getPollingInterval();

	public void setRetryCount(int retryCount);
    public int getRetryCount();
    
    public void setRetryInterval(int retryInterval);
    public int getRetryInterval();                 
}
