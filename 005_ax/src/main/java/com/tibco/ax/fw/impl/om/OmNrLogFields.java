/*
 * Grammar type definition exposing non-repudiation log field metadata; it only passes its
 * constructor arguments to OmXsiPGTypeDef.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.INrLogFldsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmNrLogFields extends OmXsiPGTypeDef implements INrLogFldsMeta {

	public OmNrLogFields(OmProtocolGrammar grammar, XmlHandlerBase backToHandler, Map map)
	{
		super(grammar, backToHandler, map);
	}
	
	public OmNrLogFields(OmProtocolGrammar grammar) {
		super(grammar);
	}
}
