package com.tibco.ax.fw.impl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.junit.Test;

/** J51: the key tool makes a PGP key pair that BouncyCastle reads back and unlocks. */
public class OmPgpKeyCreatorTest {

	@Test
	public void createdRsaKeyPairReadsBackAndUnlocksWithItsPassword() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		Calendar expiry = new GregorianCalendar();
		expiry.add(Calendar.YEAR, 1);
		OmPgpKeyCreator creator = new OmPgpKeyCreator("alias", OmPgpKeyCreator.RSA_RSA, "Test User", "test@example.com", expiry, "secret", 1024);
		creator.createKey();

		PGPPublicKeyRing pub = new PGPPublicKeyRing(
				PGPUtil.getDecoderStream(new ByteArrayInputStream(creator.getPublicKey())), new JcaKeyFingerprintCalculator());
		PGPPublicKey master = pub.getPublicKey();
		assertTrue(master.isMasterKey());
		String userId = (String) master.getUserIDs().next();
		assertTrue(userId, userId.contains("test@example.com"));
		int keys = 0;
		for (Iterator<?> it = pub.getPublicKeys(); it.hasNext(); it.next())
			keys++;
		assertEquals("master key and encryption subkey", 2, keys);

		PGPSecretKeyRing sec = new PGPSecretKeyRing(
				PGPUtil.getDecoderStream(new ByteArrayInputStream(creator.getSecretKey())), new JcaKeyFingerprintCalculator());
		PGPSecretKey secret = sec.getSecretKey();
		assertEquals(master.getKeyID(), secret.getKeyID());
		assertNotNull(secret.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build("secret".toCharArray())));
	}
}
