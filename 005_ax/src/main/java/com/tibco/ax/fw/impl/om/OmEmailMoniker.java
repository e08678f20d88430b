/*
 * Links an email address to a participant and a protocol grammar as a context item. The address is
 * kept as a plain property value, while the participant and grammar are item relationships written
 * with seti and read back with geti under private relationship names. A cloned item gets a fresh
 * anonymous alias instead of the source's name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEmailMoniker;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUtil;

/**
 * <p>Implementation of <code>IEmailMoniker</code> as a business object. 
 * <p>This MONIKER is used to identify a <code>IParticipant</code>. 
 * 
 *
 */
public class OmEmailMoniker extends OmContextItem implements IEmailMoniker {
    /**
     * Type string that all three constructors pass to the superclass and that getMoniker returns.
     */
    public static final String MONIKER = "EmailMoniker";
    
    public static String getGlobalMoniker() { return MONIKER; }
    public OmEmailMoniker(OmStoreItem p, String alias) { super(p, getGlobalMoniker(), alias); }
    public OmEmailMoniker(String alias) { super(getGlobalMoniker(), alias); }
    public OmEmailMoniker() { super(getGlobalMoniker()); }
    
	public void setGrammar(IProtocolGrammar g) {
        seti(R_G, g);
    }

    public IProtocolGrammar getGrammar() {
        return (IProtocolGrammar) geti(R_G);
    }

    public void setParticipant(IParticipant p) {
        seti(R_P, p);
    }

    public IParticipant getParticipant() {
        return (IParticipant) geti(R_P);
    }

    public void setEmailAddress(String e) { setValue(P_EMAIL, e); }
    public String getEmailAddress() { return getValueAsString(P_EMAIL); }

    protected String getMoniker() { return MONIKER; }
    /**
     * A cloned moniker gets an anonymous name.
     */
    protected void onCloneSetName(MDynaObj src) {
        // Overwrites the copied "nid" property with an alias built from the item type.
        setPropertyValue("nid", MUtil.anonAlias(getType()));
    }

  public static final String P_EMAIL  = "email";
   public static final String P_POID   = "participantOid";
   public static final String P_GOID   = "grammarOid";

    /**
     * Relationship names under which seti stores and geti reads the participant and grammar links.
     */
    private static final String R_P = "part";
    private static final String R_G = "gm";
	}
