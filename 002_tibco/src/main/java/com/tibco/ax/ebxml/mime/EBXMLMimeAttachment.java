/*
 * Builds multipart/related MIME content for ebXML messages, made of a root part followed by
 * optional attachments that may each be encrypted with S/MIME or XML encryption. Both sCreate
 * variants return a map holding the multipart under CONTENT and its final Content-Type under
 * CONTENT_TYPE. The list-based sCreate builds the root through sCreateBodyPart and then hands the
 * multipart to sAddAttachments. sCreateMultipart writes the root id into the start parameter, so
 * the root part's Content-ID must use that same id. Failures are raised as SoapFaultException with
 * the SOAP-ENV:Client fault code, and sGetAttachmentFilename picks a file name for a received
 * part.
 */
package com.tibco.ax.ebxml.mime;

import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.security.EBXMLXmlEncryption;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.ediint.MimeAttachment;
import com.tibco.ax.fw.ediint.SMIMEEncryption;
import com.tibco.ax.fw.ediint.util.InputStreamDataSource;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMultipart;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.SMIME;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.encryption.XMLEncryptionException;

/**
 * All members are static; the class keeps no state of its own between calls.
 */
public class EBXMLMimeAttachment extends MimeAttachment {
	/**
	 * Key in the returned map for the BCMimeMultipart.
	 */
	public static final String CONTENT = "attachment-content";
	/**
	 * Key in the returned map for the multipart's Content-Type string, which carries the boundary
	 * and start parameters.
	 */
	public static final String CONTENT_TYPE = "attachment-content-type";
	
