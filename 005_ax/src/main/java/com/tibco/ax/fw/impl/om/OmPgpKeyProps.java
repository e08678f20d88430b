/*
 * Holds descriptive properties of a PGP key for code in the same package, which can read and write
 * the fields directly because they are package-private. Signing values describe one key and
 * encryption values another, each with its own public and secret key object, length, fingerprint,
 * algorithm and ID. Shared dates and user IDs sit alongside them. Every accessor only reads or
 * replaces one field, with no checks or conversions, so any consistency between the key objects
 * and the derived values depends on whoever fills the object.
 */
package com.tibco.ax.fw.impl.om;

import java.util.Date;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

public class OmPgpKeyProps {
	/**
	 * Key objects are stored by reference as given to the setters.
	 */
	PGPPublicKey signingPublicKey; 
	PGPPublicKey encryptionPublicKey; 
	PGPSecretKey signingSecretKey; 
	PGPSecretKey encryptionSecreteKey; 		
	/**
	 * Dates are shared by the whole key record rather than kept per key.
	 */
	Date creationDate;
	Date expirationDate;
	int signingKeyLength;
	/**
	 * Fingerprint and key ID are kept as Strings; their text format is whatever the caller
	 * supplies.
	 */
	String signingKeyFingerprint;
	/**
	 * Algorithm is an int identifier; no validation or mapping is done here.
	 */
	int signingAlgorithm;
	String signingKeyId;
	
	int encryptionKeyLength;
	String encryptionKeyFingerprint;
	int encryptionAlgorithm;
	String encryptionKeyId;
	
	
	/**
	 * The setter keeps the given array reference, so later changes to that array show through
	 * getUserIDs.
	 */
	String[] userIDs;

	public PGPPublicKey getSigningPublicKey() {
		return signingPublicKey;
	}

	public void setSigningPublicKey(PGPPublicKey signingPublicKey) {
		this.signingPublicKey = signingPublicKey;
	}

	public PGPPublicKey getEncryptionPublicKey() {
		return encryptionPublicKey;
	}

	public void setEncryptionPublicKey(PGPPublicKey encryptionPublicKey) {
		this.encryptionPublicKey = encryptionPublicKey;
	}

	public PGPSecretKey getSigningSecretKey() {
		return signingSecretKey;
	}

	public void setSigningSecretKey(PGPSecretKey signingSecretKey) {
		this.signingSecretKey = signingSecretKey;
	}

	public PGPSecretKey getEncryptionSecreteKey() {
		return encryptionSecreteKey;
	}

	public void setEncryptionSecreteKey(PGPSecretKey encryptionSecreteKey) {
		this.encryptionSecreteKey = encryptionSecreteKey;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public int getSigningKeyLength() {
		return signingKeyLength;
	}

	public void setSigningKeyLength(int signingKeyLength) {
		this.signingKeyLength = signingKeyLength;
	}

	public String getSigningKeyFingerprint() {
		return signingKeyFingerprint;
	}

	public void setSigningKeyFingerprint(String signingKeyFingerprint) {
		this.signingKeyFingerprint = signingKeyFingerprint;
	}

	public int getSigningAlgorithm() {
		return signingAlgorithm;
	}

	public void setSigningAlgorithm(int signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}

	public String getSigningKeyId() {
		return signingKeyId;
	}

	public void setSigningKeyId(String signingKeyId) {
		this.signingKeyId = signingKeyId;
	}

	public int getEncryptionKeyLength() {
		return encryptionKeyLength;
	}

	public void setEncryptionKeyLength(int encryptionKeyLength) {
		this.encryptionKeyLength = encryptionKeyLength;
	}

	public String getEncryptionKeyFingerprint() {
		return encryptionKeyFingerprint;
	}

	public void setEncryptionKeyFingerprint(String encryptionKeyFingerprint) {
		this.encryptionKeyFingerprint = encryptionKeyFingerprint;
	}

	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionKeyId() {
		return encryptionKeyId;
	}

	public void setEncryptionKeyId(String encryptionKeyId) {
		this.encryptionKeyId = encryptionKeyId;
	}

	public String[] getUserIDs() {
		return userIDs;
	}

	public void setUserIDs(String[] userIDs) {
		this.userIDs = userIDs;
	}
	
	
}
