// Stand-in for the adapter SDK's com.tibco.sdk.MTree: the tree of an adapter message; each field of a rendezvous message is a node, nested messages are subtrees.
package com.tibco.sdk;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MTree {
    private final String mName;
    private final List mNodes = new ArrayList();

    public MTree(String name, TibrvMsg msg) {
        mName = name;
        try {
            for (int i = 0; i < msg.getNumFields(); i++) {
                TibrvMsgField f = msg.getFieldByIndex(i);
                mNodes.add(f.data instanceof TibrvMsg ? (Object) new MTree(f.name, (TibrvMsg) f.data) : new MNode(f.name, f.data));
            }
        } catch (TibrvException e) {
            throw new IllegalArgumentException("Unreadable message: " + e.getMessage());
        }
    }

    public String getName() {
        return mName;
    }

    /** The value of the named field: a subtree, or the field's data; null when there is none. */
    public Object getValue(String name) {
        for (int i = 0; name != null && i < mNodes.size(); i++) {
            Object o = mNodes.get(i);
            if (o instanceof MTree && name.equals(((MTree) o).mName)) {
                return o;
            }
            if (o instanceof MNode && name.equals(((MNode) o).getName())) {
                return ((MNode) o).getValue();
            }
        }
        return null;
    }

    public int getFieldCount() {
        return mNodes.size();
    }

    /** The children, MNode or MTree, in field order. */
    public Enumeration getNodes() {
        return Collections.enumeration(mNodes);
    }

    public String toString() {
        return mName + mNodes;
    }
}