	/**
	 * Wraps a single piece of content as the only part of a multipart/related; a freshly generated
	 * RFC 2822 message id serves as both the start parameter and the part's Content-ID.
	 */
	public static HashMap<String, Object> sCreate(Object content, String cteEncoding, String contentType) {
		String sid = BCMimeMessage.getRFC2822MsgID();
		HashMap<String, Object> attachmentData = new HashMap<String, Object>();
		BCTrace trace = TracerFactory.getTracer("bcebxml");
		// Null content is only traced; the code carries on past this check.
		if (content == null) {
			String errMsg = "Null content passed as attachment.";
			trace.error(errMsg);
		}

		try {
			BCMimeMultipart multipart = sCreateMultipart(sid);
			MimeBodyPart mbp = SMIME.createBodyPart();

			//Content-Type is carried in the header
			if (contentType == null) {
				contentType = "text/xml; charset=\"UTF-8\"";
			}

			// Create the mime content
			if (content instanceof InputStream) {
				// For a stream, the type reaches the part only through the data source, so the
				// Content-Type header is added explicitly.
				InputStreamDataSource ds = new InputStreamDataSource((InputStream) content, contentType, "MultiPartPayload");
				mbp.setDataHandler(new DataHandler(ds));
				mbp.addHeader("Content-Type", contentType);
			} else {
				mbp.setContent(content, contentType);
			}

			if (cteEncoding != null)
				mbp.setHeader("Content-Transfer-Encoding", cteEncoding);

			StringBuffer sb = new StringBuffer();
			// Brackets the id as "<id>", matching the start="<id>" value written by
			// sCreateMultipart.
			sb.append("<").append(sid).append(">");
			mbp.addHeader("Content-ID", sb.toString());
			multipart.addBodyPart(mbp);

			//Use the content-type header from multipart object, since
			//it may have changed (boundary ids) as part of calling setContent
			//method.
			contentType = multipart.getContentType();
			attachmentData.put(CONTENT, multipart);
			attachmentData.put(CONTENT_TYPE, contentType);
		} catch (MessagingException ex) {
			String errMsg = "Error creating MIME attachment. " +  ex.getMessage();
			trace.error(errMsg);
			// Any MessagingException while assembling the part is reported as fault EBXML-173401.
			String[] error = new String[] { "Create First Mimepart Error" } ;
			throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173401"), EBXMLUtil.getErrorDescription("EBXML-173401",error),
					"SOAP-ENV:Client",null,null,ex);
		}
		return attachmentData;
	}

	/**
	 * The root part is added first, under startId, and the attachments follow in list order.
	 * startId may be passed with or without angle brackets; the same bracketed id is used for both
	 * the start parameter and setContentID.
	 */
	public static HashMap<String, Object> sCreate(Object content, 
			                      String cteEncoding, 
			                      String contentType, 
			                      List<BCAttachmentData> attachments, 
			                      String startId,
			                      ArrayList<Object> certANDalg)
	{
		HashMap<String, Object> attachmentData = new HashMap<String, Object>();
		BCTrace trace = TracerFactory.getTracer("bcebxml");
		if (content == null) {
			String errMsg = "Null content passed for attachment.";
			trace.error(errMsg);
		}
		
		if (attachments == null) {
			String errMsg = "Null attachment list passed for attachments.";
			trace.error(errMsg);	
		}

		// StringUtils.strip drops leading and trailing '<' and '>' characters, so "<root@host>"
		// and "root@host" both become "root@host" before being rebracketed for start and
		// Content-ID.
		String rootId = StringUtils.strip(startId, "<>");
		BCMimeMultipart multipart = sCreateMultipart(rootId);
		// Only the root part creation sits in this try; faults from sAddAttachments propagate
		// unchanged.
		try {
			MimeBodyPart mbp = sCreateBodyPart(content, contentType, cteEncoding);
			mbp.setContentID("<" + rootId + ">");
			multipart.addBodyPart(mbp);
		} catch (Exception ex) {
			String[] error = new String[] { "Create Bodypart Error" } ;
			throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173401"), EBXMLUtil.getErrorDescription("EBXML-173401",error),
					"SOAP-ENV:Client",null,null,ex);
		}
		// Attachments are appended after the root, so the root is always the first body part.
		sAddAttachments(multipart, attachments, certANDalg);
		attachmentData.put(CONTENT, multipart);
		attachmentData.put(CONTENT_TYPE, multipart.getContentType());
	
		return attachmentData;
	}

	/**
	 * Appends one body part per usable attachment. certANDalg, when given, is read by position: 0
	 * is the encryption type ("SMIME" or one containing "XML"), 1 the certificate, 2 the algorithm
	 * id and 3 the MIME type passed to XML encryption.
	 */
	public static void sAddAttachments(MimeMultipart multipart, List<BCAttachmentData> attachments, ArrayList<Object> certANDalg) {
		BCTrace trace = TracerFactory.getTracer("bcebxml");
		if (multipart == null) {
			String errMsg = "Null content passed for attachment.";
			trace.error(errMsg);
		}
		
		if (attachments == null) {
			String errMsg = "Null attachment list passed for attachments.";
			trace.error(errMsg);	
		}
		
		// A null list is treated like an empty one, so the loop simply does not run.
		int numAtt = (attachments != null) ? attachments.size() : 0;
		if ( numAtt == 0 )
			trace.warn("attachments size is zero");
		String errorInfo;
		for (int i = 0; i < numAtt; i++) {
			try {
				BCAttachmentData attData = attachments.get(i);
				if (attData != null) {

					// Inline content takes precedence; the file reference is opened only when
					// content is null, and an attachment with neither is skipped.
					Object data2Encode = attData.content();
					if (data2Encode == null) {
						File fref =  attData.fileReference();
						if (fref != null) {
							data2Encode = new BufferedFileInputStream(fref.getAbsolutePath(), false);
						}
					}
					if (data2Encode != null) {
						HashMap<String, String> headers2Encode = EBXMLMimeEncoder.sGetAttachmentHeaders(attData);
						HashMap<String, Object> results = new HashMap<String, Object>();
						
						Object cert = null;
						String algID = null;
						String encType = null;
						String encMimeType = null;
						String ctype = null;
						
						// A non-null certANDalg must hold at least four elements, because indexes
						// 0 to 3 are read unconditionally.
						if ( certANDalg != null ) {
							encType = certANDalg.get(0).toString();
							cert = certANDalg.get(1);
							algID = certANDalg.get(2).toString();
							encMimeType = certANDalg.get(3).toString();
							ctype = headers2Encode.get("Content-Type");
							// S/MIME output is sent base64; the encrypted content and the
							// Content-Type returned in results replace the originals.
							if ( "SMIME".equals(encType) ){
								headers2Encode.put("Content-Transfer-Encoding", "base64");
								try {
									results = SMIMEEncryption.encrypt(data2Encode, ctype, cert, algID);
								} catch ( Exception ex ) {
									errorInfo = "S/MIME";
									String[] error = new String[] {errorInfo, ex.getMessage()};
									throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
													             "SOAP-ENV:Client", null, null, ex);
								}
								data2Encode = null;
								data2Encode = results.get("encrypt-content");
								headers2Encode.put("Content-Type", results.get("encrypt-content-type").toString());
							} else if ( StringUtils.contains(encType, "XML") ) {
								// RC2 algorithm ids are rejected for XML encryption before any
								// encryption is attempted.
								if ( StringUtils.containsIgnoreCase(algID, "rc2") ) {
									errorInfo = "XML";
									String[] error = new String[] {errorInfo, "XMLEncryption unsupport algorithm RC2-xxx"};
									throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
                                                                 "SOAP-ENV:Client", null, null, null);
								}
								// XML-encrypted output is marked binary; its Content-Type is taken
								// from results when the header is set below.
								headers2Encode.put("Content-Transfer-Encoding", "binary");
								results = EBXMLXmlEncryption.encrypt(data2Encode, cert, ctype, algID, encMimeType);
								data2Encode = null;
								data2Encode = results.get("encrypt-content");
							}
						} else {
							results = null;
						}
						
						// sEncodeBodyPart returns null for null content, in which case nothing is
						// added.
						MimeBodyPart mbp = EBXMLMimeEncoder.sEncodeBodyPart(data2Encode, headers2Encode, trace);
						if (null != mbp) {
							// Content-ID gets any "cid:" prefix stripped and is bracketed; the
							// disposition becomes "attachment" only when a Content-Name header
							// exists.
							EBXMLMimeEncoder.sSetContentID(mbp,headers2Encode);
							EBXMLMimeEncoder.sSetContentDisposition(mbp,headers2Encode,true);
							
							// When encrypting, the Content-Type produced by the encryption call
							// overrides whatever sEncodeBodyPart set.
							if ( certANDalg != null ) {
								if ( "SMIME".equals(encType) ) {
									mbp.setHeader("Content-Type", results.get("encrypt-content-type").toString());
								} else {
									mbp.setHeader("Content-Type", results.get("encrypt-content-type").toString());
								}
							} else {
								// Unencrypted parts are always sent binary, replacing the transfer
								// encoding sEncodeBodyPart chose.
								mbp.setHeader("Content-Type", headers2Encode.get("Content-Type"));
								mbp.setHeader("Content-Transfer-Encoding", "binary");
							}
							
							multipart.addBodyPart(mbp);
							
						}
					}
				}
			} catch (AXSecurityException ex) {
				errorInfo = "XML";
				String[] error = new String[] {errorInfo, "Get PublicKey Error"};
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
											 "SOAP-ENV:Client", null, null, ex);
			} catch (NoSuchAlgorithmException ex) {
				errorInfo = "XML";
				String[] error = new String[] {errorInfo, "Generate DataEncryptionKey Error"};
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
						                     "SOAP-ENV:Client", null, null, ex);
			} catch (XMLEncryptionException ex) {
				errorInfo = "XML";
				String[] error = new String[] {errorInfo, "Encrypt Xml Data Error"};
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
						                     "SOAP-ENV:Client", null, null, ex);
			} catch (FileNotFoundException ex) {
				String[] error = new String[] { "Get Mime Resouce Error" } ;
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173601"), EBXMLUtil.getErrorDescription("EBXML-173601",error),
						                     "SOAP-ENV:Client", null, null, ex);
			} catch (ParserConfigurationException ex) {
				errorInfo = "XML";
				String[] error = new String[] { errorInfo, "Generate XML Document Error" } ;
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
					                         "SOAP-ENV:Client", null, null, ex);
			} catch (TransformerException ex) {
				errorInfo = "XML";
				String[] error = new String[] { errorInfo, "Document encrypted Output Error" } ;
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173502-1"), EBXMLUtil.getErrorDescription("EBXML-173502-1",error), 
					                         "SOAP-ENV:Client", null, null, ex);
			} catch (MessagingException ex) {
				String[] error = new String[] { "Create MimeAttachment Error" } ;
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173601"), EBXMLUtil.getErrorDescription("EBXML-173601",error),
						                     "SOAP-ENV:Client" ,null,null,ex);
			} catch (SoapFaultException ex) {
				throw ex;
			} catch (Exception ex) {
				String[] error = new String[] { "Encode Bodypart Error" } ;
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173601"), EBXMLUtil.getErrorDescription("EBXML-173601",error),
						                     "SOAP-ENV:Client" ,null,null,ex);
			}
		} 
	}

	/**
	 * Builds a root body part; for a stream whose type mentions text/xml without a charset,
	 * "text/xml" becomes "text/xml; charset=\"UTF-8\"". Exceptions are left to the caller to
	 * convert.
	 */
	protected static MimeBodyPart sCreateBodyPart(Object content, String contentType, String cteEncoding) throws Exception {
		MimeBodyPart mbp = SMIME.createBodyPart();
		
		//Content-Type is carried in the header
		if (contentType == null) {
			contentType = "text/xml; charset=\"UTF-8\"";
		}
		
		// Create the mime content
		if (content instanceof InputStream) {
			InputStreamDataSource ds = new InputStreamDataSource((InputStream) content, contentType, "MultiPartPayload");
			mbp.setDataHandler(new DataHandler(ds));
			if ((contentType.indexOf("text/xml") >= 0) && (contentType.indexOf("charset") < 0)) {
				contentType += "; charset=\"UTF-8\"";
			}
			mbp.addHeader("Content-Type", contentType);
		} else {
			mbp.setContent(content, contentType);
		}

		if (cteEncoding != null)
			mbp.setHeader("Content-Transfer-Encoding", cteEncoding);
		return mbp;
	}


	private static BCMimeMultipart sCreateMultipart(String startID) {
	    BCMimeMultipart multipart = new BCMimeMultipart();
		// For startID "abc" this yields the subtype related; type="text/xml"; start="<abc>".
		String ctype = "related; type=\"text/xml\"; start=\"<" + startID +">"+"\"";
		try {
			multipart.setSubType(ctype);
		} catch (MessagingException e) {
			// A failure is only printed, and the multipart is still returned to the caller.
			e.printStackTrace();
		}
	    return multipart;
	}

	/**
	 * Tries the Content-Disposition filename, then the Content-Type name parameter, and otherwise
	 * builds a name from the part number, the charset and the media subtype.
	 */
	public static String sGetAttachmentFilename(String ctype, String cdisp, int attNum){
		String fname = null;
		if (cdisp != null) {
			fname = MimeUtility.sGetFilenameFromContentDisp(cdisp);
		}
		if (fname == null && ctype != null ){
			fname = MimeUtility.sGetNameFromContentType(ctype);
		}
		if ( fname == null && ctype != null) {
			int idx = ctype.indexOf("/");
			String extension;
			boolean isHaveCharset =  EBXMLMimeReader.getCharset(ctype) != null;
			String charset = null;
			if ( isHaveCharset ) {
				charset = EBXMLMimeReader.getCharset(ctype);
			}
			// idx was taken before the parameters were cut off, which still works because the ';'
			// follows the '/'. For "application/xml; charset=UTF-8" and attNum 2, with getCharset
			// returning "UTF-8", the name is "Payload_2_UTF-8.xml".
			ctype = StringUtils.substringBefore(ctype, ";");
			extension = ctype.substring(idx+1, ctype.length());
			
			fname = "Payload_" + attNum + (charset != null ? "_" + charset : "");
			if ( extension != null )
				extension = StringUtils.replace(extension, "\"", "");
			fname = fname + "." + extension;
		}
		return fname;
	}
}
