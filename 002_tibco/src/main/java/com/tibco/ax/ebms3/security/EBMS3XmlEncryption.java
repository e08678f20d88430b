/*
 * Static entry points for XML encryption of message content. encrypt turns the content into an
 * InputStream and hands it to a new EBMS3XmlEncrypter, and decrypt hands the bytes to a new
 * EBMS3XmlDecrypter.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.encryption.XMLEncryptionException;
import org.xml.sax.SAXException;

public class EBMS3XmlEncryption {

	private EBMS3XmlEncryption() {

	}

	public static HashMap<String, Object> encrypt(Object content, Object cert,
			String ctype, String algID, String mimeType)
			throws AXSecurityException, ParserConfigurationException,
			NoSuchAlgorithmException, XMLEncryptionException,
			TransformerException, SAXException, IOException {

		EBMS3XmlEncrypter enc = new EBMS3XmlEncrypter(cert);

		InputStream is = null;
		// String content is encoded with the platform default charset. Any other type, including
		// null, leaves is null and raises EBMS3RuntimeException.
		if (content instanceof File) {
			is = new FileInputStream(((File) content));
		} else if (content instanceof String) {
			is = new ByteArrayInputStream(content.toString().getBytes());
		} else if (content instanceof byte[]) {
			is = new ByteArrayInputStream(((byte[]) content));
		} else if (content instanceof InputStream) {
			is = (InputStream) content;
		}

		// ctype drives the EncryptedData Type and MimeType, while mimeType is only echoed back
		// under CONTENT_TYPE.
		if (is != null)
			return enc.encryptOctetsData(is, algID, ctype, mimeType);
		else
			throw new EBMS3RuntimeException("xml enc error octect is null");
	}

	public static HashMap<String, Object> decrypt(byte[] content,
			Identity identity, String ctype) throws AXSecurityException,
			XMLEncryptionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		// A new decrypter per call keeps no state between calls.
		EBMS3XmlDecrypter dec = new EBMS3XmlDecrypter(identity);
		return dec.decryptArbitraryData(content, ctype);
	}

}
