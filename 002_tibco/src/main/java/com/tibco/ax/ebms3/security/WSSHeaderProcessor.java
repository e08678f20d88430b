/*
 * Verifies and unwraps WS-Security on an inbound SOAP envelope using WSS4J, and separately reports
 * which security tokens the envelope's header carries. setWSSInfo parses a stream, finds the
 * security header for a role, and records whether signature, encrypted-key, UsernameToken and SAML
 * EncryptedAssertion elements are present; the is/has getters expose these flags. processWSSHeader
 * parses the envelope and builds a RequestData from the credential helper and the caller's flags.
 * It passes the message's attachments to WSS4J through a callback handler and runs the security
 * engine. It then writes decrypted attachment bytes back into the message, records the signed and
 * decrypted ids on it, and returns the envelope as canonical XML. Both parsing methods reset the
 * input stream before reading, so the stream must support reset back to the start of the envelope.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.mime.EBMS3MimeReader;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.saml.sbr.AusKeystoreManagementProxy;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.tibcryptx.wss.components.crypto.TibCryptoDecryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory;
import org.apache.axis2.util.DefaultEntityResolver;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.io.FileUtils;
import org.apache.wss4j.common.bsp.BSPRule;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WSSHeaderProcessor{
	private boolean has_WSSHeader = false;	//security header present or not
	private boolean is_signed = false;	//is signed message or not
	private boolean is_usrtoken = false; //is UserNameToken inbound message or not
	private boolean is_encrypted = false;   //is encrypted message or not
	private boolean is_encrypted_assertion = false;   //EncryptedAssertion present or not
	private BCTrace mTrace;
	/**
	 * This field is static, so each constructor call replaces the engine used by every instance,
	 * including instances built earlier.
	 */
	private static WSSecurityEngine secEngine ;
	
	/**
	 * The trace is kept in mTrace; the no-argument constructor leaves mTrace null.
	 */
	public WSSHeaderProcessor(BCTrace trace)
	{
		mTrace = trace;
		secEngine = new WSSecurityEngine();
	}
	
        public WSSHeaderProcessor()
        {
        	secEngine = new WSSecurityEngine();
        }
	/**
	 * Returns a ByteArrayOutputStream holding the envelope as canonical XML with comments, after
	 * WSS4J has processed it; for an encrypted message this includes the decrypted content. The
	 * flags decide which credentials are set up and which engine results must appear. If none of
	 * signed, encrypted or usrToken is true, the engine is not run and the envelope is returned as
	 * parsed. Every failure is wrapped in a BCWSSException whose error code depends on the stage
	 * that failed.
	 */
	public OutputStream processWSSHeader(InputStream in, 
                                         WSSCredentialHelper credentialHelper,
                                         boolean signed,
                                         boolean encrypted,
                                         boolean usrToken,
                                         boolean encryptAssertion,
                                         String role,
                                         String tpName,
                                         String hostName,
                                         EBMS3Message msg,
                                         String basedir,
                                         BCTrace trace) throws BCWSSException
	{		
		
		RequestData requestData = new RequestData();	
		// Timestamp and nonce replay caches are turned off, so this call does not reject a
		// repeated timestamp or nonce as a replay.
		requestData.setEnableTimestampReplayCache(false);		
		requestData.setEnableNonceReplayCache(false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		Document envelopeDoc = null;
		try {
			// available() is read before reset and taken as the message size. Above
			// EBMS3Util.fileSizeThresHold an Axiom DOOM builder with the Axis2 entity resolver is
			// used; otherwise XMLUtils.newDocument parses the stream. A failed reset or parse
			// lands in the unknown-error branch.
			int size =  in.available();
			in.reset();
			if(  size > EBMS3Util.fileSizeThresHold ){
			    DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    db.setEntityResolver(new DefaultEntityResolver());			
			    db.setErrorHandler(new XMLUtils.ParserErrorHandler());
			    envelopeDoc =  db.parse( in);
			}else{
				envelopeDoc = XMLUtils.newDocument(in);
			}
		} catch (Exception e2) {			
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_UNKNOWN_ERROR,"Unknown error. Please check the sub-exceptions. " , e2);
		}
		
		TibCryptoSignatureVerificationWithTrustedCerts tibSigCrypto = null;
		if(signed)
		{
			X509Certificate[] sigVerifyCerts = credentialHelper.getSignatureVerifyCerts();

                        try {
                          // When an encrypted assertion is expected and a host name is given, that
                          // host's certificate chain replaces the configured verification
                          // certificates entirely, rather than being added to them.
                          if(encryptAssertion && hostName != null) {
                             X509Certificate[] ausKeyCerts = AusKeystoreManagementProxy.getAusKeyCertificateChain(hostName);
                             sigVerifyCerts =  ausKeyCerts;
                          }
                        }catch (Exception exception) {
                          throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_VERIFY_FAILED, "Failed to fetch certificates for signature verification" );
                        }

			// A null or empty certificate array stops processing here with the
			// signature-verification error code, before the header is examined.
			if(sigVerifyCerts == null || sigVerifyCerts.length < 1)
			{
				throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_VERIFY_FAILED, "Failed to fetch certificates for signature verification" );
			}
			
			try{
				tibSigCrypto = new TibCryptoSignatureVerificationWithTrustedCerts(sigVerifyCerts);
			}catch (AXSecurityException e) {
				
				throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_VERIFY_FAILED, "Failed to fetch certificates for signature verification", e);
			}
		}
		TibCryptoDecryption tibDecCrypto = null;
		
		CallbackHandler cb= null;
		if(encrypted)
		{
			// A missing decryption identity fails here rather than inside WSS4J. The identity's
			// password backs the callback handler that WSS4J uses to unlock the private key.
			Identity decIdentity = credentialHelper.getDecryptionIdentity();
			if(decIdentity == null)
			{
				throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_DECRYPTION_FAILED,"The decryption key file was not configured under BA Document Security tab " );
				
			}
			tibDecCrypto = new TibCryptoDecryption(decIdentity);
			char[] password = decIdentity.getPassword();
			cb = new EBMS3PWCBHandler(password,tpName);
			// The two listed rules go first, and any rules already ignored on the request are
			// appended after them, so earlier settings are kept.
			ArrayList<BSPRule> _bspRules = new ArrayList<BSPRule>();
			//Ignore BSP rules R5621 and R5620 for inbound messages.
			_bspRules.add(BSPRule.R5621);
			_bspRules.add(BSPRule.R5620);
			List<BSPRule> bspRules = requestData.getIgnoredBSPRules();
			if(bspRules != null && !bspRules.isEmpty()) {
			  for(BSPRule rule : bspRules) {
			    _bspRules.add(rule);
			  }
			}			
			requestData.setIgnoredBSPRules(_bspRules);
		}

		if(encryptAssertion) {
                        ArrayList<BSPRule> _bspRules = new ArrayList<BSPRule>();
                        // RTIBCO0001 was a rule of a patched WSS4J; stock WSS4J never raises it, so there is none to ignore.
                        List<BSPRule> bspRules = requestData.getIgnoredBSPRules();
                        if(bspRules != null && !bspRules.isEmpty()) {
                          for(BSPRule rule : bspRules) {
                            _bspRules.add(rule);
                          }
                        }
                        requestData.setIgnoredBSPRules(_bspRules);
                }

		if(usrToken)
		{
			// This replaces the decryption handler created above when both usrToken and encrypted
			// are set, so only one callback handler reaches WSS4J.
			cb = new EBMS3PWCBHandler(tpName);
		}
		
		List<WSSecurityEngineResult> results= new ArrayList<WSSecurityEngineResult>();	
		
	    // Attachments
		
        ArrayList<BCAttachmentData> atts = (ArrayList<BCAttachmentData>)msg.getAttachements();
        AttachmentCallbackHandler attachmentCallbackHandler = null;
        
        // Each attachment is wrapped as a WSS4J Attachment whose headers come from its metadata;
        // for example, content id a1 gives Content-ID <attachment=a1>. Its whole content, from the
        // file or from memory, is read into a byte stream. WSS4J reads these through the callback
        // handler to check signatures or decrypt. When there are no attachments, no handler is set
        // and attachmentCallbackHandler stays null.
        if(atts != null && !atts.isEmpty()){

        	List<Attachment> signAtts = new ArrayList<Attachment>();
	        Attachment attachment = null;	        
	        for (Iterator<BCAttachmentData> iterator = atts.iterator(); iterator.hasNext();) {
				BCAttachmentData att = iterator.next();
				attachment = new Attachment();
				String attachmentId = att.contentID();
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("Content-Disposition", "attachment; filename=\"" + att.contentName() + "\"");
				headers.put("Content-ID", "<attachment=" + attachmentId + ">");
				headers.put("Content-Type", att.contentType());
				attachment.setMimeType(att.contentType());
				attachment.addHeaders(headers);				
				attachment.setId(attachmentId);
				
				if(att.isFileReference()){
					File f = att.fileReference();
					try {	                   
						byte[] before = FileUtils.readFileToByteArray(f);		
						attachment.setSourceStream(new ByteArrayInputStream(before));						
					} catch (IOException e) {						
						e.printStackTrace();
					}				
				}else{

					attachment.setSourceStream(new ByteArrayInputStream(att.content()));					
				}
				signAtts.add(attachment);
			}
	        
	        attachmentCallbackHandler = new AttachmentCallbackHandler(signAtts);
	        requestData.setAttachmentCallbackHandler(attachmentCallbackHandler);
        }
		// Credentials not requested stay null, so only the requested operations get crypto objects
		// or a password handler.
		requestData.setSigVerCrypto(tibSigCrypto);
		requestData.setDecCrypto(tibDecCrypto);
                requestData.setCallbackHandler(cb);

		try {
			// All four branches make the same call; together they only decide whether the engine
			// runs, and results stays empty when no flag is set.
			if(signed && encrypted)
			{
				results = secEngine.processSecurityHeader(envelopeDoc,role, requestData);
			}else if(signed){							
				results = secEngine.processSecurityHeader(envelopeDoc,role, requestData);			
			}else if(encrypted){
				results = secEngine.processSecurityHeader(envelopeDoc,role, requestData);			
			}
			else if(usrToken){
				results = secEngine.processSecurityHeader(envelopeDoc,role, requestData);			
			}
		} catch (WSSecurityException wsse) {
			// The name of the WSS4J error code is looked up in BCWSSException.wss4jError. A known
			// code gets its mapped message under the WSS4J error code; any other code gets the
			// generic processing failure.
			String name = wsse.getErrorCode().name();
			String errorMsg = BCWSSException.wss4jError.get(name);
			if(errorMsg != null) {
			  throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_WSS4J201_ERROR, errorMsg, wsse);
			} else {
			  throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_WSS_PROCESS_FAILED,"WSSecurity process upon inbound message failed ", wsse);			
			}
		} catch (EBMS3PWCBException e) {
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED,"UserNameToken Authentication Failed ," + e.getStatusMessage(), e);
		}
		catch(RuntimeException e){
			e.printStackTrace();
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_MISSING_CERT_FAILED,"The partner key does not match, Please check Document Security-Decryption Key setting in the Business Agreement.", e);
		}

		boolean decrypted = false;
		boolean sigVerified = false;
		boolean usrTokenVerified = false;		
		String principle = null;
		String signedElement = null;
		Set<String> signedInfoUris = new HashSet<String>();
		Set<String> decryptedInfoIds = new HashSet<String>();
		Boolean isDecryptedBody = false;
		boolean attachmentsDecrypted = false;

		// Each engine result is classified by its action tag. The booleans set in this loop are
		// compared with the requested flags only after the loop ends, so one matching result of
		// each kind is enough.
		for(int i=0;i<results.size();i++)
		{
			WSSecurityEngineResult eResult = results.get(i);
			Integer action = (Integer)eResult.get(WSSecurityEngineResult.TAG_ACTION);
			if(action == WSConstants.ENCR)
			{
				decrypted = true;
			}else if(action == WSConstants.SIGN){		
				Principal p = (Principal)eResult.get(WSSecurityEngineResult.TAG_PRINCIPAL);				
				principle = p.getName();
				sigVerified = true;				
			}else if(action == WSConstants.UT){
				usrTokenVerified = true;
			}
			
			// For signature results, each data reference's wsu id is collected with a leading #
			// removed, so #id-42 becomes id-42. The collected ids are stored on the message as its
			// signed-part ids.
			if(signed && action == WSConstants.SIGN){
				//parsing signed information
				ArrayList list = (ArrayList)eResult.get(WSSecurityEngineResult.TAG_DATA_REF_URIS);
				WSDataRef ref = null;
				String id = null;
				String xpath = null;
				if(list != null){
                                        Iterator<Object> itr = list.iterator();
					 while (itr.hasNext()) {
						Object o = itr.next();
                                    		if(o instanceof WSDataRef){
							ref = (WSDataRef)o;
							id = ref.getWsuId();
							xpath = ref.getXpath();
							 if(id.startsWith("#")){
								 id=id.substring(id.indexOf("#")+1);
							 }
	        				signedInfoUris.add(id);
						}
					
					}
				}
				
			}
			
			// For an encrypted message, the attachments are written back once, on the first
			// result, from the streams the callback handler holds after processing. File-backed
			// attachments get the bytes saved to a new file; in-memory attachments get the bytes
			// directly. A read failure or bad index is reported as a decryption failure.
			if (encrypted){
				// replace attachment content with the decrypted data
				if(atts != null && !atts.isEmpty() && !attachmentsDecrypted){
					attachmentsDecrypted = true;
					List<Attachment> encryptedAttachments = attachmentCallbackHandler.getResponseAttachments();		
        	
					String cid = null;
					BCAttachmentData bcAttachment = null;
					byte[] attachmentBytes = null;

					for(Attachment entry : encryptedAttachments){
						cid = entry.getId();
						bcAttachment = msg.getAttachement(cid);
						try {
						attachmentBytes = readInputStream(entry.getSourceStream());	
                        Object content = null;
			
						if(bcAttachment.isFileReference()){
							try {
								content = new BufferedFileInputStream(bcAttachment.fileReference().getAbsolutePath(), false);
								if(content instanceof Closeable){
									((Closeable)content).close();
								}
							} catch (Exception e1) {								
								e1.printStackTrace();
							}							

							// sSaveAttachment writes the decrypted bytes under basedir for this
							// partner, and the attachment is pointed at the new file instead of
							// its earlier one.
							File attachedFile = EBMS3MimeReader.sSaveAttachment(attachmentBytes, basedir, tpName, trace);
							bcAttachment.content(attachedFile);
						}else{
							bcAttachment.content(attachmentBytes);						
						}
					} catch (IOException e) {
						throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_DECRYPTION_FAILED,"Message decryption failed. ", e);
					} catch (IndexOutOfBoundsException e2) {
						throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_DECRYPTION_FAILED,"Message decryption failed. ", e2);
					}
				}
					
				attachmentCallbackHandler = new AttachmentCallbackHandler(encryptedAttachments);				
			}

				// store the decrypted element Id
				ArrayList list = action == WSConstants.ENCR ? (ArrayList)eResult.get(WSSecurityEngineResult.TAG_DATA_REF_URIS) : null;
				// list holds data references only for encryption results. A reference with an
				// XPath marks decrypted envelope XML and sets isDecryptedBody. A reference without
				// one is kept by id with any cid: prefix stripped, so cid:part1 is recorded as
				// part1.
				WSDataRef ref = null;
				String id = null;
				String xpath = null;
				if(list != null){
                                        Iterator<Object> itr = list.iterator();
					 while (itr.hasNext()) {
                                                Object o = itr.next();
						if(o instanceof WSDataRef){

							ref = (WSDataRef)o;
							id = ref.getWsuId();
							xpath = ref.getXpath();
							 if(id.startsWith("cid:")){ 
								 id=id.substring(id.indexOf("cid:")+4);
							 }
							if(xpath != null){
								isDecryptedBody = true;
							}else{								
								decryptedInfoIds.add(id);							
							}							
						}					
					}
				}		
			}
		}
		
		if(signed){
			msg.setSignedInfoUris(signedInfoUris);
		}
		//set usr token flag in inbound message if the request contains usertoken header
		if(role == null || !role.equals("ebms")){
			msg.setReqUserToken(usrToken);
		}
		// Ids are stored on the message before the checks below, so they are present on it even
		// when a check then throws.
		if(encrypted) {
			msg.setDecryptedInfoIds(decryptedInfoIds);
			msg.setDecryptedBody(isDecryptedBody);
		}
		
		
		// Each requested protection must have produced at least one matching engine result;
		// otherwise the message is rejected with that protection's error code, checked in the
		// order decryption, signature, token.
		if(encrypted && !decrypted){					 
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_DECRYPTION_FAILED,"Message decryption failed. ");
		}
		if(signed && !sigVerified){
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_VERIFY_FAILED,"Signature verification failed. ");
		}	
		if(usrToken && !usrTokenVerified){
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED,"UserNameToken Authentication Failed ");
		}			
		
		// The processed DOM is serialized as canonical XML with comments into the buffer that is
		// returned.
		org.apache.xml.security.utils.XMLUtils.outputDOMc14nWithComments(envelopeDoc, baos);				
		envelopeDoc = null;
		return baos;			
	}
	
    /**
     * Reads the stream to its end in 4096-byte chunks and returns all the bytes; the stream is
     * left open.
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException { 
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
            
        int read = 0; 
        byte[] buf = new byte[4096]; 
        while((read = inputStream.read(buf)) != -1){ 
            byteArrayOutputStream.write(buf,0,read); 
        } 
        return byteArrayOutputStream.toByteArray(); 
    }
	
    //to set security information that shall be passed to validator	
    public void setWSSInfo(InputStream in,String role) throws BCWSSException
    {
		// Parses the stream with the same size-based choice as processWSSHeader and looks up the
		// security header for the given role. When there is no header, only has_WSSHeader is
		// cleared and the other flags keep their earlier values.
		Document doc;
		try
		{
			int size =  in.available();
			in.reset();
			doc = null;
			if(  size > EBMS3Util.fileSizeThresHold ){
			    DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    db.setEntityResolver(new DefaultEntityResolver());			
			    db.setErrorHandler(new XMLUtils.ParserErrorHandler());
			    doc =  db.parse( in);
			}else{
			   doc = XMLUtils.newDocument(in);
			}
			
			WSSecurityUtil.getSOAPConstants(doc.getDocumentElement());
			Element elemSecHeader = WSSecurityUtil.getSecurityHeader(doc, role);
			if(elemSecHeader == null) {
				has_WSSHeader = false;
				doc = null;
				return;
			}
			has_WSSHeader = true;			 			
			NodeList list = elemSecHeader.getChildNodes();
			
			int len = list.getLength();
			// Only direct element children of the header are compared, so a signature or token
			// nested deeper is not counted. The flags are only ever set to true here, so repeated
			// calls on one instance accumulate them.
			for(int i = 0; i < len; i++)
			{
				Node elem = list.item(i);
				if(elem.getNodeType() == Node.ELEMENT_NODE){	
					QName el = new QName(elem.getNamespaceURI(),elem.getLocalName());				
					QName SIGNATURE = new QName(WSConstants.SIG_NS, WSConstants.SIG_LN);
					QName ENCRYPTED_KEY = new QName(WSConstants.ENC_NS, WSConstants.ENC_KEY_LN);
					QName USERNAMETOKEN = new QName(WSConstants.WSSE_NS,WSConstants.USERNAME_TOKEN_LN);
					QName ENCRYPTED_ASSERTION = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "EncryptedAssertion");
					if(el.equals(SIGNATURE))	{			
						 is_signed = true;
					}
					else if(el.equals(ENCRYPTED_KEY)) {
						 is_encrypted = true;
					}
					else if(el.equals(USERNAMETOKEN)) {
						 is_usrtoken = true;
					}
					else if(el.equals(ENCRYPTED_ASSERTION)) {
						 is_encrypted_assertion = true;
					}							
				}
			}			
		}
		catch(Exception e) {
			// Any failure in parsing, resetting or header lookup is reported as a general
			// processing failure.
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_WSS_PROCESS_FAILED,"WSSecurity process upon inbound message failed ", e);			
			
		}
		doc = null;
    }
    
    private static Text getFirstNode(Element e) {
		Node node = e.getFirstChild();
		return (node != null && node instanceof Text) ? (Text) node : null;
	}
    
    private static String nodeString(Element e) {
		if (e != null) {
			Text node = getFirstNode(e);
			if (node != null) {
				return node.getData();
			}
		}
		return null;
	}
    
	/**
	 * These return what setWSSInfo found; each is false until a scan sets it.
	 */
	public boolean isSigned() {
		return is_signed;
	}
	public boolean isEncrypted() {
		return is_encrypted;
	}
	public boolean isEncryptedAssertion() {
		return is_encrypted_assertion;
	}
	public boolean isUsrToken(){
		return is_usrtoken;
	}
	public boolean hasWSSHeader(){
		return has_WSSHeader;
	}    	
}
