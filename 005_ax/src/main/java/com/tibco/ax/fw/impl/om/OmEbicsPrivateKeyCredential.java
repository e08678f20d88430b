package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IEbicsPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.EbicsSecurityException;
import com.tibco.ax.fw.util.TracerFactory;

import org.w3c.dom.Element;

/**
 * <p>Implementation of <code>IEbicsPrivateKeyCredential</code> as a business object. 
 */
public class OmEbicsPrivateKeyCredential extends OmCredential implements
        IEbicsPrivateKeyCredential {
    
    @Override
	public BCCredentialType getFlavor() {
        return BCCredentialType.EBICSPRIVATEKEY;
    }
    /**
     * This stays UNKNOWN when the public no-argument constructor is used.
     */
    private IEbicsPrivateKeyCredential.KeyType keyType = IEbicsPrivateKeyCredential.KeyType.UNKNOWN;
    
  /**
   * The implementation class moniker for this type
   */
    public static final String CID = "EBICSPRVK";
    
    @Override
	public void store(byte[] content) {
        super.store(content);
    }
    
    @Override
	public IEbicsPrivateKeyCredential.KeyType getKeyType() {
        return this.keyType;
    }
    
    @Override
	public String getUserID() {
        return this.userID;
    }
    
    /**
     * Updates the content of the Credential. The method takes a <code>source</code>
     * of the credential's content. See the various flavors of content for the actual
     * type of object that can be passed as an argument
     * @param source the <code>File</code>, <code>InputStream</code>, <code>URL</code>,
     * <code>String</code> or <code>byte[]</code>
     * @param password the credential's optional password
     */
    public void update(Object source, String password) {
        // The store's "ksHelper" property supplies the helper that parses the source and updates
        // this credential.
        OmKSHelper key = ((OmKSHelper) OmUtil.sos(m_ss).getProperty("ksHelper"));
        key.updateEbicsPrivateKeyCredential(this, source, password);
    }
    
    /**
     * gets a byte[] representation of the data being stored.
     * It is up to the caller to know how to extract the encoded data
     * @param password the credential's optional password
     * @return a byte array representing the credential's data
     */
    public byte[] export(String password) {
    	// The one-argument form is a private export, so the password must match.
    	return this.export(password, true);
    }
    
    /**
     * Returns the stored content; for a private export the password must match the stored one.
     */
	public byte[] export(String password, boolean priv) {
		if(priv) {
	    	byte[] content = this.getContent();
	        String existingPwd = this.getPasswordAsString();
	        // The call is made on the argument, so password must not be null. A mismatch throws
	        // EbicsSecurityException.
	        if (!(password.equals(existingPwd))) {
	        	throw new EbicsSecurityException("Ebics private key cannot be exported. Password provided was incorrect.");
	        }
	    	return content;
		} else {
			// A non-private export returns the content with no password check.
			byte[] content = this.getContent();
			return content;
		}
	}
    
	public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, "EbicsPrivateKeyCredential");
        // The value from getPassword is written into the element next to the content.
        rootElem.setAttribute("password", getPassword());
        try {
	        // Content is compressed and Base64 encoded. If this fails or gives null, the content
	        // attribute is left out, the error is logged and the export goes on.
	        String cont = CompressionUtil.toCompressedBase64(getContent());
	        if(cont == null) {
	            throw new BCSecurityException("Content couldn't be built.");
	        }
	        rootElem.setAttribute("content", cont);
        } catch (Exception e) {
            TracerFactory.getTracer().error(
                  "Unable to export content of EBICS private key '" + getName() + "' "
                  + e.getMessage());
        }
        defaultExport(rootElem, descr);
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
	}
    
	/**
	 * These are set only by the protected constructors; the no-argument constructor leaves them
	 * null.
	 */
	private String userID = null;
	private String password = null;
	
    public OmEbicsPrivateKeyCredential() {
        super(OmEbicsPrivateKeyCredential.CID);
        // A credential made through this constructor starts with no group.
        setValue("group", null);
    }
    
    protected OmEbicsPrivateKeyCredential(String userid, IEbicsPrivateKeyCredential.KeyType type, String pwd) {
    	super(OmEbicsPrivateKeyCredential.CID);
    	this.keyType = type;
        this.userID = userid;
        this.password = pwd;
    }
    
    protected OmEbicsPrivateKeyCredential(OmStoreItem p, IEbicsPrivateKeyCredential.KeyType type, String alias,
    		String userid, String pwd) {
        super(p, alias, OmEbicsPrivateKeyCredential.CID);
        this.keyType = type;
        this.userID = userid;
        this.password = pwd;
    }
}
