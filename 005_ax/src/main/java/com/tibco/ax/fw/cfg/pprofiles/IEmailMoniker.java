package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

/**
 * This interface represents a moniker which associates a partner of a specific grammar or a
 * partner alone to a particular scheme in an email address, such as mailto: or ftp:, etc..
 * 
 * 
 */
public interface IEmailMoniker extends IContextItem
{

    /**
     * Set grammar
     * 
     * @param parg0
     *            The grammar to set
     */
    public void setGrammar(IProtocolGrammar parg0);

    /**
     * Get grammar
     * 
     * @return The grammar
     */
    public IProtocolGrammar getGrammar();

    /**
     * Set the partner
     * 
     * @param parg0
     *            The partner to set
     */
    public void setParticipant(IParticipant parg0);

    /**
     * Get the partner
     * 
     * @return The partner
     */
    public IParticipant getParticipant();

    /**
     * Sets the scheme of the form eg: mailto:, ftp:, http:, etc.. and monikers with the same grammar
     * must have a unique scheme alone
     * 
     * @param parg0
     *            The new scheme value
     */
    public void setEmailAddress(String parg0);

    /**
     * Gets the scheme identifying the email type IE: mailto: ,ftp: ,etc..
     * 
     * @return The scheme value
     */
    public String getEmailAddress();
}
