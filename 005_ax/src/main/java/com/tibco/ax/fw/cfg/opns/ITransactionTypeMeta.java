package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

// Transaction Type Definition
// Describes a Transaction Record, its metadata and its constituent Actions
// Transactions by name (meta-data) are grouped into Transaction Type Lists which belong to 
// a Protocol Grammar
public interface ITransactionTypeMeta extends IXsiTypeDef {
	/**
	 * The grammar that owns the group returned by getParent.
	 */
	public IProtocolGrammar getGrammar();
	
	public ITransactionTypesGroupMeta getParent();

	public String getDisplayName();

	public String getDescription();

	public String getOpDirection();

	// Whether this Transaction is modelled as a synchronous
	// request/reply
	public boolean isSync();

	public IActionTypeMeta[] getActions();

	public IActionTypeMeta getActionByName(String actionName);

}
