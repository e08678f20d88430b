/*
 * Keeps a catalog of supply chain codes on top of the generic item catalog in OmItemCatalog, with
 * each code stored under its name. Adding, looking up and removing codes all go through the
 * inherited item map, and callers get that map only as a read-only view. imp reads an XML stream
 * that has an "SCCCatalog" root and creates one code for each "Entry" element, using the entry's
 * "_id" as the name and its "description" as the text.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;

public class OmSupplyCCodeCatalog extends OmItemCatalog implements
		ISupplyCCodeCatalog {
	public static final String CID = "SupplyCCodeCatalog";
	
	public OmSupplyCCodeCatalog(SOStore pStore) {
		// The superclass is given OmSupplyCCode's global moniker, so the items it creates are of
		// that type.
		super(pStore, OmSupplyCCode.getGlobalMoniker());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog#addSupplyChainCode(java.lang.String)
	 */
	public ISupplyCCode addSupplyChainCode(String pName) {
		// The cast relies on the item type passed to the superclass constructor.
		OmSupplyCCode lOm = (OmSupplyCCode) super.addItem(pName);
		return lOm;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog#getSupplyChainCodeByName(java.lang.String)
	 */
	public ISupplyCCode getSupplyChainCodeByName(String pName) {
		return (ISupplyCCode) getAll().get(pName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog#removeSupplyChainCodeByName(java.lang.String)
	 */
	public void removeSupplyChainCodeByName(String pName) {
		this.removeItemByName(pName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog#removeSupplyChainCode(com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode)
	 */
	public void removeSupplyChainCode(ISupplyCCode pSc) {
		// A null code is ignored, and removal matches on name only, so any code with the same name
		// is removed.
		if (pSc != null)
			this.removeSupplyChainCodeByName(pSc.getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog#getSupplyChainCodes()
	 */
	public Map getSupplyChainCodes() {
		// Returns a read-only view of the live map, not a copy, so callers see later additions and
		// removals but cannot change the map themselves.
		return UnmodifiableMap.decorate(getAll());
	}

	public void imp(XMLStreamReader xsr, IDesc descr) throws B2BException {
		// Moves the reader onto the catalog root. The returned element itself is not used.
		Utils.getImportRoot(xsr, "SCCCatalog");

		Element e;
		// Reads one Entry element per pass and stops when no further Entry is returned.
		while ((e = Utils.getImportRoot(xsr, "Entry", true)) != null) {
			String id = e.getAttribute("_id");
			String desc = e.getAttribute("description");
			// A failure on one entry is swallowed, so the remaining entries are still imported.
			try {
				ISupplyCCode scc = addSupplyChainCode(id);
				if (desc != null)
					scc.setDescription(desc);
			} catch (Exception e2) {
				/* ignore */
			}
		}
	}
}
