/*
 * Snapshot cache for partner classification codes; ud resolves the type from the model by the
 * code's moniker.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmPartnerCCode;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbPCCode extends DbSnapshotCache
{
	public DbPCCode(DbStore store) {
		super(store);
	}
	
	public static final String CID = OmPartnerCCode.getGlobalMoniker();

	protected MUserDefined ud() { return MModel.dft().getTypeByName(CID);}	

}
