/*
 * List of node type definitions whose xsis map holds OmNodeType entries keyed by name. The list
 * creates those entries itself, and lookups read that map by name or by level.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Iterator;
import java.util.Map;

/**
 * This class implements INodeTypesGroupMeta interface.
 *
 */
public class OmNodeTypes extends OmXsiPGTypeListDef implements INodeTypesGroupMeta 
{

	public OmNodeTypes(OmProtocolGrammar grammar, XmlHandlerBase backToHandler, Map atts) 
	{
		super(grammar, backToHandler, atts);
	}

	public OmNodeTypes(OmProtocolGrammar grammar) 
	{
		super(grammar);
	}

	protected OmNodeType addNodeFromXml(OmNodeTypes defs, Map atts) 
	{
		return new OmNodeType(mGrmr, defs, atts);
	}
	
	/**
	 * Factory method creating a node type definition 
	 * from grammar XML attributes.
	 */
	protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts){
		return new OmNodeType(mGrmr, (OmNodeTypes)base, atts);
	}
	
	public INodeTypeMeta[] getNodes()
	{
		// toArray with a zero-length array returns a new array sized to the map.
		return (INodeTypeMeta[]) getXsis().values().toArray(new INodeTypeMeta[0]);
	}
	
	public INodeTypeMeta getNodeTypeByName(String name)
	{
		return (INodeTypeMeta) getXsis().get(name);
	}
	
	/**
	 * Linear scan that returns the first entry with the given level in the map's iteration order,
	 * or null if none matches.
	 */
	public INodeTypeMeta getNodeTypeByLevel(int level)
	{
		INodeTypeMeta nt = null;
		for (Iterator i = getXsis().values().iterator(); i.hasNext();)
		{
			// The cast requires every stored entry to be an OmNodeType.
			nt = (OmNodeType) i.next();
			if (nt.getLevel() == level)
				return nt;
		}
		return null;
	}
	
	public int getSize(){
		return getXsis().size();
	}
}
