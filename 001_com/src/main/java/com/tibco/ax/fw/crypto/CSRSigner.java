/*
 * Issues one X.509 certificate per instance, either by signing a PEM PKCS#10 request with a CA key
 * loaded from a built-in PKCS#12 bundle or, in self mode, by generating an RSA key pair and
 * self-signing. The constructor parses and verifies the request, then calls releaseLeaf, which
 * picks the keystore by mode, builds the certificate and keeps it in mLeaf. getKeyStore also
 * records each CA certificate it loads, and saveSignedCertificate and createP12 later use those to
 * write DER, PEM or PKCS#7 output or a PKCS#12 store. reset clears this state.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * helper class to sign a PKCS10 CSR with embedded Java keys or a self-generated
 * key and return the signed certificates in the forms required.
 */
public class CSRSigner {

	/**
	 * Output formats for saveSignedCertificate: LEAF variants write only mLeaf, CHAIN variants add
	 * the CA certificates recorded for the current mode.
	 */
	public static final int FORMAT_LEAF_DER = 1;
	public static final int FORMAT_LEAF_PEM = 2;
	public static final int FORMAT_LEAF_P7 = 3;
	public static final int FORMAT_CHAIN_P7 = 4;
	public static final int FORMAT_CHAIN_PEM = 5;
	/**
	 * Signing modes; each selects the bundle releaseLeaf loads and the chain that
	 * saveSignedCertificate and createP12 assemble.
	 */
	public static final int MODE_SIGN_WITH_ROOT_AND_MID_CHAIN = 1;
	public static final int MODE_SIGN_WITH_ROOT_ONLY_CHAIN = 2;
	public static final int MODE_SIGN_WITH_MFT_CHAIN = 3;
	public static final int MODE_SIGN_SELF = 4;

	private PKCS10CertificationRequest mReq;
	private X509Certificate mCAMid;
	private X509Certificate mCARoot;
	private X509Certificate mMft;
	private X509Certificate mLeaf;
	/**
	 * Keystore whose first alias supplies the signing key and issuer certificate; it stays null in
	 * self mode.
	 */
	private KeyStore mSgn;
	private String mName = null;
	private String gatewayFQDN = null;
	/**
	 * Signing key; kept after construction only in self mode, where createP12 falls back to it as
	 * the leaf's own private key.
	 */
	PrivateKey caPrivateKey = null;
	PublicKey requesterPublicKey = null;
	private int mMode = MODE_SIGN_WITH_ROOT_ONLY_CHAIN;

	public CSRSigner(InputStream input) throws Exception {
		this(input, MODE_SIGN_WITH_ROOT_ONLY_CHAIN);
	}

	public CSRSigner(String commonName) throws Exception {
		this(null, MODE_SIGN_SELF, commonName, null);
	}
	
	public CSRSigner(String commonName, String fqdn) throws Exception {
		this(null, MODE_SIGN_SELF, commonName, fqdn);
	}

	public CSRSigner(InputStream input, int mode) throws Exception {
		this(input, mode, null, null);
	}

	/**
	 * In self mode the input stream is never read and mReq stays null, so releaseLeaf must take
	 * the subject from commonName instead.
	 */
	public CSRSigner(InputStream input, int mode, String commonName, String fqdn) throws Exception {
		if (mode != MODE_SIGN_SELF) {
			String pemstring = IOUtils.toString(input);

			// Removing the PEM header and footer leaves only the Base64 body, which is decoded
			// into the DER request.
			pemstring = pemstring.replaceAll("-----BEGIN CERTIFICATE REQUEST-----", "");
			pemstring = pemstring.replaceAll("-----END CERTIFICATE REQUEST-----", "");

			mReq = new PKCS10CertificationRequest(Base64.decode(pemstring.getBytes()));
			// The request is checked against its own embedded public key, so this proves
			// possession of that key, not who sent it.
			ContentVerifierProvider prov = new JcaContentVerifierProviderBuilder().build(mReq.getSubjectPublicKeyInfo());
			if (!mReq.isSignatureValid(prov))
				throw new BCSecurityException("Certificate Signing Request has an invalid signature.");
		}
		
		mMode = mode;
		mName = commonName;
		gatewayFQDN = fqdn;
		releaseLeaf();
	}

