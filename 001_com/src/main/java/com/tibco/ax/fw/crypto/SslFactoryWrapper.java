package com.tibco.ax.fw.crypto;

import com.tibco.security.ssl.SSLFactory;

/**
 *  SslFactoryWrapper is a wrapper over an SSLFactory object together
 *  with its name.
 */
public class SslFactoryWrapper {
    private SSLFactory factory;
    private String name;
    
    public SslFactoryWrapper(SSLFactory factory,String name){
        this.factory = factory;
        this.name = name;
    }

    public SSLFactory getFactory() {
        return factory;
    }
    
    public String getName(){
        return name;
    }
    
    /**
     * Verifies that caching is enabled for the current factory.
     * Caching is enabled for J2SE and  IBM SecurityProvider by default
     * @return true is cache enabled for this type of factory
     */
    public boolean isSelfCache() {
        return isCached(); 
    }
    
    /**
     * Verifies that caching is enabled for the  factory. 
     * Caching is enabled for J2SE and  IBM SecurityProvider by default
     * @return true is cache enabled for this type of factory
     */
    public boolean isCached(){
        // Prefix test, case-insensitive: "J2SE-default" or "IBMJSSE" gives true, and a null name
        // gives false. isSelfCache returns the same result.
        return name != null && name.toLowerCase().startsWith("j2se") ||
        name != null && name.toLowerCase().startsWith("ibm"); 
    }
}
