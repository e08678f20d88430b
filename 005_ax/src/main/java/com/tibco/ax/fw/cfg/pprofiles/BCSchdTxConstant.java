/*
 * Constants for scheduled transmission settings in three groups: transmission windows, days of the
 * week and repeat frequencies. iniz binds all of them to the single schema type STYPE, each with
 * its own identifier. The default and list getters return string forms, and fromString maps a
 * stored string back to a constant, accepting longer alternative names for the three windows.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCSchdTxConstant extends BCEnumeration {

	// Transmission windows
	public static final BCSchdTxConstant EVERYDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant DAYOFWEEK = new BCSchdTxConstant();
	public static final BCSchdTxConstant SPECIFIC_DATES = new BCSchdTxConstant();
	// Days of week
	public static final BCSchdTxConstant MONDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant TUESDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant WEDNESDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant THURSDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant FRIDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant SATURDAY = new BCSchdTxConstant();
	public static final BCSchdTxConstant SUNDAY = new BCSchdTxConstant();
	// Frequencies
	public static final BCSchdTxConstant ONCE = new BCSchdTxConstant();
	public static final BCSchdTxConstant E5_MINS = new BCSchdTxConstant();
	public static final BCSchdTxConstant E10_MINS = new BCSchdTxConstant();
	public static final BCSchdTxConstant E15_MINS = new BCSchdTxConstant();
	public static final BCSchdTxConstant E30_MINS = new BCSchdTxConstant();
	public static final BCSchdTxConstant E1_HR = new BCSchdTxConstant();
	public static final BCSchdTxConstant E2_HR = new BCSchdTxConstant();
	public static final BCSchdTxConstant E4_HR = new BCSchdTxConstant();
	public static final BCSchdTxConstant E8_HR = new BCSchdTxConstant();

	private static final String STYPE = "ScheduledTransmissionDataTypesType"; // $NON-NLS$

	/**
	 * Defaults: the window is EVERYDAY, the day of week is the empty string, and the frequency is
	 * E30_MINS.
	 */
	public static String getDefaultWindowAsString() {
		return EVERYDAY.toString();
	}

	/**
	 * Returns an empty string rather than the string form of any day constant.
	 */
	public static String getDefaultDOWAsString() {
		return ""; // $NON-NLS$
	}

	public static String getDefaultFrequencyAsString() {
		return E30_MINS.toString();
	}

	/**
	 * Each list getter builds a new array in declaration order within its group; for example,
	 * getListOfFrequencies runs from ONCE to E8_HR.
	 */
	public static String[] getListOfTrasmissionWindows() {
		String[] days = { EVERYDAY.toString(), DAYOFWEEK.toString(), SPECIFIC_DATES.toString(), };
		return days;
	}

	public static String[] getListOfDaysOfWeek() {
		String[] days = { MONDAY.toString(), TUESDAY.toString(), WEDNESDAY.toString(), THURSDAY.toString(),
				FRIDAY.toString(), SATURDAY.toString(), SUNDAY.toString(), };
		return days;
	}

	public static String[] getListOfFrequencies() {
		String[] freqs = { ONCE.toString(), E5_MINS.toString(), E10_MINS
				.toString(), E15_MINS.toString(), E30_MINS.toString(), E1_HR.toString(), E2_HR.toString(), E4_HR
				.toString(), E8_HR.toString(), };
		return freqs;
	}

	/**
	 * Checks run in declaration order and the first match wins. The window constants also accept a
	 * longer name, so both scheduledTransmissionDayOfWeek and the string that matches DAYOFWEEK
	 * through cmp give DAYOFWEEK. Any string matching nothing gives null.
	 */
	public static BCSchdTxConstant fromString(String s) {
		if(cmp(EVERYDAY, s) || "scheduledTransmissionEveryDay".equals(s)) return EVERYDAY; // $NON-NLS$
		if(cmp(DAYOFWEEK, s) || "scheduledTransmissionDayOfWeek".equals(s)) return DAYOFWEEK; // $NON-NLS$
		if(cmp(SPECIFIC_DATES, s) || "scheduledTransmissionSpecificDates".equals(s)) return SPECIFIC_DATES; // $NON-NLS$
		if(cmp(MONDAY, s)) return MONDAY;
		if(cmp(TUESDAY, s)) return TUESDAY;
		if(cmp(WEDNESDAY, s)) return WEDNESDAY;
		if(cmp(THURSDAY, s)) return THURSDAY;
		if(cmp(FRIDAY, s)) return FRIDAY;
		if(cmp(SATURDAY, s)) return SATURDAY;
		if(cmp(SUNDAY, s)) return SUNDAY;
		if(cmp(ONCE, s)) return ONCE;
		if(cmp(E5_MINS, s)) return E5_MINS;
		if(cmp(E10_MINS, s)) return E10_MINS;
		if(cmp(E15_MINS, s)) return E15_MINS;
		if(cmp(E30_MINS, s)) return E30_MINS;
		if(cmp(E1_HR, s)) return E1_HR;
		if(cmp(E2_HR, s)) return E2_HR;
		if(cmp(E4_HR, s)) return E4_HR;
		if(cmp(E8_HR, s)) return E8_HR;
		return null;
	}
	/**
	 * Binds all 19 constants: 3 windows, 7 days and 9 frequencies, each with its own identifier
	 * under the shared STYPE.
	 */
	public static void iniz(IConfigSchema xsd) {
		EVERYDAY.set(xsd, STYPE, "CID_EVERYDAY");
		DAYOFWEEK.set(xsd, STYPE, "CID_DOW");
		SPECIFIC_DATES.set(xsd, STYPE, "CID_SPECDATES");
		MONDAY.set(xsd, STYPE, "CID_MON");
		TUESDAY.set(xsd, STYPE, "CID_TUE");
		WEDNESDAY.set(xsd, STYPE, "CID_WED");
		THURSDAY.set(xsd, STYPE, "CID_THU");
		FRIDAY.set(xsd, STYPE, "CID_FRI");
		SATURDAY.set(xsd, STYPE, "CID_SAT");
		SUNDAY.set(xsd, STYPE, "CID_SUN");
		ONCE.set(xsd, STYPE, "CID_ONCE");
		E5_MINS.set(xsd, STYPE, "CID_E5M");
		E10_MINS.set(xsd, STYPE, "CID_E10M");
		E15_MINS.set(xsd, STYPE, "CID_E15M");
		E30_MINS.set(xsd, STYPE, "CID_E30M");
		E1_HR.set(xsd, STYPE, "CID_E1HR");
		E2_HR.set(xsd, STYPE, "CID_E2HR");
		E4_HR.set(xsd, STYPE, "CID_E4HR");
		E8_HR.set(xsd, STYPE, "CID_E8HR");
	}

	private BCSchdTxConstant() {
	}
}
