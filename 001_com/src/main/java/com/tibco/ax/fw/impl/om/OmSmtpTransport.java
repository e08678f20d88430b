/*
 * Holds the SMTP transport settings of a channel as named properties on the inherited channel
 * object. Each getter reads a property as a string, boolean, long or int, and each setter writes
 * back the string form. The sign and RSA encryption schemes fall back to defaults when the stored
 * value is blank. Certificate references are split between properties and the inherited file and
 * certificate slots. exp reads every setting back through the getters into an "SmtpTransport" XML
 * element, hands it to defaultExport, and attaches it to a parent when one is given.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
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
import com.tibco.ax.fw.util.StringUtil;

import org.w3c.dom.Element;

/**
 * Boxing is suppressed because exp copies primitive getter results into Long, Integer and Boolean
 * locals before turning them into strings.
 */
@SuppressWarnings("boxing")
public class OmSmtpTransport extends OmChannelInfo implements ISmtpTransport {

  /**
   * This is the default component id, the text form of the SMTP transport type; the no-argument
   * and (parent, alias) constructors pass it up.
   */
  public static final String CID = BCTransportType.SMTP.toString();

  public OmSmtpTransport()
  {
    this(CID);
  }

  /**
   * Subclasses use this constructor to supply their own component id in place of CID.
   */
  protected OmSmtpTransport(String pCID)
  {
    super(pCID);
  }

  public OmSmtpTransport(OmStoreItem parent, String alias)
  {
    this(parent, alias, CID);
  }

  /**
   * Stores the parent store item, alias and component id through the superclass; the public
   * (parent, alias) form delegates here with CID.
   */
  protected OmSmtpTransport(OmStoreItem parent, String alias, String pCID)
  {
    super(parent, alias, pCID);
  }

  @Override
  public BCTransportType getFlavor()
  {
    return BCTransportType.SMTP;
  }

  /**
   * The result is the argument itself, so the transport is routable only when the public side is
   * asked for.
   */
  @Override
  public boolean isRoutable(boolean public_)
  {
    return public_;
  }

  @Override
  public IRADescriptor[] getRoutingAttributeNames()
  {
    // These four public routing attributes cover message size, sender, recipient and subject;
    // buildDescriptors turns each name into a descriptor tagged with the SMTP transport type.
    final String[] routingNames = new String[]
    {
        "public.routing.smtp.message.size",
        "public.routing.smtp.message.from",
        "public.routing.smtp.message.to",
        "public.routing.smtp.message.subject",
    };
    return buildDescriptors(BCTransportType.SMTP, routingNames);
  }

  public String getSubject()
  {
    return asString("SmtpSubject");
  }
  public void setSubject(String subj)
  {
    setProperty("SmtpSubject", subj);
  }

  public boolean getNRRequired()
  {
    return asBool("smtpIsNRRequired");
  }
  public void setNRRequired(boolean nr)
  {
    setProperty("smtpIsNRRequired", Boolean.toString(nr));
  }

  public boolean getEncrypt()
  {
    return asBool("SmtpCanEncrypt");
  }
  public void setEncrypt(boolean enc)
  {
    setProperty("SmtpCanEncrypt", Boolean.toString(enc));
  }

  public boolean getSendAttachment()
  {
    return asBool("SmtpCanSendAttachment");
  }
  public void setSendAttachment(boolean send)
  {
    setProperty("SmtpCanSendAttachment", Boolean.toString(send));
  }

  public boolean getUseFilenameAsSubject()
  {
    return asBool("SmtpCanUseFilenameAsSubject");
  }
  public void setUseFilenameAsSubject(boolean use)
  {
    setProperty("SmtpCanUseFilenameAsSubject", Boolean.toString(use));
  }

  public boolean getSign()
  {
    return asBool("SmtpCanSign");
  }
  public void setSign(boolean sign)
  {
    setProperty("SmtpCanSign", Boolean.toString(sign));
  }

