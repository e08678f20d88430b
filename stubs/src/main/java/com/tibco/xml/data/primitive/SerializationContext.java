// Stand-in for the maker's XML library class: what a value needs to write itself (prefixes of its QNames).
package com.tibco.xml.data.primitive;

public interface SerializationContext extends NamespaceToPrefixResolver {
}
