// Stand-in for the palette's design model (EMF): implementation of BCOperation: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

public class BCOperationImpl extends BcsrObject implements BCOperation {
    BCOperationImpl() {
        super(BcsrModel.PACKAGE.getClass("BCOperation"));
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String value) {
        set("name", value);
    }
}
