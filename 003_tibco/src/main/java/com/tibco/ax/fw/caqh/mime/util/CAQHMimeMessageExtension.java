/*
 * A MimeMessage that can be built from a body stream and a separate header stream. It adds a
 * Message-ID and the other saveChanges headers only for messages built from a session alone, and
 * only on the first saveChanges. Calling setContent with a null object releases the current body
 * stream.
 */
package com.tibco.ax.fw.caqh.mime.util;

import com.tibco.ax.fw.util.INTStream;
import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class CAQHMimeMessageExtension extends MimeMessage{

    /**
     * This is true only after the session-only constructor, and the first saveChanges clears it.
     */
    protected boolean CreateMsgId = false;

    public CAQHMimeMessageExtension(Session session) {
        super(session);
        CreateMsgId = true;
    }

    /**
     * Constructs a CAQHMimeMessageExtension and populates it with
     * the content fields and headers specified.
     *
     * @param session The session
     * @param is   InputStream to read the payload of the body part
     * @param headers the headers as an InputStream
     * @exception MessagingException
     */

    public CAQHMimeMessageExtension(Session session, InputStream is, InputStream headers) 
              throws MessagingException 
    {
        super(session);
        contentStream = is;
        // The headers have to be parsed before getContentType below, because that call reads them.
        this.headers = createInternetHeaders(headers);
        CreateMsgId = false;

        if (contentStream != null && (contentStream instanceof SharedBufferedFileInputStream))
        {
        	SharedBufferedFileInputStream sfis = (SharedBufferedFileInputStream)contentStream;
            String cType = getContentType();
            ContentType ct = new ContentType(cType);
            // For a multipart/form-data body on a SharedBufferedFileInputStream, the stream gets
            // the delimiter bytes; for example, boundary=abc gives the bytes of "--abc" in the
            // platform charset.
            if (ct.getBaseType().equalsIgnoreCase("multipart/form-data"))
            {
            	String boundary = ct.getParameter("boundary");
            	if (boundary != null) sfis.setBoundary(("--" + boundary).getBytes());
            }
        }
    }
    
    public void saveChanges() throws MessagingException {
        // Messages parsed from streams skip the base header update, so the headers they were read
        // with stay as they are.
        if (CreateMsgId) {
            super.saveChanges();
            CreateMsgId = false;
        }
    }


    public void setContent(Object o, String type) throws MessagingException {
        if(null==o)
        {
            //close and set stream to null
            if (contentStream != null)
            {
                try
                {
                    // The stream is closed, and its backing data is deleted when it is an
                    // INTStream. Failures here are ignored, so the fields below are still cleared.
                    contentStream.close();
                    if (contentStream instanceof INTStream)
                    	((INTStream)contentStream).delete();
                }
                catch (Exception ex)
                {
                    //Ignore the exception.
                }
                contentStream = null;
            }
            if(null!=content)
                content = null;
            return;
        }
        super.setContent(o, type);
    }

}
