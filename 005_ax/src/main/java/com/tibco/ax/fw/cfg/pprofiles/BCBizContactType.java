/*
 * Fixed set of five business-contact categories built on BCEnumeration. iniz binds each constant
 * to the schema type named by STYPE with its own identifier. getListOfContactTypes exposes the
 * constants' string forms, and fromString maps a string back to the matching constant.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCBizContactType extends BCEnumeration {

	public static final BCBizContactType ADMIN = new BCBizContactType();
	public static final BCBizContactType BUSINESS = new BCBizContactType();
	public static final BCBizContactType LEGAL = new BCBizContactType();
	public static final BCBizContactType SUPPORT = new BCBizContactType();
	public static final BCBizContactType GENERAL = new BCBizContactType();

	private static final String STYPE = "BizContactCategoryType";

	/**
	 * Builds a new array on each call, in the order ADMIN, BUSINESS, LEGAL, SUPPORT, GENERAL, so a
	 * caller may change it without affecting others.
	 */
	public static String[] getListOfContactTypes() {
		String[] types = { ADMIN.toString(),
				BUSINESS.toString(),
				LEGAL.toString(),
				SUPPORT.toString(),
				GENERAL.toString(),
		};
		return types;
	}

	/**
	 * Tests each constant in turn with cmp and returns the first match; a string matching none
	 * gives null, so callers must check the result.
	 */
	public static BCBizContactType fromString(String s) {
		if(cmp(ADMIN, s)) return ADMIN;
		if(cmp(BUSINESS, s)) return BUSINESS;
		if(cmp(LEGAL, s)) return LEGAL;
		if(cmp(SUPPORT, s)) return SUPPORT;
		if(cmp(GENERAL, s)) return GENERAL;
		return null;
	}
	public static void iniz(IConfigSchema xsd) {
		ADMIN.set(xsd, STYPE, "CID_ADM");
		BUSINESS.set(xsd, STYPE, "CID_BIZ");
		LEGAL.set(xsd, STYPE, "CID_LEG");
		SUPPORT.set(xsd, STYPE, "CID_SUP");
		GENERAL.set(xsd, STYPE, "CID_GEN");
	}

	private BCBizContactType() {
	}
}
