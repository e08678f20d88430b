// Stand-in for the maker's XML library class: a node of a mapping (binding) tree.
package com.tibco.xml.xdata.bind;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.List;

public abstract class Binding {
    private final List<Binding> mChildren = new ArrayList<Binding>();
    private Binding mParent;

    public abstract ExpandedName getName();

    public int getChildCount() {
        return mChildren.size();
    }

    public Binding getChild(int index) {
        return mChildren.get(index);
    }

    public Binding getParent() {
        return mParent;
    }

    public void addChild(Binding child) {
        child.mParent = this;
        mChildren.add(child);
    }
}
