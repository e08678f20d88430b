/*
 * Builds JavaMail messages and body parts for outbound ebMS3 traffic. sEncode gets a message from
 * sCreateMimeMessage, whose session is configured from the SMTP host and credentials. It copies
 * the caller's Content-Type, sets either a multipart or a single binary body, and returns the
 * message with its Message-ID in a map. sEncodeBodyPart builds one part and calls sSetEncoding to
 * pick a transfer encoding when the headers give none. The attachment helpers first turn
 * attachment data into a header map, then copy name, ID and disposition from that map onto a part.
 */
package com.tibco.ax.ebms3.mime;

import com.tibco.ax.fw.ediint.util.InputStreamDataSource;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMultipart;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.smime.SMIME;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

/**
 * Creates MimeMessage with attachments and MIME headers
 *
 *
 */
public class EBMS3MimeEncoder {

    /**
     * Key under which sEncode stores the built message in its result map.
     */
    public static final String MESSAGE		= "encoded-message";

    /**
     * Key for the Message-ID value in sEncode's result map.
     */
    public static final String MESSAGE_ID	= "encoded-message-id";

    /**
     * Encode an OB message
     *
     * @param content the message content
     * @param headers the headers, contains content-type stuff like charset
     * @param mailhost the SMTP host used for the mail session
     * @param proxyUser    SMTP user
     * @param proxyPasswd  SMTP password
     * @return The HashMap containing the MIME message and the message id string.
     */
    public static HashMap<String, Object> sEncode(Object content,
    		HashMap<String, String> headers, String mailhost, String proxyUser, String proxyPasswd)
    			throws Exception {

    	String taskName = "MimeEncoder.encode: ";
    	BCTrace trace = TracerFactory.getTracer("bcebxml");
    	// The tracer prefix is changed for this call and put back when the call ends.
    	String prevPrefix = trace.getPrefix();
    	trace.setPrefix(taskName);
    	// The finally block puts the previous tracer prefix back even when encoding throws.
    	try {

    	HashMap<String, Object>	encodedData = new HashMap<String, Object>();

    	BCMimeMessage msg = sCreateMimeMessage(mailhost, proxyUser, proxyPasswd);

    	// The key lookup ignores case, so a "content-type" entry is found too.
    	String contentType = MimeUtility.getHeaderValueIgnoreCase(headers, "Content-Type");
    	msg.addHeader("Content-Type", contentType);

    	// Multipart bodies carry their own boundary-bearing type; the cast means any MimeMultipart
    	// passed here must be a BCMimeMultipart or a ClassCastException is thrown.
    	if (content instanceof MimeMultipart)
    		msg.setContent((BCMimeMultipart)content);
    	else {
    		// Non-multipart content is set with the header's type and marked binary, so its bytes
    		// go out unencoded.
    		msg.setContent(content, contentType);
    		msg.setHeader("Content-Transfer-Encoding", "binary");
    	}

    	// saveChanges updates the headers, including the Message-ID read below and the
    	// Mime-Version header that is then dropped.
    	msg.saveChanges();
    	msg.removeHeader("Mime-Version");

    	encodedData.put(MESSAGE, msg);

    	String msgId = msg.getMessageID();

    	encodedData.put(MESSAGE_ID, msgId);
    	return encodedData;
    	} finally {
    		trace.setPrefix(prevPrefix);
    	}

    }

