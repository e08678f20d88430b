/*
 * Models one business location that belongs to a participant profile: address, phone, fax, email
 * and web URL fields kept as named values, a many-item contacts relation, and two single
 * references for the default legal and support contacts. Contacts are added through the relation,
 * looked up by a case-insensitive first-and-last-name match, and removed by name. Removal is
 * refused with BCConstraintException while a contact is the current support or legal default. The
 * exp method writes the location as a Location XML element, with a nested Contacts element that
 * each contact exports itself into.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmBizLocation extends OmStoreItem implements IBizLocation {
	/**
	 * Passed to the superclass by both constructors and returned by getMoniker, so every instance
	 * is typed as a BizLocation item.
	 */
	public static final String MONIKER = "BizLocation";

	/**
	 * R_CONS names the contacts relation, read as a map of items, while R_LC and R_SC name
	 * single-item references read with geti and written with seti.
	 */
	private static final String R_CONS = "cons";
    private static final String R_LC = "lcon";
    private static final String R_SC = "scon";

    /**
     * Keys passed to getValueAsString and setValue by the field getters and setters below.
     */
    public static final String ADDR1 = "addr1";
    public static final String ADDR2 = "addr2";
    public static final String ADDR3 = "addr3";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String COUNTRY = "country";
    public static final String PHONE = "phone";
    public static final String FAX = "fax";
    public static final String EMAIL = "email";
    public static final String LEGALCONTACT = "legalContact";
    public static final String SUPPORTCONTACT = "supportContact";
    public static final String WEBURL = "webUrl";

    public static String getGlobalMoniker(){ return MONIKER; }
    public OmBizLocation(){
        super(getGlobalMoniker());
    }
    public OmBizLocation(OmParticipant parent, String alias)
    {
        super(parent, getGlobalMoniker(), alias);
    }
    protected String getMoniker()
    {
        return MONIKER;
    }

    /**
     * Returns the parent given at construction cast to OmParticipant; a parent of another type
     * raises ClassCastException here.
     */
    public IParticipant getProfile(){ return (OmParticipant)getParent(); }
    
    public Map getContacts() {
    	return getContacts(true);
    }
    /**
     * The fetch flag is forwarded to getItems of the contacts relation; the no-argument overload
     * always passes true.
     */
    public Map getContacts(boolean fetch) {
        return rel(R_CONS).getItems(fetch);
    }
    /**
     * The first matching contact is returned, or null, and every match is also appended to
     * allMatched, so that list must be non-null whenever any contact can match.
     */
    public IBizContact getContactByName(String fname, String lname, List allMatched) {
    	return findc(fname, lname, allMatched);
    }

    /**
     * Delegates creation and typing to addContact(t), then replaces the placeholder naming with
     * the given first and last names.
     */
    public IBizContact addContact(String fname, String lname, BCBizContactType t) {
        OmBizContact c = (OmBizContact)addContact(t);
        c.setFirstName(fname);
        c.setLastName(lname);
        return c;
    }

    public IBizContact addContact(BCBizContactType t) {
        // The new item is added to the contacts relation with the alias "Unnamed"; the name it
        // gets is what removeContact later passes to deli.
        OmBizContact c = (OmBizContact)addi(R_CONS, "Unnamed");
        c.setContactFlavor(t);
        return c;
    }

    /**
     * Removes every contact whose names match. If one match is the default support or legal
     * contact, removeContact throws and ends the loop after earlier matches are gone; for example,
     * with two contacts named Ann Lee, the second in map order being the support contact, the
     * first is removed and then BCConstraintException is thrown.
     */
    public void removeContactByName(String fname, String lname) {
        List lst = new ArrayList();
        IBizContact c = findc(fname, lname, lst);
        if(c != null) {
            for(int i = 0; i <lst.size(); i++) {
                c = (IBizContact)(lst.get(i));
                removeContact(c);
            }
        }
        lst.clear();
    }

    /**
     * A null contact is ignored; any other contact must be an OmBizContact, since it is cast to
     * read its type name for the error message.
     */
    public void removeContact(IBizContact c) {
        if(c != null){
	        StringBuffer buf = new StringBuffer(512);

	    	OmBizContact biz = (OmBizContact)c;
	    	MUserDefined ud = biz.getType();
	
	    	// The support reference is checked first and the legal one only when the support check
	    	// fails, so a contact that is both is reported as the Support Contact.
	    	String err = null;
	    	IBizContact b = getSupportContact();
	    	if((c != null) && (b != null) && (c.equals(b))) {
	    		err = "Support Contact";
	    	}else{
	        	b = getLegalContact();
	        	if((c != null) && (b != null) && (c.equals(b))) {
	        		err = "Legal Contact";
	        	}
	    	}
	
	    	if(err != null){
	    		// Builds a message such as "<type name>: Ann Lee, cannot be removed as it is set
	    		// as default Legal Contact".
	    		buf.append(ud.getName()).append(": ").append(c.getFirstName()).append(" ").append(c.getLastName()).append(", cannot be removed as it is set as default ").append(err);
	    		throw new BCConstraintException(buf.toString());
	    	}
	
	        // Deletion goes through the contacts relation by the contact's name, not by object
	        // identity.
	        deli(R_CONS, c.getName());
        }
    }
    
    public void removeContacts(){
        delItems(R_CONS);
    }

    public String getWebUrl(){                    return getValueAsString(WEBURL); }
    public String getAddr1() {    return getValueAsString(ADDR1); }
    public String getAddr2() {    return getValueAsString(ADDR2); }
    public String getAddr3() {    return getValueAsString(ADDR3); }
    public String getCity() {    return getValueAsString(CITY); }
    public String getState() {    return getValueAsString(STATE); }
    public String getZip() {    return getValueAsString(ZIP); }
    public String getCountry() {    return getValueAsString(COUNTRY); }
    public String getPhone() {    return getValueAsString(PHONE); }
    public String getFax() {    return getValueAsString(FAX); }
    public String getEmail() {    return getValueAsString(EMAIL); }

	public void setWebUrl(String url) { setValue(WEBURL, url); }
    public void setAddr1(String s) {    setValue(ADDR1, s); }
    public void setAddr2(String s) {    setValue(ADDR2, s); }
    public void setAddr3(String s) {    setValue(ADDR3, s); }
    public void setCity(String c) {    setValue(CITY, c); }
    public void setState(String s) {    setValue(STATE, s); }
    public void setZip(String z) {    setValue(ZIP, z); }
    public void setCountry(String c) {    setValue(COUNTRY, c); }
    public void setPhone(String p) {    setValue(PHONE, p); }
    public void setFax(String f) {    setValue(FAX, f); }
    public void setEmail(String e) {    setValue(EMAIL, e); }

    /**
     * Both defaults are single references under R_LC and R_SC; removeContact consults them before
     * deleting any contact.
     */
    public IBizContact getLegalContact(){return (IBizContact)geti(R_LC);}
    public void setLegalContact(IBizContact c){  seti(R_LC, c);}

    public IBizContact getSupportContact(){  return (IBizContact)geti(R_SC);}
    public void setSupportContact(IBizContact c){  seti(R_SC, c);}

	/**
	 * Both names are passed through MiscUtil.nullToBlank, then compared against every item of the
	 * contacts relation.
	 */
	private IBizContact findc(String f, String l, List all) {
		IBizContact bc = null;
		f = MiscUtil.nullToBlank(f);
		l = MiscUtil.nullToBlank(l);

		Iterator it = rel(R_CONS).getItems().values().iterator();
		while(it.hasNext()) {
			OmBizContact c = (OmBizContact)(it.next());
			String fn = c.getFirstName();
			String ln = c.getLastName();
			// StringUtils.equalsIgnoreCase is null-safe and ignores case, so f "ann" with l "LEE"
			// matches a contact named Ann Lee.
			if(StringUtils.equalsIgnoreCase(f, fn) && StringUtils.equalsIgnoreCase(l, ln)) {
				// Only the first match in the map's iteration order is returned, but every match,
				// the first included, goes into all.
				if(bc == null) bc = c;
				all.add(c);
			}
		}
	    return bc;
	}

	/**
	 * Fills a Location element from getExportRoot with the location's name as _id, its description
	 * and every address and channel field.
	 */
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "Location");

		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("desc", getDescription());
		rootElem.setAttribute("addr1", getAddr1());
		rootElem.setAttribute("addr2", getAddr2());
		rootElem.setAttribute("addr3", getAddr3());
		rootElem.setAttribute("city", getCity());
		rootElem.setAttribute("zip", getZip());
		rootElem.setAttribute("state", getState());
		rootElem.setAttribute("country", getCountry());
		rootElem.setAttribute("fax", getFax());
		rootElem.setAttribute("phone", getPhone());
		rootElem.setAttribute("email", getEmail());
        rootElem.setAttribute("webUrl", getWebUrl());

		// The support and legal attributes hold the referenced contacts' names and are written
		// only when a reference is set; the catalog's imp compares them with each contact's _id.
		IBizContact sc = getSupportContact();
		if(sc != null)
			rootElem.setAttribute("support", sc.getName());
		IBizContact lc = getLegalContact();
		if(lc != null)
			rootElem.setAttribute("legal", lc.getName());

		// A Contacts child is created only when at least one contact exists, and each contact
		// writes itself into it through its own exp.
		Iterator<IStoreItem> it = getContacts().values().iterator();
		if(it.hasNext()) {
			Element idElem = getExportRoot(rootElem, "Contacts");
			rootElem.appendChild(idElem);

			while(it.hasNext()) {
				IStoreItem d = it.next();
				d.exp(idElem, descr);
			}
		}

		// With a null element, the Location element is returned without being attached to any
		// parent.
		if(element != null) element.appendChild(rootElem);
		
		return rootElem;
	}
}
