/*
 * Builds a WS-Security header into a SOAP envelope and returns the signed result as canonical XML
 * bytes. A SAML assertion string is fetched per sending participant from a cached STM client,
 * parsed and inserted into the header. The participant's key and certificate chain are loaded into
 * an in-memory keystore for a Merlin crypto. A BinarySecurityToken carrying the signing
 * certificate is then added, and the signature covers the SOAP Body, the ebMS Messaging header,
 * the EncryptedAssertion element and, unless excluded, every attachment of the message. Any
 * failure reaches the caller as an EBMS3SAML2AssertionException.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.saml.sbr.AusKeystoreManagementProxy;
import com.tibco.ax.fw.saml.sbr.ISTMClient;
import com.tibco.ax.fw.saml.sbr.STMClientCachedFactory;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSAMLToken;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.token.X509Security;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has no fields; each call builds its own header, keystore and signature objects.
 */
public class EBMS3SAML2Assertion {

	/**
	 * Reads the whole envelope from in and uses the participant name to choose both the assertion
	 * and the signing key. Returns a ByteArrayOutputStream holding the canonicalized signed
	 * envelope; on failure nothing is returned and the exception is wrapped.
	 */
	public OutputStream addSAML2Assertion(InputStream in, Identity signWithIdentity, String sigAlgo,
			boolean isAttachmentsSigExcluded, EBMS3Message msg,String fromParticipantName) throws EBMS3SAML2AssertionException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			Document envelopeDoc = null;
			envelopeDoc = XMLUtils.newDocument(in);

			// ------------- SAML Assertion ---------------
			Element element = null;
			
			// The client is looked up by participant name, so the assertion belongs to the sender
			// and not to any receiver.
			ISTMClient istmClient = STMClientCachedFactory.getClientImpl(fromParticipantName);
			String assertionString = istmClient.getAssertionAsSring();
			
