/*
 * Collects the overriding operation properties and references for one operation binding. For
 * ebXML, legacy names are stored under new keys; other names and grammars pass through.
 * MIOpBind.realize renames further and applies both maps.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIOpBind_OPI extends MISaxBase
{
	public MIOpBind_OPI(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("string".equals(ln)) 
		{
			String enabledProtocol = ep().getName();
			if ("ebXML".equals(enabledProtocol)) 
			{
				if ("initiatingRole".equals(id)) { 
					m_props.put("Roles.initiatingRole", v);
				} else if ("respondingRole".equals(id)) {
					m_props.put("Roles.respondingRole", v);
				} else if ("service".equals(id)) {
					m_props.put("Service Infomation.service", v);
				} else if ("serviceType".equals(id)) {
					m_props.put("Service Infomation.serviceType", v);
				} else if ("isConfidential".equals(id)) {
					// Only the exact string "true" selects SMIME; any other value, including null,
					// gives NONE.
					if ("true".equals(v))
						m_props.put("Document.encryptDocument","SMIME");
					else 
						m_props.put("Document.encryptDocument","NONE");
				} else if ("validateOutGoingDocument".equals(id)) {
					m_props.put("Document.validateOutgoingDocument", v);
				} else if ("validateIncomingDocument".equals(id)) {
					m_props.put("Document.validateIncomingDocument", v);
				
				}
				else
				{
					m_props.put(id, v);
				}
			}
			else
				m_props.put(id, v);
		} else if ("ref".equals(ln)) {
			m_refs.put(id, v);
		}
	}

	protected void endXmle(String ln, String data)
	{
		reset_assoc(ln);
	}

	public Map props()
	{
		return m_props;
	}

	public Map refs()
	{
		return m_refs;
	}

	private Map m_props = new HashMap();
	private Map m_refs = new HashMap();
}
