// Stand-in for the maker's XML library class: a binding that makes an element of a fixed name.
package com.tibco.xml.xdata.bind;

import com.tibco.xml.data.primitive.ExpandedName;

public class ElementBinding extends Binding {
    private ExpandedName mName;

    public ElementBinding(ExpandedName name) {
        mName = name;
    }

    public ExpandedName getName() {
        return mName;
    }

    public void setLiteralName(ExpandedName name) {
        mName = name;
    }
}
