package com.tibco.ax.ebxml.mime;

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
 * This class handles the encoding of mime messages and body parts. If the
 * Content-Transfer-Encoding header is not set, the encoding is derived
 * from the content type and the contents of the data being encoded.
 */
public class EBXMLMimeEncoder {
	public static final String MESSAGE = "encoded-message";
	public static final String MESSAGE_ID = "encoded-message-id";

	/**
	 * The trace prefix is swapped for this call and put back before returning.
	 */
	public static HashMap<String,Object> sEncode(Object content, HashMap<String,String> headers, String mailhost, String proxyUser,
            String proxyPasswd) throws Exception {
	
		String taskName = "MimeEncoder.encode: ";
		BCTrace trace = TracerFactory.getTracer("bcebxml");
		String prevPrefix = trace.getPrefix();
		trace.setPrefix(taskName);
		try {

		HashMap<String, Object> encodedData = new HashMap<String, Object> ();
		BCMimeMessage msg = EBXMLMimeEncoder.sCreateMimeMessage(mailhost, proxyUser, proxyPasswd);
		String contentType =  MimeUtility.getHeaderValueIgnoreCase(headers,"Content-Type");
		msg.addHeader("Content-Type",  contentType);

		if (content instanceof MimeMultipart) {
			msg.setContent((MimeMultipart)content);
		} else {
			msg.setContent(content, contentType);
			// Non-multipart content is always sent with binary transfer encoding.
			msg.setHeader("Content-Transfer-Encoding", "binary");
		}
		// saveChanges must come first, because it writes the Mime-Version and Message-ID headers.
		// Removing Mime-Version earlier would have it added back, and the Message-ID read below
		// would not yet exist.
		msg.saveChanges();
		// Remove the Mime-Version header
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
	 * This method encodes a mime bodypart. The content type and content
	 * transfer encoding are taken from the header values passed into this
	 * method; if the transfer encoding is not given, it is set based on
	 * the content type and contents of the data being encoded.
	 * @param content
	 * 	the data to be included in the bodypart
	 * @param headers
	 *  the object that stores the attachment headers
	 * @param trace
	 * @throws Exception
	 * @return MimeBodyPart the mime bodypart that was created, or null if
	 * 			the content is null.
	 */
	public static MimeBodyPart sEncodeBodyPart(Object content, 
											   HashMap<String,String> headers,
											   BCTrace trace ) 
		throws Exception {
		
		boolean emailMsg = false;
		MimeBodyPart mbp = null;
		
		if (content == null) {
			return mbp;
		}
		
		mbp = SMIME.createBodyPart();

		String cEncoding =  MimeUtility.getHeaderValueIgnoreCase(headers,"Content-Transfer-Encoding");
		String contentType = MimeUtility.getHeaderValueIgnoreCase(headers,"Content-Type");
		// Without a Content-Type, String content becomes UTF-8 text/plain. Anything else is forced
		// to base64 octet-stream, even when an encoding header was given.
		if (null == contentType) {
			if( content instanceof String) {
				contentType = "text/plain; charset=UTF-8"; 
			} 
			else {
				contentType = "application/octet-stream";
				cEncoding = "base64";
			}
			// Debug trace for this case
			if (trace.isDebug()) 
				trace.debug("Content-Type not set");
		}

		if (content instanceof InputStream) {
			DataSource ds = new InputStreamDataSource ((InputStream)content, contentType, "attachment");
			DataHandler dh = new DataHandler (ds);
			mbp.setDataHandler(dh);
		} else {
			mbp.setContent(content, contentType);
		}

		// The encoding is detected only when none was given. Detection reads the stream, so an
		// InputStream must support reset back to its start.
		if (null == cEncoding) {
			cEncoding = EBXMLMimeEncoder.sSetEncoding(mbp, content, contentType, emailMsg);
			if ( content instanceof InputStream )
				((InputStream)content).reset();
			// emailMsg is always false here, so quoted-printable and 7bit both end up as binary.
			if ( cEncoding.equals("quoted-printable") ) {
				if ( emailMsg )
					cEncoding = "base64";
				else
					cEncoding = "binary";

				// setHeader replaces the value sSetEncoding added, so only one
				// Content-Transfer-Encoding header remains.
				mbp.setHeader("Content-Transfer-Encoding", cEncoding);
			} 
			if ( cEncoding.equals("7bit")) {
				// set the transfer encoding to binary
				cEncoding = "binary";
				mbp.setHeader("Content-Transfer-Encoding", cEncoding);
			}
		} else
			mbp.addHeader("Content-Transfer-Encoding", cEncoding);
			
		if (trace.isDebug()) 
			trace.debug("Content-Transfer-Encoding = " + cEncoding);
		return mbp;	
	}
	
	/**
	 * This methods sets the message encoding attribute based on the
	 * content type and the actual contents of the bytes being encoded.
	 * @param msg - message object with headers set.
	 * @param content - actual data being encoded
	 * @return String that contains encoding type
	 * @throws Exception
	 */
	private static String sSetEncoding(Part msg, Object content, String cType, boolean emailMsg) 
		throws Exception {

		InputStream is;
		int msgLen;

		if (content instanceof String ) {
			// Strings are measured in the platform default charset.
			byte[] b = ((String)content).getBytes();
			is = new ByteArrayInputStream(b);
			msgLen = b.length;
		} else if (content instanceof byte[]) {
			is = new ByteArrayInputStream( (byte[]) content);
			msgLen = ((byte[])content).length;
		} else if (content instanceof InputStream) {
			is = (InputStream)content;
			// For streams, available() is used as the length and can be lower than the full size.
			msgLen = is.available();
		} else {
			is = new ByteArrayInputStream(content.toString().getBytes());
			msgLen = is.available();
		}
		String ctEnc;
		// Content over 50 KiB (51200 bytes) is always base64 without being scanned. Smaller
		// content is scanned over at most 4096 bytes.
		if ( msgLen > 50 * 1024 ) {
			ctEnc = "base64";
		} else {
			ctEnc = MimeUtility.getEncoding(is, 4096, cType, emailMsg);
		}
		
		try {
			msg.addHeader("Content-Transfer-Encoding", ctEnc);
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}

		return ctEnc;
	}
	
	/**
	 *  Sets the content-related headers based on the attachment data that
	 * is passed in.
	 * @param attData
	 * @return HashMap of all appropriate headers.
	 */
	public static HashMap<String,String> sGetAttachmentHeaders(BCAttachmentData attData) {
	    HashMap<String,String> headers = new HashMap<String, String> ();
		
		String cname = attData.contentName();
		if (cname != null) {
			headers.put("Content-Name", cname);
		}
		String ctype = attData.contentType();
		// Content-Type is always present in the result. A missing type becomes UTF-8 text/plain,
		// and any type containing "text" without a charset gets one. For example, "text/xml"
		// becomes "text/xml; charset=UTF-8".
		if( null == ctype){
			ctype = "text/plain; charset=UTF-8";
		} else if ((ctype.indexOf("text") >= 0) && (ctype.indexOf("charset") < 0)) {
			ctype += "; charset=UTF-8";
			headers.put("Content-Type", ctype);
		}
		headers.put("Content-Type", ctype);
		String cid = attData.contentID();
		if (cid != null) {
			headers.put("Content-ID", cid);
		}		
		return headers;
	}

	/**
	 * sets the content name header based on the header values passed
	 * into this method, with any extension removed.
	 * @param msg
	 * @param headers
	 * @throws Exception
	 */
	public static void  sSetContentName(Part msg, HashMap<String, String> headers) 
		throws Exception {
		String cname = headers.get("Content-Name");
		if (cname != null && cname.length() > 0) {
			// remove the extension
			int idx = cname.indexOf(".");
			// The name is cut at the first dot, so "order.v2.xml" becomes "order". A leading dot,
			// as in ".cfg", is kept.
			if (idx > 0) {
				cname = cname.substring(0, idx);
			}
			msg.addHeader("Content-Name", cname);
		}
	}
	
	/**
	 * sets the attachment id based on the values passed into this method
	 * @param msg
	 * @param headers
	 * @throws Exception
	 */
	public static void sSetContentID(Part msg, HashMap<String, String> headers) 
		throws Exception {
		
		String cid = headers.get("Content-ID");
		if (cid != null && cid.length() > 0) {
			// A "cid:" reference is turned into header form. For example, "cid:part1@host" becomes
			// "<part1@host>".
			if (cid.startsWith("cid:")) {
				cid = StringUtils.substringAfter(cid, "cid:");
			}
			msg.addHeader("Content-ID", "<"+cid+">");
		}
	}
	
	public static void sSetContentDisposition(Part msg, HashMap<String, String> headers, boolean sendAttached)
		throws Exception {
		String cname = headers.get("Content-Name");
		// Disposition and file name are only set when Content-Name is present. The file name keeps
		// its extension.
		if (cname != null && cname.length() > 0) {
			if (sendAttached)
				msg.addHeader("Content-Disposition", "attachment");
			else
				msg.addHeader("Content-Disposition", "inline");
			msg.setFileName(cname);
		}		
	}
	/**
	 * creates the mime message object, taking into account proxy user
	 * and proxy password.
	 * @param mailhost
	 * @param proxyUser
	 * @param proxyPasswd
	 * @return the created mime message
	 * @throws Exception
	 */
	private static BCMimeMessage sCreateMimeMessage(String mailhost, String proxyUser, String proxyPasswd)
		throws Exception {
		
		Session session;
		Properties props = new Properties();
		
		if( null != mailhost && mailhost.length()>0 ) {
			props.put("mail.smtp.host", mailhost);
			if (proxyUser != null) {
				props.put("mail.smtp.user", proxyUser);
			}
			// SMTP auth is enabled only when both user and password are non-empty. If creating the
			// authenticator fails, the session is created without one.
			if (proxyUser != null && proxyPasswd != null &&
				proxyUser.equals("") != true && proxyPasswd.equals("") != true) {
				props.put("mail.smtp.auth", "true");
				try {
					session = Session.getInstance(props, new EBXMLAuthenticator(proxyUser, proxyPasswd));
				} catch ( Exception e ) {
					session = Session.getInstance(props, null);
				}
			} else {
				session = Session.getInstance(props, null);
			}
		} else {
			session = Session.getInstance(props, null);
		}	
		
		return new BCMimeMessage(session);
	}
}
