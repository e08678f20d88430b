/*
 * Imports one trading partner. The constructor prepares the profile, and startXmle routes nested
 * associations to handlers for domains, credentials, protocols and scheduling. Plain string
 * attributes go to the main location, contacts or active flag. When the object element closes,
 * enabled protocols and bindings are finalized, the repository is applied and the profile is
 * unlocked. m_ps and m_si are kept because preQuit needs the parsed protocols and schedule info.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MIPartner extends MISaxBase
{
	public MIPartner(String id, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		m_id = id;
		// The existing _ACSN profile is removed, along with its locations, cXML protocol and
		// domain identities, only when the imported partner is itself named _ACSN in any case. The
		// repository is applied right away.
		IParticipant p = repo().getPProfileStore().getProfileByName("_ACSN");
		if ("_ACSN".equalsIgnoreCase(m_id) && p != null)
		{
			//remove _ACSN
			repo().getPProfileStore().removeProfileByName("_ACSN");
			if(p.getLocations() != null)
				p.removeLocations();
			if(p.getEnabledProtocolByName("cXML") != null)	
				p.removeEnabledProtocolByName("cXML");
			if(p.getDomainIdentities() !=null)
				p.removeDomainIdentities();
			repo().apply();
			MIWriteToReport.printHeading0("Remove a partner named _ACSN");
		
		}
		// The profile is marked and hooked only after any _ACSN removal has been applied.
		iniz();
		MIWriteToReport.printHeading0("Parnter " + id);
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("assoc".equals(ln)) {
			// Any association arms m_mayMissInfo, so the first string after it prints the Extra
			// Info. heading once.
			m_mayMissInfo = true;
			if ("domains".equals(id)) {
				MIWriteToReport.printHeading0("Domains");
				new MIDomains(this);
			} else if ("credentials".equals(id)) {
				MIWriteToReport.printHeading0("Keys");
				new MICreds(this);
			} else if ("protocols".equals(id)) {
				MIWriteToReport.printHeading0("Enabled Protocol");
				m_ps = new MIProtocols(this);
			} else if ("schedulingInformation".equals(id)) {
				MIWriteToReport.printHeading0("Schedule info");
				m_si = new MISchdInfo(this);			
			} 
		} else if ("string".equals(ln)) {
			if (m_mayMissInfo) { 
				MIWriteToReport.printHeading0("Extra Info.");
				m_mayMissInfo = false;
			}
			setAttrs(id, v);
		}
	}

	protected void endXmle(String ln, String data)
	{
		if ("object".equals(ln)) {
			// preQuit changes protocols and bindings before apply, so those changes are part of
			// what is applied before the profile is unlocked.
			preQuit();
			repo().apply();
			repo().getPProfileStore().unlock(pp());
			reset_object(ln);			
		}
	}

	private void iniz()
	{
		mark(m_id, new HashMap(), false);
		hook();
	}

	private void setAttrs(String prop, String v)
	{
		IBizLocation loc = pp().getMainLocation();
		if ("SupportCenter".equals(prop)) {
			setContact(loc, v, BCBizContactType.SUPPORT);
			MIWriteToReport.printHeading0ln("support contact, " + v);
		} else if ("LegalContact".equals(prop)) {
			setContact(loc, v, BCBizContactType.LEGAL);
			MIWriteToReport.printHeading0ln("legal contact, " + v);
		} else if ("isEnabled".equals(prop)) {
			pp().setActive("true".equalsIgnoreCase(v));
		} else {
			Map m = new HashMap();
			m.put(prop, v);
			setLocation(loc, m);
		}
	}

	private void preQuit()
	{
		// Nothing is finalized unless both protocols and scheduling information were parsed.
		if (m_ps == null || m_si == null) return;
		Map trash = new HashMap();
		//For EZComm, turn on the public message format and inbound duplicate detection
		for (Iterator it = pp().getEnabledProtocols().values().iterator(); it.hasNext();) {
			IEnabledProtocol ep = (IEnabledProtocol)it.next();
			IProtocolGrammar gm = ep.getGrammar();
			String gn = gm.getName();
			if(ep != null && ep.getName().equals("EZComm")) {
				IPropertyValue pVal = ep.getPropertyByName("tibXMLPublicMsgFormat");
				if(pVal != null) 
					pVal.setValue(new Boolean("true"));
				pVal = ep.getPropertyByName("dupDetectInbound");
				if(pVal != null)
					pVal.setValue(new Boolean("true"));
			}
			MIProtocol p = (MIProtocol)m_ps.m_pcs.get(gn);
			if (gm.getProtocolSettingsMeta().isScheduledTransmissionSupported())
				m_si.maybeSyncSI(gm, ep.getSchdTransmissionsInfo(), p.m_si);
			
			// The description carries the protocol's on/off state and is cleared afterwards. Only
			// a case-insensitive "false" deactivates the protocol and queues its grammar name for
			// binding removal; null or any other text keeps it active.
			String d = ep.getDescription();
			ep.setDescription("");
			boolean on = !"false".equalsIgnoreCase(d);
			if (on) {
				ep.setActive(true);
			} else {
				ep.setActive(false);
				trash.put(gn, null);
			}
		}
		// The scheduled transmission info of each binding's lp() view is synced with the parsed
		// protocol that has the same grammar name.
		for (Iterator it = ba().getBindings().values().iterator(); it.hasNext();) {
			IProtocolBinding pb = (IProtocolBinding)it.next();
			IProtocolGrammar gm = pb.getGrammar();
			String gn = gm.getName();
			MIProtocol p = (MIProtocol)m_ps.m_pcs.get(gn);
			if (gm.getProtocolSettingsMeta().isScheduledTransmissionSupported())
				m_si.maybeSyncSI(gm, pb.getView(lp()).getSchdTransmissionsInfo(), p.m_si);
		}
		// Bindings of disabled protocols are removed only after both loops. trash serves as a set,
		// so each name is removed once.
		for (Iterator it = trash.keySet().iterator(); it.hasNext();) {
			String k = (String)it.next();
			ba().removeBindingByName(k);
		}
	}

	/**
	 * Set by each association and cleared by the next string element.
	 */
	private boolean m_mayMissInfo = false;
	private MIProtocols m_ps;
	private MISchdInfo m_si;
	private String m_id;
}
