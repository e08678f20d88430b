// Stand-in for the maker's XML library: the attribute uses of a type; each particle holds an SmAttribute (min 1 when required) or the attribute wildcard.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmAttributeGroup;
import com.tibco.xml.schema.build.MutableModelGroup;

public class AttributeModel extends MutableModelGroup implements SmAttributeGroup {
    public AttributeModel() {
        super(ALL);
    }

    public int getComponentType() {
        return ATTRIBUTE_GROUP;
    }
}
