/*
 * Holds the metadata of one transaction type taken from a protocol grammar. Descriptive values are
 * read by key through getDescByName, and the action types sit in the child type list returned by
 * getList. The owning OmTransactionTypes group serves as the parent, but the grammar-only
 * constructor leaves it null. Each child list is built as OmActionTypes with this type as its
 * handler.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmTransactionType extends OmXsiPGTypeDef implements ITransactionTypeMeta 
{
	protected OmTransactionTypes mOwner;
	protected OmActionTypes mActs;

	public OmTransactionType(OmProtocolGrammar g, OmTransactionTypes bh, Map atts) 
	{
		super(g, bh, atts);
		mOwner = bh;
	}
	
	public OmTransactionType(OmProtocolGrammar g) 
	{
		super(g);
	}
	
	public ITransactionTypesGroupMeta getParent()
	{ 
		return mOwner; 
	}
	
	public String getDisplayName()
	{
		return (String)getDescByName("displayName");
	}

	public String getDescription()
	{
		return (String)getDescByName("desc");
	}

	public String getOpDirection()
	{
		String direction = (String) getDescByName("opDirection");		
		// A missing or empty direction defaults to "Both".
		if ( direction == null || direction.length() <= 0 )
			direction =  "Both";
		return direction;
	}
	
	public boolean isSync()
	{
		// MiscUtil interprets the descriptor string, with false as the fallback value.
		return MiscUtil.getAsBoolean((String)getDescByName("isSync"), false);
	}
	
	public IActionTypeMeta[] getActions()
	{
		// Copies the action types into a new array, in the iteration order of the child list's
		// map.
		return (IActionTypeMeta[])getList().getXsis().values().toArray(new IActionTypeMeta[0]);
	}
	
	public IActionTypeMeta getActionByName(String aname)
	{
		return (IActionTypeMeta)getList().getXsis().get(aname);
	}

	protected OmActionTypes addActionTypesFromXml(OmTransactionType o, Map atts)
	{
		return new OmActionTypes((OmProtocolGrammar)getGrammar(), o, atts);
	}
	
	public OmXsiTypeListDef createTypeListDef(XmlHandlerBase bh, Map atts)
	{
		// bh must be an OmTransactionType, or the cast throws a ClassCastException.
		return new OmActionTypes((OmProtocolGrammar)getGrammar(), (OmTransactionType)bh, atts);
	}

}