	// TODO : Lots of hard-coded values here
	private void releaseLeaf() throws Exception {
		char[] password = { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' };

		switch (mMode) {
		case MODE_SIGN_WITH_ROOT_AND_MID_CHAIN:
			// Root-and-mid mode loads the root bundle only for its side effect of recording
			// mCARoot; signing uses the intermediate keystore.
			getKeyStore(rootBundle, password);
			mSgn = getKeyStore(midBundle, password);
			break;
		case MODE_SIGN_WITH_ROOT_ONLY_CHAIN:
			mSgn = getKeyStore(rootBundle, password);
			break;
		case MODE_SIGN_WITH_MFT_CHAIN:
			password = new char[] { 'M', 'F', 'T', '_', 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' };
			mSgn = getKeyStore(mftBundle, password);
			break;
		}
		
		X509Certificate caCertificate = null;
		X500Principal x500Principal = null;

		if (mMode != MODE_SIGN_SELF) {
			// The first alias of the keystore provides both the key and the issuer certificate, so
			// each bundle is expected to hold one entry.
			caPrivateKey = (PrivateKey) mSgn.getKey(mSgn.aliases().nextElement(), password);
			SubjectPublicKeyInfo pkInfo = mReq.getSubjectPublicKeyInfo();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			requesterPublicKey = converter.getPublicKey(pkInfo);
			caCertificate = (X509Certificate) mSgn.getCertificate(mSgn.aliases().nextElement());
		} else {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);

			KeyPair kp = kpg.generateKeyPair();

			caPrivateKey = kp.getPrivate();
			requesterPublicKey = kp.getPublic();
			
			// A name of one character or less falls back to the bare CN; otherwise it is escaped
			// as an RDN value, so "A,B" becomes A\,B in the O attribute.
			if(mName != null && mName.length() > 1)
				x500Principal = new X500Principal("CN=GatewayServerTrust, O=" + Rdn.escapeValue(mName));
			else
				x500Principal = new X500Principal("CN=GatewayServerTrust");
		}

		GregorianCalendar cal1 = (GregorianCalendar) GregorianCalendar.getInstance();
		cal1.setTime(new Date());

		GregorianCalendar cal2 = (GregorianCalendar) GregorianCalendar.getInstance();
		cal2.setTime(new Date());
		
		// Validity length in years: 1 for CA-signed certificates, 5 for self-signed ones.
		int adjuster = 1;
		if(mMode == MODE_SIGN_SELF) {
			adjuster = 5;
		}
		
		Date now = cal1.getTime();
		
		// start cert an hour before
		cal1.setTimeInMillis(now.getTime() - (60 * 60 * 1000));
		// end cert an hour after
		cal2.setTimeInMillis(now.getTime() + (60 * 60 * 1000));
		// With now at T, notBefore is T minus 3,600,000 ms and notAfter is T plus one hour with
		// its year field moved forward by adjuster, giving roughly one or five years.
		cal2.roll(Calendar.YEAR, adjuster);

		BigInteger serialNumber = new BigInteger(Long.toString(Math.abs(System.nanoTime() * new Random().nextInt())));

		// Only CA modes reach this, since self mode already set the principal; the subject is
		// copied from the request.
		if(x500Principal == null)
			x500Principal = new X500Principal(mReq.getSubject().toString());
		
		X509v3CertificateBuilder v3CertBldr = null;
		// Issuer is the CA certificate's subject when signing with a CA, otherwise the subject
		// itself, which makes the self-signed case issuer equal subject.
		v3CertBldr = new JcaX509v3CertificateBuilder(caCertificate != null ? caCertificate.getSubjectX500Principal()
				: x500Principal, serialNumber, cal1.getTime(), cal2.getTime(), x500Principal, requesterPublicKey);
		// Critical basic constraints with cA false, so the issued certificate cannot sign other
		// certificates.
		v3CertBldr.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		
		if(mMode == MODE_SIGN_SELF && StringUtils.isNotEmpty(gatewayFQDN)) {
			String[] subjAlts = StringUtils.split(gatewayFQDN, ",");
			
			int i = 0;
			ASN1Encodable[] asnArr = new ASN1Encodable[subjAlts.length];
			for (String subjAlt : subjAlts) {
				if(isIP(subjAlt)) {
					asnArr[i++] = new GeneralName(GeneralName.iPAddress, subjAlt);
				} else {
					asnArr[i++] = new GeneralName(GeneralName.dNSName, subjAlt);
				}
			}
			
			DERSequence subjectAlternativeNames = new DERSequence(asnArr);
			
			v3CertBldr.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, true,
							subjectAlternativeNames);
		}
		
		v3CertBldr.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
				| KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

		JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256WithRSA");

		// todo : go to a more complex signing scenario
		// todo : get chain as well
		mLeaf = new JcaX509CertificateConverter().getCertificate(v3CertBldr.build(signerBuilder.build(caPrivateKey)));
		// The CA key is discarded after signing; in self mode it is the leaf's own key and is kept
		// for createP12.
		if(mMode != MODE_SIGN_SELF)
			caPrivateKey = null;
	}
	
