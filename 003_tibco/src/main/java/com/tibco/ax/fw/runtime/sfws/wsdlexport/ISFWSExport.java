package com.tibco.ax.fw.runtime.sfws.wsdlexport;

/**
 * Holds the name of the protocol whose WSDL an exporter builds.
 */
public interface ISFWSExport {
    
    /*
     * This interface has access methods for the protocol
     */
    
    /**
     * This method sets the protocol
     *
     * @param protocol
     */
    public void setProtocol(String protocol);
    
    /**
     * This method returns the protocol
     * @return protocol
     */
    public String getProtocol();

}
