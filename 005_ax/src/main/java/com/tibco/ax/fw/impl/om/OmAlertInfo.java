/*
 * Stores an alert setting as a store item: an integer expiry threshold and a group name, each kept
 * as a value. Export writes the threshold as a Property element typed integer. Import reads the
 * value attribute back, using 30 whenever reading fails, and always clears the descriptor's
 * attributes afterwards.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class OmAlertInfo extends OmStoreItem implements IAlertInfo {

	/**
	 * Type name shared by the static getGlobalMoniker and the instance getMoniker.
	 */
	public static final String	MONIKER = "AlertInfo";
	public static final String P_THRESHOLD = "expiryThreshold";
	public static final String P_GROUP = "group";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	public OmAlertInfo(OmStoreItem p, String alias) {
		super(p, getGlobalMoniker(), alias);
	}

	public OmAlertInfo() {
		super(getGlobalMoniker());
	}

	protected String getMoniker() {
		return MONIKER;
	}
	public int getExpiryThreshold() {
		return getValueAsInt(P_THRESHOLD);
	}
	public void setExpiryThreshold(int threshold) {
		setValue(P_THRESHOLD, new Integer(threshold));
	}
	public String getGroup() {
		return getValueAsString(P_GROUP);
	}
	public void setGroup(String group) {
		setValue(P_GROUP, group);
	}

	/**
	 * For a threshold of 45 this writes a Property element with _id set to the item name,
	 * value="45" and _type="integer".
	 */
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "Property");
		rootElem.setAttribute("_id", getName());
		int exp = this.getExpiryThreshold();
		String o = String.valueOf(exp);
		if (o != null) {
			rootElem.setAttribute("value", o);
		}
		rootElem.setAttribute("_type", "integer");
		// When no parent is given, the element is returned without being attached.
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}

	/**
	 * Any exception while reading or parsing the value attribute, such as a non-numeric value like
	 * "abc", gives 30. The attributes are cleared whether parsing succeeds or not.
	 */
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {

		int exp;

		try {
			exp = Integer.parseInt(descr.getAttributes().get("value").getValue());
		}
		catch (Exception e) {
			exp = 30;
		}
		finally {
			descr.cleanAttributes();
		}

		setExpiryThreshold(exp);
	}
}
