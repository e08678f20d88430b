/*
 * Represents an agreement between two participants, stored under a name built from both
 * participants' oids so that either argument order finds the same item. Partners sit in the ppa
 * and ppb relations, with a host participant kept as company A. Protocol bindings live in pbs, one
 * per grammar name that both partners have enabled. Validity dates are normalized to whole days
 * and decide whether the transaction window is open.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.impl.db.DbRepository;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.audit.UACLogger;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmBizAgreement extends OmContextItem implements IBizAgreement 
{
    public static final String MONIKER	= "BizAgreement";
    public static final String COMPANYAOID = "companyAOid";
    public static final String COMPANYBOID = "companyBOid";
    public static final String PROPS = "props";
    public static final String ISVALID = "isValid";
    public static final String VALIDSTART = "validStart";
    public static final String VALIDEND = "validEnd";
	
	public static String getGlobalMoniker()
	{
		return MONIKER;
	}
	
	/**
	 * Puts the oid string that compares greater first and joins the two with "%2E". For oids "100"
	 * and "200", either call order gives "200%2E100", so lookups by pair ignore argument order.
	 */
	protected static String formName(IParticipant pa, IParticipant pb)
	{
			StringBuffer buf = StringUtil.sb(1024);
			String oidA = OmUtil.safeGetOidAsString(pa);
			String oidB = OmUtil.safeGetOidAsString(pb);
			if (oidA.compareTo(oidB) > 0) {
					buf.append(oidA).append("%2E").append(oidB);
			} else {
					buf.append(oidB).append("%2E").append(oidA);
			}
			return buf.toString();	    
	}

    protected String getMoniker()
    {
        return MONIKER;
    }
	
	public OmBizAgreement()
	{
		super(getGlobalMoniker());
	}
	
	public OmBizAgreement(OmStoreItem parent, OmParticipant a, OmParticipant b)
	{
		super(parent, getGlobalMoniker(), "Unnamed");
		setPartners(a,b);
	}
	
    private static final String R_PBS= "pbs";
    private static final String R_PPA= "ppa";
    private static final String R_PPB= "ppb";
    
    protected Map m_props = MiscUtil.newListMap();
    
	/**
	 * Renames the item to the pair key. pa goes to A and pb to B only when pa's flavor is HOST; in
	 * every other case the pair is swapped, so pb becomes A.
	 */
	public void setPartners(OmParticipant pa, OmParticipant pb)
	{
		if (pa == null || pb == null) {
			throw new BCObjectModelException("one or more of the participants are null");
		}
		rename(formName(pa,pb));
		if (BCEnumeration.sameAs(BCParticipantCategory.HOST, pa.getFlavor())) {
			setCompanyA(pa);
			setCompanyB(pb);
		} else {
			setCompanyA(pb);
			setCompanyB(pa);
		}
	}
	

	/**
	 * Joins the two participants' profile names, looked up by oid, with "-". The user-auth check
	 * is off during the lookup and is switched back on in finally, even if a lookup throws.
	 */
	public String getDisplayName() 
	{

    	DbRepository repo = (DbRepository)ss();
    	IUserAuthContext uac = repo.getUAC(); 
        if (uac != null)
            uac.switchOffUACCheck();

        try {
			OmParticipant a = (OmParticipant)getCompanyA();
			OmParticipant b = (OmParticipant)getCompanyB();
			
			OmPSHelper store =  new OmPSHelper((SOStore)a.getItemStore());
			
			StringBuffer name = new StringBuffer();
			name.append(store.getProfileNameByOid(a.getOid()));
			name.append("-");
			name.append(store.getProfileNameByOid(b.getOid()));
			
			return name.toString();
        }
        finally {
            if (uac != null)
                uac.switchOnUACCheck();
        }
	}
		
	public Date getValidStart() 
	{
		return getValueAsDate(VALIDSTART);
	}

	public Date getValidEnd() 
	{
		return getValueAsDate(VALIDEND);
	}

	/**
	 * Moves the given Date to 00:00:00 of its day in the default time zone, changing the caller's
	 * object in place. Null is stored as is.
	 */
	public void setValidStart(Date date)
	{
		if (date != null) {
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
		}
		setValue(VALIDSTART, date);
	}

	/**
	 * Moves the date to 23:59:59 of its day, so a window from 1 March to 1 March spans that whole
	 * day. The caller's Date is changed in place.
	 */
	public void setValidEnd(Date date)
	{
		if (date != null) {
			date.setHours(23);
			date.setMinutes(59);
			date.setSeconds(59);
		}
		setValue(VALIDEND, date);
	}
	
	/**
	 * A missing end date, or one at epoch zero, keeps the window always open. Otherwise now must
	 * lie between start and end inclusive, and a missing start counts as zero. Example: start 1
	 * March 00:00:00 and end 31 March 23:59:59 is open at any instant in March.
	 */
	public boolean isTransactWindowOpen()
	{
		Date sd = getValidStart();
		Date ed = getValidEnd();
		long end = ed == null ? 0 :  ed.getTime();
		long st  = sd == null ? 0 :  sd.getTime();
		long now = (new Date()).getTime();
		return (end == 0) || ((now >= st) && (now <= end));   
	}

	protected void setCompanyA(IParticipant p)
	{
		seti(R_PPA, p);
	}
	
	protected void setCompanyB(IParticipant p)
	{
		seti(R_PPB, p);
	}

	
	public IParticipant getCompanyA()
	{
		return getCompanyA(true);
	}
	
	/**
	 * Reads A from ppa with the user-auth check off. sync is passed to geti, and the check is
	 * restored in finally.
	 */
	public IParticipant getCompanyA(boolean sync)
	{
  	    DbRepository repo = (DbRepository)ss();
	    IUserAuthContext uac = repo.getUAC(); 
	    if (uac != null)  
	        uac.switchOffUACCheck();
		
		IParticipant pa;
		try {
			pa = (IParticipant) geti(R_PPA, sync);
		} finally {
		
		if (uac != null) 
		    uac.switchOnUACCheck();

		}

		return pa;
	}

	public IParticipant getCompanyB()
	{
		return getCompanyB(true);
	}
	
	public IParticipant getCompanyB(boolean sync)
	{
  	    DbRepository repo = (DbRepository)ss();
	    IUserAuthContext uac = repo.getUAC(); 
	    if (uac != null)  
	        uac.switchOffUACCheck();
		
		IParticipant pb;
		try {
			pb = (IParticipant) geti(R_PPB, sync);
		} finally {
		
		if (uac != null) 
		    uac.switchOnUACCheck();
	    
		}

	    return pb;
	}
	
	/**
	 * Matches by oid string and tests A first: passing A returns B, and passing B returns A. Null,
	 * or a participant in neither slot, returns null.
	 */
	public IParticipant getCounterParty(IParticipant pp)
	{
	    IParticipant a = getCompanyA();
	    IParticipant b = getCompanyB();
	    if (pp != null) {
	        if (a != null && a.getOidAsString().equals(pp.getOidAsString())) {
	            return b;
	        } else if (b != null && b.getOidAsString().equals(pp.getOidAsString())) {
	            return a;
	        }
	    } 
	    return null;
	}

	
	public Map getBindings()
	{
		return getBindings(true);
	}

	public Map getBindings(boolean sync)
	{
		return rel(R_PBS).getItems(sync);
	}
	
	public IProtocolBinding getBindingByName(String alias)
	{
		return (IProtocolBinding) geti(R_PBS, alias); 
	}

	/**
	 * Both participants must already have the protocol enabled under the grammar's name; otherwise
	 * BCObjectModelException names the partner that lacks it. The binding's alias is the grammar
	 * name, and iniz runs with the audit logger in internal mode when a logger exists.
	 */
	public IProtocolBinding addBinding(IProtocolGrammar pg)
	{
		IParticipant pa = getCompanyA();
		IParticipant pb = getCompanyB();
		String n = pg.getName();

		IEnabledProtocol a = pa.getEnabledProtocolByName(n);
		IEnabledProtocol b = pb.getEnabledProtocolByName(n);
		
		if (a == null) {
			throw new BCObjectModelException("Protocol: \"" + n + "\" not enabled for participant: " + pa.getName());
		} else if (b == null) {
			throw new BCObjectModelException("Protocol: \"" + n + "\" not enabled for participant: " + pb.getName());
		}

		OmProtocolBinding bd = (OmProtocolBinding) addi(R_PBS, n);

        UACLogger logger = ss().getUACLogger();
        if (logger != null)
            logger.setInternalMode();
		
        bd.iniz(pg, a, b);

        if(logger != null)
            logger.resetInternalMode();
        
		return bd;	
	}

	public void removeBindingByName(String alias)
	{
		deli(R_PBS, alias);
	}
	

	public void removeBinding(IProtocolBinding protocol)
	{
        if (protocol != null)
            removeBindingByName(protocol.getName());
	}

	public void removeBindings()
	{
		delItems(R_PBS);
	}

	public boolean isValid()
	{
		return getValueAsBoolean(ISVALID);
	}

	public void setValid(boolean b)
	{
		setValue(ISVALID, new Boolean(b));
	}

	public void onCreate()
	{
		setValidStart(null);
		setValidEnd(null);
		setValid(true);
	}
	
	/**
	 * Replaces each XmlParserUtil.XMLSEP in nid with "%2E", the separator formName uses, before
	 * the parent's save logic runs.
	 */
	public void preSave(SOStore s)
	{
		String n = getValueAsString("nid");
		if (n != null) {

			if (n.indexOf(XmlParserUtil.XMLSEP)>=0) {
				n = StringUtil.strstr(n, XmlParserUtil.XMLSEP, "%2E"); 
				setPropertyValue("nid", n);
			}

		}
		super.preSave(s);
	}
	
	/**
	 * Validity becomes true only for the exact string "true". Start and end are epoch
	 * milliseconds, skipped when empty, and go through the setters, so they are normalized to day
	 * bounds. Long.parseLong throws on non-numeric text.
	 */
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
	{
	    Element impElem = (Element)descr.getDescriptor();
		String v = impElem.getAttribute(ISVALID);
		String vs = impElem.getAttribute(VALIDSTART);
		String ve = impElem.getAttribute(VALIDEND);
		
		
		setValid("true".equals(v));
		if (StringUtils.isNotEmpty(vs)) {
			setValidStart(new Date(Long.parseLong(vs)));
		}
		if (StringUtils.isNotEmpty(ve)) {
			setValidEnd(new Date(Long.parseLong(ve)));
		}
		
		
		getImportRoot(reader, "ProtocolBindings");
		
		// Each grammar is found by the _id attribute, and unknown grammars are skipped. A missing
		// binding is created only after the protocol is enabled on both partners, since addBinding
		// rejects protocols that either side lacks. The binding then reads its own content from
		// the current element.
		while ((impElem = getImportRoot(reader, "ProtocolBinding", true)) != null) {
			
			IProtocolGrammar gm = getItemStore().getRepository().getOperationStore().getGrammarByName(impElem.getAttribute("_id"));
			if (gm == null) {
				continue;
			}
			descr.setMigrationController(gm.getPlugin());
			if (gm != null) {
				IProtocolBinding bd = getBindingByName(gm.getName());
         		if (bd == null) {
					getCompanyA().addEnabledProtocol(gm);
					getCompanyB().addEnabledProtocol(gm);
					bd = addBinding(gm);
         		}
         		descr.setDescriptor(impElem);
         		bd.imp(reader, descr);
			}
			
		}
		
	}

	/**
	 * Writes nothing and returns null unless the exporter is a PARTNER. In that case the agreement
	 * is first registered with the descriptor against its counter. Dates are written as epoch
	 * milliseconds, the form imp reads back.
	 */
	public Element exp(Element element, XDesc descr) throws B2BException  
	{
		IParticipant party = descr.getExporter(); 
		if (party.getFlavor() == BCParticipantCategory.PARTNER) {
		 	descr.addAgreementWithCounterFor(descr.getCounter(), party);
		} else {
		 	return null;	    
		}
		Element rootElem = getExportRoot(element, "Agreement");
	    
	    rootElem.setAttribute("counterParty", getCounterParty(party).getName());
		rootElem.setAttribute(ISVALID, isValid() ? "true" : "false");
		
		Date dt = getValidStart();
		if (dt != null) {
			rootElem.setAttribute(VALIDSTART, Long.toString(dt.getTime()));
		}
		dt = getValidEnd();
		if (dt != null) {
			rootElem.setAttribute(VALIDEND, Long.toString(dt.getTime()));
		}
		  
		Element itElem = (Element)rootElem.appendChild(getExportRoot(rootElem, "ProtocolBindings"));
		Iterator<IStoreItem> it = getBindings().values().iterator();
		while(it.hasNext()){
			IStoreItem tst = it.next();
			tst.exp(itElem, descr);
		}
		
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
