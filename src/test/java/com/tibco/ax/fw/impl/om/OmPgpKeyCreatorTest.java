/*
 * Runs two end-to-end checks, each in a child JVM that uses this test's class path.
 * OmPgpKeyCreator's main is started with no arguments; its public and secret key ring files are
 * parsed with BouncyCastle, and the secret key is unlocked. The nested Console main adds a
 * participant, a PGP key pair and a self-signed certificate through IParticipants on an installed
 * HSQLDB file store, then prints each credential, which the parent searches for. Before the
 * console starts, the parent shuts the store down so the child can open the file database.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.api.Credential;
import com.tibco.ax.fw.cfg.api.IParticipants;
import com.tibco.ax.fw.cfg.api.RepositoryConnection;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key tool's main makes a PGP key pair that BouncyCastle reads back and unlocks; the admin
 * console adds a PGP key pair and a certificate to a participant through the participants helper.
 */
public class OmPgpKeyCreatorTest {

	/**
	 * A fresh folder per test, used as the tool's working directory and as the store location.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The key tool's main, as the README runs it: its sample key pair, written below the working
	 * directory, reads back and unlocks with its passphrase.
	 */
	@Test
	public void mainWritesAKeyPairThatReadsBackAndUnlocks() throws Exception {
		// Resolved below the temporary root, which is also the child's working directory, so the
		// tool's key files land in a folder the test can read; mkdirs must create it first.
		File dir = new File(tmp.getRoot(), "c:/temp");
		assertTrue(dir.mkdirs());
		// With no arguments, the tool writes its sample key pair; inheritIO sends its output to
		// the test log.
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				OmPgpKeyCreator.class.getName()).directory(tmp.getRoot()).inheritIO().start();
		assertTrue(tool.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, tool.exitValue());

		// Registers the "BC" provider that the decryptor builder below asks for by name.
		Security.addProvider(new BouncyCastleProvider());
		// getDecoderStream accepts armored or binary input, so the check holds for either encoding
		// of the file.
		PGPPublicKeyRing pub = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
				Files.readAllBytes(new File(dir, "pgp_public.dat").toPath()))), new JcaKeyFingerprintCalculator());
		PGPPublicKey master = pub.getPublicKey();
		assertTrue(master.isMasterKey());
		String userId = (String) master.getUserIDs().next();
		assertTrue(userId, userId.contains("sample.user@mail.example"));
		// the key asks its peers for SHA-2 hashes first, not SHA-1 or MD5
		assertEquals(HashAlgorithmTags.SHA512, ((PGPSignature) master.getSignatures().next()).getHashedSubPackets()
				.getPreferredHashAlgorithms()[0]);
		// The iterator is advanced in the update clause, so keys counts every public key in the
		// ring.
		int keys = 0;
		for (Iterator<?> it = pub.getPublicKeys(); it.hasNext(); it.next())
			keys++;
		assertEquals("master key and encryption subkey", 2, keys);

		PGPSecretKeyRing sec = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
				Files.readAllBytes(new File(dir, "pgp_private.dat").toPath()))), new JcaKeyFingerprintCalculator());
		PGPSecretKey secret = sec.getSecretKey();
		// The secret ring's first key must carry the same id as the public master key, showing the
		// two files are one pair.
		assertEquals(master.getKeyID(), secret.getKeyID());
		// A non-null private key shows the passphrase decrypts the stored secret key; a wrong
		// passphrase makes extractPrivateKey throw.
		assertNotNull(secret.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(
				"PASSPHRASE_PLACEHOLDER".toCharArray())));
	}

	/**
	 * The console's part, in a JVM of its own with the flag that reading a certificate needs, on
	 * an installed store: both credentials are the participant's, each of its type.
	 */
	@Test
	public void consoleAddsPgpKeyPairAndCertificateToAParticipant() throws Exception {
		File dir = tmp.getRoot();
		// write_delay=false makes HSQLDB write each commit to its files at once, so the data is on
		// disk when the child JVM opens the same path.
		String url = "jdbc:hsqldb:file:" + new File(dir, "cs") + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";
		Properties p = InteriorServerFixture.install(url, dir);
		// The repository is released and the database shut down with SHUTDOWN, so the file store
		// is closed before the console process opens it.
		ConfigurationRepository.finz();
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			c.createStatement().execute("SHUTDOWN");
		}
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		long now = System.currentTimeMillis();
		File cert = new File(dir, "partner.cer");
		// Builds a self-signed RSA certificate with serial 1 and subject CN=Partner1, valid for
		// 86400000 ms (24 hours) from now, and writes its DER encoding to partner.cer.
		Files.write(cert.toPath(), new JcaX509v3CertificateBuilder(new X500Name("CN=Partner1"), BigInteger.ONE, new Date(now),
				new Date(now + 86400000L), new X500Name("CN=Partner1"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());

		File out = new File(dir, "console.out");
		// The export flag opens sun.security.pkcs to unnamed modules for the child; the console
		// gets the JDBC URL and the certificate path as its two arguments.
		Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
				"java.base/sun.security.pkcs=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				Console.class.getName(), url, cert.getPath()).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(console.waitFor(120, TimeUnit.SECONDS));
		String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The captured output is the assertion message, so a failure shows what the console
		// printed.
		assertEquals(shown, 0, console.exitValue());
		// Each printed line is alias, type and DN separated by spaces; the trailing space in each
		// expected prefix keeps the match anchored to whole fields.
		assertTrue(shown, shown.contains("pgp1 " + BCCredentialType.PGPPRIVATEKEY + " "));
		assertTrue(shown, shown.contains("cert1 " + BCCredentialType.CERTIFICATE + " CN=Partner1 "));
	}

	/** What the admin console does when a user adds a partner's PGP key pair and certificate. */
	public static class Console {
		/**
		 * a[0] is the store's JDBC URL and a[1] is the certificate file path; the participant name
		 * and aliases match what the parent test looks for.
		 */
		public static void main(String[] a) throws Exception {
			RepositoryConnection c = new RepositoryConnection(a[0], "org.hsqldb.jdbc.JDBCDriver", "SA", "");
			IParticipants p = c.getParticipantsHelper();
			p.createParticipant("Partner1", true, false);
			// The key pair expires one day from now and uses 1024-bit RSA for both master key and
			// subkey.
			p.createPgpKeyPair("Partner1", "pgp1", OmPgpKeyCreator.RSA_RSA, "Partner One", "p1@example.com",
					new Date(System.currentTimeMillis() + 86400000L), "secret", 1024);
			// The certificate is passed as its file path and as the Base64 encoding of the file's
			// bytes.
			p.createCertificateCredential("Partner1", "cert1", a[1],
					Base64.getEncoder().encodeToString(Files.readAllBytes(new File(a[1]).toPath())));
			for (Object o : p.retrieveAllCredentials("Partner1")) {
				Credential cred = (Credential) o;
				System.out.println(cred.getAlias() + " " + cred.getType() + " " + cred.getDn());
			}
			// Closing the connection releases the file database before the JVM exits.
			c.close();
		}
	}
}
