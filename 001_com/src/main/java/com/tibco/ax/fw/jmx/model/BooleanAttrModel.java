package com.tibco.ax.fw.jmx.model;

/**
 * Boolean attribute model
 *
 */

public class BooleanAttrModel extends AttrModel {



    /**
     * @param name attr name
     * @param desc description text
     * @param display display form
     * @param read readable or not
     * @param write writable or not
     * @param defVal default value
     */
    public BooleanAttrModel(String name, String desc, String display, 
            boolean read, boolean write,
            Boolean defVal) {
        // The type comes from the default value's class, so defVal must be non-null and the type
        // is always java.lang.Boolean.
        super(name, desc, defVal.getClass().getName(), display, read, write, defVal);
    }


    /**
     * The copy keeps the gauge mode and monitor message, so a renamed control is gauged the same
     * way.
     */
    public Object clone() {
        BooleanAttrModel boolModel = new BooleanAttrModel(this.name,
                this.description, this.displayName,
                this.isReadable, this.isWritable,
                (Boolean)this.defaultValue); 
        boolModel.setGauged(getGaugeGranularity());
        boolModel.setMonitorMsg(getMonitorMsg());
        return boolModel;
    }
}
