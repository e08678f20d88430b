/*
 * Carries credential details as plain fields with getters and setters. The copying constructor
 * fills the alias, URL, flavor and shadow time from an ICredential. It also sets an expiry date
 * and, for X.509 kinds only, a subject-and-serial label, each chosen by the credential's concrete
 * type. Every other field keeps its default until a caller sets it.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

import java.security.cert.X509Certificate;
import java.util.Date;

public class Credential {

    String alias;
    String updatedFileName;
    String pubCredContent;
    String priCredContent;
    String type;
    /**
     * The constructor never fills the password or the key contents; callers must set them.
     */
    String password;
    /**
     * For X.509 credentials this is the subject name followed by " serial #" and the serial number
     * in hexadecimal.
     */
    String dn;
    /**
     * The key lengths, fingerprints, key IDs, algorithms, user ID and creation date are never
     * filled by the constructor, so the ints stay 0 and the rest stay null unless set.
     */
    int signingKeyLength;
    int encryptionKeyLength;
    String encryptionKeyFingerprint;
    String signingKeyFingerprint;
    String encryptionKeyID;
	String signingKeyID;
	int encryptionAlgorithm;
	int signingAlgorithm;
	String userID;
	Date creationDate;
	Date expiryDate;
	String shadowName;
	/**
	 * Copied from the credential's shadow time by the constructor.
	 */
	Date shadowExpiryDate;

    
    /**
     * Leaves every field null or zero, for callers that fill it through setters.
     */
    public Credential(){}
    
    /**
     * A null cred gives the same empty object as the no-argument constructor.
     */
    public Credential(ICredential cred){
    	if(cred!=null){
	    	setAlias(cred.getName());
	    	setUpdatedFileName(cred.getUrl());
	    	setType(cred.getFlavor().toString());
	    	setShadowExpiryDate(cred.getShadowTime());
			// The instanceof tests run in order and the first match wins. A type that matches none
			// of them keeps dn and expiryDate null.
			if (cred instanceof IPrivateKeyCredential) {
				X509Certificate cert = ((IPrivateKeyCredential) cred).getHostCertificate();
				// longValue keeps only the low 64 bits of the serial, and toHexString prints them
				// unsigned; for example, serial 255 gives "ff" and a value of -1 gives
				// "ffffffffffffffff".
				long l = cert.getSerialNumber().longValue();
				setDn(cert.getSubjectDN().toString() + " serial #"+Long.toHexString(l));
				// The expiry is the certificate's notAfter date.
				setExpiryDate(((IPrivateKeyCredential) cred).getHostCertificate().getNotAfter());
			} else if (cred instanceof ICertificateCredential) {
				X509Certificate cert = ((ICertificateCredential) cred).getCertificate();
				long l = cert.getSerialNumber().longValue();
				setDn(cert.getSubjectDN().toString() + " serial #"+Long.toHexString(l));
				setExpiryDate(((ICertificateCredential) cred).getCertificate().getNotAfter());
			}else if (cred instanceof IPgpPrivateKeyCredential) {
				// PGP keys supply their own expiration date; dn stays null for both PGP kinds.
				setExpiryDate(((IPgpPrivateKeyCredential) cred).getExpirationDate());
			}else if (cred instanceof IPgpPublicKeyCredential) {
				setExpiryDate(((IPgpPublicKeyCredential) cred).getExpirationDate());
			}
    	}
    }
    
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUpdatedFileName() {
		return updatedFileName;
	}

	public void setUpdatedFileName(String updatedFileName) {
		this.updatedFileName = updatedFileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getEncryptionKeyFingerprint() {
		return encryptionKeyFingerprint;
	}

	public void setEncryptionKeyFingerprint(String encryptionKeyFingerprint) {
		this.encryptionKeyFingerprint = encryptionKeyFingerprint;
	}

	public String getSigningKeyFingerprint() {
		return signingKeyFingerprint;
	}

	public void setSigningKeyFingerprint(String signingKeyFingerprint) {
		this.signingKeyFingerprint = signingKeyFingerprint;
	}

	public String getEncryptionKeyID() {
		return encryptionKeyID;
	}

	public void setEncryptionKeyID(String encryptionKeyID) {
		this.encryptionKeyID = encryptionKeyID;
	}

	public String getSigningKeyID() {
		return signingKeyID;
	}
	
    public void setSigningKeyID(String signingKeyID) {
		this.signingKeyID = signingKeyID;
	}

	public int getSigningKeyLength() {
		return signingKeyLength;
	}

	public void setSigningKeyLength(int signingKeyLength) {
		this.signingKeyLength = signingKeyLength;
	}

	public int getEncryptionKeyLength() {
		return encryptionKeyLength;
	}

	public void setEncryptionKeyLength(int encryptionKeyLength) {
		this.encryptionKeyLength = encryptionKeyLength;
	}
	
    public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	    	
	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
    	this.encryptionAlgorithm = encryptionAlgorithm;
	}
	
    public int getSigningAlgorithm() {
		return signingAlgorithm;
	}
    
    public void setSigningAlgorithm(int signingAlgorithm) {
    	this.signingAlgorithm = signingAlgorithm;
	}
	
    public String getUserID() {
		return userID;
	}
	   	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	    	
    public Date getCreationDate() {
		return creationDate;
	}
	   
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	   
    public String getPubCredContent() {
		return pubCredContent;
	}
	
	public void setPubCredContent(String pubCredContent) {
		this.pubCredContent = pubCredContent;
	}

	public String getPriCredContent() {
		return priCredContent;
	}

	public void setPriCredContent(String priCredContent) {
		this.priCredContent = priCredContent;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getShadowName() {
		return shadowName;
	}

	public void setShadowName(String shadowName) {
		this.shadowName = shadowName;
	}

	public Date getShadowExpiryDate() {
		return shadowExpiryDate;
	}

	public void setShadowExpiryDate(Date shadowExpiryDate) {
		this.shadowExpiryDate = shadowExpiryDate;
	}

}
