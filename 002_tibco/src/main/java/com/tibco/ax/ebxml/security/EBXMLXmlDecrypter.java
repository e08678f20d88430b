package com.tibco.ax.ebxml.security;

import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EBXMLXmlDecrypter { 

	// Static Constants   
	public static final String CONTENT = "decrypt-content";
	public static final String CONTENT_TYPE = "decrypt-content-type";

	static {
		Init.init();
	}

    private Document mEncryptionDocument = null;
    private Key mEncryptionKey;
    private String mimeType=null;
    private XMLCipher mCipher;

    
    
    public  EBXMLXmlDecrypter(Identity identity) throws AXSecurityException
    {
    	if(identity==null)
    		throw new AXSecurityException(" The Identity is null, please check your security setting");
    	mEncryptionKey = identity.getSigningKey().getPrivateKey();
    }

    
    /**
     * Build a Document from the encrypted XML content for decryption.
     *
     * @param content the encrypted XML bytes
     * @param contentType content type, used to find the character set
     */
    private void loadEncryptionDocument(byte[] content, String contentType) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        dbf.setNamespaceAware(true);
        // reject DOCTYPE declarations to prevent external entity resolution
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource source= new InputSource();
        source.setByteStream(new ByteArrayInputStream(content));
        /**
         * set for character set
         */
        String charset=EBXMLMimeReader.getCharset(contentType);
        if(charset!=null)
        {
            source.setEncoding(Charset.forName(charset).name());
        }

        mEncryptionDocument = db.parse(source);
    }

   
    /**
     * Load the document and initialise the cipher for decryption.
     */
    private void readyToDecrypt(byte[] content, String contentType) throws ParserConfigurationException,
        SAXException, IOException, XMLEncryptionException {
        loadEncryptionDocument(content,contentType);

        mCipher  = XMLCipher.getInstance();
        mCipher.init(XMLCipher.DECRYPT_MODE, null);
        mCipher.setKEK(mEncryptionKey);
    }



    /**
     * Decrypt EncryptedData elements to OCTETS and return as a byte array
     */
    private byte[] decryptOctetsDataToBytes(Element element)
        throws XMLEncryptionException {
        byte[] decrypted = mCipher.decryptToByteArray(element);
        return decrypted;
    }


    /**
     * Get content-type; if the Type attribute is not present
     * return null directly
     */
    private String getMimeType(Element element) {
        mimeType = null;
        if (element.hasAttribute("Type")) {
            if (element.hasAttribute("MimeType")) {
                mimeType = element.getAttribute("MimeType");
            } else {
            	// if the mimetype is null, just put the substring of type attribute which start with "http://www.isi.edu/in-notes/iana/assignments/media-types/"
            	// and ignore something else
                String type = element.getAttribute("Type");
                if(type.startsWith("http://www.isi.edu/in-notes/iana/assignments/media-types/"))
                	mimeType =  StringUtils.substringAfter(type,"http://www.isi.edu/in-notes/iana/assignments/media-types/");
               
            }
        } else {
            mimeType = null;
        }

        return mimeType;
    }

    /**
     * Decrypt the first EncryptedData element; the returned HashMap holds the
     * decrypted byte[] under CONTENT and, if known, the mimetype string
     * under CONTENT_TYPE
     */
    public HashMap<String, Object> decryptArbitraryData(byte[] content, String contentType)
        throws XMLEncryptionException, ParserConfigurationException, SAXException, IOException, TransformerException {
    	HashMap<String, Object> decMap = new HashMap<String, Object>();
    	readyToDecrypt(content, contentType);
    	Element element=(Element)mEncryptionDocument.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
    	decMap.put(CONTENT, decryptOctetsDataToBytes(element));
    	if(getMimeType(element)!=null){
    		decMap.put(CONTENT_TYPE,mimeType);
    	}
        return decMap;
    }
   

	

}
