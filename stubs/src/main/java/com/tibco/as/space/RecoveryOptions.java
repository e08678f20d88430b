// Stand-in for the data grid's com.tibco.as.space.RecoveryOptions: how a space is recovered from its data store.
package com.tibco.as.space;

public final class RecoveryOptions {
    private boolean mLoadWithData;

    private RecoveryOptions() {
    }

    public static RecoveryOptions create() {
        return new RecoveryOptions();
    }

    public RecoveryOptions setLoadWithData(boolean load) {
        mLoadWithData = load;
        return this;
    }

    public boolean getLoadWithData() {
        return mLoadWithData;
    }
}
