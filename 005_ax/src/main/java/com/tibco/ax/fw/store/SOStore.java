package com.tibco.ax.fw.store;

import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUserDefined;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Abstract Store Item/Object Access - Semantic CRUD (Create, Read, Update, Delete) Interface</p> 
 */
public abstract class SOStore {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    public static int SORT_NID_NONE = 0;
    /**
     * Values for the sortOrder argument of listStoreOIDs.
     */
    public static int SORT_NID_ASC = 1;
    public static int SORT_NID_DSC = 2;

    /**
     * Per-store property bag. setProperty rejects null keys but accepts null values.
     */
    private Map m_cart = new HashMap();

    protected SOSession m_ss;

    /* -------------------------------------------------------------------------
     *
     * Constructors
     *
     * ------------------------------------------------------------------------- */

    protected SOStore(SOSession session) {
        super();
        // Only this constructor sets the session; with the no-argument one, ss() returns null.
        m_ss = session;
    }

    protected SOStore() {
        super();
    }
    
    /* -------------------------------------------------------------------------
     *
     * Functions (abstract)
     *
     * ------------------------------------------------------------------------- */

    public abstract Object getStoreAnchor();

    /**
     * <p>[ABSTRACT] Create a query to search for Objects in this Store</p>
     * 
     * @return
     */
    public abstract QSelect createQuery();

    /**
     * <p>[ABSTRACT] Get the Next sequential seq. number for a type</p>
     * 
     * @param factory
     * @return
     */
    public abstract long getNextSeqno(MUserDefined factory);

    /**
     * <p>[ABSTRACT] Check the Existence of a Meta Type in Store</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract boolean exists(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Find and Read-In an Object from storage specified by OID</p>
     * 
     * @param oid
     * @return
     */
    public abstract MDynaObj findObjectByOid(String oid);

    /**
     * <p>[ABSTRACT] Find and Read-In the first occurence Object from storage specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract MDynaObj findObjectBy(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Find and Read-In objects from storage specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract Map findObjectsBy(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Find and Read-In all objects from storage specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract Map findAllObjectsBy(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Find and Read-In all objects of a specified type from storage</p>
     * 
     * @param factory
     * @return
     */
    public abstract Map findObjects(MUserDefined factory);

    /**
     * <p>[ABSTRACT] Populate an OIDList specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract OIDList listStoreOIDs(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Populate an OIDList specified by query, with optional sorting<p>
     * 
     * @param factory
     * @param crit
     * @param sortOrder
     * @return
     */
    public abstract OIDList listStoreOIDs(MUserDefined factory, QSelect crit, int sortOrder);

    /**
     * <p>[ABSTRACT] Map OIDs to names of the objects specified by query</p>
     * 
     * @see SOStore.listStoreOIDs(MUserDefined, QSelect, int)
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract OIDNameMap mapStoreOIDNames(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Populate and return objects specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract List listStoreObjects(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Populate and return objects specified by type only</p>
     * 
     * @param factory
     * @return
     */
    public abstract List listStoreObjects(MUserDefined factory);

    /**
     * <p>[ABSTRACT] Find and read-in an Object from storage specified by query</p>
     * 
     * @param factory
     * @param crit
     * @return
     */
    public abstract MDynaObj listStoreObject(MUserDefined factory, QSelect crit);

    /**
     * <p>[ABSTRACT] Find and read-in an Object from storage specified by OID</p>
     * 
     * @param oid
     * @return
     */
    public abstract MDynaObj listStoreObjectViaOid(String oid);

    /**
     * <p>[ABSTRACT] Occupy an Object on Store into memory, DON'T COPY</p> 
     * 
     * @param proxy
     * @return
     */
    public abstract MDynaObj checkoutForReadOnly(MDynaObj proxy);

    /**
     * <p>[ABSTRACT] Occupy an Object on Store into memory, return a memory snapshot</p> 
     * 
     * @param oid
     * @return
     */
    public abstract MDynaObj checkout(String oid);

    /**
     * <p>[ABSTRACT] Occupy an Object on Store in whole into memory, return a memory snapshot</p> 
     * 
     * @param proxy
     * @return
     */
    public abstract MDynaObj checkout(MDynaObj proxy);

