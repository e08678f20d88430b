package com.tibco.ax.ebxml.mime;

import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * A simple extension of the JavaMail MimeMessage class for use with
 * EBXML Msg Provider
 */
public class EBXMLMimeMessage extends MimeMessage {
	/**
	 *  Constructs an EBXMLMimeMessage from a stream.
	 *
	 *  @param is the input stream
	 */
	public EBXMLMimeMessage(Session s, InputStream is) throws MessagingException {
		super(s, is);
		/* 
		 * Provide the SharedBufferedFileInputStream with the multipart
		 * boundary so it can find the part boundaries.
		 */
		if (contentStream != null && contentStream instanceof SharedBufferedFileInputStream) {
			SharedBufferedFileInputStream sfis = (SharedBufferedFileInputStream) contentStream;
			String cType = getContentType();
			ContentType ct = new ContentType(cType);
			if ("multipart/related".equalsIgnoreCase(ct.getBaseType())) {
				String boundary = ct.getParameter("boundary");
				if (boundary != null) {
					// Delimiter lines in a multipart body are "--" followed by the boundary
					// parameter. Only multipart/related messages get a boundary.
					sfis.setBoundary(("--" + boundary).getBytes());
				}
			}
		}
	}
	
	public EBXMLMimeMessage(Session s, byte[] content) throws MessagingException {
		this(s, new ByteArrayInputStream(content));
	}
}
