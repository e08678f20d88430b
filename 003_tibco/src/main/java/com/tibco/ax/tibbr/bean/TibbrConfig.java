package com.tibco.ax.tibbr.bean;

import java.util.StringTokenizer;

/**
 * The Tibbr settings of one partner: whether its errors are posted, the subject
 * prefix, and the protocols whose errors are posted.
 */
public class TibbrConfig {

	protected boolean mEnabled;
	protected String mSubjectPrefix;
	protected String mTpName;
	protected String mEnabledProtocols;

	/**
	 * @param enabled enablePartnerRelatedErrorPosting of the partner
	 * @param prefix subjectPrefix of the partner
	 * @param tpName partner name
	 * @param protocols errorPostingEnabledProtocols, a comma-separated list
	 */
	public TibbrConfig(Boolean enabled, String prefix, String tpName, String protocols) {
		mEnabled = (enabled != null) && enabled.booleanValue();
		mSubjectPrefix = prefix;
		mTpName = tpName;
		mEnabledProtocols = protocols;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * @return the subject the partner's errors are posted to: prefix + partner name
	 */
	public String getSubject() {
		return (mSubjectPrefix == null ? "" : mSubjectPrefix) + mTpName;
	}

	/**
	 * @return whether errors of the protocol are posted
	 */
	public boolean isProtocolEnabled(String protocol) {
		if (protocol == null || mEnabledProtocols == null)
			return false;
		StringTokenizer st = new StringTokenizer(mEnabledProtocols, ",");
		while (st.hasMoreTokens()) {
			if (protocol.equalsIgnoreCase(st.nextToken().trim()))
				return true;
		}
		return false;
	}
}
