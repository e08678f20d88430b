/*
 * Gathers every DocExchange in an inboundDocExchanges group, each parsed by its own
 * V3IBDocExchange. When the group closes, it picks one exchange and copies that exchange's signing
 * and encryption credentials and algorithms into the current agreement's binding for the current
 * protocol. The values go to the partner view's outbound exchange and the host view's inbound
 * exchange.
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

public class V3IBDocExsGroup extends V3DocExsGroup {
	//
	// constructor
	//
	public V3IBDocExsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map atts){
		if(DX.equals(ln)){
			V3IBDocExchange o = new V3IBDocExchange(this, atts);
			// Keyed by _id, so a later exchange with the same id replaces the earlier one.
			mDxs.put((String)atts.get(_ID), o);	
		}
	}

	protected void endXmle(String ln){
		if(IBDXS.equals(ln)){
			resolve();
			resetDocumentHandler();
		}
	}
	
	private void resolve(){
		V3IBDocExchange o = (V3IBDocExchange)mDxs.get(DEFIBDX);
		// The agreement, protocol and binding are dereferenced before any exchange is checked, so
		// they must exist even for an empty group; bv0 is the host's view and bv1 the partner's.
		IBizAgreement ba = getAgreement();
		IEnabledProtocol ep = getProtocol();
		IProtocolGrammar gm = ep.getGrammar();
		IProtocolBinding pb = ba.getBindingByName(gm.getName());
		IProtocolBindingView bv0 = pb.getView(getHost());
		IProtocolBindingView bv1 = pb.getView(getProfile());
		//prefer a non-default doc exchange if one exists
		if(mDxs.size()>1 || (o==null && !mDxs.isEmpty())){
			//remove default
			mDxs.remove(DEFIBDX);
			// A non-default exchange wins. {default, A} drops default and picks A. {A, B} picks
			// whichever comes first in HashMap order. {default} alone keeps default. An empty map
			// binds nothing.
			o = (V3IBDocExchange)(new Vector(mDxs.values())).get(0);
		}
		if(o!=null){
		    //get security algos
			BCSecurityAlgo sa = o.getSIAlgo();
			BCSecurityAlgo ea = o.getEIAlgo();
		    //get creds
			ICredential sc = o.getSI();
			ICredential ec = o.getEI();
			// Values are written as read, nulls included, unlike newSI and newEI, which skip null
			// credentials.
			IDocExchange de = bv1.getOutboundDocExchange();
			de.getSigner().setCredential(sc);
			de.getSigner().setAlgorithm(sa);
			de.getEncrypter().setCredential(ec);
			de.getEncrypter().setAlgorithm(ea);
			//bind host
			de = bv0.getInboundDocExchange();
			de.getSigner().setCredential(sc);
			de.getSigner().setAlgorithm(sa);
			de.getEncrypter().setCredential(ec);
			de.getEncrypter().setAlgorithm(ea);
    	}
    	//clear
		mDxs.clear();


	}
	
	/**
	 * Cleared at the end of resolve, so a later group starts empty.
	 */
	private Map mDxs = new HashMap();
}