	private boolean isIP(String text) {
		for (byte c : text.getBytes()) {
			if (c != '.' && !Character.isDigit(c))
				return false;
		}
		return true;
	}

	/**
	 * The password argument is not used; the load password is chosen by which bundle field is
	 * passed in.
	 */
	private KeyStore getKeyStore(byte[] data, char[] password) throws CertificateException, NoSuchAlgorithmException,
			IOException, KeyStoreException {
		KeyStore sgn = KeyStore.getInstance("PKCS12");

		try (InputStream input = new ByteArrayInputStream(data)) {

			// Arrays.equals is not used here, so these checks compare references and match only
			// when the field itself is passed.
			if (data.equals(rootBundle) || data.equals(midBundle)) {
				sgn.load(input, new char[] { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' });
				if (data.equals(rootBundle))
					mCARoot = (X509Certificate) sgn.getCertificate(sgn.aliases().nextElement());
				if (data.equals(midBundle))
					mCAMid = (X509Certificate) sgn.getCertificate(sgn.aliases().nextElement());
			} else if (data.equals(mftBundle)) {
				sgn.load(input, new char[] { 'M', 'F', 'T', '_', 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' });
				mMft = (X509Certificate) sgn.getCertificate(sgn.aliases().nextElement());
			}

			return sgn;
		}
	}

	/**
	 * Every branch closes os, so the caller's stream cannot be reused after this call.
	 */
	public void saveSignedCertificate(OutputStream os, int format) throws Exception {
		Certificate[] chain = new X509Certificate[] {};

		os.flush();

		switch (format) {
		case FORMAT_LEAF_DER:
			os.write(mLeaf.getEncoded(), 0, mLeaf.getEncoded().length);
			os.close();
			return;
		case FORMAT_LEAF_PEM:
			writePEMCert(mLeaf, os);
			os.close();
			return;
		case FORMAT_LEAF_P7:
			chain = new X509Certificate[] { mLeaf };
			break;
		case FORMAT_CHAIN_P7:
			if (mMode == MODE_SIGN_WITH_ROOT_AND_MID_CHAIN)
				chain = new X509Certificate[] { mLeaf, mCAMid, mCARoot };
			else if(mMode == MODE_SIGN_WITH_ROOT_ONLY_CHAIN)
				chain = new X509Certificate[] { mLeaf, mCARoot };
			else if(mMode == MODE_SIGN_WITH_MFT_CHAIN)
				chain = new X509Certificate[] { mLeaf, mMft };
			break;
		case FORMAT_CHAIN_PEM:
			// Chain PEM writes the leaf, then the intermediate only in root-and-mid mode, then the
			// root.
			writePEMCert(mLeaf, os);
			if (mMode == MODE_SIGN_WITH_ROOT_AND_MID_CHAIN)
				writePEMCert(mCAMid, os);
			writePEMCert(mCARoot, os);
			os.close();
			return;
		default:
		}

		// The PKCS#7 output is a CMS signed-data with empty content and no signers, carrying only
		// the certificates in chain.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		CMSProcessableByteArray msg = new CMSProcessableByteArray("".getBytes());
		JcaCertStore store = new JcaCertStore(Arrays.asList(chain));

		gen.addCertificates(store);

		CMSSignedData signedData = gen.generate(msg);
		os.write(signedData.getEncoded());
		os.close();
	}

	/**
	 * If pk is null the key is caPrivateKey, which is only retained in self mode; pwd both unlocks
	 * pk and protects the resulting store and key entry.
	 */
	public byte[] createP12(ShroudedPK pk, char[] pwd) throws Exception {
		PrivateKey priv = null;
		if (pk != null) {
			PK key = pk.getPrivateKey(pwd);
			priv = key.getPrivateKey();
		} else {
			priv = caPrivateKey;
		}

		// Chain length is 3 for root-and-mid, 1 for self and 2 otherwise; in root-and-mid mode the
		// order is leaf, root, intermediate.
		Certificate[] chain = new Certificate[mMode == MODE_SIGN_WITH_ROOT_AND_MID_CHAIN ? 3
				: mMode == MODE_SIGN_SELF ? 1 : 2];
		chain[0] = mLeaf;
		if (mMode == MODE_SIGN_WITH_MFT_CHAIN) {
			// The empty password is ignored by getKeyStore, which supplies the bundle's own
			// password, and the reload also refreshes the recorded CA certificate.
			KeyStore f = getKeyStore(mftBundle, new char[] {});
			chain[1] = f.getCertificate(f.aliases().nextElement());
		} else if (mMode != MODE_SIGN_SELF) {
			KeyStore r = getKeyStore(rootBundle, new char[] {});
			chain[1] = r.getCertificate(r.aliases().nextElement());
		}
		if (mMode == MODE_SIGN_WITH_ROOT_AND_MID_CHAIN) {
			KeyStore m = getKeyStore(midBundle, new char[] {});
			// todo : handle multiple entries?
			chain[2] = m.getCertificate(m.aliases().nextElement());
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KeyStore out = KeyStore.getInstance("PKCS12");
		out.load(null, null);
		// The entry alias is the common name given at construction, or the leaf's subject DN when
		// none was given.
		out.setKeyEntry(mName != null ? mName : mLeaf.getSubjectX500Principal().getName(), priv, pwd, chain);
		out.store(bos, pwd);

		return bos.toByteArray();
	}

	public void writePEMCert(X509Certificate cert, OutputStream os) throws Exception {

		// CloseShieldOutputStream keeps the caller's stream open when the writers close, so
		// several certificates can be written in sequence to one stream.
		try (OutputStreamWriter osw = new OutputStreamWriter(new CloseShieldOutputStream(os)); PEMWriter writer = new PEMWriter(osw);) {

			writer.writeObject(cert);
			writer.flush();
		}
	}
	
	/**
	 * Drops keys, certificates and the request; mMode and gatewayFQDN are left as they were.
	 */
	public void reset() {
		caPrivateKey = null;
		requesterPublicKey = null;
		mMft = null;
		mCARoot = null;
		mCAMid = null;
		mReq = null;
		mLeaf = null;
		mSgn = null;
		mName = null;
	}

	// PKCS12 bundle holding the root CA key and certificate
	private final byte[] rootBundle = new byte[] {};

	// PKCS12 bundle holding the intermediate CA key and certificate
	private final byte[] midBundle = new byte[] {};

	// PKCS12 bundle holding the MFT CA key and certificate
	private final byte[] mftBundle = new byte[] {};
}
