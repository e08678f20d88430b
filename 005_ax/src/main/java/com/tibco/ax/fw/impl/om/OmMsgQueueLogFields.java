/*
 * Grammar type definition exposing NR log field metadata; it only passes its constructor arguments
 * to OmXsiPGTypeDef.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IMsgQueueLogFldsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmMsgQueueLogFields extends OmXsiPGTypeDef implements
		IMsgQueueLogFldsMeta {

	public OmMsgQueueLogFields(OmProtocolGrammar grammar, XmlHandlerBase backToHandler, Map map)
	{
		super(grammar, backToHandler, map);
	}
	
	public OmMsgQueueLogFields(OmProtocolGrammar grammar) {
		super(grammar);
	}

}
