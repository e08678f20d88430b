/*
 * Checks a MAC address policy against one network interface: the value is a comma-separated list
 * of addresses, each compared byte by byte with the interface's hardware address, and the first
 * matching entry, trimmed, is returned.
 */
package com.tibco.ax.fw.crypto.token.impl;

import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;
import java.net.NetworkInterface;

/**
 * nic mac address policy
 *
 */

public class MacParam extends Param{
	private static final long serialVersionUID = -8973377695770788032L;
	
	/**
	 * constructor
	 * @param pn
	 * @param p
	 * @throws B2BException
	 */
	public MacParam(ParamName pn, Serializable p) throws B2BException{
		super(pn, p);
	}

	@Override
	public Object validate(Object target) throws B2BException {
		byte[] nicBytes;
		try {
            java.net.NetworkInterface nic = (java.net.NetworkInterface)target;
            // Interfaces without a hardware address return null here and fail at once.
            nicBytes = nic.getHardwareAddress();
            if (nicBytes == null) {
                throw new B2BException("No valid nic address");
            }

		} catch(B2BException be) {
            throw be;
		} catch(Exception e) {
			throw new B2BException("No valid nic address"); 
		}
		String mac = (String)getValue();
		String[] macs = mac.split(",");
		byte n0;
		byte n1;
		for (String m : macs) {
			m = m.trim();
			// Bytes may be separated by space, dash or colon and are read as hexadecimal.
			String[] polBytes = m.split(" |-|:");
			// An entry with more bytes than the interface address can never match and is skipped.
			if(polBytes.length > nicBytes.length) {
				continue;
			}
			int pos = 0;
			boolean eq = true;
			// Compares from the last byte backwards, so an entry may omit leading zero bytes: for
			// nic 00:00:0a:1b:2c:3d the entry "a-1b-2c-3d" matches four bytes, then the two
			// remaining zeros are accepted.
			for (int idx = nicBytes.length - 1; idx >= 0; idx--) {			
				n0 = nicBytes[idx];
				// Once the entry's bytes are used up, a further nonzero interface byte ends the
				// comparison as a mismatch; a non-hex piece fails only that entry.
				if (pos < polBytes.length || n0 == 0) { //leading 0's are suppressed
					if (pos >= polBytes.length) {
						continue;
					}
					try {
						n1 = (byte)Integer.parseInt(polBytes[polBytes.length - 1 - pos], 16);
					} catch(Exception e) {
						eq = false;
						break;
					}
					if (n0 == n1) {
						pos++;
						continue;
					}
					eq = false;
				} else {
					eq = false;
				}
				break;
			}			
			if (eq) {
				return m;
			}
		}
		throw new B2BException("No matching nic address");		
	}

}
