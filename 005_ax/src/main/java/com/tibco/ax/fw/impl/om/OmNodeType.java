/*
 * Node type definition built from grammar XML attributes, remembering the OmNodeTypes list that
 * created it as its parent.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

public class OmNodeType extends OmXsiPGTypeDef implements INodeTypeMeta
{
	private OmNodeTypes mOwner;
	
	public OmNodeType(OmProtocolGrammar grammar, OmNodeTypes backHandler, Map atts) 
	{
		super(grammar, backHandler, atts);
		mOwner = backHandler;
	}

	public INodeTypesGroupMeta getParent()
	{
		return mOwner;
	}
	
	public String getDisplayName()
	{
		return (String) getDescByName("displayName");
	}
	
	public int getLevel()
	{
		// Parses the "level" description, passing -1 as the fallback, so "2" gives 2.
		return MiscUtil.getAsInt((String) getDescByName("level"), -1);
	}
}
