package com.tibco.ax.fw.ediint.inbound;

import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.SMIMEUtil;

import javax.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Inbound e-mail (plain or AS1, RFC 3335) message. The mail headers come either with the
 * message or, for a body read alone, from the transport.
 */
public class EmailIBMimeMessage extends IBMimeMessage
{
    protected HashMap mEmailHeaders;
    protected boolean mExtraCRLF = false;

    public EmailIBMimeMessage(Object emailMsg, HashMap headers, String msgType, String docId)
    {
        super(emailMsg, msgType, docId);
        mEmailHeaders = headers;
    }

    protected MimeMessage parse(Object raw) throws Exception
    {
        if (raw instanceof MimeMessage) {
            return (MimeMessage) raw;
        }
        byte[] bytes;
        if (raw instanceof byte[]) {
            bytes = (byte[]) raw;
        } else if (raw instanceof String) {
            bytes = ((String) raw).getBytes("ISO-8859-1");
        } else {
            InputStream in = (InputStream) raw;
            if (in.markSupported()) {
                in.reset();
            }
            bytes = SMIMEUtil.readAll(in);
        }
        MimeMessage msg = new EDIINTMimeMessage(EDIINTSession.getInstance(new Properties(), null),
                                                new ByteArrayInputStream(bytes));
        if (msg.getHeader("Content-Type") == null && mEmailHeaders != null && !mEmailHeaders.isEmpty()) {
            msg = new EDIINTMimeMessage(EDIINTSession.getInstance(new Properties(), null),
                                        MimeUtility.combine(mEmailHeaders, bytes));
        }
        int n = bytes.length;
        mExtraCRLF = n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r'
                     && bytes[n - 1] == '\n';
        return msg;
    }

    /**
     * @return  True when the mail ends with an empty line more than its MIME structure holds,
     *          as some mail servers append.
     */
    public boolean hasExtraCRLF()
    {
        return mExtraCRLF;
    }
}
