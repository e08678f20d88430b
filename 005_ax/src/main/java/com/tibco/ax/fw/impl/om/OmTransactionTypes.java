/*
 * Holds the group of transaction types in a protocol grammar. createTypeDef builds an
 * OmTransactionType for each child, with this group as its owner, and lookups read the inherited
 * map by transaction name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmTransactionTypes extends OmXsiPGTypeListDef implements ITransactionTypesGroupMeta 
{
	public OmTransactionTypes(OmProtocolGrammar g, XmlHandlerBase bh, Map atts) 
	{
		super(g, bh, atts);
	}

	public OmTransactionTypes(OmProtocolGrammar g) 
	{
		super(g);
	}

	protected OmTransactionType addTransactionFromXml(OmTransactionTypes o, Map atts)
	{
		return new OmTransactionType(mGrmr, o, atts);
	}
	
	protected OmXsiTypeDef createTypeDef(XmlHandlerBase bh, Map atts)
	{
		// bh must be an OmTransactionTypes, or the cast throws a ClassCastException.
		return new OmTransactionType(mGrmr, (OmTransactionTypes)bh, atts);
	}

	public ITransactionTypeMeta[] getTransactions()
	{
		// Returns a new array, so changing it does not change the group.
		return (ITransactionTypeMeta[])getXsis().values().toArray(new ITransactionTypeMeta[0]);
	}
	
	public ITransactionTypeMeta getTransactionByName(String tname)
	{
		return (ITransactionTypeMeta)getXsis().get(tname);
	}
	
}