  /**
   * Hyphens are removed before the enum lookup, so a stored "X-Y" is looked up as constant XY. A
   * blank or missing value yields RSA. A non-blank value that matches no constant makes valueOf
   * throw IllegalArgumentException.
   */
  public BCConstants.SignScheme getSignScheme()
  {
    final String s = asString("signChoice");
    if (!StringUtil.noLength(s))
    {
      return BCConstants.SignScheme.valueOf(s.replace("-", ""));
    }
    return BCConstants.SignScheme.RSA;
  }
  /**
   * The value is upper-cased before it is stored, so setSignScheme("rsa") stores "RSA" and
   * getSignScheme then returns RSA; a null argument throws NullPointerException.
   */
  public void setSignScheme(final String signScheme)
  {
    setProperty("signChoice", signScheme.toUpperCase());
  }

  /**
   * When no scheme has been stored, or it is blank, "RSA-PKCS1-v1_5" is returned; otherwise the
   * stored string is returned unchanged.
   */
  public String getRSAEncryptionScheme()
  {
    final String s = asString("rsaEncryptionChoice");
    if (!StringUtil.noLength(s))
    {
      return s;
    }
    return "RSA-PKCS1-v1_5";
  }
  public void setRSAEncryptionScheme(final String encryptionScheme)
  {
    setProperty("rsaEncryptionChoice", encryptionScheme);
  }

  public boolean getBase64Encode()
  {
    return asBool("SmtpCanBase64Encode");
  }
  public void setBase64Encode(boolean encode)
  {
    setProperty("SmtpCanBase64Encode", Boolean.toString(encode));
  }

  public String getUsername()
  {
    return asString("username");
  }
  public void setUserName(final String user)
  {
    setProperty("username", user);
  }

  /**
   * Any exception thrown while reading the password is rethrown as BCSecurityException, so callers
   * see one exception type for password access.
   */
  public String getPassword()
  {
    try
    {
      return asString("password");
    }
    catch (Exception ex)
    {
      throw new BCSecurityException(ex);
    }

  }
  /**
   * As in getPassword, any failure while storing the value surfaces as BCSecurityException
   * wrapping the cause.
   */
  public void setPassword(final String pwd)
  {
    try
    {
      setProperty("password", pwd);
    }
    catch (Exception ex)
    {
      throw new BCSecurityException(ex);
    }
  }

  public String getPop3()
  {
    return asString("smtpPopServer");
  }

  public void setPop3(final String pop3Server)
  {
    setProperty("smtpPopServer", pop3Server);
  }

  public long getPollingInterval()
  {
    return asLong("pollingIntervalForSmtp");
  }

  public void setPollingInterval(final long seconds)
  {
    setProperty("pollingIntervalForSmtp", Long.toString(seconds));
  }

  public String getListOfAllowableEmailAliases()
  {
    return asString("listOfAllowableEmailAliases");
  }

  public void setListOfAllowableEmailAliases(final String aliases)
  {
    setProperty("listOfAllowableEmailAliases", aliases);
  }

  public BCSmtpConstant getRequestReceipt()
  {
    return BCSmtpConstant.fromString(asString("SmtpRequestReceipt"));
  }
  /**
   * MiscUtil.nullToBlank converts the constant to text for storage, with null handled by that
   * helper; getRequestReceipt parses it back with BCSmtpConstant.fromString.
   */
  public void setRequestReceipt(final BCSmtpConstant receipt)
  {
    setProperty("SmtpRequestReceipt", MiscUtil.nullToBlank(receipt));
  }

  public long getReceiptTimeout()
  {
    return asLong("SmtpReceiptTimeout");
  }
  public void setReceiptTimeout(final long timeout)
  {
    setProperty("SmtpReceiptTimeout", Long.toString(timeout));
  }

  public int getDispatchAttempts()
  {
    return asInt("dispatchAttempts");
  }
  public void setDispatchAttempts(final int attempts)
  {
    setProperty("dispatchAttempts", Integer.toString(attempts));
  }

  public int getDispatchTimeout()
  {
    return asInt("dispatchTimeout");
  }
  public void setDispatchTimeout(final int timeout)
  {
    setProperty("dispatchTimeout", Integer.toString(timeout));
  }

  public int getDispatchInterval()
  {
    return asInt("dispatchRetryInterval");
  }
  public void setDispatchInterval(final int interval)
  {
    setProperty("dispatchRetryInterval", Integer.toString(interval));
  }

