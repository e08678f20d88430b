package com.tibco.ax.fw.impl.xi.ngix;

/**
 * This is the information about a received credential
 * 
 */
public class RecCred {

    /**
     * Fields are public and mutable; the constructor sets both.
     */
    public String shadowName;

    public long shadowTime;

    public RecCred(String name, long time) {
        this.shadowName = name;
        this.shadowTime = time;
    }
}
