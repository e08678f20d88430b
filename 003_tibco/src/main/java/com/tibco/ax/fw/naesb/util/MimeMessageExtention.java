/*
 * Extends MimeMessage with three behaviours. A message built empty has saveChanges run its header
 * update only once, and a parsed message never has it run. A parsed multipart/form-data body
 * backed by a SharedBufferedFileInputStream is given its "--" + boundary delimiter.
 * setContent(null, ...) closes and drops the content stream and the cached content.
 */
package com.tibco.ax.fw.naesb.util;

import com.tibco.ax.fw.util.INTStream;
import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class MimeMessageExtention extends MimeMessage {
    /**
     * True only for a message built empty. saveChanges clears it after one pass, and a parsed
     * message starts false, so its parsed headers are never rewritten.
     */
    protected boolean CreateMsgId = false;
    
    public MimeMessageExtention(Session session) {
        super(session);

        CreateMsgId = true;
    }

    public MimeMessageExtention(Session session, InputStream is) throws MessagingException {
        super(session, is);

        CreateMsgId = false;

        if (contentStream != null && contentStream instanceof SharedBufferedFileInputStream) {
            SharedBufferedFileInputStream sfis = (SharedBufferedFileInputStream) contentStream;
            String cType = getContentType();
            ContentType ct = new ContentType(cType);
            if (ct.getBaseType().equalsIgnoreCase("multipart/form-data")) {
                String boundary = ct.getParameter("boundary");
                if(boundary!=null) {
                    // A boundary of abc is passed on as the bytes of --abc, the line that opens
                    // each part.
                    sfis.setBoundary(("--" + boundary).getBytes());
                }
            }
        }
    }

    public void saveChanges() throws javax.mail.MessagingException {
        if (CreateMsgId) {
            super.saveChanges();
            CreateMsgId = false;
        }
    }

    public void setContent(Object o, String type) throws MessagingException {
        if (o == null) {
            if (contentStream != null) {
                try {
                    // Close or delete failures are ignored, and the stream reference is still
                    // dropped.
                    contentStream.close();
                    if (contentStream instanceof INTStream) {
                        ((INTStream) contentStream).delete();
                    }
                } catch (Exception e) {
                }
                contentStream = null;
            }
            if (content != null) {
                content = null;
            }
        } else {
            super.setContent(o, type);
        }
    }
}