  /**
   * The element is filled from the getters, so the export reflects the current property values and
   * their defaults.
   */
  public Element exp(Element element, XDesc descr) throws B2BException
  {
    Element rootElem = getExportRoot(element, "SmtpTransport");
    rootElem.setAttribute("username", getUsername());
    // The password is never written as read: it passes through MiscUtil.encodeClearText first.
    rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));

    rootElem.setAttribute("smtpPopServer", getPop3());

    Long pollingInterval = getPollingInterval();
    rootElem.setAttribute("pollingIntervalForSmtp", Long.toString(pollingInterval.longValue()));
    // The receipt attribute is written only when a receipt constant is set; every other scalar
    // attribute is always written.
    BCSmtpConstant requestRecpt = getRequestReceipt();
    if (requestRecpt != null)
    {
      rootElem.setAttribute("SmtpRequestReceipt", requestRecpt.toString());
    }
    rootElem.setAttribute("smtpIsNRRequired", getNRRequired() ? "true" : "false");
    rootElem.setAttribute("SmtpSubject", getSubject());
    rootElem.setAttribute("SmtpCanEncrypt", getEncrypt() ? "true" : "false");
    rootElem.setAttribute("SmtpCanSendAttachment", getSendAttachment() ? "true" : "false");

    Long receiptTimeout = getReceiptTimeout();
    rootElem.setAttribute("SmtpReceiptTimeout", Long.toString(receiptTimeout));

    rootElem.setAttribute("SmtpCanUseFilenameAsSubject", getUseFilenameAsSubject() ? "true" : "false");
    rootElem.setAttribute("SmtpCanSign", getSign() ? "true" : "false");
    // name() writes the enum constant, which is the hyphen-free form getSignScheme produced, not
    // the stored text.
    rootElem.setAttribute("signChoice", getSignScheme().name());
    rootElem.setAttribute("rsaEncryptionChoice", getRSAEncryptionScheme());
    rootElem.setAttribute("SmtpCanCompress", canCompress() ? "true" : "false");
    rootElem.setAttribute("SmtpCanBase64Encode", getBase64Encode() ? "true" : "false");

    Integer dispatchAttempts = getDispatchAttempts();
    rootElem.setAttribute("dispatchAttempts", Integer.toString(dispatchAttempts));
    Integer dispatchRetryInterval = getDispatchInterval();
    rootElem.setAttribute("dispatchRetryInterval", Integer.toString(dispatchRetryInterval));
    Integer dispatchTimeout = getDispatchTimeout(); 
    rootElem.setAttribute("dispatchTimeout", Integer.toString(dispatchTimeout));
    
    Boolean ssl = isSSL();
    rootElem.setAttribute("ssl", Boolean.toString(ssl));
    
    Boolean verifyHostName = isVerifyHostName();
    rootElem.setAttribute("verifyHostName", Boolean.toString(verifyHostName));
    
    Boolean strongCipherSuitesOnly = isStrongCipherSuitesOnly();
    rootElem.setAttribute("strongCipherSuitesOnly", Boolean.toString(strongCipherSuitesOnly));
    
    // The file slot is cast to OmUploadedFile to reach its name, URL and content. The three folder
    // attributes are written only when a folder is set, and the content is stored as compressed
    // Base64.
    OmUploadedFile folder = (OmUploadedFile) getTrustedCertificatesFolder();
    if (folder != null) {
      rootElem.setAttribute("trustedCertificatesFolder", folder.getName());
      rootElem.setAttribute("trustedCertificatesFolderUrl", folder.getUrl());
      rootElem.setAttribute("trustedCertificatesFolderContent", CompressionUtil.toCompressedBase64(folder.getContent()));
    }
    
    // The common channel attributes are added after the SMTP-specific ones, on the same root
    // element.
    defaultExport(rootElem, descr);

    // With a null parent the element is built and returned detached, so the caller must attach it.
    if (element != null)
      element.appendChild(rootElem);
    return rootElem;
  }

  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#getTrustedCertificatesFolder()
   */
  public IUploadedFile getTrustedCertificatesFolder() {
    // The channel's single file slot holds the folder; the identity is kept apart in its own
    // property.
    return getFile();
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#getIdentity()
   */
  public IUploadedFile getIdentity() {
    // Read back from the "identity" property, which holds the file's repository path.
    String path = getPropertyByName("identity").toString();
    // An empty stored path means no identity and returns null. Otherwise the OID is split out of
    // the repository path and looked up in the common store's uploaded-file catalog.
    return path.isEmpty() ? null : getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(BCUtils.splitOidFromRepoPath(path));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#isVerifyHostName()
   */
  public boolean isVerifyHostName() {
    return asBool("verifyHostName");
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#isStrongCipherSuitesOnly()
   */
  public boolean isStrongCipherSuitesOnly() {
    return asBool("strongCipherSuitesOnly");
  }
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setTrustedCertificatesFolder(com.tibco.ax.fw.cfg.common.IUploadedFile)
   */
  public void setTrustedCertificatesFolder(IUploadedFile trustedCertificatesFolder) {
    // Only OmUploadedFile instances are accepted. Any other IUploadedFile fails the cast with
    // ClassCastException.
    setFile((OmUploadedFile)trustedCertificatesFolder);
    // The folder is also recorded as a property, alongside the inherited file slot that
    // getTrustedCertificatesFolder reads.
    setProperty("trustedCertificatesFolder", trustedCertificatesFolder);
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setIdentity(com.tibco.ax.fw.cfg.common.IUploadedFile)
   */
  public void setIdentity(IUploadedFile identity) {
    // Kept in its own property only, so the trusted certificates folder's file slot stays.
    setProperty("identity", identity);
  }
  
  

  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setVerifyHostName(boolean)
   */
  public void setVerifyHostName(boolean verifyHostName) {
    setProperty("verifyHostName", Boolean.toString(verifyHostName));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setStrongCipherSuitesOnly(boolean)
   */
  public void setStrongCipherSuitesOnly(boolean strongCipherSuitesOnly) {
    setProperty("strongCipherSuitesOnly", Boolean.toString(strongCipherSuitesOnly));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#isSSL()
   */
  public boolean isSSL() {
    return asBool("ssl");
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setSSL(boolean)
   */
  public void setSSL(boolean ssl) {
    setProperty("ssl", Boolean.toString(ssl));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#getRemoteServerIdentity()
   */
  public ICertificateCredential getRemoteServerIdentity() {
    // The inherited certificate slot is cast to ICertificateCredential; setRemoteServerIdentity is
    // what puts a value there.
    return (ICertificateCredential) getCert();
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setRemoteServerIdentity(com.tibco.ax.fw.cfg.keys.ICertificateCredential)
   */
  public void setRemoteServerIdentity(ICertificateCredential cred) {
    // The credential must be an OmKeyStoreItem for this cast. It is written both to the
    // certificate slot and to the "SSLServerCredentialName" property.
    setCert((OmKeyStoreItem) cred);
    setProperty("SSLServerCredentialName", cred);
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setCipherGrade(com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant)
   */
  public void setCipherGrade(BCHttpsCiphersConstant grade) {
    // Calling toString on the grade requires a non-null argument. getCipherGrade parses the stored
    // text back with BCHttpsCiphersConstant.fromString.
    setProperty("cipherGrade", grade.toString());
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#getCipherGrade()
   */
  public BCHttpsCiphersConstant getCipherGrade() {
    String val = asString("cipherGrade");
    return BCHttpsCiphersConstant.fromString(val);
  }

  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setSecureMode(com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant)
   */
  public void setSecureMode(BCSmtpsSecureConstant mode) {
    // The mode is stored through nullToBlank, the same way as the request receipt, so a null mode
    // is handed to that helper rather than dereferenced here.
    setProperty("secureMode", MiscUtil.nullToBlank(mode));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#getSecureMode()
   */
  public BCSmtpsSecureConstant getSecureMode() {
	  IPropertyValue property = getPropertyByName("secureMode");
	  // A missing "secureMode" property yields null directly. An existing one is parsed from its
	  // string value by BCSmtpsSecureConstant.fromString.
	  return property == null ? null : BCSmtpsSecureConstant.fromString(asString("secureMode"));
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#canCompress()
   */
  public boolean canCompress() {
    // The flag is read from "SmtpCanCompress", the property setCompress writes and exp exports.
    return asBool("SmtpCanCompress");
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ax.fw.cfg.common.ISmtpTransport#setCompress(boolean)
   */
  public void setCompress(boolean compress) {
    setProperty("SmtpCanCompress", Boolean.toString(compress));
  }
 }
