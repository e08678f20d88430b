/*
 * A context item for a constraint, holding its group and five auxiliary text slots as named string
 * properties on the underlying dynamic object. Both constructors pass the moniker ItemConstraint
 * to OmContextItem. Each accessor reads or writes one property through getValueAsString or
 * setValue.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCItemConstraintGroup;
import com.tibco.ax.fw.cfg.common.IItemConstraint;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUtil;

public class OmItemConstraint extends OmContextItem implements IItemConstraint {
    /**
     * Type name that the constructors and the catalog use to resolve the model type.
     */
    public static final String MONIKER = "ItemConstraint";

    public static final String P_ITEMGROUP = "itemGroup";

    public static final String P_AUX1 = "aux1";

    public static final String P_AUX2 = "aux2";

    public static final String P_AUX3 = "aux3";

    public static final String P_AUX4 = "aux4";

    public static final String P_AUX5 = "aux5";

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    public OmItemConstraint() {
        super(getGlobalMoniker());
    }

    public OmItemConstraint(OmStoreItem parent, String alias) {
        super(parent, getGlobalMoniker(), alias);
    }
    
    protected String getMoniker() {
        return MONIKER;
    }

    public BCItemConstraintGroup getItemGroup() {
        // The stored string is converted back through BCItemConstraintGroup.fromString.
        return  BCItemConstraintGroup.fromString(getValueAsString(P_ITEMGROUP));
    }

    public void setItemGroup(BCItemConstraintGroup group) {
        // Stored as the group's string form; a null group throws NullPointerException here.
        setValue(P_ITEMGROUP, group.toString());
    }

    public String getAux1() {
        // The aux slots are untyped strings whose meaning depends on the group.
        return  getValueAsString(P_AUX1);
    }

    public void setAux1(String aux) {
        setValue(P_AUX1, aux);
    }

    public String getAux2() {
        return  getValueAsString(P_AUX2);
    }

    public void setAux2(String aux) {
        setValue(P_AUX2, aux);
    }

    public String getAux3() {
        return  getValueAsString(P_AUX3);
    }

    public void setAux3(String aux) {
        setValue(P_AUX3, aux);
    }

    public String getAux4() {
        return  getValueAsString(P_AUX4);
    }

    public void setAux4(String aux) {
        setValue(P_AUX4, aux);
    }

    public String getAux5() {
        return  getValueAsString(P_AUX5);
    }

    public void setAux5(String aux) {
        setValue(P_AUX5, aux);
    }
    
    /**
     * called while cloning to set a distinct name; uses an anonymous alias
     */
    protected void onCloneSetName (MDynaObj src) {
        // A clone gets a fresh anonymous name for its type rather than the source's name, so it
        // does not share a name with the source.
        setPropertyValue ("nid", MUtil.anonAlias (getType()));
    }
}
