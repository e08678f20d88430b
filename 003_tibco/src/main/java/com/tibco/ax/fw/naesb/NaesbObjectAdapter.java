/*
 * Abstract INaesbObject base whose setDataElement ignores every body part it receives.
 */
package com.tibco.ax.fw.naesb;

import javax.mail.internet.MimeBodyPart;

public abstract  class NaesbObjectAdapter implements INaesbObject {
    public void setDataElement(MimeBodyPart bodyPart) throws Exception { }
}
