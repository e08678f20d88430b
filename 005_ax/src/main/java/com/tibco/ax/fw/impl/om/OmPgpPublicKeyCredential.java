/*
 * Represents a PGP public key credential whose stored content is parsed into signing and
 * encryption keys plus their metadata. When the item is loaded, onLoad runs init, which reads the
 * content bytes, asks OmPgpKeyUtils to parse them, and copies each parsed value into a field that
 * the getters serve. update either copies raw content from another credential or hands the source
 * to the key store helper. export returns the content as stored or converted to binary, and exp
 * writes it into an XML element as compressed base64.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Date;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.w3c.dom.Element;

public class OmPgpPublicKeyCredential extends OmCredential implements
		IPgpPublicKeyCredential {

    /**
     * static identifier for this item
     */
    public static final String CID = "PGPPUBK";
    
    /**
     * Cached values parsed from the content by init; until a load succeeds they hold null or zero
     * unless a setter filled them.
     */
    PGPPublicKey signingPublicKey;
    
    PGPPublicKey encryptionPublicKey;
    
    Date creationDate;
    
    Date expirationDate;
    
    int signingKeyLength;
    
    String signingKeyFingerprint;
    
    int signingAlgorithm;
    
    String signingKeyId;
    
    int encryptionKeyLength;
    
    String encryptionKeyFingerprint;
    
    int encryptionAlgorithm;
    
    String encryptionKeyId;
    
    String[] userIDs;
      
    /**
     * No-arg constructor for a new credential of type CID; it stores null under "group" on the
     * fresh item.
     */
    public OmPgpPublicKeyCredential() {
        super(CID);
        setValue("group", null);
    }

    @Override
	public BCCredentialType getFlavor() {
		return BCCredentialType.PGPPUBLICKEY;
	}
    
    /**
     * Constructor for existing item based on alias name
     * 
     * @param parent
     *            parent store item
     * @param alias
     *            alias
     */
    public OmPgpPublicKeyCredential(OmStoreItem parent, String alias) {
        super(parent, alias, CID);
    }
    
    @Override
    public void onLoad() {
        // Base loading runs before the key content is read and parsed.
        super.onLoad();
        try {
            init();
        }catch (Exception e) {
            TracerFactory.getTracer().error(
                  "Unable to load PGP public key '" + getName() + "' " + e.getMessage() 
                  + ". Ignoring...");
        }
    }
    
    /**
     * Parses the content and builds the public key representations.
     * 
     * @throws Exception 
     */
    private void init()
            	throws Exception {
        
    	byte[] keyContent = getContent();
    	
        // All fields are assigned only after parsing returns, so a parse exception leaves every
        // field unchanged rather than half updated.
        OmPgpKeyProps props = OmPgpKeyUtils.parsePgpPublicKeyContent(keyContent);
        
        this.signingPublicKey = props.getSigningPublicKey();
        this.encryptionPublicKey = props.getEncryptionPublicKey();
        this.creationDate = props.getCreationDate();
        this.expirationDate = props.getExpirationDate();
        this.signingKeyLength = props.getSigningKeyLength();
        this.signingKeyFingerprint = props.getSigningKeyFingerprint();
        this.signingAlgorithm = props.getSigningAlgorithm();
        this.signingKeyId = props.getSigningKeyId();
        this.encryptionKeyLength = props.getEncryptionKeyLength();
        this.encryptionKeyFingerprint = props.getEncryptionKeyFingerprint();
        this.encryptionAlgorithm = props.getEncryptionAlgorithm();
        this.encryptionKeyId = props.getEncryptionKeyId();
        this.userIDs = props.getUserIDs();
    }
    
	@Override
	public void update(Object source) {
		// A credential of the same type contributes only its raw content, which is stored here;
		// any other source is passed with this item to the helper returned by OmUtil.ks.
		if(source instanceof OmPgpPublicKeyCredential) {
			OmPgpPublicKeyCredential cred = (OmPgpPublicKeyCredential)source;
			store(cred.getContent());
		}
		else {
			OmUtil.ks(m_ss).updatePgpPublicKeyCredential(this, source);
		}
	}

	@Override
	public byte[] export(boolean ascii) {
	    byte[] content = getContent();
	    
        // ASCII export returns the content exactly as getContent supplies it, with no conversion.
        if (ascii) {
            return content;
        }else {
            try {
                byte[] binContent = OmPgpKeyUtils.getBinaryKeyContent(content);
                
                return binContent;
            }catch (Exception e) {
                // A BCSecurityException from the conversion is rethrown as is, and any other
                // exception is wrapped in one, so callers see a single exception type; it needs no
                // throws clause, so it is unchecked.
                if (e instanceof BCSecurityException) {
                    throw (BCSecurityException)e;
                }
                throw new BCSecurityException("Failed to convert PGP key content. ", e);
            }
        }
	}
    
    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Get the public key representation as string. Not supported; always
     * returns null.
     * 
     * @return null
     */
    public String getPublicKeyAsString() {
        // Always returns null, whatever the content.
        return null;
    }
    
    /**
     * export item
     * 
     * @param element
     * @param descr
     * @return X Element
     * @throws B2BException
     */
    @Override
    public Element exp(Element element, XDesc descr) throws B2BException {
        // Writes a PgpPublicKeyCredential element whose "content" attribute holds the compressed
        // base64 form of the key bytes.
        Element rootElem = getExportRoot(element, "PgpPublicKeyCredential");
        try {
            String cont = CompressionUtil
                    .toCompressedBase64(getContent());
            // A null result is turned into an exception so that it is logged in the same way as a
            // compression failure.
            if (cont == null) throw new BCSecurityException("Content couldn't be built.");
            rootElem.setAttribute("content", cont);
        } catch (Exception e) {
            // Export failures are only logged, so the element is still produced, just without a
            // content attribute, and the default export still runs.
            TracerFactory.getTracer().error(
                  "Unable to export content of PGP public key '" + getName() + "' "
                  + e.getMessage());
        }
        defaultExport(rootElem, descr);
        // With no parent element the new element is returned detached; otherwise it is also
        // appended to the parent.
        if(element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

	@Override
	public PGPPublicKey getSigningPublicKey() {
		return signingPublicKey;
	}

	/**
	 * Setters overwrite the parsed values in memory only; a later onLoad that parses the content
	 * successfully replaces them again.
	 */
	public void setSigningPublicKey(PGPPublicKey signingPublicKey) {
		this.signingPublicKey = signingPublicKey;
	}
	
	@Override
	public PGPPublicKey getEncryptionPublicKey() {
		return encryptionPublicKey;
	}

	public void setEncryptionPublicKey(PGPPublicKey encryptionPublicKey) {
		this.encryptionPublicKey = encryptionPublicKey;
	}
    
    /**
     * @return the creationDate
     */
	@Override
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the expirationDate
     */
	@Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate the expirationDate to set
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return the signingKeyLength
     */
	@Override
    public int getSigningKeyLength() {
        return signingKeyLength;
    }

    /**
     * @param signingKeyLength the signingKeyLength to set
     */
    public void setSigningKeyLength(int signingKeyLength) {
        this.signingKeyLength = signingKeyLength;
    }

    /**
     * @return the signingKeyFingerprint
     */
	@Override
    public String getSigningKeyFingerprint() {
        return signingKeyFingerprint;
    }

    /**
     * @param signingKeyFingerprint the signingKeyFingerprint to set
     */
    public void setSigningKeyFingerprint(String signingKeyFingerprint) {
        this.signingKeyFingerprint = signingKeyFingerprint;
    }

    /**
     * @return the signingAlgorithm
     */
	@Override
    public int getSigningAlgorithm() {
        return signingAlgorithm;
    }

    /**
     * @param signingAlgorithm the signingAlgorithm to set
     */
    public void setSigningAlgorithm(int signingAlgorithm) {
        this.signingAlgorithm = signingAlgorithm;
    }

    /**
     * @return the signingKeyId
     */
	@Override
    public String getSigningKeyId() {
        return signingKeyId;
    }

    /**
     * @param signingKeyId the signingKeyId to set
     */
    public void setSigningKeyId(String signingKeyId) {
        this.signingKeyId = signingKeyId;
    }

    /**
     * @return the encryptionKeyLength
     */
	@Override
    public int getEncryptionKeyLength() {
        return encryptionKeyLength;
    }

    /**
     * @param encryptionKeyLength the encryptionKeyLength to set
     */
    public void setEncryptionKeyLength(int encryptionKeyLength) {
        this.encryptionKeyLength = encryptionKeyLength;
    }

    /**
     * @return the encryptionKeyFingerprint
     */
	@Override
    public String getEncryptionKeyFingerprint() {
        return encryptionKeyFingerprint;
    }

    /**
     * @param encryptionKeyFingerprint the encryptionKeyFingerprint to set
     */
    public void setEncryptionKeyFingerprint(String encryptionKeyFingerprint) {
        this.encryptionKeyFingerprint = encryptionKeyFingerprint;
    }

    /**
     * @return the encryptionAlgorithm
     */
	@Override
    public int getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * @param encryptionAlgorithm the encryptionAlgorithm to set
     */
    public void setEncryptionAlgorithm(int encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * @return the encryptionKeyId
     */
	@Override
    public String getEncryptionKeyId() {
        return encryptionKeyId;
    }

    /**
     * @param encryptionKeyId the encryptionKeyId to set
     */
    public void setEncryptionKeyId(String encryptionKeyId) {
        this.encryptionKeyId = encryptionKeyId;
    }

    /**
     * @return the userIDs
     */
	@Override
    public String[] getUserIDs() {
        return userIDs;
    }

    /**
     * @param userIDs the userIDs to set
     */
    public void setUserIDs(String[] userIDs) {
        this.userIDs = userIDs;
    }
}
