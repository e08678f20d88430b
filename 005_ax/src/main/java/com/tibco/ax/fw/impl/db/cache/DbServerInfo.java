/*
 * Snapshot cache of server info items, whose type ud() resolves by OmServerInfo's global moniker
 * so DbSnapshotCache can list and index them by name and oid.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbServerInfo extends DbSnapshotCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbServerInfo(DbStore store)
	{
		super(store);
	}

    public static final String CID = OmServerInfo.getGlobalMoniker();
}
