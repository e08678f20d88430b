/*
 * A catalog of ItemConstraint items on an SOStore, where a constraint is found by its group plus
 * its name (nid). addConstraint creates the item through the inherited addItem and then sets its
 * group. Lookup and removal query the store by itemGroup and nid directly. For the INBOUNDEMAILS
 * group, names are canonicalized as e-mail addresses on both add and lookup, so the two forms
 * match.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCItemConstraintGroup;
import com.tibco.ax.fw.cfg.common.IItemConstraint;
import com.tibco.ax.fw.cfg.common.IItemConstraintCatalog;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.URLUtil;

import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * ConstraintCatalog
 */
public class OmItemConstraintCatalog extends OmItemCatalog implements IItemConstraintCatalog {
    public static final String CID = "ItemConstraintCatalog";

    /**
     * OmItemConstraintCatalog()
     *
     * @param store SOStore
     */
    public OmItemConstraintCatalog(SOStore store) {
        // The item type is resolved from the ItemConstraint moniker by the superclass.
        super(store, OmItemConstraint.getGlobalMoniker());
    }

    /**
     * addConstraint()
     *
     * @param group BCItemConstraintGroup
     * @param alias String
     * @return IItemConstraint
     */
    public IItemConstraint addConstraint(BCItemConstraintGroup group, String alias) {
        if (BCItemConstraintGroup.INBOUNDEMAILS == group) {
            // inbound e-mail constraints are named by their canonical address
            alias = URLUtil.canonicalizeEmailAddress(alias);
        }
        // addItem trims the name and throws BCNameUsedException if the name is already used under
        // the store anchor, whatever the group. It checks create permission and returns the
        // checked-out item.
        OmItemConstraint ic = (OmItemConstraint) addItem(alias);
        // The group is set on the checked-out copy that addItem returns.
        ic.setItemGroup(group);
        return  ic;
    }

    /**
     * getConstraintsByGroup()
     *
     * @param group BCItemConstraintGroup
     * @return Map
     */
    public Map getConstraintsByGroup(BCItemConstraintGroup group) {
        if (group == null) {
            // A null group returns MiscUtil.nullEmptyMap() without querying the store.
            return MiscUtil.nullEmptyMap();
        }
        MUserDefined ud = getItemType();
        SOStore s = sos();
        QSelect qry = s.createQuery();
        QSelector sel = qry.and();
        // Unlike the inherited lookups, there is no ownerOid filter, so constraints of the group
        // under any owner match; the result is wrapped so callers cannot change it.
        sel.add(ud.getPropertyByName("itemGroup"), group.toString());
        return  UnmodifiableMap.decorate(s.findObjectsBy(ud, qry));
    }

    /**
     * getConstraintByName()
     *
     * @param group BCItemConstraintGroup
     * @param alias String
     * @return IItemConstraint
     */
    public IItemConstraint getConstraintByName(BCItemConstraintGroup group, String alias) {
        // A missing group or name returns null with no query.
        if (group == null||alias==null ) {
            return null;
        }
        if (BCItemConstraintGroup.INBOUNDEMAILS == group) {
            // inbound e-mail constraints are named by their canonical address
            alias = URLUtil.canonicalizeEmailAddress(alias);
        }
        SOStore s = sos();
        MUserDefined ud = getItemType();
        QSelect qry = s.createQuery();
        QSelector sel = qry.and();
        sel.add(ud.getPropertyByName("itemGroup"), group.toString());
        // Both conditions are ANDed, so a name found in a different group does not match.
        sel.add(ud.getPropertyByName("nid"), alias);
        return  (IItemConstraint) s.findObjectBy(ud, qry);
    }

    /**
     * removeConstraintByName()
     *
     * @param group  BCItemConstraintGroup
     * @param alias String
     */
    public void removeConstraintByName(BCItemConstraintGroup group, String alias) {
        SOStore s = sos();
        IItemConstraint found = getConstraintByName(group, alias);
        if (found == null) {
            return;
        }
        // The item is checked out and then deleted; unlike lockForDelete, no UAC permission check
        // or log entry is made here.
        MDynaObj ic = s.checkout((MDynaObj) found);
        s.delete(ic);
    }
}
