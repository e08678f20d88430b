/*
 * Collects the DocExchange elements inside an outboundDocExchanges element, keyed by ID. At the
 * closing tag, resolve picks one exchange. It copies that exchange's signing and encryption
 * credentials and algorithms into two views of the agreement's binding for the current protocol
 * grammar: the partner profile's inbound view and the host's outbound view. The map is then
 * emptied and control goes back to the parent handler.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class V3OBDocExsGroup extends V3DocExsGroup
{
	public V3OBDocExsGroup(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("DocExchange".equals(ln))
		{
			V3OBDocExchange o = new V3OBDocExchange(this, attributes);
			mDxs.put(o.getID(), o);
		}
	}
	
	protected void endXmle(String ln) 
	{
		if ("outboundDocExchanges".equals(ln))
		{
			resolve();
			resetDocumentHandler();
		}
	}
	
	private void resolve()
	{
		V3OBDocExchange o = (V3OBDocExchange)mDxs.get("defaultOutoundDocExchange");
		IBizAgreement ba = getAgreement();
		IEnabledProtocol ep = getProtocol();
		IProtocolGrammar gm = ep.getGrammar();
		IProtocolBinding pb = ba.getBindingByName(gm.getName());
		IProtocolBindingView bv0 = pb.getView(getHost());
		IProtocolBindingView bv1 = pb.getView(getProfile());
		
		// Only the default entry present: the default is used. The default plus others, or no
		// default but at least one other: the default is dropped and the first value of the
		// HashMap is taken, so with several exchanges the choice follows the map's unspecified
		// iteration order. Example: {default, A} has size 2, so A is used. An empty map leaves o
		// null and nothing is copied.
		if (mDxs.size() > 1 || (o == null && !mDxs.isEmpty()))
		{
			mDxs.remove("defaultOutoundDocExchange");
			o = (V3OBDocExchange)(new Vector(mDxs.values())).get(0);
		}
		
		if (o != null)
		{
			BCSecurityAlgo sa = o.getSIAlgo();
			BCSecurityAlgo ea = o.getEIAlgo();
			ICredential sc = o.getSI();
			ICredential ec = o.getEI();
			
			// The same four settings go to the partner profile's inbound exchange and the host's
			// outbound exchange, so both sides agree.
			IDocExchange de = bv1.getInboundDocExchange();
			de.getSigner().setCredential(sc);
			de.getSigner().setAlgorithm(sa);
			de.getEncrypter().setCredential(ec);
			de.getEncrypter().setAlgorithm(ea);
			
			de = bv0.getOutboundDocExchange();
			de.getSigner().setCredential(sc);
			de.getSigner().setAlgorithm(sa);
			de.getEncrypter().setCredential(ec);
			de.getEncrypter().setAlgorithm(ea);
		}
		
		mDxs.clear();
	}
	
	private Map mDxs = new HashMap();
}
