// Stand-in for the maker's XML library class com.tibco.xml.schema.SmAnnotation: the annotation of a component.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmAnnotation {
    /** The xs:appinfo entries, as com.tibco.xml.datamodel.nodes.Element. */
    Iterator getAppInfo();

    /** The xs:documentation entries, as com.tibco.xml.datamodel.nodes.Element. */
    Iterator getDocumentation();
}
