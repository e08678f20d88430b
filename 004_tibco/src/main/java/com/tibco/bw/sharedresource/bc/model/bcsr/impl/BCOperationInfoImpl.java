// Stand-in for the palette's design model (EMF): implementation of BCOperationInfo: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

import org.eclipse.emf.common.util.EList;

public class BCOperationInfoImpl extends BcsrObject implements BCOperationInfo {
    BCOperationInfoImpl() {
        super(BcsrModel.PACKAGE.getClass("BCOperationInfo"));
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public boolean isNotify() {
        return ((Boolean) get("notify")).booleanValue();
    }

    public void setNotify(boolean value) {
        set("notify", Boolean.valueOf(value));
    }

    public EList<BCSchemaInfo> getInputSchemas() {
        return (EList<BCSchemaInfo>) get("inputSchemas");
    }

    public EList<BCSchemaInfo> getOutputSchemas() {
        return (EList<BCSchemaInfo>) get("outputSchemas");
    }
}
