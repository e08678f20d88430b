/*
 * Looks up business-object records in the store by their type. It finds the model type registered
 * for the BO info moniker and queries the store on the boType property.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.systems.IBOInfo;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;

import java.util.Map;

/**
 * Store helper for business objects.
 * 
 */
public class OmBOHelper extends OmHelper implements IBOStore {

	/**
	 * Identifier for this helper.
	 */
	public static final String CID = "boHelper";

	public OmBOHelper(SOStore store) {
		super(store);
	}

	/**
	 * @see com.tibco.ax.fw.impl.om.IBOStore#getBOInfosByType
	 */
	public IBOInfo[] getBOInfosByType(String type) {
		// Builds a query with one condition, boType equal to the given type, and runs it against
		// the model type for BO records. The matches are returned in the result map's value order,
		// in an array sized exactly to them.
		MUserDefined ud = MModel.dft().getTypeByName(OmBOInfo.getGlobalMoniker());
		MProperty p1 = ud.getPropertyByName("boType");
		QSelect qry = sos().createQuery();
		QSelector sel = qry.and();
		sel.add(p1, type);
		Map bos = sos().findObjectsBy(ud, qry);
		return (IBOInfo[]) bos.values().toArray(new IBOInfo[bos.size()]);
	}
}
