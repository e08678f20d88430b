/*
 * Snapshot cache for installation-info items, finding its model type in the default model by that
 * item's global moniker.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

/**
 * The type's global moniker serves as the key for finding its model type.
 */
public class DbInstallationInfo extends DbSnapshotCache {
	public static final String CID = OmInstallationInfo.getGlobalMoniker();
	
	public DbInstallationInfo(DbStore sos) {
		super(sos);
	}

	protected MUserDefined ud() {
		return MModel.dft().getTypeByName(CID);
	}
}
