/*
 * Static helpers that package ebXML messages on the way out. packageSOAPMessage turns the
 * context's AbstractMessage into SOAP bytes, signs it when non-repudiation is needed and writes
 * the bytes back into the context's MessageData. packageMimeMessage then wraps the result in an
 * EBXMLOBMimeMessage and looks up the partner certificate for encryption when attachments are
 * present. packageOutboundMessage and packageInboundMessage run these two steps in that order and
 * return the same MessageData. Certificate and key lookups go through BCConfigHelper, using the
 * document-exchange settings of the message context.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMimeMessage;
import com.tibco.ax.ebxml.security.EBXMLSignatureException;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

/**
 * A util class supposed to be called on packaging mime messages
 *
 */
public class EBXMLPackager {
	
	private static final int  HINT_CONTINUE	= 0x00000008;	
	private static final int 	HINT_END			= 0x00000040;
	
	
	
	private EBXMLPackager(){
		
	}
	
	
	/**
	 * Gets certificate of third party company
	 * @param mMessageContext
	 * @return
	 */
	 private static Object getCert(MessageContext mMessageContext){
			// Returns null when no partner certificate credential is configured;
			// packageMimeMessage treats that null as a configuration error.
			Object tpCert = null;
		IDocExchange dInfo = null;

		dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		
			
		ICertificateCredential  tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);
		if (tpCredential != null){
			tpCert = tpCredential.getCert();
		}
			
