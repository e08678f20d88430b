package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

/**
 * Java class for SmtpTransport element declaration.
 * 
 * <p>This class implements the <code>ISmtpTransport</code> interface.</p>
 * 
 * @see com.tibco.ax.fw.cfg.common.ISmtpTransport
 *
 */
public class OmSmtpTransport extends OmChannelInfo implements ISmtpTransport
{
    /**
     * String form of the SMTP transport type, passed up as the channel id by the public
     * constructors. Subclasses supply their own id through the protected ones.
     */
    public static final String CID = BCTransportType.SMTP.toString();
    public OmSmtpTransport ()
    {
        this (CID);
    }
    
    protected OmSmtpTransport (String cid)
    {
        super ( cid);
    }
    
    public OmSmtpTransport(OmStoreItem p, String alias)
    {
        this (p, alias, CID);
    }
    
    protected OmSmtpTransport(OmStoreItem p, String alias, String cid)
    {
        super(p, alias, cid);
    }
     
    public BCTransportType getFlavor (){return BCTransportType.SMTP;}

    public boolean isRoutable(boolean forPublic)
    {
        // only public side is routable
        return forPublic;
    }
    
    /**
     * Lists only public.routing attributes, matching isRoutable, which allows routing on the
     * public side only.
     */
    public IRADescriptor[] getRoutingAttributeNames ()
    {
        String[] l = new String[] {
                "public.routing.smtp.message.size",
                "public.routing.smtp.message.from",
                "public.routing.smtp.message.to",
                "public.routing.smtp.message.subject"
        };
        
        return buildDescriptors (BCTransportType.SMTP, l);
    }
    
    /**
     * Retrieves subject in SmtpTransport.
     * 
     * @return subject.
     */
    public String getSubject() {
        return asString("SmtpSubject");
    }
    
    /**
     * Sets subject in SmtpTransport.
     * 
     * @param value subject in SmtpTransport.
     */
    public void setSubject(String value) {
        setProperty("SmtpSubject", value);
    }
    
    /**
     * Retrieves NR required setting in SmtpTransport.
     * 
     * @return Whether NR is required in SmtpTransport or not.
     */
    public boolean getNRRequired() {
        return asBool("smtpIsNRRequired");
    }
    
    /**
     * Sets NR required setting in SmtpTransport.
     * 
     * @param value Whether NR is required in SmtpTransport or not.
     */
    public void setNRRequired(boolean value) {
        // Boolean settings are stored as text via Boolean.toString and read back with asBool.
        setProperty("smtpIsNRRequired", Boolean.toString(value));
    }
    
    /**
     * Retrieves encrypt setting in SmtpTransport.
     * 
     * @return Whether encrypt is allowed in SmtpTransport or not.
     */
    public boolean getEncrypt()  {
    	return asBool("SmtpCanEncrypt");
    }

    /**
     * Sets encrypt setting in SmtpTransport.
     * 
     * @param value Whether encrypt is allowed in SmtpTransport or not.
     */
    public void setEncrypt(boolean value) {
    	setProperty("SmtpCanEncrypt", Boolean.toString(value));
    }
    
    /**
     * Retrieves Send attachment setting in SmtpTransport.
     * 
     * @return Whether Send Attachment is allowed in SmtpTransport or not.
     */
    public boolean getSendAttachment() {
        return asBool("SmtpCanSendAttachment");
    }
    
    /**
     * Sets Send Attachment setting in SmtpTransport.
     * 
     * @param value Whether Send Attachment is allowed in SmtpTransport or not.
     */
    public void setSendAttachment(boolean value) {
        setProperty("SmtpCanSendAttachment", Boolean.toString(value));
    }
    
    /**
     * Retrieves Use file name as Subject setting in SmtpTransport.
     * 
     * @return Whether Use file name as Subject is allowed in SmtpTransport or not.
     */
    public boolean getUseFilenameAsSubject() {
        return asBool("SmtpCanUseFilenameAsSubject");
    }
    
    /**
     * Sets Use file name as Subject setting in SmtpTransport.
     * 
     * @param flag Whether Use file name as Subject is allowed in SmtpTransport or not.
     */
    public void setUseFilenameAsSubject(boolean flag) {
        setProperty("SmtpCanUseFilenameAsSubject", Boolean.toString(flag));
    }
    
    /**
     * Retrieves sign setting in SmtpTransport.
     * 
     * @return Whether sign is allowed in SmtpTransport or not.
     */
    public boolean getSign() {
        return asBool("SmtpCanSign");
    }
    
