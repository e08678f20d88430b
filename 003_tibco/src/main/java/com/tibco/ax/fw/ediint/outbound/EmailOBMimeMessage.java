/*
 * Adds the mail headers From, To, Subject and Date on top of the base headers, and marks the
 * message as e-mail through isEmail.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;

import java.util.List;

/**
 * Outbound e-mail message: the packaged message is the mail (headers and body).
 */
public class EmailOBMimeMessage extends OBMimeMessage
{
    public EmailOBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        super(config, obmsg, attachments);
    }

    protected boolean isEmail()
    {
        return true;
    }

    protected void setMessageHeaders(String tpName) throws Exception
    {
        super.setMessageHeaders(tpName);
        // From and To are written only when configured.
        if (mConfigInfo.getFromAddress() != null) {
            mMimeHeaders.put("From", mConfigInfo.getFromAddress());
        }
        if (mConfigInfo.getToAddress() != null) {
            mMimeHeaders.put("To", mConfigInfo.getToAddress());
        }
        // The filename becomes the Subject only when the option is on and a filename exists.
        if (mConfigInfo.useFilenameAsSubject() && mConfigInfo.getContentDispFilename() != null) {
            mMimeHeaders.put("Subject", mConfigInfo.getContentDispFilename());
        }
        // Date is stamped in mail date format when the headers are set, not when the message is
        // sent.
        mMimeHeaders.put("Date", new javax.mail.internet.MailDateFormat().format(new java.util.Date()));
        // Passes false, whereas the AS2 packaging passes true.
        setReceiptHeaders(false);
    }
}
