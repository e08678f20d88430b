/*
 * Keeps an installation history for the base product (id "BC") and for plugins, stored as
 * installation-info objects in the object store. Adding an entry locks a new info object for edit
 * and copies the version fields into it. Queries select the objects whose "nid" property equals an
 * id and order them by last-modified date, so the "last" entry is the most recently modified one.
 * getLastEntries gathers the latest BC entry plus the latest entry for each product id. Export
 * writes only an empty "ProductRegistry" root.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.IInstallationInfo;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.list.UnmodifiableList;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmProductRegistry extends OmHelper implements IProductRegistry {
	public static final String CID="pdRegistry";
	
	public OmProductRegistry(SOStore store){
		super(store);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#getLastBCEntry()
	 */
	public IInstallationInfo getLastBCEntry(){
		return getLastEntry("BC");
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#getBCHistory()
	 */
	public List getBCHistory(){
		return getInstallInfos("BC");
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#addBCEntry(com.tibco.ax.fw.cfg.factory.BCProductInfo, com.tibco.ax.fw.cfg.common.BCInstallType)
	 */
	public void addBCEntry(BCProductInfo prod, BCInstallType type) {
		addProduct(prod,type);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#getLastPluginEntry(java.lang.String)
	 */
	public IInstallationInfo getLastPluginEntry(String id){
		return getLastEntry(id);
	}
	
	/**
	 * Returns the last element of the history for this id, or null when nothing is recorded.
	 */
	private IInstallationInfo getLastEntry(String id) {
		List ret=getInstallInfos(id);
		// With three dated entries sorted oldest first, size 3 gives index 2, the newest; an empty
		// history gives null.
		return ret.size()>0?(IInstallationInfo)ret.get(ret.size()-1):null;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#getPluginHistory(java.lang.String)
	 */
	public List getPluginHistory(String pluginName) {
		return getInstallInfos(pluginName);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IProductRegistry#addPluginEntry(com.tibco.ax.fw.cfg.factory.BCProductInfo, com.tibco.ax.fw.cfg.common.BCInstallType)
	 */
	public void addPluginEntry(BCProductInfo plugin, BCInstallType type) {
		addProduct(plugin,type);
	}
	
	protected List getInstallInfos(String prod) {
		// A null or empty id skips the query and returns a new, modifiable empty list.
		if (StringUtils.isEmpty(prod))
			return new ArrayList();
		MUserDefined ud=MModel.dft().getTypeByName(OmInstallationInfo.getGlobalMoniker());
		MProperty p1 = ud.getPropertyByName("nid");
		QSelect qry = sos().createQuery();
		QSelector sel = qry.and();
		sel.add(p1, prod);
		Map m = sos().findObjectsBy(ud, qry);
		// The TreeMap orders entries by date; two entries with the same last-modified date keep
		// only the one iterated last.
		Map r=new TreeMap();
		for (Iterator it=m.values().iterator();it.hasNext();) {
			OmInstallationInfo ii=(OmInstallationInfo)it.next();
			Date id=ii.getLastModified();
			r.put(id,ii);
		}
		// Callers get a read-only list, so any change to the history must go through addProduct.
		return UnmodifiableList.decorate(new ArrayList(r.values()));
	}
	
	public List getLastEntries() {
		List ret=new ArrayList();
		IInstallationInfo ii=getLastBCEntry();
		String[] ids=BCProductInfo.getProducts();
		// The BC entry comes first, then plugins in the order getProducts returns them; ids with
		// no history are skipped.
		if (ii!=null)
			ret.add(ii);
		for(int i=0;i<ids.length;i++){
			ii=getLastPluginEntry(ids[i]);
			if (ii!=null)
				ret.add(ii);
		}
		return ret;
	}
	
	public void removeAll() {
		MUserDefined ud=MModel.dft().getTypeByName(OmInstallationInfo.getGlobalMoniker());
		QSelect qry = sos().createQuery();
		// No condition is added to the selector, so the lookup is not narrowed to any id.
		qry.and();
		Map m = sos().findObjectsBy(ud, qry);
		ISystemStore ss=getRepository().getSystemStore();
		for (Iterator i=m.values().iterator();i.hasNext();) {
			OmInstallationInfo ii=(OmInstallationInfo)i.next();
			// Each object found is only marked for deletion through the system store.
			ss.lockForDelete(ii);
		}
	}
	
	protected void addProduct(BCProductInfo prod,BCInstallType type) {
		// The new object is locked for edit first, so the setters below are made on the tracked
		// instance.
		OmInstallationInfo ii=(OmInstallationInfo)lockForEdit(new OmInstallationInfo(prod));
		ii.setTypeOfInstall(type);
		ii.setMajor(prod.getMajor());
		ii.setMinor(prod.getMinor());
		ii.setPatch(prod.getPatch());
		ii.setBuild(prod.getBuild());
		ii.setHotfix(prod.getHotfixID());
	}
	
	public Element exp(Element element,XDesc descr) throws B2BException {
		Element rootElem=Utils.getExportRoot(element,"ProductRegistry");
		// With a null parent, the root is returned without being attached.
		if (element!=null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
