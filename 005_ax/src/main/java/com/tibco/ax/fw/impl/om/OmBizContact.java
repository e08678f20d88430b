/*
 * Holds a business contact owned by a location. Email, phone, fax, pager, category and first and
 * last names are stored as item attributes and exported together as one Contact XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

public class OmBizContact extends OmStoreItem implements IBizContact 
{
	public static final String MONIKER	= "BizContact";
    public static final String EMAIL= "email";
    public static final String PHONE= "phone";
    public static final String FAX= "fax";
    public static final String PAGER	= "pager";
    public static final String CATEGORY	= "category";
    public static final String F_NAME	= "fname";
    public static final String L_NAME	= "lname";
	
	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

    protected String getMoniker()
    {
        return MONIKER;
    }
	
	public OmBizContact()
	{
		super(getGlobalMoniker());
	}
	
	public OmBizContact(OmBizLocation parent, String alias)
	{
		super(parent, getGlobalMoniker(), alias);
	}
	
	public String getEmail()
	{
  		return getValueAsString(EMAIL);
	}
	
	public String getPhone()
	{
		return getValueAsString(PHONE);
	}

	public String getFax()
	{
		return getValueAsString(FAX);
	}	

	public String getPager()
	{
		return getValueAsString(PAGER);
	}

	/**
	 * Parses the stored category string back into the enum that setContactFlavor saved through its
	 * toString.
	 */
	public BCBizContactType getContactFlavor()
	{
		return BCBizContactType.fromString(getValueAsString(CATEGORY));
	}

	public void setPhone(String p)
	{
		setValue(PHONE, p);
	}
	
	public void setFax(String f)
	{
		setValue(FAX, f);
	}
	
	public void setPager(String p)
	{
		setValue(PAGER, p);
	}
	
	public void setEmail(String e)
	{
		setValue(EMAIL, e);
	}

	/**
	 * Stores the enum's string form; a null flavor throws on toString.
	 */
	public void setContactFlavor(BCBizContactType flavor)
	{
		setValue(CATEGORY, flavor.toString());
	}	
	
	public IBizLocation getLocation()
	{
		return (OmBizLocation)getParent();
	}	
	
	/**
	 * Returns blank rather than null when no first name is set, so export can write the value
	 * directly. getLastName does the same.
	 */
	public String getFirstName()
	{
		return MiscUtil.nullToBlank(getValueAsString(F_NAME));
	}
	
	public void setFirstName(String alias)
	{
		setValue(F_NAME, alias);
	}

	public String getLastName()
	{
		return MiscUtil.nullToBlank(getValueAsString(L_NAME));
	}

	public void setLastName(String alias)
	{
		setValue(L_NAME, alias);
	}
	
	/**
	 * A clone does not keep the source's name: its nid is reset to "Unnamed".
	 */
	protected void onCloneSetName(MDynaObj src)
	{
		setPropertyValue("nid", "Unnamed");
	}
	
	/**
	 * Writes each field as an attribute of a Contact element, with the name as _id. A null parent
	 * leaves the element detached, and it is only returned.
	 */
	public Element exp(Element element, XDesc descr) throws B2BException {
		
		Element rootElem = getExportRoot(element, "Contact");
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("desc", getDescription());
		rootElem.setAttribute(CATEGORY, getContactFlavor().toString());
		rootElem.setAttribute(F_NAME, getFirstName());
		rootElem.setAttribute(L_NAME, getLastName());
		rootElem.setAttribute(EMAIL, getEmail());
		rootElem.setAttribute(PHONE, getPhone());
		rootElem.setAttribute(PAGER, getPager());
		rootElem.setAttribute(FAX, getFax());
		
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}	
}
