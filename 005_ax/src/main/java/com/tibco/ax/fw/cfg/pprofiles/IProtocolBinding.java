package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

/**
 * This interface represents the protocol binding.
 *
 * This represents a set of settings for the use of a specific protocol in the
 * context of an agreement.  Each protocol binding has one or more views associated
 * with it, each of which add or override settings to those of the protocol binding.
 *
 * The protocol binding is  also the vehicle by which specific operations
 * may be specialized for the use on the production (or host/server) or
 * development (bus/client) side (the bus side is usually a single set with minimal
 * overrides).
 *
 *
 */
public interface IProtocolBinding extends IStoreItem
{
    /**
     * Set whether or not all ops are allowed in all views.
     *
     * @param parg0 Flag indicating whether or not all operations are allowed.
     */
    public void setAllowAllOps(boolean parg0);

    /**
     * Test to see if all ops are allowed in all views
     *
     */
    public boolean isAllowAllOps();

    /**
     * Test to see if Exception Mode is enabled.
     *
     * @return True if enabled.
     */
    public boolean isNREnabled();

    /**
     * Set the Exception Mode status.
     *
     * @param parg0 flag indicating status.
     */
    public void setNREnabled(boolean parg0);

    /**
     * Gets parent agreement info for this protocol binding
     *
     * @return IBizAgreement the parent agreement
     */
    public IBizAgreement getAgreement();

    /**
     * Get the grammar for binding.
     *
     * @return The IProtocolGrammar the appropriate grammar for this protocol binding.
     */
    public IProtocolGrammar getGrammar();

    /**
     * Gets the views associated with this protocol binding.
     *
     * @return An array of IProtocolBindingView objects associted with this binding.
     */
    public IProtocolBindingView[] getViews();

    /**
     * Gets the view with the given name.
     *
     * @param parg0 The name.
     *
     * @return The appropriate view or null if not found.
     */
    public IProtocolBindingView getViewByName(String parg0);

    /**
     * Gets the view corresponding to the given Hub flavor of partner profile.
     *
     * @param parg0 The hub-flavor view.
     *
     * @return The appropriate view
     */
    public IProtocolBindingView getView(IParticipant parg0);
}
