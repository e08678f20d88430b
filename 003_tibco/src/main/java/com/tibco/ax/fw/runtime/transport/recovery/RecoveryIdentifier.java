package com.tibco.ax.fw.runtime.transport.recovery;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * Identifies a message across transfer attempts, so that a new attempt can resume where an
 * earlier one stopped. The id is a hex digest of what names the message (its file reference or
 * descriptors) or of its bytes, as the policy says.
 */
public class RecoveryIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Bytes of an in-memory message digested under the default policy. */
	private static final int DEFAULT_BLOCK = 65536;

	private String id;
	private Serializable extraInfo;

	public RecoveryIdentifier() {
	}

	/**
	 * @param msgRef The reference (file name) of the message
	 */
	public RecoveryIdentifier(String msgRef) {
		this.id = digest(new byte[][] { bytes(msgRef) });
	}

	/**
	 * @param msg The message bytes
	 * @param thorough True to digest all bytes ({@link Policy#POLICY_THOROUGH}), false for the
	 *        length and the first block ({@link Policy#POLICY_DEFAULT})
	 */
	public RecoveryIdentifier(byte[] msg, boolean thorough) {
		byte[] part = msg;
		if (!thorough && msg.length > DEFAULT_BLOCK) {
			part = new byte[DEFAULT_BLOCK];
			System.arraycopy(msg, 0, part, 0, DEFAULT_BLOCK);
		}
		this.id = digest(new byte[][] { bytes(Integer.toString(msg.length)), part });
	}

	/**
	 * @param descriptors The values describing the message
	 */
	public RecoveryIdentifier(String[] descriptors) {
		byte[][] parts = new byte[descriptors.length][];
		for (int i = 0; i < descriptors.length; i++)
			parts[i] = bytes(descriptors[i]);
		this.id = digest(parts);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Serializable getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Serializable extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String toString() {
		return id;
	}

	private static byte[] bytes(String s) {
		try {
			return (s == null ? "" : s).getBytes("UTF-8");
		} catch (Exception e) {
			throw new RecoveryException("Cannot encode recovery identifier", e);
		}
	}

	/**
	 * SHA-1 over the parts, each preceded by its length so that parts cannot run into each other.
	 */
	private static String digest(byte[][] parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (int i = 0; i < parts.length; i++) {
				int n = parts[i].length;
				md.update(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
				md.update(parts[i]);
			}
			return Utils.toHex(md.digest());
		} catch (RecoveryException e) {
			throw e;
		} catch (Exception e) {
			throw new RecoveryException("Cannot compute recovery identifier", e);
		}
	}
}
