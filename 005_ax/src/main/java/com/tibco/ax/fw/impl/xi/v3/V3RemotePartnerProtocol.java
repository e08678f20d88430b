package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Import handler for one RemotePartnerProtocol element. It binds the partner's enabled protocol
 * and its agreement binding, then hands nested groups to child handlers.
 */
public class V3RemotePartnerProtocol extends V3HandlerBase {
	public V3RemotePartnerProtocol(XmlHandlerBase backToHandler, Map attrs) {
		super(backToHandler);
		init(attrs);
	}
	/**
	 * When init dropped the protocol, every nested group is skipped, so none of its data reaches
	 * the profile. Unknown element names are ignored.
	 */
	protected void startXmle(String ln, Map atts) {
		// if the protocol for which these bindings are for has been removed
		// from the repo.
		// we will also ignore the bindings.
		if (getProtocol() == null)
			return;

		if ("roleBindings".equals(ln))
			new V3RoleBindingsGroup(this);
		else if ("outboundTransports".equals(ln))
			new V3OBTransportsGroup(this);
		else if ("inboundTransports".equals(ln))
			new V3IBTransportsGroup(this);
		else if ("outboundDocExchanges".equals(ln))
			new V3OBDocExsGroup(this);
		else if ("inboundDocExchanges".equals(ln))
			new V3IBDocExsGroup(this);
		else if ("bindingsLocalTPAsClient".equals(ln))
			new V3HostInvokeBindingsGroup(this);
		else if ("bindingsLocalTPAsServer".equals(ln))
			new V3PartnerInvokeBindingsGroup(this);
		else if ("locationIds".equals(ln))
			new V3LocationIdsGroup(this);
	}
	protected void endXmle(String ln) {
		// Credentials are filled in only after the whole element has been read, once the child
		// groups have built the doc exchanges.
		if ("RemotePartnerProtocol".equals(ln)) {
			realize();
			resetDocumentHandler();
		}
	}

	/**
	 * Fills in missing credentials on the host's view of the binding. Outbound encryption and
	 * inbound verification use the partner's first credential; outbound signing and inbound
	 * decryption use the host's first. A credential already set is kept, and an empty credential
	 * map leaves it unset. "First" follows the map's iteration order.
	 */
	private void realize() {
		// this binding has been removed from the repo.
		if (getProtocol()==null) return;
		
		IBizAgreement ba = getAgreement();
		IProtocolBinding pb = ba.getBindingByName(getProtocol().getName());

		IProtocolBindingView hv = pb.getView(getHost());

		IDocExchange ox = hv.getOutboundDocExchange();
		IDocExchange ix = hv.getInboundDocExchange();

		IEncryptionInfo ei = ox.getEncrypter();
		ISigningInfo si = ox.getSigner();

		Collection pm = getProfile().getCredentials().values();
		Collection mm = getHost().getCredentials().values();

		if (ei != null && ei.getCredential() == null && !pm.isEmpty()) // we are
		// encrypting
		// for
		// the
		// partner.
		{
			ei.setCredential((ICredential) pm.iterator().next());
		}
		if (si != null && si.getCredential() == null && !mm.isEmpty()) // we
		// are
		// signing
		// for
		// ourselves.
		{
			si.setCredential((ICredential) mm.iterator().next());
		}

		ei = ix.getEncrypter();
		si = ix.getSigner();

		if (ei != null && ei.getCredential() == null && !mm.isEmpty()) // we
		// are
		// decrypting
		// ourself
		{
			ei.setCredential((ICredential) mm.iterator().next());
		}
		if (si != null && si.getCredential() == null && !pm.isEmpty()) // we
		// are
		// verifying
		// for
		// the
		// partner.
		{
			si.setCredential((ICredential) pm.iterator().next());
		}
	}

	/**
	 * Init by first looking for the protocol by its name. If it does not exists
	 * in the profile we will add it and then initialize its extended properties
	 * 
	 * Here we basicaly have to check wether the repo supports this protocol. In
	 * such a case we can add the protocol to the profile. Otherwise if the
	 * protocol in the profile does not exist it will have no impact into the
	 * processing of this partner. In other words.. if the protocol does not
	 * exist in the repo, we will drop it in this import.
	 */
	protected void init(Map atts) {
		IPProfileStore ps = getRepo().getPProfileStore();
		IOperationStore os = getRepo().getOperationStore();
		ps.getBizAgreementCatalog();

		// The host is always the repository's default host; realize and the child handlers read it
		// back through getHost.
		IParticipant host = ps.getDefaultHost();
		setHost((OmParticipant) host);

		String g = getName(atts);
		// The grammar name maps to a plugin name. The protocol is kept only when that plugin
		// exists and knows the grammar.
		String pn = BCUtils.gm2plugin(g);
		IPluginInfo pi = os.getPluginByName(pn);
		IProtocolGrammar gm = (pi == null ? null : pi.getGrammarByName(g));

		IEnabledProtocol ep = null;

		// if this protocol does not exist in the repo
		// we will discard all data from this protocol
		// by setting the protocol to null.
		setProtocol(null);

		// i will not keep (drop) this protocol for this partner.
		if (gm == null)
			return;

		ep = getProfile().getEnabledProtocolByName(gm.getName());
		// Applicability settings and extended properties are read only when the protocol is newly
		// added. An already enabled protocol keeps its values.
		if (ep == null) {
			IPartnerCCodeCatalog pcat = ps.getPartnerCCodeCatalog();
			ISupplyCCodeCatalog scat = ps.getSupplyCCodeCatalog();

			ep = getProfile().addEnabledProtocol(gm);

			// initialize applicability properties
			// of RosettaNet protocol.
			if ("RosettaNet".equals(gm.getName())) {
				// Each attribute is removed as it is read, so maybeCopyProps below does not see it
				// again as an extended property. The fax is set even when the attribute is absent.
				String v = (String) atts.remove("FacsimileNumber");
				getProfile().getMainLocation().setFax(v);

				v = (String) atts.remove("PartnerClassificationCode");
				if (StringUtils.isNotEmpty(v)) {
					// An unknown code is added to the shared catalog rather than dropped.
					IPartnerCCode pcc = pcat.getPartnerClassificationCodeByName(v);
					if (pcc == null)
						pcc = pcat.addPartnerClassificationCode(v);
					ep.setPartnerClassificationCode(pcc);
				}

				v = (String) atts.remove("SupplyChainCode");
				if (StringUtils.isNotEmpty(v)) {
					ISupplyCCode scc = scat.getSupplyChainCodeByName(v);
					if (scc == null)
						scc = scat.addSupplyChainCode(v);
					ep.setSupplyChainCode(scc);
				}
			}// if rosettanet

			// sets the default domain for this enabled protocol
			String v = (String) atts.remove("defaultDomain");
			if (StringUtils.isNotEmpty(v)) {
				// This is a lookup only; no domain is created here.
				IDomainId did = getProfile().getDomainIdByName(v);
				ep.setDefaultDomainId(did);
			}

			// now map all extended properties.
			V3Util.maybeCopyProps(this, atts, ep.getProperties());
		}

		// Set for both new and existing protocols, since the child handlers read it through
		// getProtocol.
		setProtocol((OmEnabledProtocol) ep);

		// Makes sure the agreement has a binding under the grammar name, which realize looks up by
		// the same name.
		IProtocolBinding pb = getAgreement().getBindingByName(gm.getName());
		if (pb == null)
			pb = getAgreement().addBinding(gm);

	}
}
