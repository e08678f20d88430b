package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.IAttrModel;

/**
 * Base class for generic attribute model.  Each specific type of attribute will derive from 
 * this.
 *
 */

public class AttrModel implements IAttrModel {

    /**
     * Each gauge mode is also the monitor's polling period in seconds: AttsProxy multiplies it by
     * 1000, so FAST polls every 2000 ms and SLOW every 20000 ms. Zero means the attribute is not
     * gauged.
     */
    public static final int GAUGE_MODE_NONE = 0;
    public static final int GAUGE_MODE_NORMAL = 10;
    public static final int GAUGE_MODE_FAST = 2;
    public static final int GAUGE_MODE_SLOW = 20;

    
    protected String name; //attribute name
    protected String description; //descriptive text
    protected String type; //Java type of attribute
    protected String displayName; //human-readable form of name
    protected boolean isReadable = false; //can be read
    protected boolean isWritable = false; //can be written
    protected Object  defaultValue; //initial value
    protected boolean isGauged= false; //gauged, watched
    /**
     * Becomes the notification user data when gauged; when null, BooleanGauge falls back to "name
     * @ value".
     */
    protected String  monitorMsg; //use This string in notification if gauged true

    protected int gaugeMode = GAUGE_MODE_NONE;

		
    /**
     * @param name attr name
     * @param desc description msg
     * @param type attr type
     * @param display display name
     * @param read readable or not
     * @param write writable or not
     * @param def default value
     */
    protected AttrModel(String name, String desc, String type, String display, 
            boolean read, boolean write,        	
            Object def) {
        this.name = name;
        this.description = desc;
        this.type = type;
        this.displayName = display;
        this.isReadable = read;
        this.isWritable = write;
        this.defaultValue = def;

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String descr) {
        this.description = descr;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String dName) {
        displayName = dName;
    }

    public boolean isReadable() {
        return isReadable;
    }
    public void setReadable(boolean readable) {
        this.isReadable = readable;
    }

    public boolean isWritable() {
        return isWritable;
    }
    public void setWritable(boolean writable) {
        this.isWritable = writable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
	
    public String toString() {
        return name;
    }


    /**
     * Gauging depends only on the mode, so the isGauged field plays no part here.
     */
    public boolean isGauged() {
        return gaugeMode != GAUGE_MODE_NONE;
    }

    public int getGaugeGranularity() {
        return gaugeMode;
    }

    /**
     * Any nonzero mode turns gauging on, and GAUGE_MODE_NONE turns it off. The mode is also the
     * period in seconds.
     */
    public void setGauged(int mode) {
        gaugeMode = mode;
    }

    public String getMonitorMsg() {
        return monitorMsg;
    }

    public void setMonitorMsg(String monitorMsg) {
        this.monitorMsg = monitorMsg;
    }

    public Object clone() {
        return null;
    }

}
