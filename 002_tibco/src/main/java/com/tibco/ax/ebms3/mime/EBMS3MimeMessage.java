/*
 * Parses a MIME message from a stream through the JavaMail constructor. When the parsed body is
 * held as a SharedBufferedFileInputStream and the type is multipart/related, the constructor hands
 * that stream the multipart boundary.
 */
package com.tibco.ax.ebms3.mime;

import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Wrapper for MimeMessage, extends it with EBMS3 specific preprocessing.
 */
public class EBMS3MimeMessage extends javax.mail.internet.MimeMessage {

	/**
	 * Creates and fills the message by using the given input stream.
	 */
	public EBMS3MimeMessage(Session s, InputStream is)
			throws MessagingException {
		super(s, is);

		// contentStream is filled by the superclass parse.
		if (contentStream != null && contentStream instanceof SharedBufferedFileInputStream) {
			SharedBufferedFileInputStream sfis = (SharedBufferedFileInputStream)contentStream;

	        String cType = this.getContentType();
	    	ContentType ct = new ContentType(cType);
	    	if ("multipart/related".equalsIgnoreCase(ct.getBaseType())) {
			String boundaryParam = ct.getParameter("boundary");
			if (boundaryParam != null) {
			    // The boundary parameter "abc" becomes "--abc", the delimiter as it appears in the
			    // body.
			    String boundary = "--" + boundaryParam;
			    sfis.setBoundary(boundary.getBytes());
			}
		}
		}
	}

	/**
	 * Wraps the bytes in a stream and parses them through the stream constructor.
	 */
	public EBMS3MimeMessage(Session s, byte[] content)
			throws MessagingException {
		this(s, new ByteArrayInputStream(content));
	}
}
