package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;

public interface ISmtpTransport extends IChannelInfo
{
	/**
	 * SMTP keys begin with public.routing.smtp. and use message, not msg as in HTTP.
	 */
	public static final String ROUTING_MSG_SIZE = "public.routing.smtp.message.size"; //for smtp //$NON-NLS-1$
	public static final String ROUTING_MSG_ISLARGE = "public.routing.smtp.message.islarge"; //for smtp //$NON-NLS-1$
	public static final String ROUTING_MSG_FROM = "public.routing.smtp.message.from"; //for smtp //$NON-NLS-1$
	public static final String ROUTING_MSG_TO = "public.routing.smtp.message.to"; //for smtp //$NON-NLS-1$
	public static final String ROUTING_MSG_SUBJECT = "public.routing.smtp.message.subject"; //for smtp //$NON-NLS-1$

	public String getSubject();

	public void setSubject(String subject);
	
	public boolean getNRRequired();

	public void setNRRequired(boolean b);
	
	public boolean getEncrypt();
	
	public void setEncrypt(boolean encrypt);
	
	public boolean getSendAttachment();
	
	public void setSendAttachment(boolean attachment);

	public boolean getUseFilenameAsSubject();
	
	public void setUseFilenameAsSubject(boolean useFilenameAsSubject);
	
	public boolean getSign();
	
	public void setSign(boolean notSign);
	
	/**
	 * The getter returns a BCConstants.SignScheme but the setter takes a String. To round-trip a
	 * value, the caller needs the scheme's string form.
	 */
	public BCConstants.SignScheme getSignScheme();
	
	public void setSignScheme(String signScheme);
	
	public String getRSAEncryptionScheme();
	
	public void setRSAEncryptionScheme(String rsaEncryptionScheme);
	
	public boolean getBase64Encode();
	
	public void setBase64Encode(boolean base64Encode);

	public String getUsername();

	/**
	 * The setter is setUserName with a capital N, unlike setUsername on the FTP, SSHFTP and HTTP
	 * transports. Code that calls one spelling will not compile against the other.
	 */
	public void setUserName(String username);

	public String getPassword();

	public void setPassword(String password);

	public String getPop3();

	public void setPop3(String pop3);

	/**
	 * The polling interval is long, matching IFtpTransport.getPollingInterval.
	 */
	public long getPollingInterval();

	public void setPollingInterval(long pollingInterval);

	/**
	 * All allowed aliases travel as one String, so the separator format is decided by whoever
	 * builds and parses it.
	 */
	public String 	getListOfAllowableEmailAliases();
	
	public void		setListOfAllowableEmailAliases(String listOfEmails);
	
	/**
	 * Request Receipt
	 * @return {@link BCSmtpConstant}
	 */
	public BCSmtpConstant getRequestReceipt();
	
	/**
	 * Request Receipt
	 * @param requestReceipt
	 */
	public void setRequestReceipt(BCSmtpConstant requestReceipt);
	
	/**
	 * Receipt Timeout
	 * @return value
	 */
	public long getReceiptTimeout();
	
	/**
	 * Receipt Timeout
	 * @param receiptTimeout
	 */
	public void setReceiptTimeout(long receiptTimeout);
	
	/**
	 * Dispatch Attempts
	 * @return dispatch attempts
	 */
	public int getDispatchAttempts();
	
	/**
	 * Dispatch Attempts
	 * @param dispatchAttempts
	 */
	public void setDispatchAttempts(int dispatchAttempts);
	
	/**
	 * Dispatch Timeout
	 * @return dispatch timeout
	 */
	public int getDispatchTimeout();
	
	/**
	 * Dispatch Timeout
	 * @param dispatchTimeout
	 */
	public void setDispatchTimeout(int dispatchTimeout);

	/**
	 * Dispatch Interval
	 * @return dispatch interval
	 */
	public int getDispatchInterval();
	
	/**
	 * Can compress messages
	 * @return true if messages may be compressed.
	 */
	public boolean canCompress();
	
	/**
	 * Set whether you can compress messages or not.
	 * @param canCompress
	 */
	public void setCompress(boolean canCompress);
	
	/**
	 * Dispatch Interval
	 * @param dispatchInterval
	 */
	public void setDispatchInterval(int dispatchInterval);
	
	/**
	 * Use SSL?
	 * @return true or false
	 */
	public boolean isSSL();

	/**
	 * Get the IUploadedFile with the Trusted Certificate folder
	 */
	public IUploadedFile getTrustedCertificatesFolder();
	
	/**
	 * Get the IUploadedFile with the Identity
	 */
	public IUploadedFile getIdentity();
	
	/**
	 * @return Verify the server host name against its certificate
	 */	
	public boolean isVerifyHostName();
	
	/**
	 * @return Enable only strong cipher suites
	 */
	public boolean isStrongCipherSuitesOnly();
	
	/**
	 * Use SSL?
	 * @param ssl
	 */
	public void setSSL(boolean ssl);
	
	/**
	 * Set the IUploadedFile for the Trusted Certificate folder
	 * @param trustedCertificatesFolder
	 */
	public void setTrustedCertificatesFolder(IUploadedFile trustedCertificatesFolder);
	
	/**
	 * Set the IUploadedFile for the Identity 
	 * @param identity
	 */
	public void setIdentity(IUploadedFile identity);

	/**
	 * Verify the server host name against its certificate
	 */
	public void setVerifyHostName(boolean verifyHostName);
	
	/**
	 * Enable strong cipher suites only
	 */
	public void setStrongCipherSuitesOnly(boolean strongCipherSuitesOnly);
	
	/**
	 * This returns a certificate credential, while ISshFtpTransport uses the same method name for
	 * an SSH public-key credential. Callers typed to one transport cannot share code with the
	 * other.
	 */
	public ICertificateCredential getRemoteServerIdentity();
	
	public void setRemoteServerIdentity(ICertificateCredential remoteServerIdentity);
	
	/**
	 * Cipher Strength
	 */
	public void setCipherGrade(BCHttpsCiphersConstant grade);
	
	/**
	 * Cipher Strength
	 */
	public BCHttpsCiphersConstant getCipherGrade();
	
	/**
	 * Secure mode
	 */
	public void setSecureMode(BCSmtpsSecureConstant secureMode);
	
	/**
	 * Secure mode
	 */
	public BCSmtpsSecureConstant getSecureMode();

}
