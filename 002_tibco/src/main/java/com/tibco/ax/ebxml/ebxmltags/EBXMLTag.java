package com.tibco.ax.ebxml.ebxmltags;

/**
 * The interface of EBXML elements. EBXML Defines a common interface for all
 * ebxml message header elements and defines access etc.
 * 
 * 
 */

public interface EBXMLTag extends java.io.Serializable {

    /**
     * Get the version of the body and headers of the XML document handled by
     * this envelope wrapper.
     */

    String getVersion();
}
