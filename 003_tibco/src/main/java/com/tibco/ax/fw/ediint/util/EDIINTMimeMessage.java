package com.tibco.ax.fw.ediint.util;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.SharedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MIME message whose content can be given as a raw (already encoded) stream, so that large
 * payloads are passed on without being decoded and re-encoded.
 */
public class EDIINTMimeMessage extends MimeMessage
{
    public EDIINTMimeMessage(Session session)
    {
        super(session);
    }

    public EDIINTMimeMessage(Session session, InputStream in) throws MessagingException
    {
        super(session, in);
    }

    /**
     * Sets the raw content of the message and its content type; no stream (the callers then write
     * the raw message themselves) leaves the message without content.
     */
    public void setContent(InputStream in, String type) throws MessagingException
    {
        if (in == null) {
            content = new byte[0];
            contentStream = null;
        } else if (in instanceof SharedInputStream) {
            contentStream = in;
            content = null;
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                content = bos.toByteArray();
                contentStream = null;
            } catch (IOException e) {
                throw new MessagingException("Error reading MIME content", e);
            }
        }
        if (type != null) {
            setHeader("Content-Type", type);
        }
    }

    /**
     * Keeps the Message-ID that was set or received instead of generating a new one.
     */
    protected void updateMessageID() throws MessagingException
    {
        if (getHeader("Message-ID") == null) {
            super.updateMessageID();
        }
    }
}
