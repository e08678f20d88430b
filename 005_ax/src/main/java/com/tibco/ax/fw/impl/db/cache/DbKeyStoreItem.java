/*
 * LRU cache of key store items holding up to 512 entries by oid; ud resolves the item type from
 * the model by the key store moniker.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

public class DbKeyStoreItem extends DbLRUCache 
{
	public DbKeyStoreItem(DbStore store)	{		
		super(store, 512);
	}

	public static final String CID = OmKeyStoreItem.getGlobalMoniker();

	@Override
	protected MUserDefined ud() {		
		return MModel.dft().getTypeByName(CID);
	}
}
