/*
 * Three participant categories, HOST, PARTNER and GS, which iniz binds to the schema type STYPE.
 * fromString maps a string back to a constant, and the isHost, isPartner and isGS helpers build on
 * it to classify a raw string.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCParticipantCategory extends BCEnumeration {

	public static final BCParticipantCategory HOST = new BCParticipantCategory();
	public static final BCParticipantCategory PARTNER = new BCParticipantCategory();
	public static final BCParticipantCategory GS = new BCParticipantCategory();

	private static final String STYPE = "ParticipantCategoryType"; // $NON-NLS$
	
	public static String[] getListOfCategories() {
		String[] cats = { HOST.toString(),
				PARTNER.toString(),
				GS.toString(),
		};
		return cats;
	}

	/**
	 * Returns null when no constant matches.
	 */
	public static BCParticipantCategory fromString(String s) {
		if(cmp(HOST, s)) return HOST;
		if(cmp(PARTNER, s)) return PARTNER;
		if(cmp(GS, s)) return GS;
		return null;
	}

	public static void iniz(IConfigSchema xsd) {
		HOST.set(xsd, STYPE, "CID_HOST"); // $NON-NLS$
		PARTNER.set(xsd, STYPE, "CID_TP"); // $NON-NLS$
		GS.set(xsd, STYPE, "CID_GS"); // $NON-NLS$
	}

	/**
	 * Compares the fromString result by identity. A string that matches no category makes
	 * fromString return null, so the result is false rather than an exception; isHost and isGS
	 * follow the same pattern.
	 */
	public static boolean isPartner(String t) {
		return (BCParticipantCategory.PARTNER == BCParticipantCategory.fromString(t));
	}

	public static boolean isHost(String t) {
		return (BCParticipantCategory.HOST == BCParticipantCategory.fromString(t));
	}

	public static boolean isGS(String t) {
		return (BCParticipantCategory.GS == BCParticipantCategory.fromString(t));
	}

	private BCParticipantCategory() {
	}

}
