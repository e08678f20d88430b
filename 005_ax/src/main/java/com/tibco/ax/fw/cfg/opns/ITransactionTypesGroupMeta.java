package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;

// A list of Transaction type meta-data grouped normally 
// by a Protocol Grammar
public interface ITransactionTypesGroupMeta extends IXsiTypeListDef {

	/**
	 * Every transaction type in this group; getTransactionByName looks up one entry by name.
	 */
	public ITransactionTypeMeta[] getTransactions();

	public ITransactionTypeMeta getTransactionByName(String typeName);
}
