/*
 * A supply chain code entry stored as a context item under the "SupplyChainCode" moniker and
 * exported as an Entry element carrying its name and description.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmSupplyCCode extends OmContextItem implements ISupplyCCode
{
	public final static String MONIKER = "SupplyChainCode";

	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

	public OmSupplyCCode()
	{
		super(getGlobalMoniker());
	}

	public OmSupplyCCode(OmStoreItem p, String alias)
	{
		super(p, getGlobalMoniker(), alias);
	}

	protected String getMoniker()
	{
		return MONIKER;
	}
	
	protected void onCloneSetName(MDynaObj p)
	{
		// Written with setPropertyValue, since the setName shown in OmStoreItem rejects "Unnamed".
		setPropertyValue("nid", "Unnamed");
	}
	
	public Element exp(Element root, XDesc xd) throws B2BException
	{
		Element rootElem = getExportRoot(root, "Entry");
		// The element's _id holds the entry's name.
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("description", getDescription());
		if (root != null)
		{
			root.appendChild(rootElem);
		}

		return rootElem;
	}
}
