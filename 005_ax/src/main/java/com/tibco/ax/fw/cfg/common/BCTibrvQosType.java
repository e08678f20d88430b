package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Tibco/RV QoS type
 */
public final class BCTibrvQosType extends BCEnumeration {

	/*
	 * values
	 */
	public final static BCTibrvQosType RV = new BCTibrvQosType();

	public final static BCTibrvQosType RVCM = new BCTibrvQosType();

	public final static BCTibrvQosType RVCMQ = new BCTibrvQosType();

	/*
	 * schema simpletype
	 */
	private final static String STYPE = "TibrvQosTypesType";

	/**
	 * @return default Tibco/RV QoS type in string value
	 */
	public static String getDefaultTypeAsString() {
		return RV.toString();
	}

	/**
	 * @return supported Tibco/RV QoS types in string values
	 */
	public static String[] getListOfTypes() {
		return new String[] { RV.toString(), RVCM.toString(), RVCMQ.toString() };
	}

	/**
	 * Returns the {@link BCEnumeration} for the supplied <code>value</code>
	 * if there is one defined.
	 * 
	 * @param value
	 *            string value for a particular Tibco/RV QoS type
	 * @return the matching {@link BCEnumeration}, <code>null</code> if not found.
	 */
	public static BCTibrvQosType fromString(String value) {
		// Values are tried in declaration order. Anything that matches none of them, including
		// null, yields null.
		if (cmp(RV, value))
			return RV;
		else if (cmp(RVCM, value))
			return RVCM;
		else if (cmp(RVCMQ, value))
			return RVCMQ;
		return null;
	}

	/**
	 * Binds each value to its id under the TibrvQosTypesType simple type of the given schema.
	 */
	public static void iniz(IConfigSchema xsd) {
		RV.set(xsd, STYPE, "CID_RV");
		RVCM.set(xsd, STYPE, "CID_CM");
		RVCMQ.set(xsd, STYPE, "CID_DQ");
	}

	/**
	 * The constructor is private, so RV, RVCM and RVCMQ are the only instances.
	 */
	private BCTibrvQosType() {
		super();
	}
}
