/*
 * Assembles multipart/related MIME content for ebMS3 messages and returns it in a map keyed by
 * CONTENT (the multipart) and CONTENT_TYPE (its content type string). A root SOAP part carries a
 * Content-ID equal to the start id named in the multipart's start parameter. The attachment
 * variant builds the root through sCreateMultipart and sCreateBodyPart, then appends one part per
 * attachment through sAddAttachments, which relies on EBMS3MimeEncoder for headers and encoding.
 * Failures become SoapFaultException with role "Sender" and an EBMS3 error code. A helper also
 * derives a file name for a received attachment from its headers.
 */
package com.tibco.ax.ebms3.mime;

import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.ediint.MimeAttachment;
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

public class EBMS3MimeAttachment extends MimeAttachment {

    /**
     * Map key under which both sCreate variants store the built multipart.
     */
    public static final String CONTENT = "attachment-content";

    /**
     * Map key for the multipart's content type, which the caller needs for the transport
     * Content-Type header.
     */
    public static final String CONTENT_TYPE = "attachment-content-type";

    /**
     * Single-part variant: a fresh RFC 2822 message id serves as both the start parameter and the
     * root's Content-ID, so the two always match. Null content is only logged, not rejected. The
     * default type here is text/xml, unlike the application/soap+xml default in sCreateBodyPart.
     */
    public static HashMap<String, Object> sCreate(Object content, String cteEncoding, String contentType) {
        String sid = BCMimeMessage.getRFC2822MsgID();

        HashMap<String, Object> attachmentData = new HashMap<String, Object>();
        BCTrace trace = TracerFactory.getTracer("bcebxml");
        if (content == null) {
            String errMsg = "Null content passed as attachment.";
            trace.error(errMsg);
        }
        try {
            BCMimeMultipart multipart = sCreateMultipart(sid);
            MimeBodyPart mbp = SMIME.createBodyPart();
            if (contentType == null) {
                contentType = "text/xml; charset=\"UTF-8\"";
            }

            // Stream content goes through a data source, so its bytes are read when the part is
            // written rather than now. Other objects go through setContent, which in JavaMail
            // needs a content handler for the given type.
            if (content instanceof InputStream) {
                InputStreamDataSource ds = new InputStreamDataSource((InputStream) content, contentType,
                        "MultiPartPayload");
                mbp.setDataHandler(new DataHandler(ds));
                mbp.addHeader("Content-Type", contentType);
            } else {
                mbp.setContent(content, contentType);

            }

            if (cteEncoding != null) {
                mbp.setHeader("Content-Transfer-Encoding", cteEncoding);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("<").append(sid).append(">");
            mbp.addHeader("Content-ID", sb.toString());

            multipart.addBodyPart(mbp);

            // The returned type is the multipart's own content type, not the root part's.
            contentType = multipart.getContentType();
            attachmentData.put(CONTENT, multipart);
            attachmentData.put(CONTENT_TYPE, contentType);

            return attachmentData;
        } catch (MessagingException ex) {
            String errMsg = "Error creating MIME attachment. " + ex.getMessage();
            trace.error(errMsg);
            String[] error = { "Create First Mimepart Error" };
            throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173401"), EBMS3Util.getErrorDescription(
                    "EBMS3-173401", error), "Sender", null, null, ex);
        }
    }

    /**
     * The caller supplies startID, so the same id must be used for any reference to the root part.
     * Null content or a null attachment list is only logged. Any failure building the root part
     * becomes fault EBMS3-173401, while attachment failures surface from sAddAttachments with
     * their own codes.
     */
    public static HashMap<String, Object> sCreate(Object content, String cteEncoding, String contentType,
            List<BCAttachmentData> attachments, String startID, ArrayList<Object> CandA, boolean isCompress) {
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
        BCMimeMultipart multipart = sCreateMultipart(startID);
        try {
            MimeBodyPart mbp = sCreateBodyPart(content, contentType, cteEncoding);
            // The Content-ID wraps startID in angle brackets, matching the multipart start parameter.
            mbp.setContentID("<" + startID + ">");
            multipart.addBodyPart(mbp);
        } catch (Exception ex) {
            String[] error = { "Create Bodypart Error" };
            throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173401"), EBMS3Util.getErrorDescription(
                    "EBMS3-173401", error), "Sender", null, null, ex);
        }
        sAddAttachments(multipart, attachments, CandA, isCompress);
        attachmentData.put(CONTENT, multipart);
        attachmentData.put(CONTENT_TYPE, multipart.getContentType());
        return attachmentData;
    }

    public static void sAddAttachments(MimeMultipart multipart, List<BCAttachmentData> attachments,
            ArrayList<Object> certANDalg, boolean isCompress) {
        BCTrace trace = TracerFactory.getTracer("bcebxml");
        if (multipart == null) {
            String errMsg = "Null content passed for attachment.";
            trace.error(errMsg);
        }
        if (attachments == null) {
            String errMsg = "Null attachment list passed for attachments.";
            trace.error(errMsg);
        }

        // A null list counts as zero, so the loop is skipped with only a warning and the multipart
        // keeps just its root.
        int numAtt = attachments != null ? attachments.size() : 0;
        if (numAtt == 0) {
            trace.warn("attachments size is zero");
        }
        for (int i = 0; i < numAtt; i++) {
            try {
                BCAttachmentData attData = attachments.get(i);
                // Null entries are skipped. In-memory content is preferred, and the file reference
                // is opened only when content is null. An entry with neither is skipped without
                // any message.
                if (attData != null) {
                    BufferedFileInputStream fileStream = null;
                    Object data2Encode = attData.content();
                    if (data2Encode == null) {
                        File fref = attData.fileReference();
                        if (fref != null)
                            data2Encode = fileStream = new BufferedFileInputStream(fref.getAbsolutePath(), false);
                    }
                    if (data2Encode != null) {
                        MimeBodyPart mbp = null;
                        HashMap<String, String> headers2Encode = null;
                        try {
                            headers2Encode = EBMS3MimeEncoder.sGetAttachmentHeaders(attData);
                            mbp = EBMS3MimeEncoder.sEncodeBodyPart(data2Encode, headers2Encode, trace);
                        } finally {
                            // The file stream is closed here only when no part was produced. When
                            // a part exists, the stream stays open because the part may still read
                            // from it.
                            if (mbp == null && fileStream != null) {
                                try {
                                    fileStream.close();
                                } catch (Exception closeEx) {
                                    trace.warn("Could not close attachment file stream");
                                }
                            }
                        }
                        // After encoding, the part's headers are set from the map built for this
                        // attachment. Content-Type is overwritten with the map's value, and the
                        // transfer encoding is forced to binary whatever the encoder chose.
                        if (null != mbp) {
                            EBMS3MimeEncoder.sSetContentID(mbp, headers2Encode);
                            EBMS3MimeEncoder.sSetContentDisposition(mbp, headers2Encode, true);
                            mbp.setHeader("Content-Type", headers2Encode.get("Content-Type"));
                            mbp.setHeader("Content-Transfer-Encoding", "binary");
                            multipart.addBodyPart(mbp);
                        }
                    }
                }
            } catch (AXSecurityException ex) {
                String[] error = { "XML", "Get PublicKey Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-1735021"), EBMS3Util.getErrorDescription(
                        "EBMS3-1735021", error), "Sender", null, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                String[] error = { "XML", "Generate DataEncryptionKey Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-1735021"), EBMS3Util.getErrorDescription(
                        "EBMS3-1735021", error), "Sender", null, null, ex);
            } catch (XMLEncryptionException ex) {
                String[] error = { "XML", "Encrypt Xml Data Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-1735021"), EBMS3Util.getErrorDescription(
                        "EBMS3-1735021", error), "Sender", null, null, ex);
            } catch (FileNotFoundException ex) {
                String[] error = { "Get Mime Resouce Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173601"), EBMS3Util.getErrorDescription(
                        "EBMS3-173601", error), "Sender", null, null, ex);
            } catch (ParserConfigurationException ex) {
                String[] error = { "XML", "Generate XML Document Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-1735021"), EBMS3Util.getErrorDescription(
                        "EBMS3-1735021", error), "Sender", null, null, ex);
            } catch (TransformerException ex) {
                String[] error = { "XML", "Document encrypted Output Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-1735021"), EBMS3Util.getErrorDescription(
                        "EBMS3-1735021", error), "Sender", null, null, ex);
            } catch (MessagingException ex) {
                String[] error = { "Create MimeAttachment Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173601"), EBMS3Util.getErrorDescription(
                        "EBMS3-173601", error), "Sender", null, null, ex);
            } catch (Exception ex) {
                String[] error = { "Encode Bodypart Error" };
                throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173601"), EBMS3Util.getErrorDescription(
                        "EBMS3-173601", error), "Sender", null, null, ex);
            }
        }
    }

    /**
     * The charset is appended only for streamed content. For example, "application/soap+xml"
     * becomes "application/soap+xml; charset=\"UTF-8\"", while a type that already names a
     * charset, or a non-soap type, is kept as given.
     */
    protected static MimeBodyPart sCreateBodyPart(Object content, String contentType, String cteEncoding)
            throws Exception {
        MimeBodyPart mbp = SMIME.createBodyPart();
        if (contentType == null) {
            contentType = "application/soap+xml; charset=\"UTF-8\"";
        }

        if (content instanceof InputStream) {
            InputStreamDataSource ds = new InputStreamDataSource((InputStream) content, contentType,
                    "MultiPartPayload");
            mbp.setDataHandler(new DataHandler(ds));
            if (contentType.indexOf("application/soap+xml") >= 0 && contentType.indexOf("charset") < 0)
                contentType = contentType + "; charset=\"UTF-8\"";
            mbp.addHeader("Content-Type", contentType);
        } else {
            mbp.setContent(content, contentType);
        }

        if (cteEncoding != null) {
            mbp.setHeader("Content-Transfer-Encoding", cteEncoding);
        }

        return mbp;
    }

    /**
     * setSubType receives everything after "multipart/". For example, startID "abc" yields
     * "multipart/related; type=\"application/soap+xml\"; start=\"<abc>\"".
     */
    private static BCMimeMultipart sCreateMultipart(String startID) {
        BCMimeMultipart multipart = new BCMimeMultipart();
        String ctype = "related; type=\"application/soap+xml\"; start=\"<" + startID + ">\"";
        try {
            multipart.setSubType(ctype);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return multipart;
    }

    /**
     * Tries the filename from Content-Disposition first, then the name parameter of Content-Type,
     * and only then synthesises "Payload_<attNum>...". It returns null only when the disposition
     * yields no name and ctype is null.
     */
    public static String sGetAttachmentFilename(String ctype, String cdisp, int attNum) {
        String fname = null;

        if (cdisp != null) {
            fname = MimeUtility.sGetFilenameFromContentDisp(cdisp);
        }
        if (fname == null && ctype != null) {
            fname = MimeUtility.sGetNameFromContentType(ctype);
        }
        if (fname == null && ctype != null) {
            // idx is taken before parameters are cut. Without a '/', idx is -1 and the whole type
            // becomes the extension.
            int idx = ctype.indexOf("/");
            // The charset is read with the full type string, before the parameters are cut off
            // below.
            boolean isHaveCharset = EBMS3MimeReader.getCharset(ctype) != null;
            String charset = null;
            if (isHaveCharset) {
                charset = EBMS3MimeReader.getCharset(ctype);
            }
            ctype = StringUtils.substringBefore(ctype, ";");

            String extension = ctype.substring(idx + 1, ctype.length());
            // With attNum 2, "text/plain; charset=UTF-8" gives "Payload_2_UTF-8.plain" if the
            // charset read is UTF-8; "application/xml" gives "Payload_2.xml".
            fname = "Payload_" + attNum + (charset != null ? "_" + charset : "");
            if (extension != null) {
                // Quotes are stripped so a quoted subtype does not put quote characters into the
                // file name.
                extension = StringUtils.replace(extension, "\"", "");
            }
            fname = fname + "." + extension;
        }

        return fname;
    }
}
