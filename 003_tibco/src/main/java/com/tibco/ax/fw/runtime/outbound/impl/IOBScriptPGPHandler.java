/*
 * Declares the PGP packaging steps for an outbound message: options, format and compression
 * settings, then packaging, each returning a flag.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

/**
 * PGP packaging operations for outbound messages.
 * 
 */
public interface IOBScriptPGPHandler {
	public void setPGPOptions(boolean bEncrypt, boolean bCompression, boolean bSign);
	
	public boolean setFormat(String format);
	
	public boolean setCompressionAlgo(String compAlgo);

	public boolean packageMessage();
}
