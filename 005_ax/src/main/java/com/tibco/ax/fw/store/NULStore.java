/*
 * A store that does nothing, handed out by NULDataSource.getConnection. Every query returns null,
 * false or 0, and every delete, checkout, commit and undo does nothing. Methods that return lists,
 * maps, OID lists or objects give null rather than empty collections, so callers must check for
 * it. When SOStore.save runs saveOne on a new or modified object, writeObject(obj) only passes
 * true to setNew on it; this is the one place where a method here acts on its argument.
 */
package com.tibco.ax.fw.store;

import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUserDefined;

import java.util.List;
import java.util.Map;

/**
 * <p>Place holder of {@link SOStore}</p>
 */

public class NULStore extends SOStore {

    /**
     * Uses the session-less SOStore constructor, so ss() on this store returns null.
     */
    public NULStore() {
    }

    public MDynaObj listStoreObject(MUserDefined mu, QSelect qs) {
        return null;
    }

    public void newObject(MDynaObj mo) {
    }

    public boolean isItemConstrained(MDynaObj mo) {
        return false;
    }

    public boolean isItemCheckedOut(MDynaObj mo) {
        return false;
    }

    public OIDNameMap mapStoreOIDNames(MUserDefined mu, QSelect qs) {
        return null;
    }

    public OIDList listStoreOIDs(MUserDefined mu, QSelect qs) {
        return null;
    }

    public OIDList listStoreOIDs(MUserDefined mu, QSelect qs, int sortOrder) {
        return null;
    }

    public List listStoreObjects(MUserDefined mu, QSelect qs) {
        return null;
    }

    public List listStoreObjects(MUserDefined mu) {
        return null;
    }

    public MDynaObj listStoreObjectViaOid(String oid) {
        return null;
    }

    public boolean exists(MUserDefined mu, QSelect qs) {
        return false;
    }

    public MDynaObj findObjectByOid(String oid) {
        return null;
    }

    public MDynaObj findObjectBy(MUserDefined mu, QSelect qs) {
        return null;
    }

    public Map findObjectsBy(MUserDefined mu, QSelect qs) {
        return null;
    }

    public Map findObjects(MUserDefined mu) {
        return null;
    }

    /**
     * Returns 0 for every type, so sequence numbers taken from this store never advance.
     */
    public long getNextSeqno(MUserDefined mu) {
        return 0;
    }

    public QSelect createQuery() {
        return null;
    }

    public MDynaObj checkoutForReadOnly(MDynaObj mo) {
        return null;
    }

    public MDynaObj checkout(String oid) {
        return null;
    }

    public MDynaObj checkout(MDynaObj mo) {
        return null;
    }

    public void recalibrate(MDynaObj mo) {
    }

    public void revert(MDynaObj mo) {
    }

    public void delete(MDynaObj mo) {
    }

    public Object getStoreAnchor() {
        return null;
    }

    protected void writeObject(MDynaObj mo, QSelect qs) {
    }

    public void applyChanges() {
    }

    public void undoChanges() {
    }

    public void remove(MUserDefined mu) {
    }

    protected void eraseObject(MDynaObj mo) {
    }

    protected void writeObject(MDynaObj mo) {
        mo.setNew(true);
    }

    public Map findAllObjectsBy(MUserDefined mu, QSelect qs) {
        return null;
    }
}

// EOF
