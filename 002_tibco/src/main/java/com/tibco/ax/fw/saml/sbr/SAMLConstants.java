/*
 * Shared string constants for the SAML setup: property keys for the keystore and the security
 * token manager, and default relative paths of their configuration files.
 */
package com.tibco.ax.fw.saml.sbr;

/**
 * Constants for SAML scenario
 */
public interface SAMLConstants {
	String STSSecurityToken = "STSSecurityToken";
	String AUX_KEYSTOREToken = "AuxKeystore";
	String URL1 = "url1";
	String CONTENT = "content";
	String URL3 = "url3";
	String URL4 = "url4";
	String AU_KEY_PASSWORD = "au.key.password";
	String AU_KEY_ALIAS = "au.key.alias";
	String AU_STS_APPLIESTO = "au.sts.appliesTo";
	String AU_KEY_PREFERNCES = "au.key.preferences";
	String AU_STS_CLAIMS = "au.gov.abr.securitytokenmanager.VANguardSTSClient.claims";
	String DEFUAL_PREFENCE_PROPERITES = "protocols/ebxml/config/preferences.xml";
    String DEFUAL_STS_PROPERITES = "protocols/ebxml/config/sts.properties";
	String DEFAULT_CACERTS_FILE_PATH = "protocols/ebxml/config/sslServerTrustCert"; 
	
	/**
	 * propertyFileKey and securitytokenmanager hold the same key string, so code reading either
	 * constant reads the same setting.
	 */
	String propertyFileKey = "au.gov.abr.securitytokenmanager.properties";
	String SSL_TRUST_CERTIFICATE_FILENAME = "au.gov.abr.securitytokenmanager.sslTrustCertificateFileName";
	String stmImplKey = "au.gov.abr.securitytokenmanager.impl_class";
	String stmMinutesBeforeExpiresKey = "au.gov.abr.securitytokenmanager.minutes_before_expires";
	String stmMinutesTimeToLive = "au.gov.abr.securitytokenmanager.VANguardSTSClient.ttl";
	
	/**
	 * STMTest sets this key and the one below as system properties with paths under config/, not
	 * the protocols/ebxml/config/ paths defined here.
	 */
	String VANguardSTSClient = "au.gov.abr.securitytokenmanager.VANguardSTSClient.properties";
	String securitytokenmanager = "au.gov.abr.securitytokenmanager.properties";
    String securitytokenmanagerValue = "protocols/ebxml/config/securitytokenmanager.properties";
	
    String KESTORE_FILE = "protocols/ebxml/config/KeyStore.xml";
    
    String BC_STM_CLIENT_CLASS = "bc.securitytokenmanager.impl_class";
}
