/*
 * Ties an email address to a participant and a protocol grammar, storing the two as relations
 * under their own keys and keeping the address in lower case.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEmailMoniker;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUtil;

import org.apache.commons.lang.StringUtils;

public class OmEmailMoniker extends OmContextItem implements IEmailMoniker {

   public static final String MONIKER = "EmailMoniker";
    public static final String P_EMAIL     = "email";
    public static final String P_POID      = "participantOid";
    public static final String P_GOID      = "grammarOid";
    private static final String R_P = "part";
    private static final String R_G = "gm";

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    public OmEmailMoniker(OmStoreItem p, String alias) {
        super(p, getGlobalMoniker(), alias);
    }

    public OmEmailMoniker(String alias) {
        super(MONIKER, alias);
    }

    public OmEmailMoniker() {
        super(MONIKER);
    }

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

    /**
     * Non-empty input is lowercased, so "AbC" becomes "abc"; null or empty input is stored as
     * given.
     */
    public void setEmailAddress(String e) {
        String email = e;
        if ( StringUtils.isNotEmpty(e) )
            email = e.toLowerCase();
        setValue(P_EMAIL, email);
    }

    /**
     * Lowercasing again on read also covers values stored under the email key without going
     * through setEmailAddress.
     */
    public String getEmailAddress() {
        String email = getValueAsString(P_EMAIL);
        if ( StringUtils.isNotEmpty(email) )
            email = email.toLowerCase();
        return email;
    }

    protected String getMoniker() {
        return MONIKER;
    }

    /**
     * A clone gets a new anonymous alias derived from its type as its nid instead of the source's
     * name; src is not consulted.
     */
    protected void onCloneSetName(MDynaObj src) {
        setPropertyValue("nid", MUtil.anonAlias(getType()));
    }
}
