package com.tibco.ax.ebxml.security;

import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EBXMLXmlEncrypter { 
	
	public static final String CONTENT = "encrypt-content";
	public static final String CONTENT_TYPE = "encrypt-content-type";
	
	
	/**
	 * initialize
	 */
	static
	{
        Init.init();            
	}
    private Document mContext;
	private PublicKey mKeyEncryptionKey;
    private SecretKey mSymmetricKey;
    private EncryptedKey mWrappedKey;
    private XMLCipher mCipher;
    private EncryptedData mEncryptedData;
    private EncryptedData mSetKeyEncryptedData;
    private String mEncryptType;
    private String mKeyName;
    
    
	/**
	 * Create encrypter based on Cert/ Cert Array/ Certificate/ Certificate Array
	 * @param certObj
	 * @throws AXSecurityException
	 */
	
	public EBXMLXmlEncrypter(Object certObj)  throws AXSecurityException{
		Cert cert;
		if (certObj instanceof java.security.cert.X509Certificate) {
			cert=com.tibco.security.CertFactory
					.createCert((java.security.cert.X509Certificate) certObj);
		} else if (certObj instanceof java.security.cert.X509Certificate[]) {
			cert=com.tibco.security.CertFactory
					.createCert(((java.security.cert.X509Certificate[]) certObj)[0]);
		} else if (certObj instanceof com.tibco.security.Cert) {
			cert=(Cert) certObj;
		} else if (certObj instanceof com.tibco.security.Cert[]) {
			cert=((com.tibco.security.Cert[]) certObj)[0];
		}else {
			throw new EBXMLRuntimeException("Cert error!");
		}
		
		mKeyEncryptionKey=cert.getCertificate().getPublicKey();
		mKeyName = cert.getCertificate().getSubjectDN().getName();
	}
	
    
	   /**
     * Generate the document that will hold the encrypted data
     *
     * @throws ParserConfigurationException
     */
    public void generateDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);

        DocumentBuilder builder = factory.newDocumentBuilder();

        mContext = builder.newDocument();
    }
    
    
    /**
     * Generate key base on encryption algorithm
     *
     * @param jceAlgorithmName such as DES3 or AES-128
     *
     * @throws NoSuchAlgorithmException
     */
    private void generateDataEncryptionKey(String jceAlgorithmName)
        throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(getJceAlgorithmName(jceAlgorithmName));
		keyGenerator.init(getKeySize(jceAlgorithmName));
        mSymmetricKey = keyGenerator.generateKey();
    }
    
    
    
    /**
     * Get XMLCipher instance for encryption
     *
     * @param alg algorithm URI
     * @param key cipher key
     * @param provider JCE provider, may be null
     * @param mode cipher mode
     *
     * @return the initialised cipher
     *
     * @throws XMLEncryptionException
     */
    private XMLCipher getCipherInstance(String alg, Key key, String provider,
        int mode) throws XMLEncryptionException {
        XMLCipher cipher = null;

        if (provider != null) {
            cipher = XMLCipher.getProviderInstance(alg, provider);
        } else {
            cipher = XMLCipher.getInstance(alg);
        }

        cipher.init(mode, key);

        return cipher;
    }


    /**
     * Get xmlcipher instance via transformation, used method
     * XMLCipher.getProviderInstance(String, String, String) when an
     * algorithm is given
     *
     * @param transformation algorithm URI
     * @param key cipher key
     * @param algorithm JCE algorithm, may be null
     * @param provider JCE provider, may be null
     * @param mode cipher mode
     *
     * @return the initialised cipher
     *
     * @throws XMLEncryptionException
     */
    private XMLCipher getCipherInstance(String transformation, Key key,
        String algorithm, String provider, int mode)
        throws XMLEncryptionException {
        XMLCipher cipher = null;

        if ((provider != null) && (algorithm != null)) {
            cipher = XMLCipher.getProviderInstance(transformation, provider,
                    null);
        } else if (provider != null) {
            cipher = XMLCipher.getProviderInstance(transformation, provider);
        } else {
            cipher = XMLCipher.getInstance(transformation);
        }

        cipher.init(mode, key);

        return cipher;
    }

    /**
     * Encrypt the key
     *
     * @throws XMLEncryptionException
     */
    private void encrytKey() throws XMLEncryptionException {
        XMLCipher keyCipher = getCipherInstance(XMLCipher.RSA_v1dot5,
                mKeyEncryptionKey, "SunJCE", XMLCipher.WRAP_MODE);

        mWrappedKey = keyCipher.encryptKey(mContext, mSymmetricKey);

        KeyInfo keyInfo = new KeyInfo(mContext);

        keyInfo.addKeyName(mKeyName);
        mWrappedKey.setKeyInfo(keyInfo);
    }

    /**
     * Set keyinfo for encrypted data
     *
     * @param algID such as DES3 or AES-128
     *
     * @throws XMLEncryptionException
     */
    private void setKeyInfo(String algID) throws XMLEncryptionException {
    	if ("DES3".equals(algID))
			mCipher = getCipherInstance(getAlgorithmURI(algID), mSymmetricKey,"DESede/CBC/PKCS5Padding",
	                "SunJCE", XMLCipher.ENCRYPT_MODE);
		else
			mCipher = getCipherInstance(getAlgorithmURI(algID), mSymmetricKey, "SunJCE", XMLCipher.ENCRYPT_MODE);
        mSetKeyEncryptedData = mCipher.getEncryptedData();

        KeyInfo keyInfo = new KeyInfo(mContext);

        keyInfo.add(mWrappedKey);
        mSetKeyEncryptedData.setKeyInfo(keyInfo);
    }
    
    
    /** 
     *  Encrypt data
     * @param is
     * @throws XMLEncryptionException
     */
    public void doFinal(InputStream is) throws XMLEncryptionException {
		try {
				mEncryptedData= mCipher.encryptData(mContext, mEncryptType,is );
				
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new XMLEncryptionException("EncryptData Error", ex);

		}
		mContext.appendChild(mCipher.martial(mEncryptedData));
		format();
	}

    
    /**
     * Return encryted xml document
     * @return
     */
    public Document getEncytpedData() {
		return mContext;
	}

    
	   /**
     * Entry of this tool to do encryption related business
     *
     * @param is the data to encrypt
     * @param jceAlgorithmName such as DES3 or AES-128
     * @param encType content type of the data
     * @param contentType value stored under CONTENT_TYPE
     *
     * @return map with the encrypted document under CONTENT
     *
     * @throws NoSuchAlgorithmException
     * @throws XMLEncryptionException
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public HashMap<String, Object> encryptOctetsData(InputStream is, String jceAlgorithmName, String encType, String contentType)
        throws  NoSuchAlgorithmException,
            XMLEncryptionException, ParserConfigurationException, TransformerException {

    	HashMap<String, Object> encMap = new HashMap<String, Object>(); 
    	setEncryptType(encType);
    	readyToEncrypt(AlgorithmWrapper(jceAlgorithmName));
    	setMimeType(encType);
        doFinal(is);
        encMap.put(CONTENT_TYPE,contentType);
        encMap.put(CONTENT,output());
        return encMap;

    }





    /**
     * Create the document, the data key and the wrapped key, and prepare the cipher
     *
     * @param algKey such as DES3 or AES-128
     *
     * @throws ParserConfigurationException
     * @throws NoSuchAlgorithmException
     * @throws XMLEncryptionException
     */
    public void readyToEncrypt(String algKey)
        throws ParserConfigurationException,
            NoSuchAlgorithmException, XMLEncryptionException {

        generateDocument();

        generateDataEncryptionKey(algKey); 


        encrytKey();

        setKeyInfo(algKey);
    }
    
    /**                                                                                                       
     * Output the encrypted document as an InputStream
     *
     * @throws TransformerException
     */
    private InputStream output()
        throws TransformerException {
        
        DOMSource source = new DOMSource(getEncytpedData());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamResult  result = new StreamResult(baos);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
        return new ByteArrayInputStream(((ByteArrayOutputStream) result.getOutputStream()).toByteArray());

    }
    
    /**
     * Removes repeated namespace declarations from the child elements
     */
    private void format(){
        Element root=mContext.getDocumentElement();
        Element keyInfo=(Element)root.getElementsByTagName("ds:KeyInfo").item(0);
        if(root.hasChildNodes()){
        	removeAttribute(root, "xenc", "http://www.w3.org/2001/04/xmlenc#");
        }
        if(keyInfo.hasChildNodes()){
        	removeAttribute(keyInfo, "ds", "http://www.w3.org/2000/09/xmldsig#");
        }
    }
    /**
     * remove namespace based on element
     * @param root, namepace element
     * @param nsSuffix, such as "ds"
     * @param nameSpace , such as "http://www.w3.org/2000/09/xmldsig#"
     */

    private void removeAttribute(Element root, String nsSuffix, String nameSpace){
        String attrQname ="xmlns:"+nsSuffix;
        NodeList list=root.getChildNodes();
        for(int i=0;i<list.getLength();i++){
            Node child=list.item(i);
            if(child instanceof Element){
                Element elmt = (Element)child;
                if(elmt.hasAttribute(attrQname) && nameSpace.equals(elmt.getAttribute(attrQname)))
                    elmt.removeAttribute(attrQname);
                if(elmt.hasChildNodes())
                    removeAttribute(elmt, nsSuffix, nameSpace);
            }
        }
    }
    /**
     * Interceptor to escaped some double quote with plain string, such as 
     * "MimeType=\"text/xml\"\; charset=\"UTF-8\"" to get text/xml format
     * @param ctype
     * @param hasParams, if true, we just return text type such as text/xml
     * 					  if false, we will return the whole string such as text/xml; charset=UTF-8
     */

    private String StringWrapper(String ctype, boolean hasParams){
        if (StringUtils.contains(ctype, "\""))
            ctype = StringUtils.replace(ctype, "\"", "");
        if(hasParams)
            ctype = StringUtils.substringBefore(ctype, ";");
        return ctype;
    }


    /**
     * Encryted type can be two type base on document, for Element type, it is "http://www.w3.org/2001/04/xmlenc#Element" 
     * for Byte[] type, it is "http://www.isi.edu/in-notes/iana/assignments/media-types/" + MimeType
     * @param encryptType， such as text/xml; charset=UTF-8
     */
    private void setEncryptType(String encryptType){
    	/**
    	 * set for xml data encryption type
    	 */
    	if (StringUtils.defaultString(StringWrapper(encryptType, true)).trim().toLowerCase().endsWith("xml"))
            mEncryptType = "http://www.w3.org/2001/04/xmlenc#Element";
        else
            mEncryptType = "http://www.isi.edu/in-notes/iana/assignments/media-types/" + StringWrapper(encryptType, false);
    }


    /**
     * Set MimeType for tibEncData "MimeType" attribute
     * @param mimeType, such as text/xml; charset=UTF-8
     */
    private void setMimeType(String mimeType){
        mCipher.getEncryptedData().setMimeType(StringWrapper(mimeType, true));
    }


    private int getKeySize(String jceAlg) {
        int keysize=0;

        if (jceAlg.equalsIgnoreCase("DES3")) {
            keysize = (3 * 8 * 7);
        } else if (jceAlg.equalsIgnoreCase("AES-128")) {
            keysize = (16 * 8);
        } else if (jceAlg.equalsIgnoreCase("AES-192")) {
            keysize = (24 * 8);
        } else if (jceAlg.equalsIgnoreCase("AES-256")) {
            keysize = (32 * 8);
        }

        return keysize;
    }
   

    /**
     * check alg name in case of unsupport alg
     * @param alg
     * @return
     */
    private String AlgorithmWrapper(String alg) {
		if (alg.equalsIgnoreCase("DES3") || alg.equalsIgnoreCase("AES-128")
				|| alg.equalsIgnoreCase("AES-192")
				|| alg.equalsIgnoreCase("AES-256"))
			return alg;
		else
			return "DES3";

	}
    /**
     * Convert alg to jce alg name
     * @param alg
     * @return
     */
    
    private String getJceAlgorithmName(String alg) {
        String AlgName = null;
        if(StringUtils.contains(alg, "AES"))
        	AlgName = "AES";
        else
        	AlgName = "TripleDes";
        return AlgName;
    }
    
    
    private String getAlgorithmURI(String alg) {
        String URI = null;
        if(alg.equalsIgnoreCase("AES-128"))
        	URI = XMLCipher.AES_128;
        else if(alg.equalsIgnoreCase("AES-192"))
        	URI = XMLCipher.AES_192;
        else if(alg.equalsIgnoreCase("AES-256"))
        	URI = XMLCipher.AES_256;
        else
        	URI = XMLCipher.TRIPLEDES;
        return URI;
    }
    
}
