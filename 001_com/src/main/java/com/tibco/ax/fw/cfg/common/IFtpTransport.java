package com.tibco.ax.fw.cfg.common;

/**
 * Groups the FTP settings with the channel-info, FTP-flavor and PGP contracts. ISshFtpTransport
 * extends the same three interfaces and redeclares the FTP-flavor members, so a signature change
 * here should be mirrored there.
 */
public interface IFtpTransport extends IChannelInfo, IFtpFlavorTransport, IPgpEnabledTransport
{
	/**
	 * Message Property: Keys of user defined properties for FTP transport
	 */
	public static final String ROUTING_MSG_SIZE = "public.routing.ftp.message.size"; //for ftp //$NON-NLS-1$
	/**
	 * Every key here begins with public.routing.ftp. The SSHFTP set uses public.routing.sshftp.
	 * with the same suffixes, so only the prefix tells the two transports apart.
	 */
	public static final String ROUTING_MSG_ISLARGE = "public.routing.ftp.message.islarge"; //for ftp //$NON-NLS-1$
	public static final String ROUTING_MSG_FILENAME = "public.routing.ftp.message.filename"; //for ftp //$NON-NLS-1$
	public static final String ROUTING_MSG_SENDERTP = "public.routing.ftp.message.sendertp"; //for ftp //$NON-NLS-1$
	public static final String ROUTING_MSG_RECEIVERTP = "public.routing.ftp.message.receivertp"; //for ftp //$NON-NLS-1$
	/**
	 * Only the FTP set has an issecure key. ISshFtpTransport declares no ROUTING_ISSECURE, so
	 * reading this key for an SSHFTP message finds nothing.
	 */
	public static final String ROUTING_ISSECURE = "public.routing.ftp.issecure"; //for ftp //$NON-NLS-1$
	/**
	 * The same suffix appears in ISshFtpTransport under its own prefix. Keep the two in step when
	 * adding keys.
	 */
	public static final String ROUTING_PROTOCOL = "public.routing.ftp.protocol"; //for ftp //$NON-NLS-1$

	/**
	 * Returns whether a transport is configured for "get".
	 * 
	 * @return true if the transport is configured for "get"
	 */
	public boolean isConfiguredForGET();

	/**
	 * Returns whether a transport is configured for "put".
	 * 
	 * @return true if the transport is configured for "put"
	 */
	public boolean isConfiguredForPUT();

	/**
	* Get the user name to be used.
	 * @return the user name
	*/
	public String getUsername();

	/**
	* Set the user name to be used.
	 * @param username the new user name
	*/
	public void setUsername(String username);

	/**
	* Get the password to be used.
	 * @return the password
	*/
	public String getPassword();

	/**
	* Set the password to be used.
	 * @param password the new password
	*/
	public void setPassword(String password);

	/**
	* Get the scripts file to be used.
	 * @return the scripts file
	*/
	public IUploadedFile getScriptsFile();

	/**
	* Set the scripts file to be used.
	 * @param scriptsFile the new scripts file
	*/
	public void setScriptsFile(IUploadedFile scriptsFile);

	/**
	* Get the scripts engine to be used.
	 * @return the scripts engine
	*/
	public BCScriptEngineConstant getScriptsEngine();

	/**
	* Set the scripts engine to be used.
	 * @param scriptsEngine the new scripts engine
	*/
	public void setScriptsEngine(BCScriptEngineConstant scriptsEngine);

	/**
	* Get the file transfer mode to be used.
	 * @return the transfer mode
	*/
	public BCFtpConstant getTransferMode();

	/**
	* Set the file transfer mode to be used.
	 * @param transferMode the new transfer mode
	*/
	public void setTransferMode(BCFtpConstant transferMode);

	/**
	* Set the start time.
	 * @param startTime the new start time
	*/
	public void setStartTime(int startTime);

	/**
	* Get the start time.
	 * @return startTime the start time
	*/
	public int getStartTime();

	/**
	* Set the end time.
	 * @param endTime the new end time
	*/
	public void setEndTime(int endTime);

	/**
	* Get the end time.
	 * @return endTime the end time
	*/
	public int getEndTime();

	/**
	* Set the polling interval.
	 * @param pollingInterval the new polling interval
	*/
	public void setPollingInterval(long pollingInterval);

	/**
	* Get the polling Interval.
	 * @return pollingInterval the polling Interval
	*/
	public long getPollingInterval();

	/**
	* Set the retry count.
	 * @param retryCount the new retry count
	*/
	public void setRetryCount(int retryCount);

	/**
	* Get the retry count.
	 * @return retryCount
	*/
	public int getRetryCount();

	/**
	* Set the retry interval.
	 * @param retryInterval the new retry interval
	*/
	public void setRetryInterval(int retryInterval);

	/**
	* Get the retry Interval.
	 * @return retryInterval
	*/
	public int getRetryInterval();

}