		return tpCert;

	  }
	 
	 
	 
	 /**
	  * Gets Certificate in host side from Configuration
	  * @param mMessageContext
	  * @return
	  * @throws EBXMLSignatureException
	  */
	 @Deprecated
	 private static X509Certificate [] getSignInfoX509Cert(MessageContext mMessageContext) throws EBXMLSignatureException{
		 
		 Object tpCert = null;
		 IDocExchange dInfo = null;
		 
		 // An outbound context reads the outbound document-exchange settings; any other context
		 // reads the inbound ones.
		 if (mMessageContext instanceof OBMessageContext){
			 dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		 
		 }else{
			 dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);
		 }
		 
		 
		 Cert [] certChain;
		 try {
			certChain =BCConfigHelper.getSigningIdentity(dInfo).getSigningCertChain();
		} catch (AXSecurityException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		}
		
		if(certChain == null)
			throw new EBXMLSignatureException("unable to find certificate for signing");
		// Converts each Cert in the signing chain to an X509Certificate in the same order, so
		// index 0 of the result matches index 0 of the chain.
		X509Certificate [] cert;
		try{
			cert = new X509Certificate[certChain.length];
			for(int i=0;i<certChain.length;i++){
				cert[i] = certChain[i].getCertificate();
			}
		}catch(AXSecurityException e){
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		}
		return cert;
	 }
	 
		/**
		 * Gets singing key from configuration
		 * @return
		 */
		@Deprecated
		private static PrivateKey getSigningKey (MessageContext mMessageContext) {
			
			IDocExchange dInfo = null;
			
			if (mMessageContext instanceof OBMessageContext){
				dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
			}else{
				dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
			}
			
			IPrivateKeyCredential privateKeyCredential = BCConfigHelper.getSigningKey(dInfo);
			// Returns null instead of throwing when no signing key credential is configured.
			if (privateKeyCredential != null){
				return privateKeyCredential.getSigningKey();
			}else
				return null;

		}
	 
		/**
		 * pack mime message with Mime Supporting API,and PCRF layer should't 
		 * need to call this method.
		 * @param config
		 * @param mMessageContext
		 * @param mMsType
		 * @param mHeaders
		 * @param mTrace
		 * @param attachments
		 * @param obMsg
		 */
		public static OBMimeMessage packageMimeMessage(
				IMIMEConfig config, 
				MessageContext mMessageContext,
				String mMsType,
				Hashtable mHeaders,
				BCTrace mTrace,
				List attachments,
				Object obMsg				
		){
			// The MIME wrapper is built and initialised before any certificate lookup, so a
			// missing certificate fails after initMessage has already run.
			EBXMLOBMimeMessage mimeMsg = new EBXMLOBMimeMessage(
					config, 
					obMsg, 
					attachments);
			mimeMsg.initMessage(mTrace,mMsType);
			Object tpCert = null;
			if(config.encryptMessage()){
					// The partner certificate is fetched only when encryption is on and at least
					// one attachment exists. With null or empty attachments, as in
					// packageOutboundMessage, tpCert stays null even when encryption is
					// configured.
					if(attachments != null && attachments.size() > 0 ){
						tpCert = getCert(mMessageContext);
						if(tpCert == null){
							// The first detail slot is an empty string, followed by the service
							// name, the request action name and the reason text for error
							// EBXML-173502.
							String error[] = {"",((EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext()).getOperationInfo().getService(),
								((EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext()).getOperationInfo()
								.getRequestAction().getActionName(),"Cert for encrypt not configured please check your security setting"};
    							throw new InternalErrorException(EBXMLUtil.getErrorCode("EBXML-173502"), 
    									EBXMLUtil.getErrorDescription("EBXML-173502", error));
					  }
					}//end if
			}	//end if
			// A null header table selects normal packaging. A non-null table selects sync-response
			// packaging and is also filled with the sync response headers, so the caller's table
			// serves as an output.
			if (mHeaders == null) {
				mimeMsg.packageMessage(tpCert);
			}
			else {
				mimeMsg.packageSyncResponseMessage(tpCert);
				MaptoTable(mimeMsg.getSyncResponseHeader(),mHeaders);
			}
			return mimeMsg;
		}

	 
	 public static String packageSOAPMessage(MessageContext context){

		 AbstractMessage message=null;
		try {
			
			// The business payload must already be an AbstractMessage, or the cast throws
			// ClassCastException.
			message = (AbstractMessage)context.getBusinessMsg().getMessage().getMessage();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			message.packageMessage(baos);
			
			// Signing runs after packageMessage and before the SOAP bytes are read back, so the
			// stored bytes are taken after signing.
			if (message.isNRNeeded()) {	
				message.signMessage(context);
			}
			
			MessageData md = context.getBusinessMsg().getMessage();
		 // Overwrites the context's message data with the SOAP bytes; later steps and the
		 // packageXxxMessage methods return this same MessageData.
		 md.setMessage(message.getSoapAsByteArray());
			
		 message.postPackageMessage(context);
			
			return message.getMessageType();
		} catch (EBXMLSignatureException e) {
			e.printStackTrace();
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173504");
			// Error EBXML-173504 carries the service, the action and the signing failure text, and
			// the runtime exception keeps the cause.
			String errorMessage = EBXMLUtil.getErrorDescription(
					errorCode, new String[] {
						message.getMessage().getMessageHeader().getService().getValue(),
						message.getMessage().getMessageHeader().getAction(),
						e.getMessage()
					});
			throw new EBXMLRuntimeException(errorCode, errorMessage, e);
		} catch (EBXMLBuildException e) {
			// A build failure is printed and passed on to the caller.
			e.printStackTrace();
			throw new EBXMLRuntimeException("Unable to build the SOAP part of the message", e);
		}
								
	 } 
	 
	 
	public static MessageData packageOutboundMessage(
			IMIMEConfig config, 
			MessageContext mMessageContext,
			String mMsType,
			Hashtable mHeaders,
			BCTrace mTrace)
			throws GeneralSecurityException, 
				EBXMLBuildException, 
				ParserConfigurationException, 
				XMLSecurityException, 
				SAXException, 
				IOException{
		// The SOAP step must run first because it writes the SOAP bytes into the MessageData that
		// this method returns.
		packageSOAPMessage(mMessageContext);
		packageMimeMessage(config,mMessageContext,mMsType,mHeaders,mTrace,null,null);
		return mMessageContext.getBusinessMsg().getMessage();
	
		
	}
	
	public static MessageData packageInboundMessage(
			IMIMEConfig config, 
			MessageContext mMessageContext,
			String mMsType,
			Hashtable mHeaders,
			BCTrace mTrace)
			throws AXSecurityException, 
				EBXMLBuildException, 
				ParserConfigurationException, 
				XMLSecurityException, 
				SAXException, 
				IOException{
		// Same order and arguments as packageOutboundMessage; the two methods differ only in the
		// exceptions they declare.
		packageSOAPMessage(mMessageContext);
		packageMimeMessage(config,mMessageContext,mMsType,mHeaders,mTrace,null,null);
		return mMessageContext.getBusinessMsg().getMessage();
	
		
	}
	 
	
	
	/**
	 * Copies every entry into the Hashtable and overwrites existing keys. Hashtable throws
	 * NullPointerException on a null key or value.
	 */
	private static void MaptoTable(HashMap mHashMap, Hashtable mHashtable) {
		Iterator headerIterator = mHashMap.entrySet().iterator();
		while(headerIterator.hasNext()){
			Map.Entry e = (Map.Entry)headerIterator.next();
			mHashtable.put(e.getKey(), e.getValue());
		}	
	}
}
