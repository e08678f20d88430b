/*
 * Base for smart-routing items that validates one-based entry positions against the size of a
 * relation whose name comes from relator(); a subclass can override relator to point the check at
 * another relation.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IGenSmartRouteBase;
import com.tibco.ax.fw.util.B2BRuntimeException;

public class OmGenSmartRouteBase extends OmContextItem implements IGenSmartRouteBase,BCConstants {

    public static final String MONIKER = "SmartRouteBase";
    protected static final String R_ENT = "noent";

    public OmGenSmartRouteBase() {
        super(getGlobalMoniker());
    }

    public OmGenSmartRouteBase(String name) {
        super(name);
    }

    public OmGenSmartRouteBase(OmServerInfo shared, String name, String uniq) {
        super(shared, name, uniq);
    }

    protected String getMoniker() {
        return MONIKER;
    }

    public static String getGlobalMoniker() {
        return MONIKER;
    }
    
    protected String relator() {
        return R_ENT;
    }
    
    protected void verify(int pos) {
        verify(new int[] {pos});
    }
    
    protected void verify(int pos1, int pos2) {
        verify(new int[] {pos1, pos2});
    }

    protected void verify(int[] pos) {
        // Each position must lie in 1..size, so with three entries 1, 2 and 3 pass while 0 or 4
        // throws; an empty array passes without any check.
        for (int i=0; i<pos.length; i++) {
            if (pos[i] < 1 || pos[i] > rel(relator()).getItems().size())
                throw new B2BRuntimeException("Smart routing entry position is invalid: "+pos[i]);
        }
    }
}
