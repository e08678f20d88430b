/*
 * Round-trips a payload through the outbound and inbound PGP message classes using key pairs made
 * by OmPgpKeyCreator. protect signs with one key ring and encrypts to another with armor and
 * compression; unprotect decrypts with the partner's secret key and verifies with a given public
 * key. Three key pairs are made once per class and shared: host signs, partner receives, stranger
 * stands in as a wrong verifier. A signed-only receipt is also verified alone and then refused
 * after one byte of its text is changed.
 */
package com.tibco.ax.fw.pgp.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.impl.om.OmPgpKeyCreator;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.util.INTStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** A payload signed and encrypted to a partner's key (OmPgpKeyCreator key pairs) is decrypted and verified; an unknown signer is refused. */
public class PGPMessageTest {

	/**
	 * The receipt test searches for "payload" in the signed output, so this text must contain that
	 * word.
	 */
	public static final byte[] PAYLOAD = "ISA*00*payload for the partner~".getBytes();
	/**
	 * Each creator holds one generated key pair; its passphrase is the name plus "-pw".
	 */
	public static OmPgpKeyCreator sHost, sPartner, sStranger;

	@BeforeClass
	public static void makeKeys() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// The stream utilities are initialized with the system temp directory before any message
		// is processed.
		INTStreamUtils.initialize(System.getProperty("java.io.tmpdir"), 0, 0); // as the server start does
		sHost = keyPair("host");
		sPartner = keyPair("partner");
		sStranger = keyPair("stranger");
	}

	private static OmPgpKeyCreator keyPair(String name) throws Exception {
		Calendar expiry = new GregorianCalendar();
		expiry.add(Calendar.YEAR, 1);
		// RSA_RSA with 1024-bit keys and a one-year expiry keeps generation fast while giving both
		// a signing and an encryption key.
		OmPgpKeyCreator creator = new OmPgpKeyCreator(name, OmPgpKeyCreator.RSA_RSA, name, name + "@example.com", expiry, name + "-pw", 1024);
		// createKey must run before getSecretKey or getPublicKey is used.
		creator.createKey();
		return creator;
	}

	/**
	 * Wraps raw key-ring bytes for the config; public keys pass a null password since nothing
	 * needs unlocking.
	 */
	private static Key key(byte[] content, String pwd) {
		Key key = new Key();
		key.setKey(content);
		key.setPrivKeyPwd(pwd);
		return key;
	}

	private static byte[] protect() throws Exception {
		return protect(sHost, "host-pw", sPartner);
	}

	/** PAYLOAD signed with the signer's key and encrypted to the key given, as the OB PGP handler packages it */
	public static byte[] protect(OmPgpKeyCreator signer, String signerPwd, OmPgpKeyCreator to) throws Exception {
		// Sign, encrypt, compress and armor are all switched on; sha256 and AES256 choose the
		// digest and cipher, and order.edi is the file name carried inside the message.
		PGPConfigInfo out = new PGPConfigInfo();
		out.signMessage(true);
		out.encryptMessage(true);
		out.compressMessage(true);
		out.ArmorFile(true);
		out.setMessageDigestAlgorithm("sha256");
		out.setEncryptionAlgorithm("AES256");
		out.setInputFileName("order.edi");
		out.setPrivateKey(key(signer.getSecretKey(), signerPwd));
		out.setPublicKey(key(to.getPublicKey(), null));
		OBPGPMessage ob = new OBPGPMessage(out, new ByteArrayInputStream(PAYLOAD));
		// initMessage is called before packageMessage, as the outbound handler does, with FTP as
		// the transport.
		ob.initMessage(null, null, "FTP");
		ob.packageMessage("partner");
		return readAll(ob.getPackagedMessage());
	}

	/**
	 * The partner's secret key always decrypts; verifyKey chooses whose signature is accepted, so
	 * passing another key checks that verification fails.
	 */
	private static IBPGPMessage unprotect(byte[] packaged, byte[] verifyKey) throws Exception {
		PGPConfigInfo in = new PGPConfigInfo();
		in.setVerifyMessage(1);
		in.setDecryptMessage(1);
		in.setPrivateKey(key(sPartner.getSecretKey(), "partner-pw"));
		in.setPublicKey(key(verifyKey, null));
		IBPGPMessage ib = new IBPGPMessage(in, new ByteArrayInputStream(packaged));
		ib.initMessage(null, null, "FTP");
		ib.processMessage("host");
		return ib;
	}

	/**
	 * Reads until read returns 0 or -1, then returns every byte read.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	@Test
	public void signedAndEncryptedPayloadIsDecryptedAndVerifiedByThePartner() throws Exception {
		byte[] packaged = protect();
		// Armoring turns the packaged bytes into ASCII text that starts with the PGP message
		// header.
		assertTrue(new String(packaged).startsWith("-----BEGIN PGP MESSAGE-----"));

		IBPGPMessage ib = unprotect(packaged, sHost.getPublicKey());
		// All three flags confirm the inbound side saw each layer the outbound side applied.
		assertTrue(ib.getSigned() && ib.getEncrypted() && ib.getCompressed());
		assertEquals("order.edi", ib.getInboundFileName());
		assertArrayEquals(PAYLOAD, readAll(ib.getProcessedMessage()));
	}

	@Test
	public void payloadSignedByAnUnknownKeyIsRefused() throws Exception {
		byte[] packaged = protect();
		try {
			unprotect(packaged, sStranger.getPublicKey());
			fail("verified with a key that did not sign");
		} catch (PGPException e) {
			// The error info marks the failure as security related and records that it happened
			// while unpackaging.
			assertEquals(Boolean.TRUE, e.getErrorInfo().get("PGP-error-security-related"));
			assertEquals("UNPACKAGE_MSG", e.getErrorInfo().get("PGP-error-state"));
		}
	}

	/** NAESB receipts: signed only, verified from the signature part alone with verify level 0; a changed receipt is refused. */
	@Test
	public void signedOnlyReceiptVerifiesAloneAndIsRefusedOnceChanged() throws Exception {
		PGPConfigInfo out = new PGPConfigInfo();
		out.signMessage(true);
		out.setPrivateKey(key(sHost.getSecretKey(), "host-pw"));
		OBPGPMessage ob = new OBPGPMessage(out, new ByteArrayInputStream(PAYLOAD));
		// Only signing is on, so the output is neither encrypted nor compressed and the payload
		// text stays readable in it.
		ob.initMessage(null, null, null);
		ob.packageMessage("partner");
		byte[] signed = readAll(ob.getPackagedMessage());

		PGPConfigInfo in = new PGPConfigInfo();
		// The inbound config sets no verify or decrypt level, only the host's public key, so
		// verification runs at level 0.
		in.setPublicKey(key(sHost.getPublicKey(), null));
		IBPGPMessage ib = new IBPGPMessage(in, new ByteArrayInputStream(signed));
		ib.initMessage(null, null, null);
		ib.processMessage("host");
		assertTrue(ib.getSigned() && !ib.getEncrypted());
		assertArrayEquals(PAYLOAD, readAll(ib.getProcessedMessage()));

		int at = new String(signed, "ISO-8859-1").indexOf("payload");
		// Flips the lowest bit of the first byte of "payload", so 'p' (0x70) becomes 'q' (0x71);
		// the signature no longer matches. If the word were absent, indexOf would return -1 and
		// this line would throw instead.
		signed[at] ^= 1;
		// A new inbound message is needed for the changed bytes; the same config is reused.
		ib = new IBPGPMessage(in, new ByteArrayInputStream(signed));
		ib.initMessage(null, null, null);
		try {
			ib.processMessage("host");
			fail("a changed receipt verified");
		} catch (PGPException e) {
			assertTrue(ib.isVerificationError());
		}
	}
}