    /**
     * <p>[ABSTRACT] Persist the scalar propeties of a given Object back to physical store</p>
     * 
     * @param item
     */
    public abstract void recalibrate(MDynaObj item);

    /**
     * <p>[ABSTRACT] Reclaim the occupancy of a given Object
     * Anything not saved to storage yet will be discarded</p>
     * 
     * @param item
     */
    public abstract void revert(MDynaObj item);

    /**
     * <p>[ABSTRACT] Removing a given Object from Store</p>
     * 
     * @param item
     */
    public abstract void delete(MDynaObj item);

    /**
     * <p>[ABSTRACT] Creating a new Object in a Store's Opened Session</p>
     * 
     * @param item
     */
    public abstract void newObject(MDynaObj item);

    /**
     * <p>[ABSTRACT] Checking to see if an item is constrained by link/association</p>
     * 
     * @param item
     * @return
     */
    public abstract boolean isItemConstrained(MDynaObj item);

    /**
     * <p>[ABSTRACT] Checking to see if an item is occupied in Store's Session</p>
     * 
     * @param item
     * @return
     */
    public abstract boolean isItemCheckedOut(MDynaObj item);

    /**
     * <p>[ABSTRACT] To Save Changes to Store</p>
     *
     */
    public abstract void applyChanges();

    /**
     * <p>[ABSTRACT] Discard unwritten Changes in Store</p>
     *
     */
    public abstract void undoChanges();

    /**
     * <p>[ABSTRACT] Purge Object of a type from physical storage</p>
     *
     * @param type
     */
    public abstract void remove(MUserDefined type);

    /**
     * <p>[ABSTRACT] Erasing a given Object from Store</p>
     *
     * @param obj
     */
    protected abstract void eraseObject(MDynaObj obj);

    /**
     * saveOne writes through this single-argument form.
     */
    protected abstract void writeObject(MDynaObj obj);

    protected abstract void writeObject(MDynaObj obj, QSelect crit);

    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    public Object getProperty(Object key) {
        return m_cart.get(key);
    }

    public void setProperty(Object key, Object val) {
        // A null key is ignored, leaving the bag unchanged.
        if (key != null) {
            m_cart.put(key, val);
        }
    }

    /**
     * <p>[ALIAS] Removing a given Object and its associations from Store</p>
     * 
     * @param obj
     */
    public void remove(MDynaObj obj) {
        // Do not confuse with remove(MUserDefined), which purges a whole type. This removes one
        // object and its associations.
        removeOne(obj);
        return;
    }

    /**
     * <p>Save and Persist content of an Object to physical storage</p>
     * 
     * @param obj
     */
    public void save(MDynaObj obj) {
        // Null is ignored. An object marked for deletion is removed instead of written.
        if (obj != null) {
            if (obj.markedDelete()) {
                remove(obj);
            } else {
                saveOne(obj);
            }
        }
    }

    public SOSession ss() {
        return m_ss;
    }

    private void saveOne(MDynaObj obj) {
        if (obj != null) {
            // Only new or modified objects get preSave and writeObject. Associations below are
            // saved every time, even when the owner is unchanged.
            if (obj.isNew() || obj.isModified()) {
                obj.preSave(this);
                writeObject(obj);
            }
            // Runs before any association is saved, for unchanged owners too.
            obj.preSaveAssocs(this);
            Iterator it = obj.getAssocs().values().iterator();
            while (it.hasNext()) {
                MAssoc a = (MAssoc) it.next();
                a.save(this);
            }
            // The check is repeated after writing. A writeObject that clears the new and modified
            // flags causes postSave to be skipped.
            if (obj.isNew() || obj.isModified()) {
                obj.postSave(this);
            }
        }
    }

    private void removeOne(MDynaObj obj) {
        if (obj != null) {
            // All associations are purged first, while the object is still in the store; the
            // object is erased only afterwards.
            Iterator it = obj.getAssocs().values().iterator();
            while (it.hasNext()) {
                MAssoc a = (MAssoc) it.next();
                a.purge(this);
            }
            eraseObject(obj);
        }
    }
}

// EOF
