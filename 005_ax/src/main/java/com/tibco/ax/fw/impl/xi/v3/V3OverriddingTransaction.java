/*
 * Handles one OverridingTransaction element. On construction it copies the element's attributes
 * into the binding's overriding operation info. For RosettaNet operations it first removes two
 * private-process attributes, and when a route ID is present it adds a smart-route entry. The sign
 * of m_dir sets that entry's direction.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.routing.RouteEntry;
import com.tibco.ax.fw.impl.routing.RoutingSpecs;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3OverriddingTransaction extends V3HandlerBase
{
	public V3OverriddingTransaction(
			OmOperationBinding ob, XmlHandlerBase backToHandler, Map attributes, int dir)
	{
		super(backToHandler);
		m_dir = dir;
		init(ob, attributes);
	}
	
	protected void startXmle(String ln, Map attributes) 
	{}

	protected void endXmle(String ln) 
	{
		if ("OverridingTransaction".equals(ln)) resetDocumentHandler();
	}
	
	protected void init(OmOperationBinding ob, Map atts) 
	{
		if (ob != null)
		{
			final IOperationInfo oi = ob.getOperation();
			
			if ("RosettaNet".equals(oi.getGrammar().getName()))
			{
				// maybe update smart route configuration here
				String smid = (String)atts.remove("Private__.sPaCe.__Process.PrivateProcessRouteID");
				String cm = (String)atts.remove("Private__.sPaCe.__Process.PrivateProcessCMName");
				
				// A blank or missing route ID adds no route entry.
				if (StringUtils.isNotBlank(smid))
				{
					IDomainId id1 = getProfile().getEnabledProtocolByName("RosettaNet").getDefaultDomainId();
					IDomainId id0 = getHost().getEnabledProtocolByName("RosettaNet").getDefaultDomainId();
					
					String from, to;
					// A positive direction gives outbound, from the host's default domain identity
					// to the partner's. Zero or negative gives inbound, with the identities
					// reversed. A missing domain ID becomes an empty string.
					if (m_dir > 0)
					{
						from = id0 == null ? "" : id0.getCanonicalizedIdentity();
						to = id1 == null ? "" : id1.getCanonicalizedIdentity();
					}
					else
					{
						from = id1 == null ? "" : id1.getCanonicalizedIdentity();
						to = id0 == null ? "" : id0.getCanonicalizedIdentity();
					}
					
					final IRouteEntry ent = new RouteEntry(
							"RosettaNet", from, to,
							m_dir > 0 ? "outbound" : "inbound", oi.getPath());
					final IRoutingSpecs spcs = new RoutingSpecs();
					
					spcs.put("cmname", cm);
					spcs.put("smartid", smid);
					ent.setRoutingSpecs(spcs);
					
					ISmartRouteClient src = getRepo().getSystemStore().getSmartRouteClient();
					// edit is called on the smart-route client before the entry is added.
					src.edit();
					src.addEntry(ent);
				}
			}
			
			V3Util.maybeCopyProps(this, atts, ob.getOverridingOperationInfo());
		}
	}
	
	/**
	 * Direction flag: greater than zero means outbound, otherwise inbound.
	 */
	protected int m_dir;
}