    /**
     * Sets sign setting in SmtpTransport.
     * 
     * @param value Whether sign is allowed in SmtpTransport or not.
     */
    public void setSign(boolean value) {
        setProperty("SmtpCanSign", Boolean.toString(value));
    }
    
    /**
     * Retrieves base64Encode setting in SmtpTransport.
     * 
     * @return Whether base64Encode is allowed in SmtpTransport or not.
     */
    public boolean getBase64Encode() {
        return asBool("SmtpCanBase64Encode");
    }
    
    /**
     * Sets base64Encode setting in SmtpTransport.
     * 
     * @param value Whether base64Encode is allowed in SmtpTransport or not.
     */
    public void setBase64Encode(boolean value) {
        setProperty("SmtpCanBase64Encode", Boolean.toString(value));
    }

    /**
     * Retrieves SMTP user name in SmtpTransport.
     * 
     * @return User name in SmtpTransport.
     */
    public String getUsername() {
        return asString("username");
    }
    
    /**
     * Sets SMTP user name in SmtpTransport.
     * 
     * @param value User name in SmtpTransport.
     */
    public void setUserName(String value) {
        setProperty("username", value);
    }
    
    /**
     * Retrieves SMTP password in SmtpTransport.
     * 
     * @return Password in SmtpTransport.
     */
    public String getPassword() {
        // Any failure reading the password is rethrown as BCSecurityException, so callers see only
        // that type.
        try {
            return asString("password");
        } catch (Exception e) {
           throw new BCSecurityException(e);
        } 
    }

    /**
     * Sets SMTP password in SmtpTransport.
     * 
     * @param value Password in SmtpTransport.
     */
    public void setPassword(String value) {
        // Failures while storing the password get the same wrapping as in getPassword.
        try {
            setProperty("password", value);
        } catch (Exception e) {
           throw new BCSecurityException(e);
        }
    }
    
    /**
     * Retrieves POP3 server ID in SmtpTransport.
     * 
     * @return POP3 server ID in SmtpTransport.
     */
    public String getPop3() {
        return asString("smtpPopServer");
    }
    
    /**
     * Sets POP3 server ID in SmtpTransport.
     * 
     * @param value POP3 server ID in SmtpTransport.
     */
    public void setPop3(String value) {
        setProperty("smtpPopServer", value);
    }
    
    /**
     * Retrieves polling interval for SMTP transport, number of seconds.
     * 
     * @return polling interval for SMTP transport.
     */
    public long getPollingInterval() {
        return asLong("pollingIntervalForSmtp");
    }
    
    /**
     * Sets polling interval for SMTP transport, number of seconds.
     * 
     * @param value polling interval for SMTP transport.
     */
    public void setPollingInterval(long value) {
        setProperty("pollingIntervalForSmtp", Long.toString(value));
    }
    
    /**
     * Retrieves listOfAllowableEmailAliases that can send/receive email to/from the 
     * system (normally the mail list distribution alias).
     * @return listOfAllowableEmailAliases
     */
    public String getListOfAllowableEmailAliases()
    {
    	return asString("listOfAllowableEmailAliases");
    }

    /**
     * Set listOfAllowableEmailAliases.
     * 
     * @param listOfAllowableEmailAliases that can send/recv email to/from the system.
     */
    public void setListOfAllowableEmailAliases(String listOfAllowableEmailAliases)
    	{ setProperty("listOfAllowableEmailAliases", listOfAllowableEmailAliases); }

    /**
     * Retrieve request receipt.
     * 
     * @return request receipt in SmtpTransport
     */
    public BCSmtpConstant getRequestReceipt() {
    	BCSmtpConstant obj = null;
    	// Parses whatever text is stored. exp writes the attribute only when this returns
    	// non-null.
    	obj = BCSmtpConstant.fromString(asString("SmtpRequestReceipt"));
    	return obj;       

    }
    
    /**
     * Sets request receipt.
     * 
     * @param obj request receipt in SmtpTransport
     */
    public void setRequestReceipt(BCSmtpConstant obj) {
    	// A null constant is stored as blank text rather than removed.
    	setProperty("SmtpRequestReceipt", MiscUtil.nullToBlank(obj));
    }
    
    /**
     * Retrieves receipt timeout in SmtpTransport.
     * 
     * @return receipt timeout in SmtpTransport.
     */
    public long getReceiptTimeout() {
    	return asLong("SmtpReceiptTimeout");
    }
    
