package com.tibco.ax.ebms3.security;

public interface SignatureReferenceProvider {

    /**
     * Returns the ids of the elements to reference in the xml
     * security signature
     */
    String[] getReferenceId();
}
