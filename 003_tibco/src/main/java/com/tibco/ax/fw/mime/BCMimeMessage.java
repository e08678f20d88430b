package com.tibco.ax.fw.mime;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.UUID;

/**
 * MIME message of the gateway. A Message-ID that is set is kept when the message is saved; bytes
 * given as its content are kept as data of the given type, whatever the type.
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

    public void setContent(Object o, String type) throws MessagingException
    {
        if (o instanceof byte[]) {
            setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) o, type)));
        } else {
            super.setContent(o, type);
        }
    }

    protected void updateMessageID() throws MessagingException
    {
        if (getHeader("Message-ID") == null) {
            setHeader("Message-ID", getRFC2822MsgID());
        }
    }
}
