/*
 * Input data of a NAESB message, giving its PGP message object and filename.
 */
package com.tibco.ax.fw.naesb;

public interface INaesbInputDataObject extends INaesbObject {
	public Object getPgpMessage();

	public String getFilename();
}
