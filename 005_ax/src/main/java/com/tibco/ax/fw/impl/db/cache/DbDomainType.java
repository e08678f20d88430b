/*
 * Snapshot cache for domain-type items, resolving its model type by the domain type's global
 * moniker.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmDomainType;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbDomainType extends DbSnapshotCache {
	public static final String CID = OmDomainType.getGlobalMoniker();

	public DbDomainType(DbStore sos) {
		super(sos);
	}

	/**
	 * Looks the type up in the default model each time rather than holding it.
	 */
	protected MUserDefined ud() {
		return MModel.dft().getTypeByName(CID);
	}


}
