package com.tibco.ax.fw.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * EpfP7Split splits a PKCS#7 holding a signing and an encryption chain into two files, sorted by
 * the key usage of the leaf. Run as its own process since it ends with System.exit.
 */
public class EpfP7SplitTest {

	private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, int usage)
			throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
		if (usage != 0) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	// a PKCS#7 keeps its certificates as a set, in no given order
	private static Set<?> read(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			return new HashSet<Object>(CertificateFactory.getInstance("X.509").generateCertificates(in));
		} finally {
			in.close();
		}
	}

	@Test
	public void splitsSigningAndEncryptionChains() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair root = g.generateKeyPair(), sign = g.generateKeyPair(), enc = g.generateKeyPair();
		X509Certificate rootCert = cert("CN=Root", root.getPublic(), "CN=Root", root.getPrivate(), 0);
		X509Certificate signCert = cert("CN=Signer", sign.getPublic(), "CN=Root", root.getPrivate(), KeyUsage.digitalSignature);
		X509Certificate encCert = cert("CN=Encrypter", enc.getPublic(), "CN=Root", root.getPrivate(), KeyUsage.keyEncipherment);

		File in = File.createTempFile("epf", ".p7"), signOut = File.createTempFile("sign", ".p7"), encOut = File.createTempFile("enc", ".p7");
		Files.write(in.toPath(), CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(encCert, signCert, rootCert)).getEncoded("PKCS7"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"com.tibco.ax.fw.tools.EpfP7Split", in.getPath(), signOut.getPath(), encOut.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		assertEquals(new HashSet<Object>(Arrays.asList(signCert, rootCert)), read(signOut));
		assertEquals(new HashSet<Object>(Arrays.asList(encCert, rootCert)), read(encOut));
		in.delete();
		signOut.delete();
		encOut.delete();
	}

	@Test
	public void splitsChainsWithIntermediatesListedFirstAndALeafWithoutKeyUsage() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair root = g.generateKeyPair(), signCa = g.generateKeyPair(), encCa = g.generateKeyPair();
		KeyPair sign = g.generateKeyPair(), enc = g.generateKeyPair();
		X509Certificate rootCert = cert("CN=Root", root.getPublic(), "CN=Root", root.getPrivate(), 0);
		X509Certificate signCaCert = cert("CN=CA1", signCa.getPublic(), "CN=Root", root.getPrivate(), KeyUsage.keyCertSign);
		X509Certificate encCaCert = cert("CN=CA2", encCa.getPublic(), "CN=Root", root.getPrivate(), KeyUsage.keyCertSign);
		// the PKCS#7 sorts its certificates by encoding, so the shorter CA certificates come before the leaves
		X509Certificate signCert = cert("CN=Signer,O=Example Trading Partner,C=US", sign.getPublic(), "CN=CA1", signCa.getPrivate(), 0);
		X509Certificate encCert = cert("CN=Encrypter,O=Example Trading Partner,C=US", enc.getPublic(), "CN=CA2", encCa.getPrivate(), KeyUsage.keyEncipherment);

		File in = File.createTempFile("epf", ".p7"), signOut = File.createTempFile("sign", ".p7"), encOut = File.createTempFile("enc", ".p7");
		Files.write(in.toPath(), CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(signCaCert, signCert, encCaCert, encCert, rootCert)).getEncoded("PKCS7"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"com.tibco.ax.fw.tools.EpfP7Split", in.getPath(), signOut.getPath(), encOut.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		assertEquals(new HashSet<Object>(Arrays.asList(signCert, signCaCert, rootCert)), read(signOut));
		assertEquals(new HashSet<Object>(Arrays.asList(encCert, encCaCert, rootCert)), read(encOut));
		in.delete();
		signOut.delete();
		encOut.delete();
	}
}
