package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACException;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.db.UACPermissionUtil;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;

/**
 * A support class for the {@link OmStoreItem} and {@link OmServerInfo}
 * classes - only these have the privilege of pulling the strings and access
 * to the internal <code>SOStore</code> representation.
 * <p>
 * Must be public but not meant to be used in client code.
 */
public class OmHelper implements IStore, BCConstants
{
    /**
     * The wrapped store; every operation here goes through sos() to it, and the repository, logger
     * and anchor are all reached from it.
     */
    protected SOStore m_store;

    /**
     * The constructor.
     * 
     * @param store
     *            The {@link SOStore} to wrap
     */
    protected OmHelper(SOStore store)
    {
        m_store = store;
    }

    /**
     * Our creator.
     * 
     * @return The <code>Repository</code>
     */
    public IRepository getRepository()
    {
        // The repository is whatever sos().ss() returns, cast to IRepository, so the store's owner
        // must implement that interface.
        return (IRepository) sos().ss();
    }

    /**
     * Get the grammar to use for (de)serialization in this model.
     * 
     * @return The {@link IConfigGrammar}
     */
    public IConfigGrammar getGrammar()
    {
        return getRepository().getGrammar();
    }

    /**
     * Delete the item from the store.
     * <p>
     * Assumes all needed adaptations of /associated/ items have been
     * done.
     * 
     * @param context
     *            The {@link IContextItem} to delete
     */
    public void lockForDelete(IContextItem context)
    {
        // A context that is not an OmContextItem fails this cast before any permission check or
        // deletion.
        OmContextItem item = (OmContextItem) context;

        // A null context skips the permission check and goes straight to logging and deletion.
        if (item != null) {
            BCUACTargetType ttype = BCUACTargetType.fromString(item.getType().getName());
            // Permission is checked before logging and deleting, so a refused delete throws
            // BCUACException and leaves both the store and the UAC log untouched.
            boolean can = UACPermissionUtil.uacCanDelete(item.getOidAsString(), getRepository(), ttype);
            if (!can) {
                throw new BCUACException(item, BCUACAction.DELETE);
            }
        }
        // The log entry is appended before the store delete, so a failing delete still leaves this
        // "delete" entry behind.
        sos().ss().getUACLogger().appendLogForContextItem((MDynaObj) context, "delete");
        sos().delete((MDynaObj) context);

        // Runs only after the store delete returned without throwing.
        UACPermissionUtil.postDeletedItem(getRepository(), item);

    }

    /**
     * Lock {@link IContextItem} for read only edit.
     * 
     * @param context
     *            The {@link IContextItem} to lock
     * @return A deep copy of the items to edit, which can be locked again
     *         or unlocked or committed
     */
    public com.tibco.ax.fw.cfg.common.IContextItem lockForReadOnlyEdit(com.tibco.ax.fw.cfg.common.IContextItem context)
    {
        return (com.tibco.ax.fw.cfg.common.IContextItem) sos().checkoutForReadOnly((MDynaObj) context);
    }

    /**
     * Lock for edit, where the passed context is a committed one - some items
     * that are part of big containment relationship need this indirect
     * locking.
     * 
     * @param context
     *            The {@link IContextItem} to lock
     * @return A deep copy of the items to edit, which can be locked again
     *         or unlocked or committed
     */
    public IContextItem lockForEdit(IContextItem context)
    {
        OmContextItem item = (OmContextItem) context;
        if (item != null) {
            BCUACTargetType ttype = BCUACTargetType.fromString(item.getType().getName());
            // New items need create permission for the type; existing ones need update permission
            // on their own oid.
            if (item.isNew()) {

                boolean can = UACPermissionUtil.uacCanCreate(getRepository(), ttype);

                if (!can) {
                    throw new BCUACException((MDynaObj) context, BCUACAction.CREATE);
                }

                // Only creation is logged here; an update checkout adds no log entry.
                sos().ss().getUACLogger().appendLogForContextItem((MDynaObj) context, "create");

            }
            else {

                boolean can = UACPermissionUtil.uacCanUpdate(context.getOidAsString(), getRepository(), ttype);
                if (!can) {
                    throw new BCUACException((MDynaObj) context, BCUACAction.UPDATE);
                }

            }
        }

        // Checkout happens only after the permission check has passed.
        IContextItem res = (IContextItem) sos().checkout((MDynaObj) context);
        // postCreatedItem gets the item passed in, not the returned copy, and runs only once
        // checkout has succeeded.
        if (item != null && item.isNew()) {
            UACPermissionUtil.postCreatedItem(getRepository(), item);
        }
        return res;
    }

    /**
     * Unlock a checked-out context.
     * 
     * @param context
     *            The {@link IContextItem} to unlock
     */
    public void unlock(IContextItem context)
    {
        // The store revert comes first, then the logger's undo for the same item.
        sos().revert((MDynaObj) context);

        sos().ss().getUACLogger().undo((MDynaObj) context);
    }

    /**
     * Get the server that stores this <code>ContextItem</code>
     * representation.
     * 
     * @return The related server
     */
    public OmServerInfo getAnchor()
    {
        return (OmServerInfo) sos().getStoreAnchor();
    }

    // -------------------------------------------------
    // State queries
    // -------------------------------------------------

    /**
     * Get the store mode.
     * 
     * @return True if open for writing, false if open for reading only
     */
    public boolean isWritable()
    {
        return getRepository().isWritable();
    }

    /**
     * Get the update mode.
     * 
     * @return True if read only
     */
    public boolean isReadOnly()
    {
        return getRepository().isReadOnly();
    }

    /**
     * Check state.
     * 
     * @param ci
     *            The item to check
     * @return True if the item is checked out for edit
     */
    public boolean isLocked(IContextItem ci)
    {
        return sos().isItemCheckedOut((MDynaObj) ci);
    }

    /**
     * Accessor for {@link #m_store}.
     * 
     * @return The {@link SOStore} store
     */
    protected SOStore sos()
    {
        return m_store;
    }
}
