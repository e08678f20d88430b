// Stand-in for the maker's XML library class com.tibco.xml.schema.SmNamespace: the schema components of one namespace.
package com.tibco.xml.schema;

import com.tibco.xml.tns.TargetNamespace;

import java.util.Iterator;

public interface SmNamespace extends TargetNamespace {
    /** kind: SmComponent.TYPE (0), ELEMENT (1), ATTRIBUTE (2), MODEL_GROUP (3), ATTRIBUTE_GROUP (4). */
    SmComponent getComponent(int kind, String name);

    /** Components of one kind, or of every kind for -1. */
    Iterator getComponents(int kind);
}
