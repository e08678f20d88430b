/*
 * Handles one RemotePartner element. On construction it finds or creates the partner profile by
 * name, and finds or creates the agreement between the default host and that partner. Existing
 * objects are locked for edit, and both are recorded as the current profile and agreement. Nested
 * domains, credentials and protocols elements are passed to their group handlers.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizLocation;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3RemotePartner extends V3HandlerBase
{
	public V3RemotePartner(
			XmlHandlerBase backToHandler, Map attributes)
	{
		super(backToHandler);
		init(attributes);
	}

	protected void startXmle(String ln, Map attributes) 
	{
		if ("domains".equals(ln))
		{
			new V3DomainsGroup(this);
		}
		else if ("credentials".equals(ln))
			new V3CredsGroup(this);
		else if ("protocols".equals(ln))
			new V3ProtocolsGroup(this);
	}
	
	protected void endXmle(String ln) 
	{
		if ("RemotePartner".equals(ln)) resetDocumentHandler();
	}
	
	protected void init(Map attributes) 
	{
		IPProfileStore ps = getRepo().getPProfileStore();
		boolean isNew = false;
		String n = getName(attributes);
		
		OmParticipant p = (OmParticipant)ps.getProfileByName(n);
		IParticipant h = ps.getDefaultHost();
			
			// A new profile takes its active flag from isEnabled, defaulting to true. Only a new
			// profile gets its main location filled from the attributes, so an existing profile's
			// address is left as it was.
			if (p == null)
			{
				p = (OmParticipant)ps.addPartnerProfile(n);
				
				p.setActive(MiscUtil.getAsBoolean((String)attributes.get("isEnabled"), true));
				isNew = true;
			}
			else
			{
				// The object returned by lockForEdit replaces the found one, and that returned
				// object is what gets edited.
				p = (OmParticipant)ps.lockForEdit(p);
			}
			setProfile(p);
			
			if (isNew) init((OmBizLocation)p.getMainLocation(), attributes);
		
		OmBizAgreement ba = (OmBizAgreement)ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
			
			// A newly created agreement is marked valid; an existing one is locked for edit
			// instead.
			if (ba == null)
			{
				ba = (OmBizAgreement)ps.getBizAgreementCatalog().addAgreement(h, p);
				ba.setValid(true);
			}
			else
			{
				ba = (OmBizAgreement)ps.lockForEdit(ba);
			}
		setAgreement(ba);
	}
	
	protected void init(OmBizLocation loc, Map atts) 
	{
		loc.setAddr1((String)atts.get("Address1"));
		loc.setAddr2((String)atts.get("Address2"));
		loc.setCity((String)atts.get("City"));
		loc.setZip((String)atts.get("Zip"));
		loc.setState((String)atts.get("State"));
		// Country falls back to "Unnamed" through the default given to getAsString.
		loc.setCountry(MiscUtil.getAsString((String)atts.get("Country"), "Unnamed"));
		loc.setEmail((String)atts.get("Email"));
		loc.setPhone((String)atts.get("Phone"));
		String n = (String)atts.get("LegalContact");
		// A contact is added only when the name is non-empty, and the name is passed as both of
		// addContact's first two arguments.
		if (!StringUtils.isEmpty(n)) 
		{
			loc.setLegalContact(loc.addContact(n, n, BCBizContactType.LEGAL));
		}
		n = (String)atts.get("SupportCenter");
		if (!StringUtils.isEmpty(n)) 
		{
			loc.setSupportContact(loc.addContact(n, n, BCBizContactType.SUPPORT));
		}
	}
}
