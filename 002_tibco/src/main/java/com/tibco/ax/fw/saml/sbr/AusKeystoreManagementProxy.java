/*
 * Builds one key-management object per host name, loaded by name through SBRClassLoader, and
 * caches it in a static map. Certificate chain, private key, credential alias and keystore
 * password are then read from that object by reflection. Each public method calls getProxy first,
 * so the first request for a host builds the object and later requests reuse it.
 */
package com.tibco.ax.fw.saml.sbr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class AusKeystoreManagementProxy {
	
	/**
	 * Keyed by host name. An entry is added only when construction succeeds, so after a failure
	 * getProxy returns null and the next call tries again.
	 */
	private static Map<String,Object> cachedAusKeyStoreMap = new HashMap<>();
	
	private static Object getProxy(String hostName) {
		if(cachedAusKeyStoreMap.get(hostName) == null) {

			SBRClassLoader sbrClassLoder = SBRClassLoader.getInstance(null, null);
			try {
				// The class is resolved through SBRClassLoader rather than the caller's loader,
				// then built through its single String constructor with the host name.
				Class clazz = sbrClassLoder.loadClass("com.tibco.ax.fw.saml.sbr.BCAusKeystoreManagement");
				Constructor<?> constructor = clazz.getConstructor(String.class);


				Object keyMgrObj = constructor.newInstance(hostName);
				
				cachedAusKeyStoreMap.put(hostName, keyMgrObj);			
			} catch(Exception e) {
				e.printStackTrace();

			}
		}

		return cachedAusKeyStoreMap.get(hostName);
	}
	
	public static X509Certificate[] getAusKeyCertificateChain(String hostName) throws Exception {

		try {
		
			Object keyMgrObj = getProxy(hostName);
			
			// If getProxy returned null, this throws NullPointerException, which the catch
			// replaces with the generic message below without keeping the cause.
			Method getCertMethod = keyMgrObj.getClass().getMethod("getAusKeyCertificateChain");

			Object certificates = getCertMethod.invoke(keyMgrObj, null);
			
			if(certificates == null) {
				return null;
			}
			return (X509Certificate[]) certificates;
		}catch(Exception e) {
			throw new Exception("Couldn't find the AUSKey Certificate.");
		}
	}
	
	public static PrivateKey getAusKeyPrivateKey(String hostName) throws Exception {

		try {
			Object keyMgrObj = getProxy(hostName);
			
			Method getKeyMethod = keyMgrObj.getClass().getMethod("getAusKeyPrivateKey");

			Object key = getKeyMethod.invoke(keyMgrObj, null);
			if(key == null) {
				return null;
			}
			return (PrivateKey) key;
		}catch(Exception e) {
			throw new Exception("Couldn't find the AUSKey Private Key.");
		}
	}
	
	/**
	 * Unlike the certificate and key methods, failures here and in getKeystorePassword are printed
	 * and reported as null instead of thrown.
	 */
	public static String getCredentialAlias(String hostName) {
		try {
			Object keyMgrObj = getProxy(hostName);
			
			Method getAliasMethod = keyMgrObj.getClass().getMethod("getCredentialAlias");
			Object alias = getAliasMethod.invoke(keyMgrObj, null);
			if(alias == null) {
				return null;
			}
			
			return (String) alias;
			
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String getKeystorePassword(String hostName) {
		try {
			Object keyMgrObj = getProxy(hostName);
			Method getPwdMethod = keyMgrObj.getClass().getMethod("getKeystorePassword");
			Object password = getPwdMethod.invoke(keyMgrObj, null);
			if(password == null) {
				return null;
			}
			return (String) password;
			
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
    }
	
	
}
