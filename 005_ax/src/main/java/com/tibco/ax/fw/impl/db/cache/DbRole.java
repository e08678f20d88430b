/*
 * Snapshot cache of role items: ud() resolves the type by OmRole's global moniker, which
 * DbSnapshotCache uses to list and index every item.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmRole;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbRole extends DbSnapshotCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbRole(DbStore store)
	{
		super(store);
	}

    public static final String CID = OmRole.getGlobalMoniker();
}
