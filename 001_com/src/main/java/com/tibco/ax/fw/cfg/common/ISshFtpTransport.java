package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

/**
 * Has the same super-interfaces as IFtpTransport. It is not a subtype of it, so an
 * ISshFtpTransport cannot be passed where an IFtpTransport is expected.
 */
public interface ISshFtpTransport extends IChannelInfo, IFtpFlavorTransport, IPgpEnabledTransport
{
	/**
	 * Message Property: Keys of user defined properties for SSHFTP transport
	 */
	public static final String ROUTING_MSG_SIZE = "public.routing.sshftp.message.size"; //for sshftp //$NON-NLS-1$
	/**
	 * Prefix is public.routing.sshftp. There is no issecure key here, unlike the FTP set.
	 */
	public static final String ROUTING_MSG_ISLARGE = "public.routing.sshftp.message.islarge"; //for sshftp //$NON-NLS-1$
	public static final String ROUTING_MSG_FILENAME = "public.routing.sshftp.message.filename"; //for sshftp //$NON-NLS-1$
	public static final String ROUTING_MSG_SENDERTP = "public.routing.sshftp.message.sendertp"; //for sshftp //$NON-NLS-1$
	public static final String ROUTING_MSG_RECEIVERTP = "public.routing.sshftp.message.receivertp"; //for sshftp //$NON-NLS-1$
	public static final String ROUTING_PROTOCOL = "public.routing.sshftp.protocol"; //for sshftp //$NON-NLS-1$

	/**
	 * 
	 * set method used by Participant to select the sshftp authentication mode 
	 * client : authByClient
	 * public key : authUsingPublickey
	 * 
	 * @param authenticationMode as BCSSHFTPAuthConstant
	 *          
	 * Uses BCSSHFTPAuthConstant.AUTH_CLIENT if the client uses the username and password for authentication
	 * Uses BCSSHFTPAuthConstant.AUTH_PUBLIC_KEY if the client uses the public key for authentication
	 * 
	 * Finally, selected Participants will have a copy of the server public key and the client private key  
	 * 	
	 */	
	public void setAuthenticationMode(BCSSHFTPAuthConstant authenticationMode);

	/**
	* get method for the Authentication Mode used by the SSHFTP Participant 
	*
	* @return BCSSHFTPAuthConstant
	* 
	*/
	public BCSSHFTPAuthConstant getAuthenticationMode();

	
	/**
	 * @param ISshPublicKeyCredential
	 * 
	 * Sets the Participant's credential, currently stored in Trust Container , This is used 
	 * to authenticate the remote server 
	 */
	public void  setRemoteServerIdentity(ISshPublicKeyCredential remoteServerIdentity);
	
	
	/**
	 * @return ISshPublicKeyCredential used to authenticate the remote server,
	 * or null if none is defined
	 */
	public ISshPublicKeyCredential getRemoteServerIdentity();

	/**
	 * @param ISshPrivateKeyCredential
	 * 
	 * Sets the Participant's credential, currently stored in Trust Container , This is used 
	 * by the remote SSHFTP Server to authenticate the client
	 */
	
	public void  setAuthenticationIdentity(ISshPrivateKeyCredential sshPrivateKey);
	
	
	/**
	 * @return ISshPrivateKeyCredential used by the remote server to authenticate
	 * the client, or null if none is defined
	 */
	public ISshPrivateKeyCredential getAuthenticationIdentity();

	/**
	 * 
	 * @param preferredCipher
	 * 
	 * the cipher , which will be used to encrypt the message
	 * sent from client to server ,represented by the participant
	 * 
	 */
	public void setPreferredCipher(BCSSHFTPCipherConstant preferredCipher);

	/**
	 * 
	 * @return preferredCipher
	 * 
	 * get method for retrieving the preferredCipher
	 * 
	 */
	public BCSSHFTPCipherConstant getPreferredCipher();

	/**
	 * 
	 * @param preferredDigest
	 * 
	 * the digest algorithm, which will be used to get digested message 
	 * 
	 * 
	 */

	public void setPreferredDigest(BCSSHFTPDigestConstant preferredDigest);

	/**
	 * @return preferredDigest
	 * 
	 * get method for retrieving the preferredDigest
	 */
	public BCSSHFTPDigestConstant getPreferredDigest();

	/**
	 * @param preferredCompression
	 * 
	 * the compression to be applied on the message 
	 *  
	 */
	public void setPreferredCompression(BCSSHFTPComprConstant preferredCompression);

	/**
	 * @return preferredCompression
	 * 
	 *  get method for retrieving the preferredCompression
	 *  
	 */
	public BCSSHFTPComprConstant getPreferredCompression();

	/**
	 * @return subject for the Key
	 */
	public String getSubject(IParticipant participant);
	
	/**
	 * @return comment for the Key
	 */
	public String getComment(IParticipant participant);


	/**
	 * Repeats IFtpTransport's FTP-flavor members with identical signatures, so both transports are
	 * configured through the same calls. If one side changes without the other, they drift apart.
	 */
	public boolean isConfiguredForGET(); // FTP Flavor Related
	public boolean isConfiguredForPUT();
	public String getUsername();
	public void setUsername(String username);
	public String getPassword();
	public void setPassword(String password);
	public IUploadedFile getScriptsFile();
	public void setScriptsFile(IUploadedFile scriptsFile);
	public BCScriptEngineConstant getScriptsEngine();
	public void setScriptsEngine(BCScriptEngineConstant scriptsEngine);
	public BCFtpConstant getTransferMode();
	public void setTransferMode(BCFtpConstant transferMode);
	/**
	 * Start and end times are int, while the polling interval is long. Keep these types identical
	 * to IFtpTransport.
	 */
	public void setStartTime(int startTime);
	public int getStartTime();
	public void setEndTime(int endTime);
	public int getEndTime();
	public void setPollingInterval(long pollingInterval);
	public long getPollingInterval();
	public void setRetryCount(int retryCount);
	public int getRetryCount();	
	public void setRetryInterval(int retryInterval);
	public int getRetryInterval();	//FTP Flavor Related ends
	
	/**
	 * Only the SSHFTP transport declares this flag; IFtpTransport has no counterpart.
	 */
	public boolean getTcpNoDelay();
	public void setTcpNoDelay(boolean tcpNoDelay);


}
