/*
 * Declares SMTP channel settings as getter and setter pairs. They cover the message subject,
 * boolean switches for receipts, encryption, signing, attachments, base64 and compression,
 * credentials, a POP3 String, polling and receipt and dispatch timing, and SSL material. Five
 * String keys under the public.routing.smtp.message prefix name the size, large flag, from, to and
 * subject for routing. SSL settings hold IUploadedFile items for the trusted certificates folder
 * and the identity, beside a remote server certificate credential, a cipher grade and a secure
 * mode.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;

/**
 * Interface to express SMTP transport configuration.
 * @see IChannelInfo
 * @filtered true
 */
public interface ISmtpTransport extends IChannelInfo{
	/**
	 * ISshFtpTransport declares constants named ROUTING_MSG_SIZE and ROUTING_MSG_ISLARGE with
	 * different values, so a class that implements both interfaces must qualify these names with
	 * the interface, or Java reports an ambiguous reference.
	 */
	public static final String	ROUTING_MSG_SIZE              = "public.routing.smtp.message.size";
	public static final String	ROUTING_MSG_ISLARGE           = "public.routing.smtp.message.islarge";
	public static final String	ROUTING_MSG_FROM              = "public.routing.smtp.message.from";
	public static final String	ROUTING_MSG_TO                = "public.routing.smtp.message.to";
	public static final String	ROUTING_MSG_SUBJECT           = "public.routing.smtp.message.subject";

	public String getSubject();
	public void setSubject(String sb);
	
	public boolean getNRRequired();
	public void setNRRequired(boolean b);
	
	public boolean getEncrypt();
	public void setEncrypt(boolean b);
	
	public boolean getSendAttachment();
	public void setSendAttachment(boolean b);
	
	public boolean getUseFilenameAsSubject();
	public void setUseFilenameAsSubject(boolean b);
	
	public boolean getSign();
	public void setSign(boolean b);	
	
	public boolean getBase64Encode();
	public void setBase64Encode(boolean b);
	
	public String getUsername();
    public void setUserName(String name);
	public String getPassword();
    public void setPassword(String name);
	
	public String getPop3();
	public void setPop3(String o3);
	
	/**
	 * Polling interval and receipt timeout are long, while dispatch attempts, timeout and interval
	 * are int, so only the first two can hold values above the int limit of 2147483647.
	 */
	public long getPollingInterval();
	public void setPollingInterval(long l);
	
	public String getListOfAllowableEmailAliases();
	public void setListOfAllowableEmailAliases(String s);
	
	public BCSmtpConstant getRequestReceipt();
	public void setRequestReceipt(BCSmtpConstant tf);
	
	public long getReceiptTimeout();
	public void setReceiptTimeout(long l);
	
	public int getDispatchAttempts();
	public void setDispatchAttempts(int  l);
	
	public int getDispatchTimeout();
	public void setDispatchTimeout(int  l);
	
	public int getDispatchInterval();
	
	public boolean canCompress();
	
	public void setCompress(boolean comp);

	public void setDispatchInterval(int  l);
        
        /**
         * In the SSL group, the identity and the trusted certificates folder are stored
         * IUploadedFile items rather than raw paths or bytes, next to boolean switches for SSL,
         * host name checks and strong cipher suites.
         */
        public boolean isSSL();
        
        public IUploadedFile getTrustedCertificatesFolder();
        
        public IUploadedFile getIdentity();
        
        public boolean isVerifyHostName();
        
        public boolean isStrongCipherSuitesOnly();
        
        public void setSSL(boolean b);
        
        public void setTrustedCertificatesFolder(IUploadedFile f);
        
        public void setIdentity(IUploadedFile f);
        
        public void setVerifyHostName(boolean b);
        
        public void setStrongCipherSuitesOnly(boolean b);
        
    	public ICertificateCredential getRemoteServerIdentity();

    	public void setRemoteServerIdentity(
    			ICertificateCredential remoteServerIdentity);
        
        /** Cipher suites for the SMTPS transport. **/
        public void setCipherGrade(BCHttpsCiphersConstant cipherGrade);

    	/**
    	 * The cipher grade uses BCHttpsCiphersConstant, the same type ISfWsTransport uses for its
    	 * cipher grade.
    	 */
    	public BCHttpsCiphersConstant getCipherGrade();
    	
    	public void setSecureMode(BCSmtpsSecureConstant secureMode);
    	
    	public BCSmtpsSecureConstant getSecureMode();
}