			try {
				// The assertion text is parsed into its own document; only its root element is
				// kept and wrapped below.
				Document soapDoc = SOAPUtil.toSOAPPart(assertionString);
				element = soapDoc.getDocumentElement();
				soapDoc = null;

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			SamlAssertionWrapper samlAssertion = null;
			Document samledDoc=null;
			Document unsignedDoc = null;
			Document signedDoc = null;
			String password = "";
			String aliases = "";
			
			try {
					samlAssertion = new SamlAssertionWrapper(element);
					element = null;
					WSSecHeader primarySecurityHeader = new WSSecHeader();
					primarySecurityHeader.insertSecurityHeader(envelopeDoc);
					WSSecSAMLToken wsSign = new WSSecSAMLToken();
					primarySecurityHeader.insertSecurityHeader(envelopeDoc);
					// The builder places the assertion into the security header and returns the
					// same DOM, so samledDoc, unsignedDoc and signedDoc all point at one document
					// until signing.
					samledDoc =  wsSign.build(envelopeDoc, samlAssertion, primarySecurityHeader);
					unsignedDoc=samledDoc;
					signedDoc=unsignedDoc;
					WSSConfig.init(); 
				
					WSSecSignature sign = new WSSecSignature();
					//construct credential with ausMananger
					Merlin merlin = null;
					
					X509Certificate[] ausKeyCerts = AusKeystoreManagementProxy
							.getAusKeyCertificateChain(fromParticipantName);
					// When no chain is configured for the participant, signing stops here; the
					// outer catch rewraps this with its message.
					if (ausKeyCerts == null){
						throw new EBMS3SAML2AssertionException("Can't get AUSKey, check the configration. ");
						}
					PrivateKey privateKey = AusKeystoreManagementProxy
							.getAusKeyPrivateKey(fromParticipantName);
					
					aliases = AusKeystoreManagementProxy.getCredentialAlias(fromParticipantName);
					password = AusKeystoreManagementProxy.getKeystorePassword(fromParticipantName);
				
					// load(null, null) creates an empty JKS keystore. The private key and chain
					// are stored under the credential alias with the keystore password, and that
					// alias becomes the crypto's default identity.
					Merlin merlinCrypto = new Merlin();
					try {
						// build an in-memory keystore from the AUSKey and set it on the crypto manually
						KeyStore keyStore = KeyStore.getInstance("jks", "SUN");
						keyStore.load(null,null);
						Key signingKey = privateKey;
						Certificate[] certChain = ausKeyCerts;
						keyStore.setKeyEntry(aliases, signingKey,
								password.toCharArray(), certChain);
						merlinCrypto.setKeyStore(keyStore);
						merlinCrypto.setDefaultX509Identifier(aliases);
						merlin = merlinCrypto;
					} catch (KeyStoreException e) {
						e.printStackTrace();
						throw e;
					} catch (NoSuchProviderException e) {
						e.printStackTrace();
						throw e;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						throw e;
					} catch (CertificateException e) {
						e.printStackTrace();
						throw e;
					} catch (IOException e) {
						e.printStackTrace();
						throw e;
					}
					
					// The alias and password must match the key entry stored above, because the
					// signature uses them to fetch the private key from merlin.
					sign.setUserInfo(aliases, password );
						
					//set algorithm here 				
					if (sigAlgo
									.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
									|| sigAlgo
											.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#dsa-sha256")) {
						sign.setSignatureAlgorithm(sigAlgo);
						sign.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
							
					} else {
						sign.setSignatureAlgorithm(sigAlgo);
						//embedd default setting
						sign.setDigestAlgo("http://www.w3.org/2000/09/xmldsig#sha1");
					}
					
					CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
					cryptoType.setAlias(aliases);
					// The alias lookup reads back the entry stored above; its first certificate is
					// then set to the leaf of the configured chain.
					X509Certificate[] certs = merlin
							.getX509Certificates(cryptoType);
					
					certs[0] = ausKeyCerts[0];
					//embedd BinarySecurityToken
					// X509Security represents the wsse:BinarySecurityToken element.
					X509Security bst = new X509Security(unsignedDoc);
					String certUri = WSSConfig.getNewInstance()
							.getIdAllocator().createSecureId("X509-",
									certs[0]);
					bst.setX509Certificate(certs[0]);
					bst.setID(certUri);
					WSSecurityUtil.prependChildElement(primarySecurityHeader.getSecurityHeader(),
							bst.getElement());
					sign.setKeyIdentifierType(9);
					sign.setX509Certificate(certs[0]);
			
				// --- Sign SOAP Part start ---
				List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
	
				WSEncryptionPart encP;
				// The namespace is taken from the envelope root, so the Body part matches
				// whichever SOAP version the envelope uses.
				String soapNamespace = WSSecurityUtil
						.getSOAPNamespace(unsignedDoc.getDocumentElement());
				// "Content" signs only the children of Body, while "Element" below signs the whole
				// Messaging and EncryptedAssertion elements.
				encP = new WSEncryptionPart("Body",
						soapNamespace, "Content");
				parts.add(encP);
	
				encP = new WSEncryptionPart("Messaging",
						"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Element");
				parts.add(encP);
				
				encP=new WSEncryptionPart("EncryptedAssertion",
						"urn:oasis:names:tc:SAML:2.0:assertion", "Element");
				parts.add(encP);
	
				// --- Sign SOAP Part end ---
	
				// --- Sign attachment start ---
				ArrayList<BCAttachmentData> atts = (ArrayList) msg
						.getAttachements();
				// The && stops before isEmpty when attachments are excluded. Otherwise the list
				// must not be null.
				if (!isAttachmentsSigExcluded && !atts.isEmpty()) {
					
					// In WSS4J, "cid:Attachments" signs every attachment that the callback handler
					// set below provides.
					encP = new WSEncryptionPart("cid:Attachments", "Content");
					
					parts.add(encP);
	
					// add attachments
					List<Attachment> signAtts = new ArrayList<Attachment>();
					Attachment attachment = null;
					for (BCAttachmentData att : atts) {
						attachment = new Attachment();
						String attachmentId = att.contentID();
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Disposition", "attachment; filename=\""+ att.contentName()+"\"");
						// The id is wrapped as the Content-ID header; for example id "a1" becomes
						// "<attachment=a1>".
						headers.put("Content-ID", "<attachment=" + attachmentId + ">");
						headers.put("Content-Type", att.contentType());
						attachment.setMimeType(att.contentType());
						attachment.addHeaders(headers);
						attachment.setId(attachmentId);
						
						// content comes either from a referenced file or from memory
						
						if(att.isFileReference()) {
								File file = att.fileReference();
								//binary and text files are read separately
								if(att.contentType().toLowerCase().startsWith("application")) {
									
									attachment.setSourceStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
								} else {
									//it's not binary format
									try (InputStream fileInput = new FileInputStream(file)) {
										attachment.setSourceStream(new ByteArrayInputStream(IOUtils.toByteArray(fileInput)));
									}
									}
							} else {
								
									attachment.setSourceStream(new ByteArrayInputStream(att.content()));
								}
						
						signAtts.add(attachment);
			
					}
	
					AttachmentCallbackHandler attachmentCallbackHandler = new AttachmentCallbackHandler(
							signAtts);
					sign.setAttachmentCallbackHandler(attachmentCallbackHandler);
				}
	
				// --- Sign attachment end ---
	
				sign.setParts(parts);
				// These two calls tie the signature's key reference to the BinarySecurityToken
				// inserted above.
				sign.setCustomTokenId(bst.getID());
				sign.setCustomTokenValueType(bst.getValueType());
				// Signing uses merlin and the parts listed above, and writes the signature into
				// the same security header.
				signedDoc=sign.build(unsignedDoc, merlin, primarySecurityHeader);
			} catch (WSSecurityException e1) {
				e1.printStackTrace();
				String errorcode = EBMS3Util.getErrorCode("EBMS3-173130");
				throw new ErrorListException(errorcode, e1.getMessage());

			}
			
			
			// ------------- canonicalize the SOAP part --------------------------
				org.apache.xml.security.utils.XMLUtils.outputDOMc14nWithComments
						(signedDoc, baos);
			signedDoc=null;
			samledDoc = null;
			unsignedDoc = null;
			signedDoc = null;
			

		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() == null || e.getMessage().equals(""))
				throw new EBMS3SAML2AssertionException(e);
			else
				throw new EBMS3SAML2AssertionException(e.getMessage());
		}

		return baos;

	}
	

}
