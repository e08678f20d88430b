/*
 * Decrypts an XML Encryption document using the private part of the given identity's signing key.
 * decryptArbitraryData parses the bytes and sets up a decrypting cipher with that key as
 * key-encryption key. It then decrypts the first EncryptedData to raw bytes and returns them with
 * any MIME type found. The parsed document, cipher and mimeType live in fields written on every
 * call, so one instance serves one call at a time.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.mime.EBMS3MimeReader;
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

public class EBMS3XmlDecrypter {

	public static final String CONTENT = "decrypt-content";

	public static final String CONTENT_TYPE = "decrypt-content-type";

	static {
		Init.init();
	}

	private Document mEncryptionDocument = null;

	private Key mEncryptionKey;

	private String mimeType = null;

	private XMLCipher mCipher;

	public EBMS3XmlDecrypter(Identity identity) throws AXSecurityException {

		if (identity == null) {
			throw new AXSecurityException(
					" The Identity is null, please check your security setting");
		}

		// This private key is the key-encryption key: it unwraps the EncryptedKey that carries the
		// data key.
		mEncryptionKey = identity.getSigningKey().getPrivateKey();
	}

	/*
	 * Parses the encrypted data into mEncryptionDocument.
	 * 
	 * @param doc : the data need to be decrypted
	 */
	private void loadEncryptionDocument(byte[] doc, String ctype)
			throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Any DOCTYPE makes parsing fail, so no DTD or external entity is read.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		InputSource source = new InputSource();

		source.setByteStream(new ByteArrayInputStream(doc));
		// When the content type has a charset parameter, its canonical name overrides encoding
		// detection; an unknown name makes Charset.forName throw.
		String charset = EBMS3MimeReader.getCharset(ctype);
		if (charset != null) {
			source.setEncoding(Charset.forName(charset).name());
		}
		mEncryptionDocument = db.parse(source);

	}

	private void readyToDecrypt(byte[] doc, String ctype)
			throws ParserConfigurationException, SAXException, IOException,
			XMLEncryptionException {

		loadEncryptionDocument(doc, ctype);

		mCipher = XMLCipher.getInstance();
		// No data key is given here; the cipher takes it from the EncryptedKey in KeyInfo,
		// unwrapped with the KEK set next.
		mCipher.init(XMLCipher.DECRYPT_MODE, null);
		mCipher.setKEK(mEncryptionKey);
	}

	private byte[] decryptOctetsDataToBytes(Element e)
			throws XMLEncryptionException {
		byte[] b = mCipher.decryptToByteArray(e); // octets, return it as bytes
													// directly
		return b;
	}

	/**
	 * MimeType is read only when Type is also present. Otherwise a Type starting with the IANA
	 * media-types prefix loses that prefix, so prefix plus application/pdf gives application/pdf.
	 * The result is also stored in mimeType.
	 */
	private String getMimeType(Element e) {

		mimeType = null;
		if (e.hasAttribute("Type")) {
			if (e.hasAttribute("MimeType")) {
				mimeType = e.getAttribute("MimeType");
			} else {
				String type = e.getAttribute("Type");
				if (type.startsWith("http://www.isi.edu/in-notes/iana/assignments/media-types/")) {
					mimeType =StringUtils.substringAfter(type, "http://www.isi.edu/in-notes/iana/assignments/media-types/");
				}
			}
		} else {
			mimeType = null;
		}
		return mimeType;
	}
	
	public HashMap<String, Object> decryptArbitraryData(byte[] doc, String ctype)
	throws XMLEncryptionException, ParserConfigurationException,
	SAXException, IOException, TransformerException {

	HashMap<String, Object> decMap = new HashMap<String, Object>();

	readyToDecrypt(doc, ctype);
	// Only the first EncryptedData in the document is decrypted.
	Element e = (Element) mEncryptionDocument.getElementsByTagNameNS(
			"http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
	decMap.put(CONTENT, this.decryptOctetsDataToBytes(e));
	if (this.getMimeType(e) != null) {
		decMap.put(CONTENT_TYPE, mimeType);
	}

	return decMap;
}
}
