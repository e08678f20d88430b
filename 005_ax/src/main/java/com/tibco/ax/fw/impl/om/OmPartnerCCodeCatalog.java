/*
 * Catalog of partner classification codes keyed by alias, built on the generic item catalog with
 * the code's moniker. imp reads a "PCCCatalog" root and then adds one code for each "Entry"
 * element until none remain.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;

public class OmPartnerCCodeCatalog extends OmItemCatalog implements IPartnerCCodeCatalog {

	public static final String CID = "PartnerCCodeCatalog";

	public OmPartnerCCodeCatalog(SOStore store) {
		super(store, OmPartnerCCode.getGlobalMoniker());
	}

	@Override
	public IPartnerCCode addPartnerClassificationCode(String alias) {
		OmPartnerCCode cc = (OmPartnerCCode) addItem(alias);
		return cc;
	}

	@Override
	public IPartnerCCode getPartnerClassificationCodeByName(String alias) {
		return (IPartnerCCode) getAll().get(alias);
	}

	@Override
	public void removePartnerClassificationCodeByName(String alias) {
		removeItemByName(alias);
	}

	@Override
	public void removePartnerClassificationCode(IPartnerCCode code) {
		// A null code is ignored; otherwise removal goes by the code's name.
		if ( null != code ) {
			removePartnerClassificationCodeByName(code.getName());
		}
	}

	@Override
	public Map getPartnerClassificationCodes() {
		// Read-only view over the catalog's items.
		return UnmodifiableMap.decorate(getAll());
	}

	@Override
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		// The root element is consumed first; each loop pass reads the next "Entry" until
		// getImportRoot returns null.
		Utils.getImportRoot(reader, "PCCCatalog");
		Element impElem;
		while ((impElem = Utils.getImportRoot(reader, "Entry", true)) != null) {
			String id = impElem.getAttribute("_id");
			String desc = impElem.getAttribute("description");
			// Any exception for one entry is swallowed, so that entry is skipped and the remaining
			// entries still import.
			try {
				IPartnerCCode pcc = addPartnerClassificationCode(id);
				// DOM getAttribute gives an empty string when the attribute is missing, so a
				// missing description is set as an empty string.
				if ( desc != null ) {
					pcc.setDescription(desc);
				}
			} catch (Exception ignore) {
			}
		}
	}
}
