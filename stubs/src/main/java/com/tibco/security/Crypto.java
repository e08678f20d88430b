// Stand-in for the maker's security library secret encoder (com.tibco.security.Crypto): a reversible AES encoding of stored secrets under a caller's key (this stand-in's own format).
package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/** Encodes the characters under key; the result is "{v}" + Base64(IV + AES-CBC ciphertext). */
	public static String rename(char[] clear, int version, byte[] key) throws AXSecurityException {
		try {
			ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(clear));
			byte[] data = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key(version, key), new IvParameterSpec(iv));
			byte[] ct = c.doFinal(data);
			Arrays.fill(data, (byte) 0);
			byte[] all = new byte[iv.length + ct.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(ct, 0, all, iv.length, ct.length);
			return "{" + version + "}" + java.util.Base64.getEncoder().encodeToString(all);
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot encode the secret: " + e.getMessage(), e);
		}
	}

	public static char[] undo(String text, int version, byte[] key) throws AXSecurityException {
		String prefix = "{" + version + "}";
		if (text == null || !text.startsWith(prefix))
			throw new AXSecurityException("Not an encoded secret of version " + version);
		try {
			byte[] all = java.util.Base64.getDecoder().decode(text.substring(prefix.length()));
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key(version, key), new IvParameterSpec(all, 0, 16));
			byte[] data = c.doFinal(all, 16, all.length - 16);
			CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data));
			Arrays.fill(data, (byte) 0);
			return Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot decode the secret: " + e.getMessage(), e);
		}
	}

	private static SecretKeySpec key(int version, byte[] key) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update((byte) version);
		md.update(key == null ? new byte[0] : key);
		return new SecretKeySpec(md.digest(), 0, 16, "AES");
	}
}
