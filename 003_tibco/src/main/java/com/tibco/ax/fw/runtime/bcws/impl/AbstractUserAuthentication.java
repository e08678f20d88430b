package com.tibco.ax.fw.runtime.bcws.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract implementation of {@link IUserAuthentication BCWSD Runtime usr Authentication}.
 */
public abstract class AbstractUserAuthentication
		implements IUserAuthentication {

	// <attributes>

	protected String mUserName;

	protected String mPassword;

	protected String mUserOid;

	protected String mPartnerName;

	protected String mPartnerOid;

	/**
	 * Both lists start empty, so the getters return non-null lists unless a setter is passed null.
	 */
	protected List<IPermSettings> mPASettings = new ArrayList<IPermSettings>();

	protected List<IPermSettings> mBASettings = new ArrayList<IPermSettings>();

	// </attributes>

	// <operations>

	/**
	 * Returns {@link #mUserName bcws runtime user name}.
	 * 
	 * @return bcws runtime user name.
	 */
	public String getUsername() {
		return this.mUserName;
	}

	/**
	 * Sets {@link #mUserName bcws runtime user name}.
	 * 
	 * @param uname
	 *            username to set.
	 */
	public void setUsername(String uname) {
		this.mUserName = uname;
	}

	/**
	 * Returns {@link #mPassword bcws runtime password}.
	 * 
	 * @return bcws runtime password.
	 */
	public String getPassword() {
		return this.mPassword;
	}

	/**
	 * Sets {@link #mPassword bcws runtime password}.
	 * 
	 * @param pwd
	 *            password to set
	 */
	public void setPassword(String pwd) {
		this.mPassword = pwd;
	}

	/**
	 * Returns {@link #mUserOid bcws runtime user Oid}.
	 * 
	 * @return bcws runtime user oid.
	 */
	public String getUserOid() {
		return this.mUserOid;
	}

	/**
	 * Sets {@link #mUserOid bcws runtime user Oid}.
	 * 
	 * @param uoid
	 *            userOid to set.
	 */
	public void setUserOid(String uoid) {
		this.mUserOid = uoid;
	}

	/**
	 * Returns {@link #mPartnerName bcws runtime tpname}.
	 * 
	 * @return bcws runtime tpname.
	 */
	public String getParticipantName() {
		return this.mPartnerName;
	}

	/**
	 * Sets {@link #mPartnerName bcws runtime tpname}.
	 * 
	 * @param pname
	 *            partner name to set.
	 */
	public void setParticipantName(String pname) {
		this.mPartnerName = pname;
	}

	/**
	 * Returns {@link #mPartnerOid bcws runtime tpOid}.
	 * 
	 * @return bcws runtime tpOid.
	 */
	public String getParticipantOid() {
		return this.mPartnerOid;
	}

	/**
	 * Sets {@link #mPartnerOid bcws runtime tpOid}.
	 * 
	 * @param poid
	 *            partner oid to set.
	 */
	public void setParticipantOid(String poid) {
		this.mPartnerOid = poid;
	}

	/**
	 * Returns {@link #mPASettings StandardPermSettings}.
	 * 
	 * @return bcws runtime StandardPermSettings.
	 */
	public List<IPermSettings> getPASetting() {
		// Returns the stored list itself, so changes the caller makes to it change this object's
		// settings.
		return this.mPASettings;
	}

	/**
	 * Returns {@link #mBASettings FunctionPermSettings}.
	 * 
	 * @return bcws runtime FunctionPermSettings.
	 */
	public List<IPermSettings> getBASetting() {
		return this.mBASettings;
	}

	/**
	 * Sets {@link #mPASettings StandardPermSettings}
	 * 
	 * @param set
	 *            StandardPermSettings.
	 */
	public void setPASetting(List<IPermSettings> set) {
		// Keeps the caller's list by reference, so later changes to that list show up here.
		this.mPASettings = set;
	}

	/**
	 * Sets {@link #mBASettings FunctionPermSettings}
	 * 
	 * @param set
	 *            FunctionPermSettings.
	 */
	public void setBASetting(List<IPermSettings> set) {
		this.mBASettings = set;
	}

	// </operations>
}
