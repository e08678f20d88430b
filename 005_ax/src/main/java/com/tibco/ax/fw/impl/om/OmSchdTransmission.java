/*
 * Gives scheduled-transmission metadata the ISchdTransmissionMeta type, while all XSI
 * type-definition handling stays in OmXsiPGTypeDef; the constructors only forward their arguments.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.ISchdTransmissionMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmSchdTransmission extends OmXsiPGTypeDef
	implements ISchdTransmissionMeta
{
	/**
	 * Full version
	 */
	public OmSchdTransmission(
		OmProtocolGrammar grammar,
		XmlHandlerBase backToHandler,
		Map atts)
	{
		super(grammar, backToHandler, atts);
	}

	/**
	 * Variant
	 */
	public OmSchdTransmission(OmProtocolGrammar grammar) {
		super(grammar);
	}
}
