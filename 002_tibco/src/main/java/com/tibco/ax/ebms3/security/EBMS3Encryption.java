/*
 * Encrypts an outbound SOAP envelope with WSS4J and returns it as canonical XML bytes.
 * encryptSOAPBody parses the input into a DOM and takes the partner certificate and symmetric
 * algorithm from the credential helper. It then inserts a Security header for the given role and
 * marks the Body content for encryption, along with every attachment unless attachments are
 * excluded or there are none. After WSS4J builds the result, the encrypted attachment bytes are
 * written back into the EBMS3Message's attachment objects, so the message passed in is changed as
 * a side effect. Parse, certificate, build and canonicalization failures surface as BCWSSException
 * with the encryption-failed code.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.util.XMLUtils;
import org.apache.commons.io.FileUtils;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EBMS3Encryption {
	
    /**
     * The result is a ByteArrayOutputStream holding the whole envelope, and the input stream is
     * not closed here. msg must be non-null. When attachments are not excluded, its attachment
     * list must also be a non-null ArrayList, or the cast and isEmpty() call fail and are wrapped
     * as an encryption failure.
     */
    public OutputStream encryptSOAPBody(InputStream in, WSSCredentialHelper credentialHelper, String role,
            boolean isAttachmentsEncExcluded, EBMS3Message msg) throws Exception {

	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
     Document envelopeDoc = null;
     try {
         envelopeDoc = XMLUtils.newDocument(in);
     } catch (Exception e) {
         e.printStackTrace();
         throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPTION_FAILED,e);
     }
     // A missing certificate is reported with the configuration message rather than the generic
     // one, before the DOM is changed.
     Cert encCert = credentialHelper.getEncryptionCert();
     if(encCert == null){
     	throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPT_CERTS_FETCH_FAILED);
     }
     X509Certificate tpCert = null;
     try {
			tpCert = encCert.getCertificate();
     	} catch (AXSecurityException e) {
     		throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPT_CERTS_FETCH_FAILED,e);
     	}
     Document encryptedDoc = null;
     try {

         // set up the header and encryption builder
         WSSecEncrypt wsEncrypt = new WSSecEncrypt();
         // The header is placed into envelopeDoc now and the same object is handed to build(), so
         // the encrypted-key data lands in this role's Security element.
         WSSecHeader secHeader = new WSSecHeader(role);
         secHeader.insertSecurityHeader(envelopeDoc);
         
         wsEncrypt.setUseThisCert(tpCert);
         String encryptAlg = credentialHelper.getEncryptionAlgURL();
         // WSS4J receives EBMS3Util's result, not the helper's raw value, as the symmetric
         // algorithm.
         encryptAlg= EBMS3Util.sGetEncryptionAlgorithm(encryptAlg);
         wsEncrypt.setSymmetricEncAlgorithm(encryptAlg);
         // The SOAP version is read from the root element, so the Body part below uses the
         // matching envelope namespace.
         SOAPConstants soapConstants = WSSecurityUtil
                 .getSOAPConstants(envelopeDoc.getDocumentElement());

         List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();

         // entire body
         WSEncryptionPart encP_Body = new WSEncryptionPart(soapConstants
                 .getBodyQName().getLocalPart(), soapConstants.getEnvelopeURI(),
                 "Content");
         // Content mode encrypts the Body's children and keeps the Body element itself in place.
         parts.add(encP_Body);

         // attachments
         AttachmentCallbackHandler attachmentCallbackHandler = null;
         ArrayList<BCAttachmentData> atts = (ArrayList<BCAttachmentData>) msg.getAttachements();
         // The same test guards the copy-back after build(); when it is false,
         // attachmentCallbackHandler stays null and is never read.
         if (!isAttachmentsEncExcluded && !atts.isEmpty()) {

             // This one part covers every attachment the callback handler supplies. Content mode
             // encrypts the attachment bodies, not the MIME headers set below.
             WSEncryptionPart encP_Attachments = new WSEncryptionPart(
                     "cid:Attachments", "Content");
             parts.add(encP_Attachments);

             List<Attachment> signAtts = new ArrayList<Attachment>();
             Attachment attachment = null;
             for (BCAttachmentData att : atts) {
                 attachment = new Attachment();
                 String attachmentId = att.contentID();

                 Map<String, String> headers = new HashMap<String, String>();
                 headers.put("Content-Disposition", "attachment; filename=\""
                         + att.contentName() + "\"");
                 // The header wraps the id as <attachment=ID>, while setId uses the bare id. The
                 // bare id is the key later passed to msg.getAttachement().
                 headers.put("Content-ID", "<attachment=" + attachmentId + ">");
                 headers.put("Content-Type", att.contentType());

                 attachment.setMimeType(att.contentType());
                 attachment.addHeaders(headers);
                 attachment.setId(attachmentId);
                 // A file-backed attachment is read wholly into memory, so it costs its full size
                 // in heap.
                 if(att.isFileReference()){
                     File f = att.fileReference();
                     attachment.setSourceStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(f)));
                 } else{
                     attachment.setSourceStream(new ByteArrayInputStream(att.content()));
                 }
                 
                 signAtts.add(attachment);
             }
             attachmentCallbackHandler = new AttachmentCallbackHandler(signAtts);
             wsEncrypt.setAttachmentCallbackHandler(attachmentCallbackHandler);
         }

         wsEncrypt.setParts(parts);

         String keyExchangeAlgorithm = EBMS3Util.sGetkeyExchangeAlgorithm();
         // The key transport algorithm has no per-partner setting, unlike the symmetric algorithm
         // above.
         wsEncrypt.setKeyEnc(keyExchangeAlgorithm);

         // The certificate comes from setUseThisCert, so the Crypto argument is passed as null.
         encryptedDoc = wsEncrypt.build(envelopeDoc, null, secHeader);

         // copy the encrypted attachment content back into the message
         if (!isAttachmentsEncExcluded && !atts.isEmpty()) {
             // Each returned attachment carries the id set earlier. If msg.getAttachement(cid)
             // finds no match, the null result fails at content() and is wrapped as an encryption
             // failure.
             List<Attachment> encryptedAttachments = attachmentCallbackHandler.getResponseAttachments();
             String cid = null;
             BCAttachmentData bcAttachment = null;
             byte[] attachmentBytes = null;
              for(Attachment entry : encryptedAttachments){
                 cid = entry.getId();
                 bcAttachment = msg.getAttachement(cid);
                 // The encrypted stream is drained and replaces the attachment's content in the
                 // message.
                 attachmentBytes = readInputStream(entry.getSourceStream());
                 bcAttachment.content(attachmentBytes);
                 
             }
              attachmentCallbackHandler = new AttachmentCallbackHandler(encryptedAttachments);
         }

     } catch (Exception e) {
         e.printStackTrace();
         // A BCWSSException raised inside the block keeps its own code and message instead of
         // being replaced by the generic one.
         if(e instanceof BCWSSException){
         	throw (BCWSSException)e;
         }
         throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPTION_FAILED,e);
     }
     
     try{
     	// The whole Document is written in canonical form with comments kept, not in a plain
     	// serialization.
     	Canonicalizer can = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
     	byte[] output = can.canonicalizeSubtree(encryptedDoc);
     	baos.write(output);
     }catch(IOException ex){
     	ex.printStackTrace();
     	throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPTION_FAILED,ex);
     } catch (InvalidCanonicalizerException ex) {
     	ex.printStackTrace();
     	throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPTION_FAILED,ex);
		} catch (CanonicalizationException ex) {
			ex.printStackTrace();
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED,BCWSSException.SECURITY_ERR_MSG_ENCRYPTION_FAILED,ex);
		}
     
     	envelopeDoc = null;
     	encryptedDoc = null;
     return baos;
 
}

private void parseElement(Element root) {
    System.out.print("<");
    System.out.print(root.getNodeName());
    System.out.print(root.getLocalName());

   NamedNodeMap nnm = root.getAttributes();
    for (int i = 0; i < nnm.getLength(); i++) {
        Attr attr = (Attr) nnm.item(i);
        System.out.print(" ");
        System.out.print(attr.getName());
        System.out.print("=\"");
        System.out.print(attr.getValue());
        System.out.print("\"");
    }

    System.out.print(">");

    NodeList list = root.getChildNodes();

    for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);

        if (node instanceof Element) {
            Element e = (Element) node;

            parseElement(e);
        } else if (node instanceof Text) {
            Text t = (Text) node;

           System.out.print(t.getNodeValue());
        }
    }

    System.out.print("</");
    System.out.print(root.getNodeName());
    System.out.print(">");
}


/**
 * Reads to end of stream in 4096-byte chunks, so an empty stream gives an empty array. The stream
 * is left open.
 */
private byte[] readInputStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int read = 0;
    byte[] buf = new byte[4096];
    while ((read = inputStream.read(buf)) != -1) {
        byteArrayOutputStream.write(buf,0,read);
    }
    return byteArrayOutputStream.toByteArray();
}

	
}
