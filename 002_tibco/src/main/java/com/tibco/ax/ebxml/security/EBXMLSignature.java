/*
 * Builds and checks XML signatures over SOAP envelopes that carry ebXML headers, using the Apache
 * XML Security library. Signing adds a Signature element to the SOAP Header. It signs the whole
 * envelope through a fixed chain of transforms, plus one reference for each id given by a
 * SignatureReferenceProvider, and reads those ids through the supplied resolver. Key-info and
 * algorithm settings live in the preSettings properties, which must hold KeyInfoType before sign
 * is called. Each sign call replaces the references list with the unmarshalled Reference elements.
 * generateReference and generateReferenceTypeWithouSign compute digests without signing. verify
 * parses an incoming stream and checks its first Signature against a certificate.
 */
package com.tibco.ax.ebxml.security;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessagesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ReferenceNotInitializedException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *<p>
 *
 * This class could be used to generate signature in<br>
 * SignedInfo <SignedEntity>
 *					<References>
 *						...
 *					</References>
 *				</SignedEntity>
 *</p> 
 */

public class EBXMLSignature  {
    
	static {
		// The library must be initialised once, before any XMLSignature or Transforms object is
		// built, so this runs when the class loads.
		Init.init();
	}
    
	/**
	 * Instance constants recorded in m_Mode by the sign(InputStream) and verify entry points and
	 * read back through getMode.
	 */
	public final int SIGN_MODE     = 0;
	public final int VERIFY_MODE   = 1;
	
	public static final String SETTING_KEY_SIGNATUREMETHOD = "SignatureMethod";
	
	/**
	 * Property key selecting which key info is added to the generated signature
	 */
	public static final String SETTING_KEY_KEYINFOTYPE = "KeyInfoType";
	
	/**
	 * Bit flags that combine in KeyInfoType; NONE (0x1) matches none of the checks in setKeyInfo,
	 * so it adds no key info.
	 */
	public static final int SETTING_VALUES_KEYTYPE_NONE 	= 0x1;
	public static final int SETTING_VALUES_KEYTYPE_CERT 	= 0x10;
	public static final int SETTING_VALUES_KEYTYPE_CERTCHAIN = 0x100;
	public static final int SETTING_VALUES_KEYTYPE_PUBLICKEY = 0x1000;
	
	/**
	 * 0x10 | 0x100 | 0x1000 = 0x1110 (4368), which selects the certificate, the rest of the chain
	 * and the public key.
	 */
	public static final int SETTING_VALUES_KEYTYPE_ALL = SETTING_VALUES_KEYTYPE_CERT | SETTING_VALUES_KEYTYPE_CERTCHAIN | SETTING_VALUES_KEYTYPE_PUBLICKEY;
	
	/**
	 * Replaced with a fresh list at each sign(Document, ...) call, so it holds only the references
	 * from the latest signing.
	 */
	private List<ReferenceType> references = new ArrayList<ReferenceType>();
	
	private int m_Mode;
	
	/**
	 * Every setting is kept as a string, so int values are stored in decimal and parsed back where
	 * they are used.
	 */
	private Properties preSettings = new Properties();

	
    public void setSigningProperties(String key,String value)
    {
    	preSettings.setProperty(key, value);
    }
    
    /**
     * For example, passing SETTING_VALUES_KEYTYPE_ALL stores "4368", which setKeyInfo later parses
     * back to the same bit mask.
     */
    public void setSigningProperties(String key,int value)
    {
    	preSettings.setProperty(key, String.valueOf(value));
    }
    
    public String getSigningProperties(String key)
    {
    	return preSettings.getProperty(key);
    }
	
	/*
     * Return the Transforms that are needed to sign SOAP with attachments.
     */
    private static Transforms getTransforms4SoapEnv(Document document)
        throws TransformationException
    {
        // The transforms run in the order added: enveloped-signature removal, then the XPath
        // filter, then canonicalisation.
        Transforms transforms = new Transforms(document);

        // The enveloped-signature transform
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);

