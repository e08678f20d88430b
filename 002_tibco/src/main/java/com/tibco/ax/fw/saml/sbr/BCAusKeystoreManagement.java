/*
 * Loads one host's signing private key and certificate chain from a keystore folder. The folder,
 * password and alias are looked up through SBRSAMLUtil. The constructor tries to load eagerly and
 * only logs a failure. Each getter retries initAusKeyStore while its own field is still null, so a
 * later call can succeed once the files exist. Failures inside the getters are also logged, not
 * thrown, so callers see null rather than an exception.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.auth.credential.store.ABRConfig;
import au.gov.abr.auth.credential.store.ABRCredential;
import au.gov.abr.auth.credential.store.ABRKeyStore;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class BCAusKeystoreManagement implements SAMLConstants {

	private String hostName;
	private String keystoreFolder;
	private String keystorePassword;
	private String credentialAlias;
	private PrivateKey privateKey;
	private X509Certificate[] certificateChain;
	
	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getCredentialAlias() {
		return credentialAlias;
	}

	/**
	 * Construction never throws. A failure leaves every field not yet reached as null, and
	 * initAusKeyStore fills those fields on a later retry.
	 */
	public BCAusKeystoreManagement(String hostName) {
		this.hostName = hostName;
		try {
			keystoreFolder = SBRSAMLUtil.checkExistKeystoreFiles(hostName);
			keystorePassword = SBRSAMLUtil.getAusKeyPassword(hostName);
			credentialAlias = SBRSAMLUtil.getAusKeyCredentialAlias(hostName);

			initAusKeyStore();
		} catch (Exception e) {
			mTrace.info("BCAusKeystoreManagement:BCAusKeystoreManagement Automatically Update Security Token service failed! Reason: " + e.getMessage());

		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this tracer is already set when the
	 * constructor's catch uses it, even though it is declared below.
	 */
	private BCTrace mTrace = TracerFactory.getTracer();
	public X509Certificate[] getAusKeyCertificateChain() throws Exception {
		// The retry depends only on the chain being null, so a call after a partial load, with the
		// key set, still reloads both.
		if (this.certificateChain == null) {
			try {
				initAusKeyStore();
			} catch (Exception e) {
				mTrace.info("BCAusKeystoreManagement:getAusKeyCertificateChain Automatically Update Security Token service failed! Reason: " + e.getMessage());

			}
		}
		return this.certificateChain;

	}

	public PrivateKey getAusKeyPrivateKey() throws Exception {
		if (this.privateKey == null) {
			try {
				initAusKeyStore();
			} catch (Exception e) {
				mTrace.info("BCAusKeystoreManagement:getAusKeyPrivateKey Automatically Update Security Token service failed! Reason: " + e.getMessage());

			}
		}
		return this.privateKey;
	}

	/**
	 * keystoreFolder, credentialAlias and keystorePassword are looked up again for the host if any
	 * is still null, and a null password throws NullPointerException. The key is assigned before
	 * the chain, so a failure in
	 * getCredential can leave the key set and the chain null.
	 */
	private void initAusKeyStore() throws Exception {
		if (keystoreFolder == null || keystorePassword == null || credentialAlias == null) {
			keystoreFolder = SBRSAMLUtil.checkExistKeystoreFiles(hostName);
			keystorePassword = SBRSAMLUtil.getAusKeyPassword(hostName);
			credentialAlias = SBRSAMLUtil.getAusKeyCredentialAlias(hostName);
		}
		// preferences.xml in the keystore folder configures ABRConfig, which
		// ABRKeyStore.getInstance uses to open the store.
		String prefernceFile = SBRSAMLUtil.getFilePath(keystoreFolder,"preferences.xml");

		File fPrefs = new File(prefernceFile);
		ABRConfig config = new ABRConfig(fPrefs);
		mTrace.debug("RenewalMode:"+config.getInitRenewalMode());
		mTrace.debug("isCreatingKeyStore:"+config.isCreatingKeyStore());
		mTrace.debug("credentialAlias:"+credentialAlias);
		ABRKeyStore keyStore = ABRKeyStore.getInstance(config);
		// The same alias selects both the private key and the credential whose chain is read, so
		// key and chain come from one keystore entry.
		this.privateKey = keyStore.getPrivateKey(credentialAlias,
				keystorePassword.toCharArray());
		ABRCredential credential = keyStore.getCredential(credentialAlias);
		this.certificateChain = credential.getX509CertificateChain();
	}

}
