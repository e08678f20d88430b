// Stand-in for the maker's XML library class com.tibco.xml.schema.impl.DefaultSchema: a schema built by hand.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.build.MutableSchema;

public class DefaultSchema extends MutableSchema {
    public DefaultSchema() {
    }
}
