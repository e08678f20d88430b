package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;

import java.util.List;
import java.util.Map;

// Business Location Specification 
public interface IBizLocation extends IStoreItem {
	/**
	 * Location-name constant visible to every implementer of this interface.
	 */
	public static final String MAIN_LOC = "Headquarters";

	IParticipant getProfile();
	
	// Basic Address details
	String getAddr1();
	String getAddr2();
	String getAddr3();
	String getCity();
	String getState();
	String getZip();
	String getCountry();
	String getPhone();
	String getFax();
	String getEmail();
	
	// Drill down to the contacts
	IBizContact getLegalContact();

	IBizContact getSupportContact();

	String getWebUrl();

	// Updates of basic address info
	void setAddr1(String addr1);
	void setAddr2(String addr2);
	void setAddr3(String addr3);
	void setCity(String addr);
	void setState(String addr);
	void setZip(String zip);
	void setCountry(String addr);
	void setPhone(String addr);
	void setFax(String addr);
	void setEmail(String addr);
	void setLegalContact(IBizContact contact);
	void setSupportContact(IBizContact contact);
	void setWebUrl(String url);

	/**
	 * Raw Map type, so the key and value types are not fixed here.
	 */
	Map getContacts();
	/**
	 * errorList is a raw List supplied by the caller, so its element type is not fixed by this
	 * interface.
	 */
	IBizContact getContactByName(String firstName, String lastName,
			List errorList);

	/**
	 * Two overloads are declared: one takes the contact's first and last names, and the other
	 * takes only the category.
	 */
	IBizContact addContact(String firstName, String lastName,
			BCBizContactType contactType);

	IBizContact addContact(BCBizContactType contactType);
	void removeContacts();

	void removeContactByName(String firstName, String lastName);

	void removeContact(IBizContact contact);
}
