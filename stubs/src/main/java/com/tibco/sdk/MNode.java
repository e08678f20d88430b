// Stand-in for the adapter SDK's com.tibco.sdk.MNode: one named value of an SDK data tree.
package com.tibco.sdk;

public class MNode {
    private final String mName;
    private final Object mValue;

    public MNode(String name, Object value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }

    public String toString() {
        return mName + "=" + mValue;
    }
}
