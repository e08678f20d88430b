/*
 * For each InboundTransport element in the inbound transports group, this handler finds the host's
 * inbound channel of the named transport type. The channel comes from the current agreement's
 * binding for the current protocol. The remaining attributes are copied onto the channel's
 * properties, and the enabled flag is set. Control returns on the group's closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpsCaTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.migv3.MISaxBase;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Iterator;
import java.util.Map;

public class V3IBTransportsGroup extends V3HandlerBase {
	//
	// constructor
	//
	public V3IBTransportsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map atts){
		if(IBT.equals(ln))
			initIBT(atts);
	}

	protected void endXmle(String ln){
		if(IBTS.equals(ln))
			resetDocumentHandler();
	}

	protected void initIBT(Map atts){
		IEnabledProtocol ep = getProtocol();
		IProtocolGrammar gm = ep.getGrammar();
		IBizAgreement ba = getAgreement();
		IProtocolBinding pb = ba.getBindingByName(gm.getName());
		// Uses the host's view of the binding; getProtocol and getAgreement must already be set,
		// because both are dereferenced unconditionally.
		IProtocolBindingView pbv = pb.getView(getHost());
		//check if enabled
		boolean ok = "true".equals((String)atts.remove(TXENABLED));
		//get transport
		String tt = (String)atts.remove(TXTYPE);
		//get txn name
		String id = (String)atts.remove(_ID);
		//get inbound channel
		OmChannelInfo ci = 
			(OmChannelInfo)pbv.getInboundTransportByType(BCTransportType.fromString(tt));
		// With no channel of that type, the element is ignored and the enabled flag is not
		// applied. Otherwise only attributes left after removing transportEnabled, transportType
		// and _id are matched to properties. For example, {transportEnabled=true, transportType=T,
		// _id=n, URL=u} leaves only URL, and that channel is enabled.
		if(ci!=null){
			Iterator it = atts.keySet().iterator();
			while(it.hasNext()){
				// id is reused as the attribute name; the removed _id value is not needed after
				// this point.
				id = (String)it.next();
				String v = (String)atts.get(id);
			    //get prop
			    OmPropertyValue pv = (OmPropertyValue)ci.getPropertyByName(id);
			    // Not treated as a property: its value names a partner profile credential set as
			    // remote server identity, and only on an IHttpsCaTransport; otherwise it is
			    // skipped.
			    if(SSLACRED.equals(id)){
			    	IParticipant pp = getProfile();
			    	if(ci instanceof IHttpsCaTransport){
			    		IHttpsCaTransport ca = 
			    			(IHttpsCaTransport)ci;
			    		ca.setRemoteServerIdentity((ICertificateCredential)pp.getCredentialByName(v));
			    	}
			    }
			    else if(pv!=null){
			    	//detect data type
			    	IPropertyDefinition def = pv.getDefinition();
			    	// Password-flavored values pass through MISaxBase.decodePWD before storing;
			    	// attributes with no matching property are dropped.
			    	if(def.getFlavor() == BCPropertyDataType.PASSWORD)
			    		v = MISaxBase.decodePWD(v);
			    	pv.setValue(v);
			    }
			}
			//enabled
			ci.setEnabled(ok);
		}
	}
}
