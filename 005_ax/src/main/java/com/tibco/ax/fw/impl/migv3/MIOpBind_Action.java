/*
 * Collects the properties and references of one action under an operation binding, keyed by the
 * name attribute of each string or ref element. Under the ebXML grammar, legacy property names are
 * stored under new keys. Other names, and every other grammar, pass through unchanged.
 * MIOpBind.realize reads props(), refs() and id() when it applies action overrides.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIOpBind_Action extends MISaxBase
{
	public MIOpBind_Action(String id, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		m_id = id;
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
				// A renamed key is stored only under its new name; names not listed here are
				// stored as given.
				if ("Signal%2EretryInterval".equals(id)) { 
					m_props.put("Signal%2EtimeToWaitForMSHAcknowledgement", v);
				} else if ("Signal%2Eretries".equals(id)) {
					m_props.put("Signal%2EmaximumNumberOfRetries", v);
				} else if ("Signal%2EtimeToAckReceipt".equals(id)) {
					m_props.put("Signal%2EtimeToWaitForReceiptAcknowledgementSignal", v);
				} else if ("syncReplyMode".equals(id)) {
					m_props.put("synchronousReplyMode", v);
				} else if ("isNonRepudiationRequired".equals(id)) {
					m_props.put("requireNonRepudiationOfRequest", v);
				} else if ("duplicateElimination".equals(id)) {
					m_props.put("eliminateDuplicateMessage", v);
				} else if ("Signal%2EsignAck".equals(id)) {
					m_props.put("Signal%2ErequireNonRepudiationOfMSHAcknowledgement", v);
				} else if ("Signal%2EisReceiptAckRequired".equals(id)) {
					m_props.put("Signal%2ErequireReceiptAcknowledgementSignal", v);
				} else if ("Signal%2EisNonRepudiationReceiptRequired".equals(id)) {
					m_props.put("Signal%2ErequireNonRepudiationOfReceipt", v);
				} else
				{
					m_props.put(id, v);
				}
				
				// A maxPPWait on the response action is stored both under its own name and under
				// maxPrivateProcessResponseWaitTime.
				if ("maxPPWait".equals(id) && "response".equals(m_id))
					m_props.put("maxPrivateProcessResponseWaitTime", v);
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

	public String id()
	{
		return m_id;
	}
	
	private Map m_props = new HashMap();
	private Map m_refs = new HashMap();
	private String m_id;
}
