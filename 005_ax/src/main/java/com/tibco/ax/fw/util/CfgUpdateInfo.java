/*
 * Carries a party name with update and bounce flags, all fixed at construction, plus a version
 * that stays -1 until setVersion is called.
 */
package com.tibco.ax.fw.util;

public class CfgUpdateInfo {
    private boolean update;
    private boolean bounce;
    private String party;
    private long version = -1;
 
    public CfgUpdateInfo( String party, boolean update, boolean bounce) {
        this.party = party;
        this.update = update;
        this.bounce = bounce;
    }
    public boolean isUpdate() {
        return update;
    }
    public boolean isBounce() {
        return bounce;
    }
    public String getParty() {
        return party;
    }
    public long getVersion() {
        return version;
    }
    public void setVersion(long version) {
        this.version = version; 
    }
}
