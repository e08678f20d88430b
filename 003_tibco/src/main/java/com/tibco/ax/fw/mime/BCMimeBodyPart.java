/*
 * Extends the JavaMail MIME body part with three constructors that only pass their arguments on:
 * an empty part, one parsed from a stream, and one built from headers and content bytes.
 */
package com.tibco.ax.fw.mime;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import java.io.InputStream;

/**
 * Body part of the gateway's MIME messages.
 */
public class BCMimeBodyPart extends MimeBodyPart
{
    public BCMimeBodyPart()
    {
        super();
    }

    public BCMimeBodyPart(InputStream in) throws MessagingException
    {
        super(in);
    }

    public BCMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException
    {
        super(headers, content);
    }
}
