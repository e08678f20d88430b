/*
 * Builds and checks XML digital signatures on SOAP envelopes with Apache Santuario, and also
 * builds WS-Security signatures with WSS4J. The Santuario signing paths take or parse a DOM and
 * append a ds:Signature to the SOAP Header. They add one enveloped reference over the whole
 * document plus one reference per id from the SignatureReferenceProvider, dereferenced through the
 * caller's ResourceResolverSpi, and then serialize canonically. After signing, the Reference
 * elements are kept as JAXB ReferenceType objects in references. Settings such as signature method
 * and key-info type live in preSettings, and KeyInfoType must be set before sign(Document, ...)
 * reaches setKeyInfo.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessagesUtil;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.security.Identity;
import com.tibco.security.tibcryptx.wss.components.crypto.TibCryptoFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ReferenceNotInitializedException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EBMS3Signature {
	
	/**
	 * Values stored in m_Mode; they are instance fields, so callers compare them against getMode()
	 * through an instance.
	 */
	public final int SIGN_MODE = 0;
	public final int VERIFY_MODE = 1;

	public static final String SETTING_KEY_SIGNATUREMETHOD = "SignatureMethod";
	public static final String SETTING_KEY_KEYINFOTYPE = "KeyInfoType";
	/**
	 * Bit flags combined into the KeyInfoType setting; ALL is 0x10|0x100|0x1000 = 0x1110, while
	 * NONE (0x1) matches no bit tested in setKeyInfo and so adds no KeyInfo.
	 */
	public static final int SETTING_VALUES_KEYTYPE_NONE = 0x1;
	public static final int SETTING_VALUES_KEYTYPE_CERT = 0x10;
	public static final int SETTING_VALUES_KEYTYPE_CERTCHAIN = 0x100;	
	public static final int SETTING_VALUES_KEYTYPE_PUBLICKEY = 0x1000;
	public static final int SETTING_VALUES_KEYTYPE_ALL = SETTING_VALUES_KEYTYPE_CERT | SETTING_VALUES_KEYTYPE_CERTCHAIN | SETTING_VALUES_KEYTYPE_PUBLICKEY;
			
	/**
	 * Filled by sign(Document, ...) with one entry per Reference, whole-document reference first;
	 * replaced by a fresh list on each sign.
	 */
	private List<ReferenceType> references = new ArrayList<ReferenceType>();
	
	private int m_Mode;

	/**
	 * String-valued settings; the int overload stores its value as a decimal string, which
	 * setKeyInfo parses back with Integer.valueOf.
	 */
	private Properties preSettings = new Properties();

	public void setSigningProperties(String key, String value) {
		preSettings.setProperty(key, value);
	}
	public void setSigningProperties(String key, int value) {
		preSettings.setProperty(key, String.valueOf(value));
	}
	public String getSigningProperties(String key) {
		return preSettings.getProperty(key);
	}
	
	static {
		// Santuario must be initialised before any XMLSignature or Transforms is created, so this
		// runs once at class load.
		org.apache.xml.security.Init.init();
	}
	
	private static Transforms getTransforms4SoapEnv(Document document) throws TransformationException {
		Transforms transforms = new Transforms(document);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);

        XPathContainer xpathC = new XPathContainer(document);
		xpathC.setXPath("not(ancestor-or-self::node()[@"+ document.getDocumentElement().getPrefix() + ":actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | ancestor-or-self::node()[@"+ document.getDocumentElement().getPrefix() +":actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])");
		transforms.addTransform(Transforms.TRANSFORM_XPATH, xpathC.getElementPlusReturns());
		transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		return transforms;
	}
	
	/**
	 * Computes reference digests without producing a SignatureValue and returns each Reference as
	 * a ReferenceType. The Signature element stays appended under the first element whose tag name
	 * is the envelope prefix plus ":Header", so the document must contain such a Header and is
	 * left modified.
	 */
	public static List<ReferenceType> generateReferenceTypeWithouSign(Document doc,ResourceResolverSpi resourceResolverSpi, SignatureReferenceProvider signatureReferenceProvider) throws EBMS3BuildException {
			ArrayList<ReferenceType> ret = new ArrayList<ReferenceType>();
		XMLSignature sig;
		try {
			sig = new XMLSignature(doc, "",XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
			NodeList nl = doc.getElementsByTagName(doc.getDocumentElement().getPrefix() + ":" +"Header");
			Element root = (Element) nl.item(0);
			root.appendChild(sig.getElement());
			// An empty URI references the whole document, digested with SHA-1 after the SOAP
			// transforms.
			sig.addDocument("", getTransforms4SoapEnv(doc), "http://www.w3.org/2000/09/xmldsig#sha1");
			
			// The resolver must be attached before digests are generated so the provider ids below
			// can be dereferenced.
			sig.addResourceResolver(resourceResolverSpi);
			// Each provider id becomes one more reference with no transforms; a null or empty id
			// array leaves only the whole-document reference.
			if (signatureReferenceProvider.getReferenceId() != null && signatureReferenceProvider.getReferenceId().length > 0) {
				for (int i = 0; i < signatureReferenceProvider.getReferenceId().length; i++) {
					sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
				}
			}
			
			SignedInfo signedInfo = sig.getSignedInfo();				
			// Digests are computed here for every reference; no private key is involved.
			signedInfo.generateDigestValues();				
            for (int i = 0; i < signedInfo.getLength(); i++) {
            	// Each Reference must unmarshal to a JAXBElement wrapping a ReferenceType;
            	// anything else aborts the whole call.
            	Object o = EBMS3MessagesUtil.jaxbUnMarshal(signedInfo.item(i).getElement());
            	if(!(o instanceof JAXBElement)){
            		throw new EBMS3BuildException("Invalidate data ,want ReferenceType but found " + o.getClass());
            	}
            	o = ((JAXBElement)o).getValue();
            	if(!(o instanceof ReferenceType)){
            		throw new EBMS3BuildException("Invalidate data ,want ReferenceType but found " + o.getClass());
            	}
            	ret.add((ReferenceType)o);
            }
            return ret;

		} catch (ReferenceNotInitializedException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (DOMException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (XMLSignatureException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (TransformationException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (XMLSecurityException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		}
	}
	
	/**
	 * Same reference setup as sign, but returns the Reference elements canonicalized with comments
	 * and concatenated into one string decoded with the platform default charset. The Signature
	 * element is appended under the SOAP 1.1 Header, which must exist.
	 */
	public String generateReference(Document doc, ResourceResolverSpi resourceResolverSpi, SignatureReferenceProvider signatureReferenceProvider) throws XMLSecurityException {
		XMLSignature sig = new XMLSignature(doc, "",XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		Element root = getAppendedElement(doc);
		root.appendChild(sig.getElement());
		sig.addDocument("", getTransforms4SoapEnv(doc), "http://www.w3.org/2000/09/xmldsig#sha1");
		
		sig.addResourceResolver(resourceResolverSpi);
		if (signatureReferenceProvider.getReferenceId() != null && signatureReferenceProvider.getReferenceId().length > 0) {
			for (int i = 0; i < signatureReferenceProvider.getReferenceId().length; i++) {
				sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
			}
		}
		
		SignedInfo signedInfo = sig.getSignedInfo();				
		signedInfo.generateDigestValues();				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < signedInfo.getLength(); i++) {
            XMLUtils.outputDOMc14nWithComments(signedInfo.item(i).getElement(),baos);
        }
        
		return new String(baos.toByteArray());
	}
	
	/**
	 * Parses the message namespace-aware with DOCTYPE declarations rejected, takes the first
	 * ds:Signature anywhere in the document and checks it against the certificate's public key. A
	 * null certificate returns false without any check; parse and signature errors become
	 * EBMS3ParseException.
	 */
	public boolean verify(InputStream in, X509Certificate cert, ResourceResolverSpi resourceResolverSpi) throws EBMS3ParseException {
		m_Mode = VERIFY_MODE;
		
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         dbf.setAttribute("http://xml.org/sax/features/namespaces",Boolean.TRUE);		         
         dbf.setAttribute("http://xml.org/sax/features/namespaces",Boolean.TRUE);

         DocumentBuilder db;
		try {
			// incoming messages must not resolve DTDs or external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();			
	        Document doc = db.parse(in);
	        // Namespace context that binds the dsig prefix for the XPath below.
	        Element nscontext = XMLUtils.createDSctx(doc, "dsig","http://www.w3.org/2000/09/xmldsig#");
	        Element sigElement = (Element) XPathAPI.selectSingleNode(doc, "//dsig:Signature[1]", nscontext);
	        XMLSignature signature = new XMLSignature(sigElement, "");

	        dbf.setAttribute("http://xml.org/sax/features/namespaces",Boolean.TRUE);
	        
	        // References to ids outside the document body are dereferenced through this resolver
	        // during the check.
	        signature.addResourceResolver(resourceResolverSpi);
	
	        if (cert == null) {
	            return false;            
	        } else {
	            return signature.checkSignatureValue(cert);
	        }
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		} catch (TransformerException e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		} catch (XMLSecurityException e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		}
	}
	

	/**
	 * Reads KeyInfoType, so that setting must be present; a missing value makes Integer.valueOf
	 * throw NumberFormatException. Example: 0x110 adds cert[0] and then cert[1] through cert[n-1];
	 * 0x100 alone adds only cert[1] onward, leaving out cert[0]. cert needs at least one entry
	 * whenever the CERT or PUBLICKEY bit is set.
	 */
	private void setKeyInfo(XMLSignature sig, X509Certificate[] cert) throws XMLSecurityException{
		int keyInfoType = Integer.valueOf(getSigningProperties(SETTING_KEY_KEYINFOTYPE));
		
		if ((keyInfoType & SETTING_VALUES_KEYTYPE_CERT) == SETTING_VALUES_KEYTYPE_CERT) {
				sig.addKeyInfo(cert[0]);
		} 
		if ((keyInfoType & SETTING_VALUES_KEYTYPE_CERTCHAIN) == SETTING_VALUES_KEYTYPE_CERTCHAIN) {
			for (int i = 1; i < cert.length; i++) {
				sig.addKeyInfo(cert[i]);
			}
		}
		if ((keyInfoType & SETTING_VALUES_KEYTYPE_PUBLICKEY) == SETTING_VALUES_KEYTYPE_PUBLICKEY) {
			sig.addKeyInfo(cert[0].getPublicKey());
		}
	}
	
	/**
	 * Picks DSA-SHA1 for DSA keys and RSA-SHA1 for RSA keys; other key types reuse whatever
	 * SignatureMethod was set earlier. Builds the Signature in the SOAP 1.1 Header with the same
	 * references as generateReference, signs, records the references and returns the whole
	 * canonical document with comments.
	 */
	public OutputStream sign(Document doc, PrivateKey privateKey,X509Certificate[] cert, ResourceResolverSpi resourceResolverSpi, SignatureReferenceProvider signatureReferenceProvider) throws EBMS3BuildException, ParserConfigurationException, XMLSecurityException, SAXException, IOException {
		if (privateKey instanceof DSAPrivateKey){
			setSigningProperties(SETTING_KEY_SIGNATUREMETHOD, XMLSignature.ALGO_ID_SIGNATURE_DSA);
		} else if (privateKey instanceof RSAPrivateKey) {
			setSigningProperties(SETTING_KEY_SIGNATUREMETHOD, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		} 
		
		XMLSignature sig = new XMLSignature(doc, "", getSigningProperties(SETTING_KEY_SIGNATUREMETHOD));
		Element root = getAppendedElement(doc);
		root.appendChild(sig.getElement());
		sig.addDocument("", getTransforms4SoapEnv(doc), "http://www.w3.org/2000/09/xmldsig#sha1");
		
		sig.addResourceResolver(resourceResolverSpi);
		if (signatureReferenceProvider.getReferenceId() != null && signatureReferenceProvider.getReferenceId().length > 0) {
			for (int i = 0; i < signatureReferenceProvider.getReferenceId().length; i++) {
				sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
			}
		}

		// KeyInfo must be added before sign so it is part of the signed Signature element.
		setKeyInfo(sig,cert);
		// A fresh list keeps references from an earlier sign on this instance from accumulating.
		this.references = new ArrayList<ReferenceType>();
		// Computes every digest and the SignatureValue, so every reference must already be added.
		sig.sign(privateKey);
		
		SignedInfo signedInfo = sig.getSignedInfo();
        for (int i = 0; i < signedInfo.getLength(); i++) {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	signedInfo.item(i).getElement();
            XMLUtils.outputDOMc14nWithComments(signedInfo.item(i).getElement(),baos);
            String referencesAsString = baos.toString();
    		// Round-trips each Reference through bytes in the default charset; results that are
    		// not ReferenceType are skipped here, while generateReferenceTypeWithouSign throws for
    		// them.
    		ByteArrayInputStream source = new ByteArrayInputStream(referencesAsString.getBytes());
    		try {
    			Object o = EBMS3MessagesUtil.jaxbUnMarshal(source);
    			if(o instanceof JAXBElement<?>){
    				o = ((JAXBElement<?>) o).getValue();
    			}
    			ReferenceType referenceType = null;
    			if(o instanceof ReferenceType){
    				referenceType = (ReferenceType)o;
    			}
    			if(referenceType != null){
        			getReferences().add(referenceType);
    			}
    		} catch (JAXBException e) {
    			throw new EBMS3BuildException("error happened when gettging the references",e);
    		}
        }
       
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Serializes the full document, now including the Signature element, which the caller
        // receives as the returned stream.
        XMLUtils.outputDOMc14nWithComments(doc, baos);
        
		return baos;
	}
	
	/**
	 * Parses the stream and delegates to sign(Document, ...). The stream must support reset, and
	 * in.available() is taken as its size: above EBMS3Util.fileSizeThresHold the Axiom DOOM
	 * builder parses it, otherwise Axis XMLUtils.newDocument does. All failures become
	 * EBMS3SignatureException.
	 */
	public OutputStream sign(InputStream in, PrivateKey privateKey,X509Certificate[] cert, ResourceResolverSpi resourceResolverSpi, SignatureReferenceProvider signatureReferenceProvider) throws EBMS3SignatureException {
		m_Mode = SIGN_MODE;

		Document doc = null; 
		try {
			int size = in.available();
			in.reset();
			if(size > EBMS3Util.fileSizeThresHold){
				DocumentBuilderFactory dbf = new org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver(new org.apache.axis2.util.DefaultEntityResolver());
				db.setErrorHandler(new org.apache.axis2.util.XMLUtils.ParserErrorHandler());
				doc = db.parse(in);
			} else {
				doc = org.apache.axis.utils.XMLUtils.newDocument(in);
			}
			OutputStream os = sign(doc, privateKey, cert, resourceResolverSpi, signatureReferenceProvider);
			doc = null;
			return os;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);
		} catch (EBMS3BuildException e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);
		} catch (XMLSecurityException e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);
		}
	}

	public X509Certificate getSignCert() {
		return null;
	}
	
	/**
	 * Returns the first Header in the SOAP 1.1 envelope namespace, or null when there is none, for
	 * example in a SOAP 1.2 envelope.
	 */
	private Element getAppendedElement(Document document) {
		NodeList nl = document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/","Header");
		Element root = (Element) nl.item(0);
		
        return root;
	}

	/**
	 * Returns the live list, so changes by the caller affect this instance.
	 */
	public List<ReferenceType> getReferences() {
		return references;
	}

	public void setReferences(List<ReferenceType> references) {
			this.references = references;
	}
	
	@SuppressWarnings("unused")
	private boolean isSignatureMethodSupported(String signatureMethod) {
		return (signatureMethod.equalsIgnoreCase(XMLSignature.ALGO_ID_SIGNATURE_DSA) ||
				signatureMethod.equalsIgnoreCase(XMLSignature.ALGO_ID_SIGNATURE_RSA));
	}
	
	/**
	 * Returns 0 after sign(InputStream, ...) and 1 after verify; sign(Document, ...) leaves it
	 * unchanged, and it is 0 before any call.
	 */
	public int getMode() {
		return m_Mode;
	}

	
	/**
	 * Serializes only the document element through an identity transform with default output
	 * properties and decodes the bytes with the platform default charset.
	 */
	public static String PrettyDocumentToString(Document doc)
            throws TransformerException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ElementToStream(doc.getDocumentElement(), baos);
		return new String(baos.toByteArray());
	}
	
	/**
	 * Creates a new TransformerFactory and Transformer on every call.
	 */
	public static void ElementToStream(Element element, OutputStream out)
            throws TransformerException {
        DOMSource source = new DOMSource(element);
		StreamResult result = new StreamResult(out);
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer = transFactory.newTransformer();
		transformer.transform(source, result);
	}
	
	/**
	 * Signs with WSS4J instead of Santuario directly: each listed header element, the SOAP Body
	 * content and, unless excluded, every message attachment. sigAlgo must be non-null; only
	 * RSA-SHA256 or DSA-SHA256 (case-insensitive) set an explicit algorithm and SHA-256 digest,
	 * and any other value keeps the WSSecSignature defaults. Any failure becomes
	 * EBMS3SignatureException.
	 */
	@SuppressWarnings("unchecked")
	public OutputStream signwss(InputStream in, Identity signWithIdentity,
			Vector<WSSHeaderElement> elemsToBeSigned, String sigAlgo, boolean isAttachmentsSigExcluded,
			EBMS3Message msg)
			throws EBMS3SignatureException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Document doc = null;
		try {

			// WSS4J and its providers must be initialised before WSSecSignature is used.
			WSSConfig.init();
			WSSecSignature sign = new WSSecSignature();
			// Key material comes from the given identity through this Crypto rather than from the
			// alias set below.
			Crypto crypto = TibCryptoFactory.getInstanceForSignature(signWithIdentity, null);
			String alias = "";
			String password = "";
			sign.setUserInfo(alias, password);
			if(sigAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256") ||
					sigAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#dsa-sha256")) {
				sign.setSignatureAlgorithm(sigAlgo);
				sign.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
			}
			in.available();
			in.reset();
			doc = org.apache.axis.utils.XMLUtils.newDocument(in);

			// The SOAP version is detected from the envelope namespace so the Body part below
			// matches SOAP 1.1 or 1.2.
			SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(doc
					.getDocumentElement());

			Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

			for (Iterator itr = elemsToBeSigned.iterator(); itr.hasNext();) {
				WSSHeaderElement elem = (WSSHeaderElement) itr.next();
				WSEncryptionPart encP_header = new WSEncryptionPart(elem
						.getEName(), elem.getENameSpace(), elem.getEncModifier());
				parts.add(encP_header);
			}

			// Create WSEncryptionPart to sign the body.
			WSEncryptionPart encP_Body = new WSEncryptionPart(
					soapConstants.getBodyQName().getLocalPart(),
					soapConstants.getEnvelopeURI(), "Content");

			parts.add(encP_Body);
			
			// getAttachements must return a non-null ArrayList for this cast and the isEmpty check
			// to succeed.
			ArrayList<BCAttachmentData> atts = (ArrayList<BCAttachmentData>) msg.getAttachements();
			if(!isAttachmentsSigExcluded && !(atts.isEmpty())) {
				// Add Attachments
				WSEncryptionPart encP_Attachments = new WSEncryptionPart(
						"cid:Attachments", "Content");
				parts.add(encP_Attachments);
				List<Attachment> signAtts = new ArrayList<Attachment>();
				Attachment attachment = null;
				for (BCAttachmentData att : atts) {
					attachment = new Attachment();
					String attachmentId =  att.contentID();
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Disposition", "attachment; filename=\"" +
							att.contentName() + "\"");
					// The Content-ID header is built as "<attachment=" + id + ">", while setId
					// below uses the bare id.
					headers.put("Content-ID", "<attachment="+attachmentId+">");
					headers.put("Content-Type", att.contentType());
					attachment.setMimeType(att.contentType());
					attachment.addHeaders(headers);
					attachment.setId(attachmentId);
					// File-backed and in-memory attachments alike are read fully into memory
					// before signing.
					if(att.isFileReference()) {
						File f = att.fileReference();
						if(att.contentType().toLowerCase().startsWith("application")) {
							attachment.setSourceStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(f)));
						} else {
							attachment.setSourceStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(f)));
						}
					} else {
						attachment.setSourceStream(new ByteArrayInputStream(att.content()));
					}
					signAtts.add(attachment);
				}
				AttachmentCallbackHandler attachmentCallbackHandler = new AttachmentCallbackHandler(signAtts);
				sign.setAttachmentCallbackHandler(attachmentCallbackHandler);
			}

			sign.setParts(parts);

			WSSecHeader secHeader = new WSSecHeader();
			// The wsse:Security header must exist in the document before build inserts the
			// signature into it.
			secHeader.insertSecurityHeader(doc);

			// Perform the signature on the XML message
			sign.build(doc, crypto, secHeader);
			// Returns the signed document canonicalized with comments.
			XMLUtils.outputDOMc14nWithComments(doc, baos);
			doc = null;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EBMS3SignatureException(ex);
		}
		return baos;

	}

}
