/*
 * Snapshot cache for plugin info items; ud resolves the type from the model by the plugin info
 * moniker.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbPluginInfo extends DbSnapshotCache
{
	public DbPluginInfo(DbStore store) {
		super(store);
	}
	public static final String CID = OmPluginInfo.getGlobalMoniker();
	
	protected MUserDefined ud() { return MModel.dft().getTypeByName(CID);}	

}
