/*
 * Holds a protocol grammar's audit-log field definition, built either while parsing or from the
 * grammar alone.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IAuditLogFldsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmAuditLogFields extends OmXsiPGTypeDef implements IAuditLogFldsMeta {

	public OmAuditLogFields(OmProtocolGrammar g, XmlHandlerBase backToHandler, Map m) {
		super(g, backToHandler, m);
	}
	public OmAuditLogFields(OmProtocolGrammar g) {
		super(g);
	}
}
