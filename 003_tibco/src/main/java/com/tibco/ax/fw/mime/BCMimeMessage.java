package com.tibco.ax.fw.mime;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.UUID;

/**
 * MIME message of the gateway. A Message-ID that is set is kept when the message is saved.
 */
public class BCMimeMessage extends MimeMessage
{
    public BCMimeMessage(Session session)
    {
        super(session);
    }

    public BCMimeMessage(Session session, InputStream in) throws MessagingException
    {
        super(session, in);
    }

    /**
     * @return  A new RFC 2822 message id, "&lt;unique@host&gt;".
     */
    public static String getRFC2822MsgID()
    {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return "<" + UUID.randomUUID().toString() + "@" + host + ">";
    }

    protected void updateMessageID() throws MessagingException
    {
        if (getHeader("Message-ID") == null) {
            setHeader("Message-ID", getRFC2822MsgID());
        }
    }
}
