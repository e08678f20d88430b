/*
 * Serializable base for NAESB parts, filled one MIME body part at a time through setDataElement
 * and then checked by validate.
 */
package com.tibco.ax.fw.naesb;

import java.io.Serializable;

import javax.mail.internet.MimeBodyPart;

public interface INaesbObject extends Serializable {
	void setDataElement(MimeBodyPart dataElement) throws Exception;

	public void validate() throws Exception;

}