    /**
     * Sets receipt timeout in SmtpTransport.
     * 
     * @param value receipt timeout in SmtpTransport.
     */
    public void setReceiptTimeout(long value) {
    	setProperty("SmtpReceiptTimeout", Long.toString(value));
    	
    }
    
    /**
     * Retrieves dispatch attempts in SmtpTransport.
     * 
     * @return dispatch attempts in SmtpTransport.
     */
    public int getDispatchAttempts() {
    	return asInt("dispatchAttempts");
    }

    /**
     * Sets dispatch attempts in SmtpTransport.
     * 
     * @param value dispatch attempts in SmtpTransport.
     */
    public void setDispatchAttempts(int value) {
    	setProperty("dispatchAttempts", Integer.toString(value));
    	
    }

    /**
     * Retrieves dispatch timeout in SmtpTransport.
     * 
     * @return dispatch timeout in SmtpTransport.
     */
    public int getDispatchTimeout() {
        return asInt("dispatchTimeout");
    }

    /**
     * Sets dispatch timeout in SmtpTransport.
     * 
     * @param value dispatch timeout in SmtpTransport.
     */
    public void setDispatchTimeout(int value) {
    	setProperty("dispatchTimeout", Integer.toString(value)); 
    	
    }
    
    /**
     * Gets retry interval in SmtpTransport
     * 
     * @return retry interval in SmtpTransport
     */
    public int getDispatchInterval() {
        return asInt("dispatchRetryInterval");
    }
    
    /**
     * Sets retry interval in SmtpTransport
     *
     * @param value retry interval
     */
    public void setDispatchInterval(int value) {
        setProperty("dispatchRetryInterval", Integer.toString(value));
        
    }
    
    /**
     * Writes every setting as an attribute of a SmtpTransport element, then defaultExport adds the
     * shared channel data. Booleans are written as literal "true"/"false" and numbers as decimal
     * text.
     */
    public Element exp(Element elem, XDesc descr) throws B2BException
    {
        //create <SmtpTransport> sub-element
        Element rootElem = getExportRoot(elem, "SmtpTransport");
        // set attributes
        rootElem.setAttribute("username", getUsername());
        // The password is exported through MiscUtil.encodeClearText, not as getPassword returns
        // it.
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("smtpPopServer", getPop3());
        rootElem.setAttribute("pollingIntervalForSmtp", 
                Long.toString(getPollingInterval()));
        BCSmtpConstant c = getRequestReceipt();
        if (c != null) rootElem.setAttribute("SmtpRequestReceipt", c.toString());
        rootElem.setAttribute("smtpIsNRRequired", 
                getNRRequired() ? "true" : "false");
        rootElem.setAttribute("SmtpSubject", getSubject());
        rootElem.setAttribute("SmtpCanEncrypt", getEncrypt() ? "true" : "false");
        rootElem.setAttribute("SmtpCanSendAttachment", getSendAttachment() ? "true" : "false");
        rootElem.setAttribute("SmtpReceiptTimeout", Long.toString(getReceiptTimeout()));
        rootElem.setAttribute("SmtpCanUseFilenameAsSubject", getUseFilenameAsSubject() ? "true" : "false");
        rootElem.setAttribute("SmtpCanSign", getSign() ? "true" : "false");
        rootElem.setAttribute("SmtpCanCompress", canCompress() ? "true" : "false");
        rootElem.setAttribute("SmtpCanBase64Encode", getBase64Encode() ? "true" : "false");
        rootElem.setAttribute("dispatchAttempts", Integer.toString(getDispatchAttempts()));
        rootElem.setAttribute("dispatchRetryInterval", Integer.toString(getDispatchInterval()));
        rootElem.setAttribute("dispatchTimeout", Integer.toString(getDispatchTimeout()));
        rootElem.setAttribute("ssl", Boolean.toString(isSSL()));
        rootElem.setAttribute("verifyHostName", Boolean.toString(isVerifyHostName()));
        rootElem.setAttribute("strongCipherSuitesOnly", Boolean.toString(isStrongCipherSuitesOnly()));
        // Requires the stored file to be an OmUploadedFile. The three trusted-certificate
        // attributes appear only when a file is set, with the content compressed and then Base64
        // encoded.
        final OmUploadedFile ul = (OmUploadedFile)getTrustedCertificatesFolder();
		if (ul != null) {
			rootElem.setAttribute("trustedCertificatesFolder", ul.getName());
			rootElem.setAttribute("trustedCertificatesFolderUrl", ul.getUrl());
			rootElem.setAttribute("trustedCertificatesFolderContent", CompressionUtil.toCompressedBase64(ul.getContent()));
		}
		
        defaultExport(rootElem, descr);
        // With a null elem, the root element is returned without being appended here.
        if (elem != null)
            elem.appendChild(rootElem);
        return rootElem;
    }

    
	/**
	 * Reads the channel's single file slot, which holds the folder; the identity is kept apart in
	 * its own property.
	 */
	@SuppressWarnings("javadoc")
	public IUploadedFile getTrustedCertificatesFolder() {
		return getFile();
	}

