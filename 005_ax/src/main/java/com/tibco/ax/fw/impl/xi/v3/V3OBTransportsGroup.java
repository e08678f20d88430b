/*
 * Reads an outboundTransports element. Each OutboundTransport child adds a channel to the current
 * protocol, and its attributes are copied onto that channel as properties. While reading, the
 * handler tracks which channels become primary, backup and error transports, and which credential
 * becomes the authentication key. At the closing tag it applies these to the host's binding view,
 * then returns control to the parent handler.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.crypto.InitCiphers;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class 
	V3OBTransportsGroup 
extends 
	V3HandlerBase 
{
	public V3OBTransportsGroup(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("OutboundTransport".equals(ln))
		{
			initOBT(attributes);
		}
	}
	
	protected void 
		endXmle(String ln) 
	{
		if ("outboundTransports".equals(ln))
		{
			IBizAgreement ba = getAgreement();
			IProtocolBinding pb = ba.getBindingByName(getProtocol().getName());
			IProtocolBindingView hv = pb.getView(getHost());
			
			// For RosettaNet, the production channel is primary, the test channel is backup, and
			// the error channel is kept separately. With no production channel, the test channel
			// also becomes primary. For other protocols, the first channel read is primary unless
			// an isDefault=true transport already set it.
			if ("RosettaNet".equals(pb.getName()))
			{
				if (m_first == null) m_first = m_bak;
				hv.setPrimaryTransport(m_first);
				hv.setBackupTransport(m_bak);
				hv.setErrorTransport(m_error);
			}
			else if (!m_set && m_first != null) hv.setPrimaryTransport(m_first);
			
			// With no authenticationCredentialName attribute seen, the key falls back to the first
			// of the host's credentials in map iteration order. It is then cast to a private-key
			// credential.
			if (m_key == null)
			{
				Collection co = getHost().getCredentials().values();
				if (!co.isEmpty()) m_key = (ICredential)co.iterator().next();
			}
			if (m_key != null) hv.setAuthenticationKey((IPrivateKeyCredential)m_key);
			
			resetDocumentHandler();
		}
	}

	protected void initOBT(Map attributes) 
	{
		BCTransportType bt = BCTransportType.fromString(get(attributes, "transportType"));
		IEnabledProtocol ep = getProtocol();
		String id = getName(attributes);
		
		IChannelInfo ci = ep.addTransport(id, bt);
		
		if ("RosettaNet".equals(ep.getName())) 
		{
			// These are substring tests, and a later match overwrites an earlier one.
			// "productionError|" does not contain "production|", and "testError|" does not contain
			// "test|", so error channels are not mistaken for primary or backup.
			if (id.indexOf("productionError|") >= 0 || id.indexOf("testError|") >= 0) m_error = ci;
			if (id.indexOf("production|") >= 0) m_first = ci;
			if (id.indexOf("test|") >= 0) m_bak = ci;
		}
		else if (m_first == null) m_first = ci;
		
		for (
				Iterator it = attributes.entrySet().iterator();
				it.hasNext();
			) 
		{
			Map.Entry me = (Map.Entry)it.next();
			String key = (String)me.getKey();
			Object obj = me.getValue();
			// A null attribute value becomes an empty string, so the later toString and
			// setProperty calls get a value.
			if (obj == null) obj = "";
			
			// isDefault is consumed here and is never stored as a channel property. When true, the
			// channel becomes primary at once, and m_set stops endXmle from replacing it with
			// m_first.
			if ("isDefault".equals(key))
			{
				if (MiscUtil.isTrue(obj)) 
				{
					IBizAgreement ba = getAgreement();
					IProtocolBinding pb = ba.getBindingByName(ep.getName());
					IProtocolBindingView hv = pb.getView(getHost());
					
					hv.setPrimaryTransport(ci);
					m_set = true;
				}
				key = null;
			}
			
			if (key == null) continue;
			
			// For HTTPS-based transports, credential-name attributes are resolved to credential
			// objects. maybeSpecialProps returns null once it has consumed the key.
			if (BCTransportType.AS2_HTTPS == bt || BCTransportType.HTTPS == bt) key = maybeSpecialProps(ci, key, obj);
			
			if (key == null) continue;
			
			OmPropertyValue pv = (OmPropertyValue)ci.getPropertyByName(key);
			OmPropertyDefinition pd = pv == null ? null : (OmPropertyDefinition)pv.getDefinition();
			BCPropertyDataType dt = pd == null ? null : pd.getFlavor();
			
			if (BCPropertyDataType.PASSWORD == dt) 
			{
				try {obj = InitCiphers.unObfuscate(obj.toString());} catch (Exception e) {}
			}
			
			// Only attributes that match a property defined on the channel are stored; others are
			// ignored.
			if (pd != null) ci.setProperty(key, obj);
		}
	}
	
	/**
	 * Handles two attributes and returns null for both; any other key is returned unchanged.
	 * SSLServerCredentialName is looked up on the partner profile and set on the channel.
	 * authenticationCredentialName is looked up on the host and kept only if no key is set yet, so
	 * the first such attribute wins.
	 */
	protected String maybeSpecialProps(IChannelInfo ci, String key, final Object val)
	{
		if
				(
					"SSLServerCredentialName".equals(key) || 
					"authenticationCredentialName".equals(key)
				)
		{
			IParticipant p = getProfile();
			String cn = val.toString();
			
			if ("authenticationCredentialName".equals(key))
			{
				if (m_key == null) m_key = getHost().getCredentialByName(cn);
			}
			else
				ci.setProperty(key, p.getCredentialByName(cn));
			
			key = null;
		}
		return key;
	}
	
	/**
	 * Candidate primary, backup and error channels, filled in as transports are read.
	 */
	private IChannelInfo m_first, m_bak, m_error;
	
	private ICredential m_key;
	
	/**
	 * True once an isDefault=true transport has set the primary transport directly.
	 */
	private boolean m_set;
}
