// Stand-in for the palette's design model (EMF): implementation of BCCertificate: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

public class BCCertificateImpl extends BcsrObject implements BCCertificate {
    BCCertificateImpl() {
        super(BcsrModel.PACKAGE.getClass("BCCertificate"));
    }

    public String getData() {
        return (String) get("data");
    }

    public void setData(String value) {
        set("data", value);
    }
}
