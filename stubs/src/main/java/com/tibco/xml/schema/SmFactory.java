// Stand-in for the maker's XML library class com.tibco.xml.schema.SmFactory: makes new schemas.
package com.tibco.xml.schema;

import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.impl.DefaultSchema;

public class SmFactory {
    private static final SmFactory sInstance = new SmFactory();

    public static SmFactory newInstance() {
        return sInstance;
    }

    protected SmFactory() {
    }

    public MutableSchema createMutableSchema() {
        return new DefaultSchema();
    }
}
