package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.store.SOStore;

/**
 * OmItemConstraintTest: asks the store whether an item is constrained.
 */
public class OmItemConstraintTest {

    /**
     * Checks the item against the store's constraints; the result is not kept.
     *
     * @param store SOStore
     * @param item OmStoreItem
     */
    public OmItemConstraintTest(SOStore store, OmStoreItem item) {
        if (item != null) {
            // The constraint check's result is discarded, and a null item skips the call.
            store.isItemConstrained(item) ;
        }
    }
}
