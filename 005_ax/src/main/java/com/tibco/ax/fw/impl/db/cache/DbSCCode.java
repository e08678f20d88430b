/*
 * Snapshot cache of the supply code type: ud() resolves OmSupplyCCode's global moniker so
 * DbSnapshotCache can list and index all its items.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmSupplyCCode;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbSCCode extends DbSnapshotCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbSCCode(DbStore store)
	{
		super(store);
	}
	
    public static final String CID = OmSupplyCCode.getGlobalMoniker();
}
