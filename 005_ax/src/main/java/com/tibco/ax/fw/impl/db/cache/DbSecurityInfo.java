/*
 * LRU store cache for security info items; the type comes from OmSecurityInfo's global moniker,
 * and 256 is passed to the DbLRUCache constructor.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmSecurityInfo;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbSecurityInfo extends DbLRUCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbSecurityInfo(DbStore store)
	{
		super(store, 256);
	}

    public static final String CID = OmSecurityInfo.getGlobalMoniker();
}
