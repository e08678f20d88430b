/*
 * Contact person at a business location, with getters and setters for names, phone, fax, pager and
 * email, and a BCBizContactType category read and set through the contact-flavor methods.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;

public interface IBizContact extends IStoreItem {
	com.tibco.ax.fw.cfg.pprofiles.IBizLocation getLocation();
	String getEmail();
	String getPhone();
	String getFax();
	String getPager();
	BCBizContactType getContactFlavor();

	void setPhone(String phone);
	void setFax(String fax);
	void setPager(String pager);
	void setEmail(String emailAddr);
	void setContactFlavor(BCBizContactType bcType);

	String getFirstName();

	void setFirstName(String firstName);

	String getLastName();

	void setLastName(String lastName);
}
