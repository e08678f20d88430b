/*
 * Represents one partner classification code, a named entry with a description. It is exported as
 * an "Entry" element with "_id" and "description", the same element and attributes that the
 * catalog's imp reads back.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmPartnerCCode extends OmContextItem implements IPartnerCCode {

	public static final String MONIKER = "PartnerClassificationCode";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	public OmPartnerCCode() {
		super(getGlobalMoniker());
	}

	public OmPartnerCCode(OmStoreItem p, String alias) {
		super(p, getGlobalMoniker(), alias);
	}

	@Override
	protected String getMoniker() {
		return MONIKER;
	}
	
	@Override
	protected void onCloneSetName(MDynaObj src) {
		// A clone does not keep the source's name; its "nid" property is set to "Unnamed".
		setPropertyValue("nid", "Unnamed");
	}
	
	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "Entry");
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("description", getDescription());
		// The element is attached only when a parent is given, and is returned either way.
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
