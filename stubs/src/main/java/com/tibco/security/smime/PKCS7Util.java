// Stand-in for the maker's S/MIME library PKCS#7 helper (com.tibco.security.smime.PKCS7Util): detached signatures and enveloped data made with BouncyCastle CMS.
package com.tibco.security.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.util.SecFileUtil;

public class PKCS7Util {

	/** Content cipher codes of encryptToStream: 1 triple DES, 2 AES-256, every other code AES-128. */
	private static final int CIPHER_3DES = 1;
	private static final int CIPHER_AES256 = 2;

	PKCS7Util() {
	}

	/** Writes a detached PKCS#7 SignedData over the data: signer chain[0] with key, digest e.g. "SHA1", keyAlg "RSA" or "DSA". */
	public void signDataToStream(InputStream data, Cert[] chain, PK key, String keyAlg, String digest, OutputStream out)
			throws AXSecurityException {
		try {
			String prov = SecFileUtil.getJCEProviderName();
			String sigAlg = digest.replace("-", "").toUpperCase() + "with" + keyAlg;
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(prov).build())
					.build(new JcaContentSignerBuilder(sigAlg).setProvider(prov).build(key.getPrivateKey()), chain[0].getCertificate()));
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			for (Cert c : chain)
				certs.add(c.getCertificate());
			gen.addCertificates(new JcaCertStore(certs));
			CMSSignedData sd = gen.generate(new CMSProcessableByteArray(readAll(data)), false);
			out.write(sd.getEncoded());
			out.flush();
		}
		catch (Exception e) {
			throw new AXSecurityException("PKCS#7 signing failed: " + e.getMessage(), e);
		}
	}

	/** Checks a detached PKCS#7 signature over the data against the signer certificate; throws when it does not hold. */
	public void verify(InputStream signature, InputStream data, Cert signer) throws AXSecurityException {
		boolean ok = false;
		try {
			CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(readAll(data)), readAll(signature));
			X509Certificate x = signer.getCertificate();
			Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
			for (SignerInformation si : signers) {
				if (si.getSID().match(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(x))
						&& si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SecFileUtil.getJCEProviderName()).build(x)))
					ok = true;
			}
		}
		catch (Exception e) {
			throw new AXSecurityException("PKCS#7 signature verification failed: " + e.getMessage(), e);
		}
		if (!ok)
			throw new AXSecurityException("PKCS#7 signature verification failed: no valid signature by " + signer.getSubjectDN());
	}

	/** Writes a PKCS#7 EnvelopedData of the data for the recipients; cipherOid, when given, names the content cipher, else the code does. */
	public void encryptToStream(InputStream data, Cert[] recipients, String cipherOid, int cipher, OutputStream out)
			throws AXSecurityException {
		try {
			String prov = SecFileUtil.getJCEProviderName();
			ASN1ObjectIdentifier alg = cipherOid != null ? new ASN1ObjectIdentifier(cipherOid)
					: cipher == CIPHER_3DES ? CMSAlgorithm.DES_EDE3_CBC : cipher == CIPHER_AES256 ? CMSAlgorithm.AES256_CBC : CMSAlgorithm.AES128_CBC;
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			for (Cert c : recipients)
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c.getCertificate()).setProvider(prov));
			CMSEnvelopedData ed = gen.generate(new CMSProcessableByteArray(readAll(data)),
					new JceCMSContentEncryptorBuilder(alg).setProvider(prov).build());
			out.write(ed.getEncoded());
			out.flush();
		}
		catch (Exception e) {
			throw new AXSecurityException("PKCS#7 encryption failed: " + e.getMessage(), e);
		}
	}

	/** Opens a PKCS#7 EnvelopedData addressed to the identity's certificate and writes the content. */
	public void decryptToStream(InputStream enveloped, Identity id, OutputStream out) throws AXSecurityException {
		try {
			CMSEnvelopedData ed = new CMSEnvelopedData(readAll(enveloped));
			RecipientInformation ri = ed.getRecipientInfos().get(new JceKeyTransRecipientId(id.getEncryptionCertificate().getCertificate()));
			if (ri == null)
				throw new AXSecurityException("The data is not encrypted for " + id.getEncryptionCertificate().getSubjectDN());
			out.write(ri.getContent(new JceKeyTransEnvelopedRecipient(id.getEncryptionKey().getPrivateKey())
					.setProvider(SecFileUtil.getJCEProviderName())));
			out.flush();
		}
		catch (AXSecurityException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AXSecurityException("PKCS#7 decryption failed: " + e.getMessage(), e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}
}
