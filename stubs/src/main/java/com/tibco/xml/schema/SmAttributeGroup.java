// Stand-in for the maker's XML library class com.tibco.xml.schema.SmAttributeGroup: the attribute uses of a type, as particles.
package com.tibco.xml.schema;

public interface SmAttributeGroup extends SmModelGroup {
}
