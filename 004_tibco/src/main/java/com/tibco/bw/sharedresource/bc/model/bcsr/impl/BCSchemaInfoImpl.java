// Stand-in for the palette's design model (EMF): implementation of BCSchemaInfo: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

public class BCSchemaInfoImpl extends BcsrObject implements BCSchemaInfo {
    /**
     * Binds the object to the BCSchemaInfo EClass; its four string attributes start unset and read
     * as null.
     */
    BCSchemaInfoImpl() {
        super(BcsrModel.PACKAGE.getClass("BCSchemaInfo"));
    }

    public String getSchemaName() {
        // The key must equal the attribute name declared for BCSchemaInfo in BcsrModel; renaming
        // only one side breaks both this getter and its setter.
        return (String) get("schemaName");
    }

    public void setSchemaName(String value) {
        set("schemaName", value);
    }

    public String getRootElementName() {
        return (String) get("rootElementName");
    }

    public void setRootElementName(String value) {
        set("rootElementName", value);
    }

    public String getSchemaNamespace() {
        return (String) get("schemaNamespace");
    }

    public void setSchemaNamespace(String value) {
        set("schemaNamespace", value);
    }

    /**
     * Any string is stored as given; nothing here checks it against a fixed set of validation
     * types.
     */
    public String getValidationType() {
        return (String) get("validationType");
    }

    public void setValidationType(String value) {
        set("validationType", value);
    }
}
