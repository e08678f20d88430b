/*
 * Encrypts a stream of octets into an XML Encryption EncryptedData document. A fresh 3DES or AES
 * key encrypts the data, and the partner certificate's RSA public key wraps that key with RSA
 * v1.5. The wrapped key, named by the certificate subject DN, is placed in the EncryptedData's
 * KeyInfo. encryptOctetsData sets the Type, builds the document, key, wrapped key and cipher
 * through readyToEncrypt, sets the MimeType, and encrypts and tidies namespaces in doFinal. It
 * then serializes the result. mContext and mCipher are shared by these steps, which must run in
 * that order.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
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

public class EBMS3XmlEncrypter {

	public static final String CONTENT = "encrypt-content";

	public static final String CONTENT_TYPE = "encrypt-content-type";

	static {
		Init.init();
	}

	private Document mContext; // Encrypted Document

	private PublicKey mKeyEncryptionKey; // KEK(Key-Encryption-Key), extract

											// from Partner's certificate

	private SecretKey mSymmetricKey; // Symmetric key

	private EncryptedKey mWrappedKey; // The encrypted symmetric key

	private XMLCipher mCipher; // XML Cipher

	private EncryptedData mEncryptedData; // Encrypted octect

	private EncryptedData mSetKeyEncryptedData; // Symmetric key

	private String mEncryptType; // Target encrypt object's attribute -- Type

	private String mKeyName;

	/**
	 * Arrays contribute only their first element. Any other type, including null, raises
	 * EBMS3RuntimeException, and an empty array fails with ArrayIndexOutOfBoundsException.
	 */
	public EBMS3XmlEncrypter(Object certObj) throws AXSecurityException {

		Cert partnerCertificate;

		if (certObj instanceof X509Certificate) {
			partnerCertificate = CertFactory
					.createCert((X509Certificate) certObj);
		} else if (certObj instanceof X509Certificate[]) {
			partnerCertificate = CertFactory
					.createCert(((X509Certificate[]) certObj)[0]);
		} else if (certObj instanceof Cert) {
			partnerCertificate = (Cert) certObj;
		} else if (certObj instanceof Cert[]) {
			partnerCertificate = ((Cert[]) certObj)[0];
		} else {
			throw new EBMS3RuntimeException("Cert error!");
		}

		mKeyEncryptionKey = partnerCertificate.getCertificate().getPublicKey();

		// The subject DN text, for example CN=Partner,O=Example, becomes the KeyName that
		// identifies the wrapped key to the receiver.
		mKeyName = partnerCertificate.getCertificate().getSubjectDN()
				.getName();

	}

	/**
	 * create a new DOC
	 * 
	 * @throws ParserConfigurationException
	 */
	public void generateDocument() throws ParserConfigurationException {
		// DOM document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true); // never forget this!
		DocumentBuilder builder = factory.newDocumentBuilder();
		mContext = builder.newDocument();
	}

	/**
	 * Create the symmetric Data Encryption Key
	 */
	private void generateDataEncryptionKey(String jceAlgorithmName)
			throws NoSuchAlgorithmException {
		// Generate the symmetric data key
		KeyGenerator keyGenerator = KeyGenerator
				.getInstance(getJceAlgorithmName(jceAlgorithmName));
		// The size comes from getKeySize: 168 bits for DES3, and 128, 192 or 256 bits for the AES
		// names.
		keyGenerator.init(getKeySize(jceAlgorithmName));
		mSymmetricKey = keyGenerator.generateKey();

	}

	/**
	 * create xmlcipher instance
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

	private XMLCipher getCipherInstance(String transformation, Key key,
			String algorithm, String provider, int mode)
			throws XMLEncryptionException {
		XMLCipher cipher = null;
		if (provider != null && algorithm != null) {
			cipher = XMLCipher.getProviderInstance(transformation, provider);
		} else {
			if (provider != null)
				cipher = XMLCipher.getProviderInstance(transformation, provider);
			else
				cipher = XMLCipher.getInstance(transformation);
		}

		cipher.init(mode, key);
		return cipher;
	}

	private void encrytKey() throws XMLEncryptionException {
		// Wrap the symmetric key with the partner's RSA public key (rsa-1_5)
		XMLCipher keyCipher = getCipherInstance(
				XMLCipher.RSA_v1dot5, mKeyEncryptionKey, "SunJCE",
				XMLCipher.WRAP_MODE);
		// The EncryptedKey is built in mContext, so generateDocument and generateDataEncryptionKey
		// must already have run.
		mWrappedKey = keyCipher.encryptKey(mContext, mSymmetricKey);
		// Add the the KeyName for the encrypted key element.
		KeyInfo keyInfo = new KeyInfo(mContext);
		keyInfo.addKeyName(mKeyName);
		mWrappedKey.setKeyInfo(keyInfo);
	}

	/**
	 * Creates the data cipher for the chosen algorithm and puts the wrapped key into the
	 * EncryptedData's KeyInfo, where the receiver unwraps it with its private key. encrytKey must
	 * run first because mWrappedKey is read here.
	 */
	private void setKeyInfo(String algID) throws XMLEncryptionException {
		// Create a new EncyrptedData Object
		if ("DES3".equals(algID)) {// DESede/CBC/PKCS5Padding
			mCipher = getCipherInstance(getAlgorithmURI(algID), mSymmetricKey,
					"DESede/CBC/PKCS5Padding", "SunJCE", XMLCipher.ENCRYPT_MODE);
		} else {
			mCipher = getCipherInstance(getAlgorithmURI(algID), mSymmetricKey,
					"SunJCE", XMLCipher.ENCRYPT_MODE);
		}

		mSetKeyEncryptedData = mCipher.getEncryptedData();
		KeyInfo keyInfo = new KeyInfo(mContext);
		keyInfo.add(mWrappedKey);
		// Finally, bind KeyInfo object to EncryptedData object
		mSetKeyEncryptedData.setKeyInfo(keyInfo);
	}

	/**
	 * Encrypting the Document
	 * 
	 * @param is the data to encrypt
	 * @throws XMLEncryptionException
	 */
	public void doFinal(InputStream is) throws XMLEncryptionException {
		// Encrypt the input stream into an EncryptedData structure

		try {
			// mEncryptType becomes the Type attribute, so setEncryptType has to run before this
			// call.
			mEncryptedData = mCipher.encryptData(mContext, mEncryptType, is);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new XMLEncryptionException("EncryptData Error", ex);
		}
		// Append the marshalled EncryptedData element to the document

		mContext.appendChild(mCipher.martial(mEncryptedData));

		// format runs after the append because it walks the document element that now holds the
		// marshalled EncryptedData.
		format();
	}

	public Document getEncytpedData() {
		return mContext;
	}

	/**
	 * Encrypts octet data
	 * 
	 * */
	public HashMap<String, Object> encryptOctetsData(InputStream is,
			String jceAlgorithmName, String contentType, String mimeType)
			throws NoSuchAlgorithmException, XMLEncryptionException,
			ParserConfigurationException, TransformerException {

		HashMap<String, Object> encMap = new HashMap<String, Object>();

		// The type is set before encryption, readyToEncrypt creates the mCipher that setMimeType
		// uses, and doFinal needs both. The returned CONTENT_TYPE is the caller's mimeType
		// unchanged, while the MimeType attribute comes from contentType.
		setEncryptType(contentType);
		readyToEncrypt(AlgorithmWrapper(jceAlgorithmName));
		setMimeType(contentType);
		doFinal(is);

		encMap.put(CONTENT_TYPE, mimeType);
		// CONTENT is an InputStream over the indented serialized document.
		encMap.put(CONTENT, output());

		return encMap;
	}

	public void readyToEncrypt(String alg_key)
			throws ParserConfigurationException, NoSuchAlgorithmException,
			XMLEncryptionException {

		// Each call replaces the document, data key, wrapped key and cipher, so every encryption
		// gets a new symmetric key.
		generateDocument();
		generateDataEncryptionKey(alg_key);
		encrytKey();
		setKeyInfo(alg_key);

	}

	private InputStream output() throws TransformerException {
		DOMSource source = new DOMSource(getEncytpedData());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(baos);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		return new java.io.ByteArrayInputStream(
				((java.io.ByteArrayOutputStream) result.getOutputStream())
						.toByteArray());
	}

	/**
	 * Removes xmlns:xenc declarations from descendants of the document element and xmlns:ds
	 * declarations from descendants of the first ds:KeyInfo. Declarations on those two elements
	 * themselves stay.
	 */
	private void format() {

		Element root = mContext.getDocumentElement();

		// The lookup is by qualified name, so it depends on the ds prefix.
		Element keyInfo = (Element) (root
				.getElementsByTagName("ds:KeyInfo").item(0));
		if (root.hasChildNodes()) {
			removeAttribute(root, "xenc", "http://www.w3.org/2001/04/xmlenc#");
		}

		if (keyInfo.hasChildNodes()) {
			removeAttribute(keyInfo, "ds", "http://www.w3.org/2000/09/xmldsig#");
		}

	}

	/**
	 * Walks all descendant elements depth first and removes the prefix declaration only where it
	 * is bound to the given namespace URI.
	 */
	private void removeAttribute(Element root, String nsSuffix,
			String nameSpace) {
		String attrQname = "xmlns:" + nsSuffix;
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child instanceof Element) {
				Element elmt = (Element) child;
				if (elmt.hasAttribute(attrQname)) {
					if (nameSpace.equals(elmt.getAttribute(attrQname))) {
						elmt.removeAttribute(attrQname);
					}
				}
				if (elmt.hasChildNodes()) {
					removeAttribute(elmt, nsSuffix, nameSpace);
				}
			}
		}
	}

	/**
	 * Strips double quotes, and with hasParams also cuts at the first semicolon. For
	 * application/xml; charset="utf-8" that gives application/xml, or application/xml;
	 * charset=utf-8 when hasParams is false.
	 */
	private String StringWrapper(String ctype, boolean hasParams) {
		if (StringUtils.contains(ctype, "\"")) {
			ctype = StringUtils.replace(ctype, "\"", "");
		}
		if (hasParams) {
			ctype = StringUtils.substringBefore(ctype, ";");
		}
		return ctype;
	}

	private void setEncryptType(String encryptType) {

		// A base type ending in xml, such as text/xml or application/soap+xml, gets the Element
		// type URI. Anything else gets the media-types URI followed by the full unquoted type, for
		// example application/pdf.
		if (StringUtils.defaultString(StringWrapper(encryptType, true)).trim().toLowerCase().endsWith("xml")) {
			mEncryptType = "http://www.w3.org/2001/04/xmlenc#Element";
		} else {
			mEncryptType = "http://www.isi.edu/in-notes/iana/assignments/media-types/"
					+ StringWrapper(encryptType, false);
		}

	}

	private void setMimeType(String mimeType) {
		mCipher.getEncryptedData().setMimeType(StringWrapper(mimeType, true));
	}

	private int getKeySize(String jceAlg) {
		int keysize = 0;
		if (jceAlg.equalsIgnoreCase("DES3")) {
			keysize = 168;
		} else if (jceAlg.equalsIgnoreCase("AES-128")) {
			keysize = 128;
		} else if (jceAlg.equalsIgnoreCase("AES-192")) {
			keysize = 192;
		} else if (jceAlg.equalsIgnoreCase("AES-256")) {
			keysize = 256;
		}
		return keysize;
	}

	/**
	 * Names other than the four supported ones fall back to DES3, so AES-512 gives DES3.
	 */
	private String AlgorithmWrapper(String alg) {
		if (alg.equalsIgnoreCase("DES3") || alg.equalsIgnoreCase("AES-128")
				|| alg.equalsIgnoreCase("AES-192")
				|| alg.equalsIgnoreCase("AES-256")) {
			return alg;
		} else {
			return "DES3";
		}
	}

	private String getJceAlgorithmName(String alg) {
		String AlgName = null;
		if (StringUtils.contains(alg, "AES")) {
			AlgName = "AES";
		} else {
			AlgName = "TripleDes";
		}

		return AlgName;
	}

	/**
	 * Any name other than the three AES ones maps to the Triple DES URI.
	 */
	private String getAlgorithmURI(String alg) {
		String URI = null;
		if (alg.equalsIgnoreCase("AES-128")) {
			URI = XMLCipher.AES_128;
		} else if (alg.equalsIgnoreCase("AES-192")) {
			URI = XMLCipher.AES_192;
		} else if (alg.equalsIgnoreCase("AES-256")) {
			URI = XMLCipher.AES_256;
		} else {
			URI = XMLCipher.TRIPLEDES;
		}

		return URI;
	}
}