	/**
	 * Read back from the "identity" property, which holds the file's repository path.
	 */
	@SuppressWarnings("javadoc")
	public IUploadedFile getIdentity() {
		String path = getPropertyByName("identity").toString();
		return path.isEmpty() ? null : getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(BCUtils.splitOidFromRepoPath(path));
	}

	public boolean isVerifyHostName() {
		return asBool("verifyHostName");
	}
	
	public boolean isStrongCipherSuitesOnly() {
		return asBool("strongCipherSuitesOnly");
	}

	/**
	 * Fills the file slot and also records the file under its own property.
	 * Fails the cast unless given an OmUploadedFile.
	 */
	public void setTrustedCertificatesFolder(
			IUploadedFile trustedCertificatesFolder) {
		setFile((OmUploadedFile) trustedCertificatesFolder);
		setProperty("trustedCertificatesFolder", trustedCertificatesFolder);
	}

	/**
	 * Kept in its own property only, so the file that getTrustedCertificatesFolder returns stays.
	 */
	public void setIdentity(IUploadedFile identity) {
		setProperty("identity", identity);
	}

	public void setVerifyHostName(boolean verifyHostName) {
		setProperty("verifyHostName", Boolean.toString(verifyHostName));
	}
	
	public void setStrongCipherSuitesOnly(boolean strongCipherSuitesOnly) {
		setProperty("strongCipherSuitesOnly", Boolean.toString(strongCipherSuitesOnly));
	}

	/**
	 * Returns true if the transport runs over SSL.
	 * 
	 * @return whether SSL is used
	 */
	public boolean isSSL() {
		return asBool("ssl");
	}

	/**
	 * Set true when the transport runs over SSL.
	 * 
	 * @param ssl whether SSL is used
	 */
	public void setSSL(boolean ssl) {
		setProperty("ssl", Boolean.toString(ssl));
	}

	/**
	 * Return the certificate credential used for server identification.
	 * 
	 * @return the server identity credential
	 */
	public ICertificateCredential getRemoteServerIdentity() {
		// The cast assumes the stored cert is an ICertificateCredential; setRemoteServerIdentity
		// stores it as an OmKeyStoreItem.
		return (ICertificateCredential) getCert();
	}

	/**
	 * Sets the certificate credential used for server identification.
	 * 
	 * @param cred
	 */
	public void setRemoteServerIdentity(ICertificateCredential cred) {
		// cred must be an OmKeyStoreItem or the cast fails. It is kept both in the cert slot and
		// under SSLServerCredentialName.
		setCert((OmKeyStoreItem) cred);
		setProperty("SSLServerCredentialName", cred);
	}
	
	@SuppressWarnings("javadoc")
	public void setCipherGrade(BCHttpsCiphersConstant grade) {
		// A null grade throws NullPointerException here, unlike setSecureMode, which stores blank.
		setProperty("cipherGrade", grade.toString());
	}
	
	@SuppressWarnings("javadoc")
	public BCHttpsCiphersConstant getCipherGrade() {
		final String val = asString("cipherGrade");
		return BCHttpsCiphersConstant.fromString(val);
	}
	
	@SuppressWarnings("javadoc")
	public void setSecureMode(BCSmtpsSecureConstant mode) {
		setProperty("secureMode", MiscUtil.nullToBlank(mode));
	}
	
	@SuppressWarnings("javadoc")
	public BCSmtpsSecureConstant getSecureMode() {
		// An absent property gives null without parsing. A present one, even the blank that
		// setSecureMode writes for null, is passed to fromString.
		IPropertyValue pv =  getPropertyByName("secureMode");
		return pv == null ? null : BCSmtpsSecureConstant.fromString(asString("secureMode"));
	}

	/**
	 * Exported as SmtpCanCompress; the setter is setCompress.
	 */
	public boolean canCompress() {
		return asBool("SmtpCanCompress");
	}

	public void setCompress(boolean b) {
		setProperty("SmtpCanCompress", Boolean.toString(b));
	}
}
