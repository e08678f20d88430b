package com.tibco.ax.fw.soap;

/**
 * SOAPTag interface represents one element in header or body
 * 
 */
public interface SOAPTag {
	
	/**
	 * SOAPProcessor.serialize uses this value as the key for choosing the module.
	 */
	public String getNamespace();

}