    /**
     * Create one mime entity (body part)
     *
     * @param content	the content
     * @param headers	the header
     * @param trace		the trace
     * @return The MIME Body Part.
     * @throws Exception
     */
    public static MimeBodyPart sEncodeBodyPart(Object content,
    		HashMap<String, String> headers, BCTrace trace)
    			throws Exception {

    	// emailMsg stays false here, so sSetEncoding detects a non-email encoding and a
    	// quoted-printable result becomes binary below.
    	boolean emailMsg = false;
    	MimeBodyPart mbp = null;

        // Null content returns a null part, so callers must check the result.
        if (content == null)
        	return mbp;

        mbp = SMIME.createBodyPart();

        // for attachments the Content-Transfer-Encoding is set in the header
        String cEncoding = MimeUtility.getHeaderValueIgnoreCase(headers, "Content-Transfer-Encoding");
        String contentType = MimeUtility.getHeaderValueIgnoreCase(headers, "Content-Type");

       // With no Content-Type, a String becomes UTF-8 plain text. Any other content becomes
       // octet-stream with base64 forced, which also skips detection below.
       if (null == contentType) {
    	   if (content instanceof String)
    		   contentType = "text/plain; charset=UTF-8";
    	   else {
    		   contentType = "application/octet-stream";
    		   cEncoding = "base64";
    	   }
    	   if (trace.isDebug())
    		   trace.debug("Content-Type not set");
    	}

       // A stream is wrapped in a DataSource of the chosen type. Other content goes through
       // setContent, which needs a data handler for that type.
       if (content instanceof InputStream) {
    	   DataSource ds = new InputStreamDataSource((InputStream)content, contentType, "attachment");
    	   DataHandler dh = new DataHandler(ds);
    	   mbp.setDataHandler(dh);
       }
       else
    	   mbp.setContent(content, contentType);

        if (null == cEncoding) {
            cEncoding = sSetEncoding(mbp, content, contentType, emailMsg);

            // reset the InputStream after it was read to determine the encoding
            if (content instanceof InputStream)
            	((InputStream)content).reset();
            // setHeader replaces the header that sSetEncoding added, so the part ends up with a
            // single Content-Transfer-Encoding.
            if (cEncoding.equals("quoted-printable")) {
                if (emailMsg)
                    cEncoding = "base64";
                else
                    cEncoding = "binary";
                mbp.setHeader("Content-Transfer-Encoding", cEncoding);
            }
            // A 7bit result is also sent as binary; any other detected value stays as sSetEncoding
            // added it.
            if (cEncoding.equals("7bit")) {
                cEncoding = "binary";
                mbp.setHeader("Content-Transfer-Encoding", cEncoding);
            }
        } else
            mbp.addHeader("Content-Transfer-Encoding", cEncoding);

        if (trace.isDebug()) {
            trace.debug("Content-Transfer-Encoding = " + cEncoding);
        }

        return mbp;
    }

    /**
     * Measures the content in bytes. Anything over 51200 bytes gets base64 without scanning; for
     * example, a 60000-byte array gives base64. Smaller content is passed to
     * MimeUtility.getEncoding with 4096. The result is added as a header and returned.
     */
    private static String sSetEncoding(Part msg, Object content, String cType, boolean emailMsg)
    		throws Exception {

        InputStream is;
        int msgLen;
        if (content instanceof String) {
            // getBytes uses the platform default charset, so the length counts encoded bytes, not
            // characters.
            byte[] b = ((String)content).getBytes();
            is = new ByteArrayInputStream(b);
            msgLen = b.length;
        } else if (content instanceof byte[]) {
            is = new ByteArrayInputStream((byte[])content);
            msgLen = ((byte[])content).length;
        } else if (content instanceof InputStream) {
            is = (InputStream)content;
            // available() is only what can be read without blocking, which may be less than the
            // full stream, so a large stream can still be scanned rather than sent as base64.
            msgLen = is.available();
        } else {
            is = new ByteArrayInputStream(content.toString().getBytes());
            msgLen = is.available();
         }

        String ctEnc;
        if (msgLen > 51200)
            ctEnc = "base64";
        else
            ctEnc = MimeUtility.getEncoding(is, 4096,  cType,  emailMsg);
        // A failure to add the header is printed and ignored; the encoding is still returned.
        try { msg.addHeader("Content-Transfer-Encoding", ctEnc); } catch (MessagingException ex) { ex.printStackTrace();}

        return ctEnc;
    }


