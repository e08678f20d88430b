package com.tibco.ax.fw.ediint;

import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMessage;

import javax.activation.DataHandler;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Encodes outbound content and its headers into a MIME message.
 */
public class MimeEncoder
{
    public static final String MESSAGE    = "encoded-message";
    public static final String MESSAGE_ID = "encoded-message-id";

    /**
     * @param content   MimeMultipart, byte[], String or InputStream.
     * @param headers   MIME headers of the message.
     * @param mailhost  SMTP host (mail.smtp.host) for e-mail messages, or null.
     * @return  MESSAGE: the BCMimeMessage, MESSAGE_ID: its Message-ID.
     */
    public static HashMap sEncode(Object content, HashMap headers, String mailhost, String proxyUser,
                                  String proxyPasswd) throws Exception
    {
        Properties props = new Properties();
        if (mailhost != null) {
            props.put("mail.smtp.host", mailhost);
        }
        if (proxyUser != null) {
            props.put("mail.smtp.user", proxyUser);
        }
        BCMimeMessage msg = new BCMimeMessage(EDIINTSession.getInstance(props, null));
        String contentType = MimeUtility.getHeaderValueIgnoreCase(headers, "Content-Type");
        if (contentType == null) {
            contentType = (content instanceof String) ? "text/plain; charset=UTF-8" : "application/octet-stream";
        }
        if (content instanceof MimeMultipart) {
            msg.setContent((MimeMultipart) content);
        } else if (content instanceof InputStream && contentType.toLowerCase().startsWith("multipart/")) {
            // a body already packaged as multipart (NAESB, CAQH form posts) is kept as it is
            msg.setDataHandler(new DataHandler(new ByteArrayDataSource((InputStream) content, contentType)));
        } else if (content instanceof byte[]) {
            msg.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) content, contentType)));
            msg.setHeader("Content-Transfer-Encoding", "binary");
        } else if (content instanceof InputStream) {
            // other bodies too go out as they are, unless the headers name an encoding
            msg.setDataHandler(new DataHandler(new ByteArrayDataSource((InputStream) content, contentType)));
            msg.setHeader("Content-Transfer-Encoding", "binary");
        } else {
            msg.setContent(content, contentType);
        }
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null) {
                    msg.setHeader((String) e.getKey(), e.getValue().toString());
                }
            }
        }
        msg.saveChanges();
        HashMap encoded = new HashMap();
        encoded.put(MESSAGE, msg);
        encoded.put(MESSAGE_ID, msg.getMessageID());
        return encoded;
    }
}
