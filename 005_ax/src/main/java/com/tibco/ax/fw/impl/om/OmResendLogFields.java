/*
 * Gives resend-log field metadata the IResendLogFldsMeta type, while all XSI type-definition
 * handling stays in OmXsiPGTypeDef; both constructors just pass their arguments up.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IResendLogFldsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmResendLogFields extends OmXsiPGTypeDef implements IResendLogFldsMeta {

	/**
	 * Constructor
	 * 
	 * @param grammar
	 * @param backToHandler
	 * @param atts
	 */
	public OmResendLogFields(OmProtocolGrammar grammar, XmlHandlerBase backToHandler, Map atts) {

		super(grammar, backToHandler, atts);
	}

	/**
	 * Constructor
	 * 
	 * @param grammar
	 */
	public OmResendLogFields(OmProtocolGrammar grammar) {

		super(grammar);
	}
}