    /**
     * Gets all attachment headers
     */
    public static HashMap<String, String> sGetAttachmentHeaders(BCAttachmentData attData) {

    	HashMap<String, String> headers = new HashMap<String, String>();

    	String cname = attData.contentName();
    	if (cname != null)
    		headers.put("Content-Name", cname);

		String ctype = attData.contentType();
	// A null type defaults to UTF-8 plain text. A type containing "text" but no charset gets UTF-8
	// appended, so "text/xml" becomes "text/xml; charset=UTF-8"; other types are kept unchanged.
	if (ctype == null)
	    ctype = "text/plain; charset=UTF-8";
	else {
	    if (ctype.indexOf("text") >= 0 && ctype.indexOf("charset") < 0) {
		ctype += "; charset=UTF-8";
		headers.put("Content-Type", ctype);
	    }
	}
	// Content-Type is always present in the result, while Content-Name and Content-ID appear only
	// when non-null.
	headers.put("Content-Type", ctype);

	String cid = attData.contentID();
	if (cid != null)
	    headers.put("Content-ID", cid);

	return headers;
    }

    /**
     * Sets the Content-Name header, without the file extension
     */
    public static void sSetContentName(Part msg, HashMap<String, String> headers) throws Exception {

    	String cname = headers.get("Content-Name");

    	if (cname != null && cname.length() > 0) {
    		// The name is cut at its first dot, so "report.final.pdf" becomes "report"; a leading
    		// dot (idx 0) keeps ".profile" whole.
    		int idx = cname.indexOf(".");
    		   if (idx > 0)
    		      cname = cname.substring(0, idx);

    		msg.addHeader("Content-Name", cname);
    	}
    }

    /**
     * Sets the Content-ID header
     */
    public static void sSetContentID(Part msg, HashMap<String, String> headers) throws Exception {

    	String cid = headers.get("Content-ID");
    	if (cid != null && cid.length() > 0) {
    		// Only the first "cid:" prefix is stripped, so "cid:a@b" is written as "<a@b>".
    		if (cid.startsWith("cid:")) cid = StringUtils.substringAfter(cid, "cid:");
    		msg.addHeader("Content-ID", "<" + cid + ">");
    	}

    }

    /**
     * Acts only when a Content-Name is present. sendAttached chooses attachment or inline. Unlike
     * sSetContentName, the file name keeps its extension.
     */
    public static void sSetContentDisposition(Part msg, HashMap<String, String> headers, boolean sendAttached)
    		throws Exception {

    	String cname = headers.get("Content-Name");

    	if (cname != null && cname.length() > 0) {

    		if (sendAttached)
    			msg.addHeader("Content-Disposition", "attachment");
    		else
    			msg.addHeader("Content-Disposition", "inline");

    		msg.setFileName(cname);
    	}
    }

    /**
     * Creates the MimeMessage
     */
    private static BCMimeMessage sCreateMimeMessage(String mailhost, String proxyUser, String proxyPasswd) throws Exception {

    	Properties props = new Properties();

    	Session session;

    	// The SMTP host is set only when non-empty. The user is set whenever non-null, but
    	// authentication is enabled only when both user and password are non-empty.
    	if (null != mailhost && mailhost.length() > 0) {

    		props.put("mail.smtp.host", mailhost);

    		// smtp proxy user
    		if (proxyUser != null) props.put("mail.smtp.user", proxyUser);

    		if (proxyUser != null && proxyPasswd != null && !proxyUser.equals("") && !proxyPasswd.equals("")) {
    		    props.put("mail.smtp.auth", "true");
    		    try {
    				// If creating the authenticated session throws, an unauthenticated session is
    				// used instead.
    				session = Session.getInstance(props, new EBMS3Authenticator(proxyUser, proxyPasswd));
    		    } catch(Exception e) {
    		    	session = Session.getInstance(props, null);
    		    }
    		} else
    			session = Session.getInstance(props, null);
    	} else
    		session = Session.getInstance(props, null);

    	return new BCMimeMessage(session);

    }
}
