// Stand-in for the data grid's com.tibco.as.space.MemberDef: how a process joins a metaspace (name, discovery, data store directory).
package com.tibco.as.space;

public final class MemberDef {
    private String mMemberName;
    private String mDiscovery;
    private String mDataStore;

    private MemberDef() {
    }

    public static MemberDef create() {
        return new MemberDef();
    }

    public MemberDef setMemberName(String name) {
        mMemberName = name;
        return this;
    }

    public String getMemberName() {
        return mMemberName;
    }

    public MemberDef setDiscovery(String discovery) {
        mDiscovery = discovery;
        return this;
    }

    public String getDiscovery() {
        return mDiscovery;
    }

    public MemberDef setDataStore(String dir) {
        mDataStore = dir;
        return this;
    }

    public String getDataStore() {
        return mDataStore;
    }
}
