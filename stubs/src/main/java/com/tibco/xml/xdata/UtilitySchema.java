// Stand-in for the maker's XML library class: a small schema of utility types (a Java object reference).
package com.tibco.xml.xdata;

import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;

public final class UtilitySchema {
    public static final String NAMESPACE = "urn:xdata:utility";

    /** A string that refers to a Java object held elsewhere (a claim-check token). */
    public static final SmType JAVA_NATIVE_OBJECT_REFERENCE_TYPE;

    static {
        MutableSchema schema = new MutableSchema();
        schema.setNamespace(NAMESPACE);
        schema.setFlavor(XSDL.INSTANCE);
        MutableType t = (MutableType) schema.createComponent(SmComponent.TYPE);
        t.setName("javaObjectReference");
        t.setSimple(true);
        t.setBaseType(XSDL.STRING, MutableType.RESTRICTION);
        schema.addSchemaComponent(t);
        schema.lock();
        JAVA_NATIVE_OBJECT_REFERENCE_TYPE = t;
    }

    private UtilitySchema() {
    }
}
