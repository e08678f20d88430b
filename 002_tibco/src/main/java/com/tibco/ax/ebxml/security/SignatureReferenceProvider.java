/*
 * Declares one method through which implementers supply an array of reference ID strings.
 */
package com.tibco.ax.ebxml.security;

public interface SignatureReferenceProvider {
	public String[] getReferenceId();

}
