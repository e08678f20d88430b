/*
 * Extends the JavaMail MIME multipart with constructors that only pass their arguments on: an
 * empty multipart, one with a given subtype, or one parsed from a data source.
 */
package com.tibco.ax.fw.mime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * Multipart of the gateway's MIME messages.
 */
public class BCMimeMultipart extends MimeMultipart
{
    public BCMimeMultipart()
    {
        super();
    }

    public BCMimeMultipart(String subtype)
    {
        super(subtype);
    }

    public BCMimeMultipart(DataSource ds) throws MessagingException
    {
        super(ds);
    }
}
