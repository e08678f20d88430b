package com.tibco.ax.ebxml.security;

import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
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

public class EBXMLXmlEncryption
{
	private EBXMLXmlEncryption()
	{
	}
	/**
	 * Encrypt api base on cert which can be X509Certificate, X509Certificate[],
	 * com.tibco.security.Cert, com.tibco.security. Cert[]
	 * 
	 * @param content File, String, byte[] or InputStream
	 * @param cert
	 * @param ctype
	 * @param encryptionAlgorithm
	 * @param csid
	 * @return
	 * @throws AXSecurityException 
	 * @throws ParserConfigurationException 
	 * @throws NoSuchAlgorithmException 
	 * @throws XMLEncryptionException 
	 * @throws TransformerException 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public static HashMap<String, Object> encrypt(Object content, Object cert, String ctype, String encryptionAlgorithm, String csid) throws AXSecurityException, ParserConfigurationException, NoSuchAlgorithmException, XMLEncryptionException, TransformerException, SAXException, IOException
	{
		EBXMLXmlEncrypter enc = new EBXMLXmlEncrypter(cert);
       
		InputStream is = null;
		if (content instanceof File) {
			FileInputStream fis = new FileInputStream((File) content);
			try {
				return enc.encryptOctetsData(fis, encryptionAlgorithm, ctype, csid);
			} finally {
				fis.close();
			}
		} else if (content instanceof String) {
			is = new ByteArrayInputStream(content.toString().getBytes());
		} else if (content instanceof byte[]) {
			is = new ByteArrayInputStream((byte[]) content);
		} else if (content instanceof InputStream) {
			is = (InputStream) content;
		}

		if (is != null) {
			return enc.encryptOctetsData(is, encryptionAlgorithm, ctype, csid);
		}

		throw new EBXMLRuntimeException("xml enc error octect is null");
	}
	/**
	 * decrypt api
	 * @param content
	 * @param identity
	 * @param ctype
	 * @return
	 * @throws AXSecurityException 
	 * @throws XMLEncryptionException 
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws TransformerException 
	 */
	public static HashMap<String, Object> decrypt(byte[] content, Identity identity, String ctype) throws AXSecurityException, XMLEncryptionException, ParserConfigurationException, SAXException, IOException, TransformerException
	{
		EBXMLXmlDecrypter dec=new EBXMLXmlDecrypter(identity);
		return dec.decryptArbitraryData(content, ctype);
	}

}
