/*
 * Grammar type definition whose message infos are the list's xsis, keyed by message name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * 
 * OmMsgInfos is list of message infos.
 *
 */
public class OmMsgInfos extends OmXsiPGTypeDef 
{
	public OmMsgInfos(OmProtocolGrammar grammar, XmlHandlerBase backToHandler, Map map) 
	{
		super(grammar, backToHandler, map);
	}
	
	public OmMsgInfos(OmProtocolGrammar grammar) {
		super(grammar);
	}
	
	/**
	 * Returns null when no message of that name exists.
	 */
	public OmXsiTypeDef getMsgInfoByName(String name)
	{
		return (OmXsiTypeDef) getMsgInfos().get(name);
	}
	
	//the key is msgName
	public Map getMsgInfos()
	{
		return getList().getXsis();
	}
}
