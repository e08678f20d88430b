/*
 * Holds a participant sub-category as a string. The value is one of two named singletons, a string
 * set directly, or a SHA-1 hex digest that unique derives from a collection of descriptor strings.
 * Because unique sorts the descriptors first, the same descriptors in any order give the same
 * value. toString returns that value, and fromString wraps a string back into an instance.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BCParticipantSubCat {

	private static final String STR_PARTICIPANT_STD = "standard"; // $NON-NLS$
	private static final String STR_PARTICIPANT_UNKNOWN = "unknown"; // $NON-NLS$

	public static final BCParticipantSubCat PARTICIPANT_STD = new BCParticipantSubCat();
	public static final BCParticipantSubCat PARTICIPANT_UNKNOWN = new BCParticipantSubCat();

	/**
	 * Null for the two singletons and for the no-argument constructor; toString then falls back to
	 * the fixed names.
	 */
	private String val = null;

	BCParticipantSubCat() {
		// Empty
	}

	public BCParticipantSubCat(String[] descriptors) {
		// The copy matters because unique sorts its list in place, which would otherwise reorder
		// the caller's list.
		List<String> clone = new LinkedList<String>();
		for(String c : descriptors) {
			clone.add(c);
		}
		val = unique(clone);
	}

	public BCParticipantSubCat(Set<String> descriptors) {
		List<String> clone = new LinkedList<String>();
		Iterator<String> s = descriptors.iterator();
		while(s.hasNext()) {
			clone.add(s.next());
		}
		val = unique(clone);
	}

	public BCParticipantSubCat(List<String> descriptors) {
		List<String> clone = new LinkedList<String>();
		for(String c : descriptors) {
			clone.add(c);
		}
		val = unique(clone);
	}

	BCParticipantSubCat(String desc) {
		val = desc;
	}

	// Order-independent digest of the descriptors, as upper-case hex
	private String unique(List<String> list) {
		try {
			Collections.sort(list);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			for(String d : list) {
				md.update(d.getBytes("UTF-8"));
				// The zero byte after each descriptor keeps boundaries distinct, so [ab, c] and
				// [a, bc] hash differently.
				md.update((byte) 0);
			}
			byte[] res = md.digest();
			StringBuffer sb = new StringBuffer();
			for(byte val : res) {
				// toHexString drops leading zeros, so byte 0x0A becomes A while 0xFF becomes FF,
				// and the digest string length can vary.
				sb.append(Integer.toHexString((val & 0xff)).toUpperCase());
			}
			return sb.toString();
		}catch(Exception e) {
			return STR_PARTICIPANT_UNKNOWN;
		}
	}

	@Override
	public String toString() {
		if(val != null) {
			return val;
		}
		if(this == PARTICIPANT_STD) {
			return STR_PARTICIPANT_STD;
		}
		if(this == PARTICIPANT_UNKNOWN) {
			return STR_PARTICIPANT_UNKNOWN;
		}
		return STR_PARTICIPANT_UNKNOWN;
	}

	public static BCParticipantSubCat fromString(String subcat) {
		if(STR_PARTICIPANT_STD.equals(subcat)) {
			return PARTICIPANT_STD;
		}
		if(STR_PARTICIPANT_UNKNOWN.equals(subcat)) {
			return PARTICIPANT_UNKNOWN;
		}
		// Any other string, including a stored digest, is wrapped as it is without hashing; null
		// gives an instance whose toString is unknown.
		return new BCParticipantSubCat(subcat);
	}
}
