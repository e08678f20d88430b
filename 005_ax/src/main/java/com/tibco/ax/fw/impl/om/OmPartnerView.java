/*
 * Stores a partner's view record: registration status, last login time and user, user id and name,
 * reminder days, a hibernation key and a URL. Each getter and setter pair reads or writes one
 * string value under its own key through the base store item, with no validation or conversion.
 * Time and day counts are therefore kept as strings, and callers must parse them.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IPartnerView;

public class OmPartnerView extends OmStoreItem implements IPartnerView {
	public static final String MONIKER = "PartnerView";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * These keys are the stored property names. Renaming one would hide values already saved under
	 * the old key.
	 */
	public static final String REG_STATUS = "registrationStatus";
	public static final String LOGIN_TIME = "lastLoginTime";
	public static final String LOGIN_USER = "lastLoginUser";
	public static final String USER_ID = "userID";
	public static final String USER_NAME = "userName";
	public static final String REMINDER_DAYS = "reminderDays";
	public static final String HIBERNATION_KEY = "hibernationKey";
	public static final String TCM_URL = "tcmUrl";

	public OmPartnerView() {
		super(getGlobalMoniker());
	}

	/**
	 * A view is created as a child of a participant.
	 */
	public OmPartnerView(OmParticipant p, String alias) {
		super(p, getGlobalMoniker(), alias);
	}

	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	@Override
	public String getRegistrationStatus() {
		return getValueAsString(REG_STATUS);
	}

	@Override
	public void setRegistrationStatus(String e) {
		setValue(REG_STATUS, e);
	}

	@Override
	public String getLoginTime() {
		return getValueAsString(LOGIN_TIME);
	}

	@Override
	public void setLoginTime(String e) {
		setValue(LOGIN_TIME, e);
	}

	@Override
	public String getLoginUser() {
		return getValueAsString(LOGIN_USER);
	}

	@Override
	public void setLoginUser(String e) {
		setValue(LOGIN_USER, e);
	}

	@Override
	public String getUserID() {
		return getValueAsString(USER_ID);
	}

	@Override
	public void setUserID(String e) {
		setValue(USER_ID, e);
	}

	@Override
	public String getUserName() {
		return getValueAsString(USER_NAME);
	}

	@Override
	public void setUserName(String e) {
		setValue(USER_NAME, e);
	}

	@Override
	public String getReminderDays() {
		// Returned as stored; the caller must parse it as a number.
		return getValueAsString(REMINDER_DAYS);
	}

	@Override
	public void setReminderDays(String e) {
		setValue(REMINDER_DAYS, e);
	}

	@Override
	public String getHibernationKey() {
		return getValueAsString(HIBERNATION_KEY);
	}

	@Override
	public void setHibernationKey(String e) {
		setValue(HIBERNATION_KEY, e);
	}

	@Override
	public String getTcmUrl() {
		return getValueAsString(TCM_URL);
	}

	@Override
	public void setTcmUrl(String e) {
		setValue(TCM_URL, e);
	}
}
