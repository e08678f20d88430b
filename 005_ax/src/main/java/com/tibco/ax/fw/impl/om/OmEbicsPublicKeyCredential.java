package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IEbicsPublicKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import org.w3c.dom.Element;

/**
 * <p>Implementation of <code>IEbicsPublicKeyCredential</code> as a business object. 
 */
public class OmEbicsPublicKeyCredential extends OmCredential implements
IEbicsPublicKeyCredential {

	@Override
	public BCCredentialType getFlavor() {
		return BCCredentialType.EBICSPUBLICKEY;
	}
	
	private IEbicsPublicKeyCredential.KeyType keyType = IEbicsPublicKeyCredential.KeyType.UNKNOWN;
	
	/**
	 * The implementation class moniker for this type
	 */
	public static final String CID = "EBICSPUBK";

	@Override
	public void store(byte[] content) {
		super.store(content);
	}
	
	@Override
	public String getUserID() {
	    return this.userID;
	}

	@Override
	public IEbicsPublicKeyCredential.KeyType getKeyType() {
		return this.keyType;
	}
	
	/**
	 * Updates the content of the Credential. The method takes a <code>source</code>
	 * of the credential's content. See the various flavors of content for the actual
	 * type of object that can be passed as an argument
	 * @param source the <code>File</code>, <code>InputStream</code>, <code>URL</code>,
	 * <code>String</code> or <code>byte[]</code>
	 */
	@Override
	public void update(Object source) {
		// The store's "ksHelper" property supplies the helper that parses the source and updates
		// this credential.
		OmKSHelper key = ((OmKSHelper) OmUtil.sos(m_ss).getProperty("ksHelper"));
        key.updateEbicsPublicKeyCredential(this, source);
	}
	
    /**
     * gets a byte[] representation of the data being stored.
     * It is up to the caller to know how to extract the encoded data
     * @return a byte array representing the credential's data
     */
    @Override
	public byte[] export() {
    	// A public key export needs no password.
    	byte[] content = this.getContent();
    	return content;
    }
    
	public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, "EbicsPublicKeyCredential");
        try {
	        // Content is compressed and Base64 encoded. If this fails or gives null, the content
	        // attribute is left out, the error is logged and the export still completes.
	        String cont = CompressionUtil.toCompressedBase64(getContent());
	        if(cont == null) {
	            throw new BCSecurityException("Content couldn't be built.");
	        }
	        rootElem.setAttribute("content", cont);
        } catch (Exception e) {
            TracerFactory.getTracer().error(
                  "Unable to export content of EBICS public key '" + getName() + "' "
                  + e.getMessage());
        }
        defaultExport(rootElem, descr);
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
	}
	
	public String userID = null;
	
	/**
	 * The group is cleared here. The constructor that takes a parent below does not clear it.
	 */
	public OmEbicsPublicKeyCredential(){
        super(CID);
        setValue("group", null);
	}
	
    protected OmEbicsPublicKeyCredential(String cid, IEbicsPublicKeyCredential.KeyType type) {
    	super(cid);
    	setValue("group", null);
    	this.keyType = type;
    }
    
    protected OmEbicsPublicKeyCredential(OmStoreItem p, IEbicsPublicKeyCredential.KeyType type, String alias, String userid) {
        // Key type and user ID are held in fields; only the alias and CID go to the superclass.
        super(p, alias, CID);
        this.keyType = type;
        this.userID = userid;
    }
}
