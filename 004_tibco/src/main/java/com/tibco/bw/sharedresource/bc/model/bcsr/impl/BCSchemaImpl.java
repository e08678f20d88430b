// Stand-in for the palette's design model (EMF): implementation of BCSchema: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

/**
 * Binds each object to the BCSchema EClass, so its four values are the features declared for that
 * class in BcsrModel's static block.
 */
public class BCSchemaImpl extends BcsrObject implements BCSchema {
    /**
     * Package-private, so objects are made through BcsrModel's factory; naming the EClass reads
     * BcsrModel.PACKAGE, which first runs the static block that creates this class and its
     * features.
     */
    BCSchemaImpl() {
        super(BcsrModel.PACKAGE.getClass("BCSchema"));
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public String getContent() {
        return (String) get("content");
    }

    public void setContent(String value) {
        set("content", value);
    }

    public boolean isCompressed() {
        // An unset EBoolean attribute yields Ecore's default of false, so this returns false until
        // setCompressed is called.
        return ((Boolean) get("compressed")).booleanValue();
    }

    public void setCompressed(boolean value) {
        set("compressed", Boolean.valueOf(value));
    }

    public boolean isParseSchema() {
        return ((Boolean) get("parseSchema")).booleanValue();
    }

    public void setParseSchema(boolean value) {
        set("parseSchema", Boolean.valueOf(value));
    }
}
