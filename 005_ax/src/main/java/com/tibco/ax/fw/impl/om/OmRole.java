/*
 * Models a protocol role stored under a protocol grammar, with its service name kept as the
 * "service" value. A new role gets a default service through onCreate. A role can be written out
 * as BCM XML text or as an "Entry" DOM element for export.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmRole extends OmContextItem implements IRole, BCConstants {

	public static final String	MONIKER		= "Role";
	private static final String		P_SERVICE	= "service";

	/**
	 * static method to get global moniker
	 * 
	 * @return String
	 */
	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * Variant from OmStoreItem
	 */
	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	/**
	 * Constructor
	 */
	public OmRole() {
		super(getGlobalMoniker());
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param alias
	 */
	public OmRole(OmProtocolGrammar parent, String alias) {
		super(parent, getGlobalMoniker(), alias);
	}

	@Override
	public IProtocolGrammar getGrammar() {
		// The grammar is the parent item, which the two-argument constructor sets.
		return (OmProtocolGrammar) getParent();
	}

	@Override
	public void setService(String service) {
		setValue(P_SERVICE, service);
	}

	@Override
	public void setService() {
		String name = this.getName();
		// A name of "Buyer" yields the service "Buyer Service". An empty or null name leaves the
		// service as it was.
		if (StringUtils.isNotEmpty(name)) {
			setService(name + " Service");
		}
	}

	@Override
	public String getService() {
		return getValueAsString(P_SERVICE);
	}

	/**
	 * Dump to BCM Xml
	 * 
	 * @return Xml
	 */
	@Override
	public String toXml() {
		StringBuffer buf = StringUtil.sb(256);
		Map attrs = MiscUtil.newListMap();
		attrs.put("_id", getName());
		attrs.put("displayName", getDisplayName());
		attrs.put(P_SERVICE, getService());
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("XSI", attrs));
		StringUtil.ln(buf, XmlParserUtil.toEndOneElement("propertyListDefinition"));
		StringUtil.ln(buf, XmlParserUtil.toEndElement("XSI"));
		return buf.toString();
	}

	/**
	 * called when an OmContextItem is created in the store
	 */
	@Override
	public void onCreate() {
		setService();
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		// The root is appended to the given element only when one is passed; with null, the caller
		// alone holds the returned element.
		final Element rootElem = getExportRoot(element, "Entry");
		rootElem.setAttribute("_id", this.getName());
		rootElem.setAttribute("description", this.getDescription());
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
