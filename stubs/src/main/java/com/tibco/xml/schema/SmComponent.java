// Stand-in for the maker's XML library class com.tibco.xml.schema.SmComponent: a component of a schema.
package com.tibco.xml.schema;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.tns.TnsComponent;

import java.util.Iterator;

public interface SmComponent extends TnsComponent {
    int TYPE = 0;
    int ELEMENT = 1;
    int ATTRIBUTE = 2;
    int MODEL_GROUP = 3;
    int ATTRIBUTE_GROUP = 4;
    int WILDCARD = 7;

    ExpandedName getExpandedName();

    SmSchema getSchema();

    SmAnnotation getAnnotation();

    /** The SmMetaForeignAttributes: attributes of other namespaces on the declaration. */
    Iterator getMetaForeignAttributes();
}
