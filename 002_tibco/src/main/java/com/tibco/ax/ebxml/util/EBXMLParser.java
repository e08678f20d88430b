/*
 * Static helpers that unpack incoming ebXML messages. unpackageInboundMessage parses the MIME
 * envelope and hands the SOAP header part to unpackageSOAPMsg. When that records no runtime errors
 * and a payload attachment is present, it asks descryptEncAttachment to decrypt the attachments
 * and attaches the resulting list to the message. Failures become SOAPError entries recorded on
 * the context and are thrown as SoapFaultException: EBXML-173601 with a Server fault for MIME
 * problems and EBXML-173801 with a Client fault for SOAP parsing problems. The context must
 * implement EBXMLInboundMsgInterface, because both paths cast it.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.ebxmltags.runtime.SOAPError;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.exception.ErrorListException;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMimeMessage;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.security.EBXMLSignature;
import com.tibco.ax.ebxml.security.EBXMLSignatureCidResolver;
import com.tibco.ax.ebxml.soap.BCSOAPException;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.axis.message.SOAPFault;

public class EBXMLParser {
	
	private EBXMLParser(){
		
	}
	
	
	
	

	private static Identity getIdent(MessageContext mMessageContext){
		
IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);

		
				// Decryption identity from the inbound document-exchange settings; it may be null,
				// and the MIME attachment code receives it as is.
				Identity hostIdent = BCConfigHelper.getDecryptionIdentity(dInfo);
			

		
		
		
		return hostIdent;
			
		
	}
	
	
	/**
	 * UnPackage incoming message,and get decrypted attachments by this miimeMessage
	 * @param mMessageContext
	 * @param ibMsg
	 * @param mMsType
	 * @param trace
	 * @return
	 */
	public static IBMimeMessage unpackageInboundMessage(MessageContext mMessageContext,
			Object ibMsg,String mMsType, BCTrace trace){

		
		EBXMLIBMimeMessage mime = null;
		mime = new EBXMLIBMimeMessage(ibMsg, 
				mMsType,						
				mMessageContext.getDocumentID());
			
		mime.initMessage(trace);
		
        // Records whether the payload is held as a reference rather than inline; the flag is
        // passed on so attachments are handled the same way.
        boolean isFileRef = mMessageContext.getBusinessMsg().getMessage().isMsgAReference();
		try{			
			mime.processMessage();
			// getBytes() without a charset uses the platform default encoding.
			byte[] soapAsByteArray = mime.getHeaderContainerXML().getBytes();
			AbstractMessage message =unpackageSOAPMsg((EBXMLInboundMsgInterface)mMessageContext,soapAsByteArray);
			
			// Attachments are processed only when SOAP unpacking recorded no runtime error, so a
			// message with validation errors keeps none of its attachments.
			if(((EBXMLInboundMsgInterface)mMessageContext).getRuntimeError()== null || ((EBXMLInboundMsgInterface)mMessageContext).getRuntimeError().size() == 0){
				
				boolean isAttached = mime.getRequestParsedMessage().containsKey("payload_attachment1");
				if(isAttached){	
					// A false result means the sender participant is unknown; in that case no
					// attachment list is set on the message.
					if(descryptEncAttachment(mMessageContext,mime,isFileRef)){
						// The list is read back from the "bc-attachments" key that
						// descryptEncAttachment has just stored.
						List<BCAttachmentData> list = (List<BCAttachmentData>)mMessageContext.getBusinessMsg().getIBAdditionalMsgData().get("bc-attachments");
						message.getMessage().addAttachements(list);
						message.afterSetAttachment(mMessageContext);
					}	
				}
							
			}
			// The MIME message is returned whether or not attachments were found.
			return mime;
		}catch (MessagingException ex) {
			trace.error(ex);
			String errorCode="EBXML-173601";
			String []errorMessage={"Parse MimeMessage Error"};
			SOAPError error = new SOAPError(errorCode,errorMessage);
			// MIME parse and resource failures are reported as server faults and recorded on the
			// context before the exception is thrown, so callers can still read them.
			error.setFaultcode("SOAP-ENV:Server");
			error.setFaultstring(error.getErrorMsg());
			((EBXMLInboundMsgInterface)mMessageContext).addRuntimeError(error);
			throw new com.tibco.ax.ebxml.runtime.exception.SoapFaultException(error.getErrorCode(),error.getErrorMsg());
		}catch (IOException ex) {
			trace.error(ex);
			String errorCode="EBXML-173601";
			String []errorMessage={"Get Mime Resource Error"};
			SOAPError error = new SOAPError(errorCode,errorMessage);
			error.setFaultcode("SOAP-ENV:Server");
			error.setFaultstring(error.getErrorMsg());
			
			((EBXMLInboundMsgInterface)mMessageContext).addRuntimeError(error);
			throw new com.tibco.ax.ebxml.runtime.exception.SoapFaultException(error.getErrorCode(),error.getErrorMsg());
		}
		
	}
	
	
	/**
	 * Varifying signature for the incoming message.
	 * @param messageContext
	 * @param message
	 * @param soap
	 */
	
	@Deprecated
	public static void signatureVerification(
			EBXMLInboundMsgInterface messageContext, 
			AbstractMessage message,
			byte[] soap){
		// Unsigned messages skip verification entirely and pass.
		if(messageContext.isSigned()){
			EBXMLIBMsgContext ebXMLIBMsgContext = (EBXMLIBMsgContext)messageContext;
			IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(ebXMLIBMsgContext);
			ICertificateCredential iCertificateCredential = BCConfigHelper.getIBTPCertificate(dInfo);
			 // A missing credential and a credential without a certificate both lead to the same
			 // "not configured" error.
			 X509Certificate cert = iCertificateCredential == null ? null : iCertificateCredential.getCertificate();
			if(cert == null){
				String errorCode = EBXMLUtil.getErrorCode("EBXML-173505");
				String errorMessage = EBXMLUtil.getErrorDescription(
						errorCode, new String[] {
							message.getMessage().getMessageHeader().getService().getValue(),
							message.getMessage().getMessageHeader().getAction(),
							"No trading partner certificate configured"
						});
				throw new ErrorListException(errorCode, errorMessage);
			}
			if(cert != null){
				ByteArrayInputStream bais = new ByteArrayInputStream(soap);
				EBXMLSignature sig = new EBXMLSignature();
				try {
					// Verifies the signature over the raw SOAP bytes; the cid resolver lets
					// references to attachment parts be resolved against this message.
					if(!sig.verify(
							bais, 
							cert,
							new EBXMLSignatureCidResolver(message.getMessage()))){
						String errorCode = EBXMLUtil.getErrorCode("EBXML-173505");
						String errorMessage = EBXMLUtil.getErrorDescription(
								errorCode, new String[] {
									message.getMessage().getMessageHeader().getService().getValue(),
									message.getMessage().getMessageHeader().getAction(),
									""
								});
						throw new ErrorListException(errorCode, errorMessage);
					}
				} catch (EBXMLParseException e) {
					e.printStackTrace();
					String errorCode = EBXMLUtil.getErrorCode("EBXML-173505");
					String errorMessage = EBXMLUtil.getErrorDescription(
							errorCode, new String[] {
								message.getMessage().getMessageHeader().getService().getValue(),
								message.getMessage().getMessageHeader().getAction(),
								e.getMessage()
							});
					throw new ErrorListException(errorCode, errorMessage, e);
				}
			}
		}
	}
	
	/**
	 * unPackage soap message ,and finish vilidating.If exception soap fauilt 
	 * will be thrown.
	 * @param messageContext
	 * @param ibmsg4Soap
	 * @return
	 */
    public static AbstractMessage unpackageSOAPMsg(EBXMLInboundMsgInterface messageContext,byte[] ibmsg4Soap){
	 	
	 	try {
	 		ByteArrayInputStream bais = new ByteArrayInputStream(ibmsg4Soap);
	 		// The factory may return an ebXML message, a SOAPFault or some other object; each case
	 		// is handled separately below.
	 		Object o = EBXMLMessageFactory.getInstatancFromInputStream(bais);
	        if ( o instanceof AbstractMessage ) {
		 		AbstractMessage message=(AbstractMessage)o;
		 			
		 		// Values are copied into the context before preValidate and before the participant
		 		// lookups, which read the from and to domain and ID from the context.
		 		message.setValuesToMessageContext(messageContext);
        	    message.preValidate((MessageContext)messageContext);	        			
		 		// Both participants are resolved through the "ebXML" config reader and stored on
		 		// the context. descryptEncAttachment later depends on the from participant.
		 		IConfigReader rdr = (RuntimeBootstrap.sGetInstance()).getConfigHandle().getReader("ebXML");
		 		IParticipant fromParticipaint = rdr.getParticipantByDomainId(messageContext.getFromDomain(), messageContext.getFromID());
		 		messageContext.setFromPartner(fromParticipaint);
		 		IParticipant toParticipaint = rdr.getParticipantByDomainId(messageContext.getToDomain(), messageContext.getToID());
					messageContext.setToPartner(toParticipaint);
					return message;
	        } 
	        else  {
				if ( o instanceof SOAPFault ) {
					SOAPFault fault = (SOAPFault)o;
					((EBXMLInboundMsgInterface)messageContext).setExtraInfo(fault.toString());
					throw new SoapFaultException(fault.getFaultCode(),fault.getFaultString(),null);
				}else {
					//Neither an ebXML message nor a SOAP fault
					return null;
				}	        	
	        }
		} catch (B2BException e) {
			// The three catch blocks act the same way: error EBXML-173801 with a Client fault,
			// recorded on the context, then thrown with the original exception as cause.
			e.printStackTrace();
			String[] params = {e.getMessage()};
			String errorCode = "EBXML-173801";
			String errorMsg = EBXMLUtil.getErrorDescription(
					"EBXML-173801",
					params);
			SOAPError error = new SOAPError(errorCode,params);
			error.setFaultcode("SOAP-ENV:Client");
			error.setFaultstring(errorMsg);
			messageContext.addRuntimeError(error);
			throw new com.tibco.ax.ebxml.runtime.exception.SoapFaultException(error.getErrorCode(),error.getErrorMsg(),e);
		} catch (BCSOAPException e) {
			e.printStackTrace();
			String[] params = {e.getMessage()};
			String errorCode = "EBXML-173801";
			String errorMsg = EBXMLUtil.getErrorDescription(
					"EBXML-173801",
					params);
			SOAPError error = new SOAPError(errorCode,params);
			error.setFaultcode("SOAP-ENV:Client");
			error.setFaultstring(errorMsg);
			messageContext.addRuntimeError(error);
			throw new com.tibco.ax.ebxml.runtime.exception.SoapFaultException(error.getErrorCode(),error.getErrorMsg(),e);
		} catch (EBXMLParseException e) {
			e.printStackTrace();
			
			String[] params = {e.getMessage()};
			String errorCode = "EBXML-173801";
			String errorMsg = EBXMLUtil.getErrorDescription(
					"EBXML-173801",
					params);
			SOAPError error = new SOAPError(errorCode,params);
			error.setFaultcode("SOAP-ENV:Client");
			error.setFaultstring(errorMsg);
			messageContext.addRuntimeError(error);
			throw new com.tibco.ax.ebxml.runtime.exception.SoapFaultException(error.getErrorCode(),error.getErrorMsg(),e);
		}
	 	
	 	
	 	
	 }
 
 
 /**
  * decrypt attachments by miMeMessage recieved from incoming messageContext
  * 
  * @param mMessageContext
  * @param mime
  * @param isFileRef
  * @return
  * @throws IOException
  */
 private static boolean descryptEncAttachment(MessageContext mMessageContext,EBXMLIBMimeMessage mime, boolean isFileRef)
				throws IOException {
			 Identity ident = null;			
			ident = getIdent(mMessageContext);
			// The sender participant set by unpackageSOAPMsg decides whether decryption happens;
			// without it the method returns false and changes nothing.
			IParticipant ip = mMessageContext.getFromParticipant();
			String tpName = null;
			if(ip != null) {
				tpName = ip.getName();
				mime.setAttachmentList((EBXMLInboundMsgInterface)mMessageContext,tpName ,ident, isFileRef);	
				List attachments = mime.getAttachmentList();
				// A new map holding only the "bc-attachments" entry is set as the inbound
				// additional data, which is the key unpackageInboundMessage reads.
				Map attachmap = new HashMap();
				attachmap.put("bc-attachments",attachments);	
				mMessageContext.getBusinessMsg().setIBAdditionalMsgData(attachmap);
				 return true;
			}		
			 return false;
		}
}