        // The XPath transform omits every node whose "actor" is either
        // the ebXML nextMSH actor or "http://schemas.xmlsoap.org/soap/actor/next"
        String xpathString = "not(ancestor-or-self::node()[@" 
        						+ document.getDocumentElement().getPrefix() +":actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"]"
        						+ " | ancestor-or-self::node()[@" 
        						+ document.getDocumentElement().getPrefix() +":actor=\"http://schemas.xmlsoap.org/soap/actor/next\"]"
        						+ ")";

        // The XPath expression is wrapped in an element owned by the same document, which the
        // XPath transform takes as its parameter.
        XPathContainer xpathC = new XPathContainer(document);

        xpathC.setXPath(xpathString);
        transforms.addTransform(Transforms.TRANSFORM_XPATH, xpathC.getElementPlusReturns());

        // Canonicalize the result of the XPath transform as SOAP does
        transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);

        return transforms;
    }
    
    
	/**
	 * Works like generateReference but gives each digested Reference as a JAXB ReferenceType, with
	 * no signature value computed. Any library or JAXB failure is printed and rethrown as
	 * EBXMLBuildException.
	 */
	public static List<ReferenceType> generateReferenceTypeWithouSign(Document doc,ResourceResolverSpi resourceResolverSpi,SignatureReferenceProvider signatureReferenceProvider) throws EBXMLBuildException
    {
    	ArrayList<ReferenceType> ret = new ArrayList<ReferenceType>();
    	try{
		  XMLSignature sig = new XMLSignature(doc, "",XMLSignature.ALGO_ID_SIGNATURE_RSA);          
		  // Finds the Header by the qualified name built from the envelope root's prefix, not by
		  // namespace, so the Header must use the same prefix as the root element. The Signature
		  // element is appended to the caller's document.
		  NodeList nl = doc.getElementsByTagName(doc.getDocumentElement().getPrefix()+":"+ "Header");
		  Element root = (Element) nl.item(0);
		  root.appendChild(sig.getElement());		 
		  sig.addDocument("", getTransforms4SoapEnv(doc), Constants.ALGO_ID_DIGEST_SHA1);
		  sig.addResourceResolver(resourceResolverSpi);		 
		  // Provider ids are used only when the array is non-null and non-empty; each one becomes
		  // a separate reference resolved through resourceResolverSpi.
		  if(!(signatureReferenceProvider.getReferenceId()==null||signatureReferenceProvider.getReferenceId().length==0)){
			 for (int i=0;i<signatureReferenceProvider.getReferenceId().length;i++){
				  sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
			  }			 
		  }	
		  // The first reference is always the whole envelope, so with two provider ids the
		  // SignedInfo holds three references.
		  SignedInfo signedInfo=sig.getSignedInfo();		  
		  signedInfo.generateDigestValues();	
		  // Each Reference element must unmarshal to a JAXBElement wrapping a ReferenceType,
		  // otherwise the whole call fails with EBXMLBuildException.
		  for(int i=0;i<signedInfo.getLength();i++){
			 Object o = EBXMLMessagesUtil.jaxbUnMarshal(signedInfo.item(i).getElement());
			 if(!(o instanceof JAXBElement))
				 throw new EBXMLBuildException("Invalidate data ,want ReferenceType but found "+o.getClass());			 
			 o= ((JAXBElement)o).getValue();
			 if(!(o instanceof ReferenceType))
				 throw new EBXMLBuildException("Invalidate data ,want ReferenceType but found "+o.getClass());			 
			 ret.add((ReferenceType)o);
		  }
		  return ret;
    	}catch(ReferenceNotInitializedException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);	
		  }catch(DOMException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);	
		  }catch(XMLSignatureException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);	
		  }catch(TransformationException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);	
		  }catch(XMLSecurityException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);	
		  }catch(JAXBException e){
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		  }		  
    }
	
	/**
	 * Returns the canonical form, comments kept, of each digested Reference element, joined in
	 * order into one string. No signature value is computed, and library errors reach the caller
	 * unwrapped.
	 */
	public String generateReference(Document doc,ResourceResolverSpi resourceResolverSpi,SignatureReferenceProvider signatureReferenceProvider) throws XMLSecurityException
	{
		
			  XMLSignature sig = new XMLSignature(doc, "",XMLSignature.ALGO_ID_SIGNATURE_RSA);  
			  
			  // Finds the Header by SOAP envelope namespace; a document without a Header makes
			  // appendChild fail.
			  Element root = getAppendedElement(doc);
			  
			  root.appendChild(sig.getElement());
			  sig.addDocument("", getTransforms4SoapEnv(doc), Constants.ALGO_ID_DIGEST_SHA1);
			  sig.addResourceResolver(resourceResolverSpi);
			 
			  if(!(signatureReferenceProvider.getReferenceId()==null||signatureReferenceProvider.getReferenceId().length==0)){
				  for(int i=0;i<signatureReferenceProvider.getReferenceId().length;i++){
					  sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
				  }
				 
			  }			  
			  SignedInfo signedInfo=sig.getSignedInfo();
			  
			  signedInfo.generateDigestValues();
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  for(int i=0;i<signedInfo.getLength();i++){
				  XMLUtils.outputDOMc14nWithComments(signedInfo.item(i).getElement(), baos);
			  }
			  
			  // The bytes are decoded with the platform default charset.
			  return new String(baos.toByteArray());
			  
	}
	
	
	/**
	 * Returns false when cert is null, but only after the stream has been parsed and the signature
	 * located, so malformed input still throws EBXMLParseException.
	 */
	public boolean verify(InputStream in,X509Certificate cert,ResourceResolverSpi resourceResolverSpi) throws EBXMLParseException
	{
		m_Mode = VERIFY_MODE;
		// Namespace awareness is needed so the dsig-prefixed XPath below can match the Signature
		// element by namespace.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
		
		dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
		
		try
		{
			// Do not resolve external entities of the incoming message
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();
		
			Document doc = db.parse(in);
			// Binds the dsig prefix to the XML Signature namespace for the XPath lookup.
			Element nscontext = XMLUtils.createDSctx(doc, "dsig", Constants.SignatureSpecNS);
			        

	        // Takes the first Signature element in document order; any later signatures are
	        // ignored.
	        Element sigElement = (Element) XPathAPI.selectSingleNode(doc,"//dsig:Signature[1]", nscontext);
	        
	        XMLSignature signature = new XMLSignature(sigElement, "");
	        
	        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
	        
	        signature.addResourceResolver(resourceResolverSpi);
	        		
			if(cert==null)
				return false;
			
			// Checks the signature value against the certificate's public key; the added resolver
			// supplies any referenced attachments.
			return signature.checkSignatureValue(cert);
			
		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
			throw new EBXMLParseException(e);
			
		} catch (SAXException e) {
			
			e.printStackTrace();
			throw new EBXMLParseException(e);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			throw new EBXMLParseException(e);
			
		} catch (TransformerException e) {
			
			e.printStackTrace();
			throw new EBXMLParseException(e);
			
		} 
		
		catch (XMLSecurityException e) {
			
			e.printStackTrace();
			throw new EBXMLParseException(e);
			
		}
		
		
	}
	
	/**
	 * Reads the KeyInfoType bit mask and adds key info for each bit that is set. For example,
	 * 0x110 adds cert[0] and then cert[1..n-1].
	 */
	private void setKeyInfo(XMLSignature sig,X509Certificate[] cert) throws XMLSecurityException
	{
		// KeyInfoType must hold a decimal integer before signing.
		int keyInfoType = Integer.valueOf(getSigningProperties(SETTING_KEY_KEYINFOTYPE));
		
		if((keyInfoType&SETTING_VALUES_KEYTYPE_CERT) == SETTING_VALUES_KEYTYPE_CERT)
		{
			sig.addKeyInfo(cert[0]);
		}
		
		if((keyInfoType&SETTING_VALUES_KEYTYPE_CERTCHAIN) == SETTING_VALUES_KEYTYPE_CERTCHAIN)
		{
			// Starts at index 1 because cert[0] belongs to the CERT bit, so CERTCHAIN alone leaves
			// out the leaf certificate.
			for(int i=1;i<cert.length;i++)
				sig.addKeyInfo(cert[i]);
		}
	
		if((keyInfoType&SETTING_VALUES_KEYTYPE_PUBLICKEY) == SETTING_VALUES_KEYTYPE_PUBLICKEY)
		{
			sig.addKeyInfo(cert[0].getPublicKey());
		}
	}
    /**
     * Adds and computes a signature inside the document's SOAP Header, fills the references list,
     * and returns a ByteArrayOutputStream holding the canonicalised signed document.
     */
    public OutputStream sign(Document doc,PrivateKey privateKey,X509Certificate[] cert,ResourceResolverSpi resourceResolverSpi,SignatureReferenceProvider signatureReferenceProvider) throws EBXMLBuildException, ParserConfigurationException, XMLSecurityException, SAXException, IOException 
    {
	  
	  // The algorithm follows the key type; for any other key type the SignatureMethod property
	  // keeps whatever value was set earlier through setSigningProperties.
	  if(privateKey instanceof DSAPrivateKey)
		  setSigningProperties(SETTING_KEY_SIGNATUREMETHOD,XMLSignature.ALGO_ID_SIGNATURE_DSA);
	  else if(privateKey instanceof RSAPrivateKey)
		  setSigningProperties(SETTING_KEY_SIGNATUREMETHOD,XMLSignature.ALGO_ID_SIGNATURE_RSA);
	  XMLSignature sig = new XMLSignature(doc, "",getSigningProperties(SETTING_KEY_SIGNATUREMETHOD));  
		  
	  Element root = getAppendedElement(doc);
	  /*
	   * append the signature to SOAP:Header
	   */
	  root.appendChild(sig.getElement());
	  /*
	   * add the transforms to the elements, so that all digested data
	   * is canonicalized the same way.
	   */
	  sig.addDocument("", getTransforms4SoapEnv(doc), Constants.ALGO_ID_DIGEST_SHA1);
	  sig.addResourceResolver(resourceResolverSpi);
	 
	  if(!(signatureReferenceProvider.getReferenceId()==null||signatureReferenceProvider.getReferenceId().length==0)){
		  for(int i=0;i<signatureReferenceProvider.getReferenceId().length;i++){
			  sig.addDocument(signatureReferenceProvider.getReferenceId()[i]);
		  }
		 
	  }
	  
	  // Key info has to be added before sign so that it is part of the generated signature.
	  setKeyInfo(sig,cert);
	  // Reset before collecting this call's references, so a list set through setReferences is
	  // discarded.
	  this.references = new ArrayList<ReferenceType>();

	  sig.sign(privateKey);		    
	  
	  SignedInfo signedInfo=sig.getSignedInfo();
	  
	  // Each Reference is canonicalised to bytes and unmarshalled through JAXB. Results that are
	  // not a ReferenceType are skipped silently, while a JAXB failure aborts the call.
	  for(int i=0;i<signedInfo.getLength();i++){
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 signedInfo.item(i).getElement();
			 XMLUtils.outputDOMc14nWithComments(signedInfo.item(i).getElement(), baos);
			 String refereneceAsString =baos.toString();
			 // The bytes come from the string form using the platform default charset in both
			 // directions.
			 ByteArrayInputStream source = new ByteArrayInputStream(refereneceAsString.getBytes());
			 Object o = null;
			 try
			 {
				 o = EBXMLMessagesUtil.jaxbUnMarshal(source);
				 
				 if(o instanceof JAXBElement)
					o = ((JAXBElement)o).getValue();
				 
				 ReferenceType referenceType = null;
				 
				 if(o instanceof ReferenceType)
					 referenceType = (ReferenceType)o;
				 
				 if(referenceType!=null)
					 getReferences().add(referenceType);
				 
			 }catch (JAXBException e)
			 {
				 throw new EBXMLBuildException("error happened when gettging the references",e);
			 }
	  }
	  
	  // The whole document is serialised after signing, in canonical form with comments, so the
	  // returned bytes match what was digested.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  XMLUtils.outputDOMc14nWithComments(doc, baos);
      return baos;
    }
    
    
    /**
     * Parses the stream with the Axis XMLUtils helper and signs it. All parse, build and security
     * failures are printed and rethrown wrapped in EBXMLSignatureException.
     */
    public OutputStream sign(InputStream in,PrivateKey privateKey,X509Certificate[] cert,ResourceResolverSpi resourceResolverSpi,SignatureReferenceProvider signatureReferenceProvider) throws EBXMLSignatureException
	{
    	m_Mode = SIGN_MODE;
		
		try {
			Document doc = org.apache.axis.utils.XMLUtils.newDocument(in);			
			return sign(doc,privateKey,cert,resourceResolverSpi,signatureReferenceProvider) ;
					
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		} catch (EBXMLBuildException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		} 
		catch (XMLSecurityException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		}
		
	}
    
    public X509Certificate getSignCert()
	{
		return null;
	}
    
    /**
     * Returns the first SOAP 1.1 Header element, or null when the document has none.
     */
    private Element getAppendedElement(Document document) {
    	
    	NodeList nl = document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
	    Element root = (Element) nl.item(0);
    	return root;
	}
    
    /**
     * Returns the live list, not a copy, so caller changes show up here until the next sign call.
     */
    public List<ReferenceType> getReferences()
	{
		return this.references;
	}

	
	public void setReferences(List<ReferenceType> references) {
		
		this.references = references;
	}
	
	private boolean isSignatureMethodSupported(String signatureMethod)
	{
		return (signatureMethod.equalsIgnoreCase(XMLSignature.ALGO_ID_SIGNATURE_DSA) || 
                signatureMethod.equalsIgnoreCase(XMLSignature.ALGO_ID_SIGNATURE_RSA));
	}
	
	/**
	 * 0 after sign(InputStream, ...), 1 after verify; a new instance holds 0.
	 */
	public int getMode()
	{
		return m_Mode;
	}

}
