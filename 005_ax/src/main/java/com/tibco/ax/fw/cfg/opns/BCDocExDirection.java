/*
 * Fixed two-value enumeration of document transfer direction between initiator and responder. Both
 * constants start with direction 0, and iniz must run with the configuration schema before
 * getDirection or fromDirection can tell them apart.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;
import com.tibco.ax.fw.util.MiscUtil;

/**
 *Defines document exchange direction between parties.
 *<br>
 * 
 */
public final class BCDocExDirection extends BCEnumeration {
    private static final String STYPE = "DocumentTransferDirectionType";
    public final static BCDocExDirection INIT2RESP = new BCDocExDirection();
    public final static BCDocExDirection RESP2INIT = new BCDocExDirection();
    /**
     * Numeric code read from the schema enumeration; it stays 0 until iniz runs.
     */
    private int mDir;

    /**
       * Factory method. Args must match the internals.
       * @param pDirection direction.
       */
    public static BCDocExDirection fromDirection(final int pDirection) {
        // INIT2RESP is checked first, so while both codes are still equal (for example both 0
        // before iniz), INIT2RESP is returned.
        if (INIT2RESP.getDirection() == pDirection) {
            return INIT2RESP;
        }
        if (RESP2INIT.getDirection() == pDirection) {
            return RESP2INIT;
        }
        return null;
    }

    public int getDirection() {
        return mDir;
    }

    public static void iniz(IConfigSchema xsd) {
        INIT2RESP.mDir = MiscUtil.getAsInt(xsd.getSimpleTypeEnumByName(STYPE,
                    "CID_I2R"), 0);
        RESP2INIT.mDir = MiscUtil.getAsInt(xsd.getSimpleTypeEnumByName(STYPE,
                    "CID_R2I"), 0);
    }

    private BCDocExDirection() {
    }
}
