package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * This helper class represents system flavor.
 * <p>
 * It can have the following values: Server, Hub and TCMS
 */
public final class BCPlatformType extends BCEnumeration {

    private BCPlatformType() {
    }

    /**
     * Accessor that returns the listed system flavors as seen from this helper class.
     * 
     * @return server and hub flavors as Strings
     */
    public static String[] getListOfPlatformTypes() {

        // TCMSERVER is not in this list, even though fromString recognizes it; only the server and
        // hub labels are returned.
        return new String[] {
            B2BSERVER.toString(),
            B2BHUB.toString()
        };
    }

    /**
     * Returns enumeration of flavor of system from a string representation.
     * This is a factory.
     * 
     * @param sP
     *            platform in string form
     * 
     * @return system flavor as BCPlatformType, or null if not recognized
     */
    public static BCPlatformType fromString(String sP) {
        // Checks run in declaration order and stop at the first match. Any string that matches no
        // constant gives null, so callers must check for null.
        if (cmp(B2BSERVER, sP)) {
            return B2BSERVER;
        }
        if (cmp(B2BHUB, sP)) {
            return B2BHUB;
        }
        if (cmp(TCMSERVER, sP)) {
            return TCMSERVER;
        }
        return null;
    }

    /**
     * Binds each constant to its entry under the InstallationCategoryType type of the given
     * schema.
     */
    public static void iniz(IConfigSchema xsd) {
        B2BSERVER.set(xsd, STYPE, "CID_SERVER");
        B2BHUB.set(xsd, STYPE, "CID_HUB");
        TCMSERVER.set(xsd, STYPE, "CID_TCMS");
    }

    /**
     * The constructor is private and the class final, so these three are the only instances and
     * can be compared with ==.
     */
    public static final BCPlatformType B2BSERVER = new BCPlatformType();
    public static final BCPlatformType B2BHUB    = new BCPlatformType();
    public static final BCPlatformType TCMSERVER = new BCPlatformType();

    /**
     * This is a compile-time constant, so iniz can use it even though it is declared after the
     * instance fields.
     */
    private static final String STYPE = "InstallationCategoryType";
}
