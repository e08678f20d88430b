/*
 * Static helpers that turn a DOM SOAP envelope into SAAJ or Axis message objects, trace an
 * envelope, and build the readable audit lines for an inbound message. The audit lines describe
 * its security features and the outcome of processing them. The two conversions canonicalize the
 * document with comments and parse those bytes back into a new message. The audit builders read
 * the message's signed, encrypted, UsernameToken and EncryptedAssertion flags and the context's
 * compression type.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.axis.Message;
import org.apache.axis.soap.MessageFactoryImpl;
import org.apache.axis.utils.XMLUtils;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSSUtil {
	
    /**
     * Created on the first toSOAPMessage call and reused for later calls.
     */
    static MessageFactory factory = null;
    
    public static SOAPMessage toSOAPMessage(Document doc) throws Exception
    {
    	Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
    	byte[] canonicalMessage = c14n.canonicalizeSubtree(doc);
    	ByteArrayInputStream in = new  ByteArrayInputStream(canonicalMessage);
    	if(factory == null)
    	{
    	   factory = new MessageFactoryImpl();
    	}
        // Null MIME headers are passed, so the message is built only from the canonical bytes.
        return factory.createMessage(null,in);
    }
    public static Message toAxisMessage(Document doc) throws Exception
    {
    	Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
    	byte[] canonicalMessage = c14n.canonicalizeSubtree(doc);
    	ByteArrayInputStream in = new  ByteArrayInputStream(canonicalMessage);
        return new Message(in);
    }
    
    public static SOAPMessage updateSOAPMessage(Document doc, SOAPMessage message) throws Exception
    {
    	// Replaces the content of the given message's SOAP part in place and returns that same
    	// message object.
    	DOMSource domSource = new DOMSource (doc);
    	message.getSOAPPart ().setContent (domSource);
    	return message;
    }

    public static void traceSoapEnvelope(Message envelopeMsg, BCTrace trace,
      String prefix) {
      // Any failure while rendering or tracing is swallowed, so tracing never throws to the
      // caller.
      try {
        Element envelopeElem = envelopeMsg.getSOAPEnvelope().getAsDOM();

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        XMLUtils.PrettyElementToStream(envelopeElem, bao);
        trace.debug(prefix + new String(bao.toByteArray()));
        bao.close();
      } catch (Exception exception) {
      }
    }

    public static String buildSecAuditMsg(EBMS3InboundMsgInterface messageContext) {

      String security_des = null;
      String docStr=null;
      String sign_msg = null;
      String encrypt_msg = null;
      String cpress_msg = null;
      String usrtkn_msg = null;
      String encrypt_assertion_msg = null;

      docStr = "Document";

      if(messageContext.getMessage().isSigned()) {
        sign_msg = "signed";
      }

      if(messageContext.getMessage().isEncrypted()) {
        encrypt_msg = "encrypted";
      }

      // Compression is reported only when the type contains application/gzip.
      if(messageContext.getCompressionType() != null &&
         messageContext.getCompressionType().contains("application/gzip")) {
         cpress_msg = "compressed";
      }

      if(messageContext.getMessage().hasUserNameToken()) {
        usrtkn_msg = "UsernameToken field";
      }

      if(messageContext.getMessage().isEncryptedAssertion()) {
        encrypt_assertion_msg = "EncryptedAssertion field";
      }

      // "Document is" is used only when a signed, encrypted or compressed phrase follows; the two
      // token phrases join with "contains". For example, signed plus compressed plus a
      // UsernameToken gives "Document is signed, compressed, contains UsernameToken field.", while
      // a UsernameToken alone gives "Document contains UsernameToken field."
      if(sign_msg != null || encrypt_msg != null || cpress_msg != null) {
          docStr = "Document is";
      }

      if(sign_msg != null) {
        docStr = docStr + " " + sign_msg;
      }

      if(encrypt_msg != null) {
        if(docStr.equals("Document is")) {
          docStr = docStr + " " + encrypt_msg;
        } else {
          docStr = docStr + ", " + encrypt_msg;
        }
      }

      if(cpress_msg != null) {
        if(docStr.equals("Document is")) {
          docStr = docStr + " " + cpress_msg;
        } else {
          docStr = docStr + ", " + cpress_msg;
        }
      }

      if(usrtkn_msg != null) {
        if(docStr.equals("Document")) {
          docStr = docStr + " contains " + usrtkn_msg;
        } else {
          docStr = docStr + ", contains " + usrtkn_msg;
        }
      }

      if(encrypt_assertion_msg != null) {
        if(docStr.equals("Document")) {
          docStr = docStr + " contains " + encrypt_assertion_msg;
        } else {
          docStr = docStr + ", contains " + encrypt_assertion_msg;
        }
      }

      // An unchanged prefix means no feature applies, so an empty string is returned rather than a
      // bare sentence.
      if(docStr.equals("Document is") || docStr.equals("Document")) {
        security_des = "";
      } else {
        security_des = docStr + ".";
      }

      return security_des;
    }

    /**
     * Fills five slots in a fixed order and joins the set ones after a Request or Response prefix,
     * the latter for a sync reply context. For example, a signed, gzip-compressed request gives
     * "Request Document is signature verified, decompressed successfully."
     */
    public static String buildSecResultAuditMsg(EBMS3InboundMsgInterface messageContext) {
      String description = null;
      description = "Request Document is ";
      if( messageContext instanceof EBMS3SyncReplyContext){
    	  description = "Response Document is ";
      }

      boolean isAddComma = false;

      String msg[] = new String[5];
      if(messageContext.getMessage().isSigned()) {
        msg[0]="signature verified";
      }

      if(messageContext.getMessage().isEncrypted()) {
        msg[1]="decrypted";
      }

      if(messageContext.getMessage().hasUserNameToken()) {
        msg[2]="UsernameToken verified";
      }

      if(messageContext.getCompressionType() != null &&
      messageContext.getCompressionType().contains("application/gzip")) {
         msg[3]="decompressed";
      }

      if(messageContext.getMessage().isEncryptedAssertion()) {
        msg[4]="EncryptedAssertion ignored";
      }

      // isAddComma also marks that some phrase was added, so the first phrase gets no comma and an
      // empty result means no slot was set.
      for(int i=0; i<msg.length; i++) {
        if(msg[i] != null) {
          if(isAddComma) {
            description = description + ", " + msg[i];
          } else {
            description = description + msg[i];
            isAddComma = true;
          }
        }
      }
      if(!isAddComma) {
        description = "";
      }else{
        description = description + " successfully.";
      }

      return description;
    }


}
