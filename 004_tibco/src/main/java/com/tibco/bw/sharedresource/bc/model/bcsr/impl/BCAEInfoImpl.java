// Stand-in for the palette's design model (EMF): implementation of BCAEInfo: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

/**
 * Every accessor reads or writes a feature of the BCAEInfo class by its name string, so each
 * string must equal the feature name that BcsrPackage.Literals looks up.
 */
public class BCAEInfoImpl extends BcsrObject implements BCAEInfo {
    /**
     * The constructor is package-private, so code outside the impl package cannot call new
     * BCAEInfoImpl().
     */
    BCAEInfoImpl() {
        super(BcsrModel.PACKAGE.getClass("BCAEInfo"));
    }

    public String getName() {
        // The cast expects the stored value to be a String. A value of another type, stored
        // through the generic EObject feature API, would throw ClassCastException here.
        return (String) get("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public String getAeClassName() {
        return (String) get("aeClassName");
    }

    public void setAeClassName(String value) {
        set("aeClassName", value);
    }

    public String getBaseType() {
        return (String) get("baseType");
    }

    public void setBaseType(String value) {
        set("baseType", value);
    }

    public String getSubject() {
        return (String) get("subject");
    }

    public void setSubject(String value) {
        set("subject", value);
    }

    public String getClosureFld() {
        return (String) get("closureFld");
    }

    public void setClosureFld(String value) {
        set("closureFld", value);
    }

    public String getMessageIDFld() {
        return (String) get("messageIDFld");
    }

    public void setMessageIDFld(String value) {
        set("messageIDFld", value);
    }

    public String getOperationIDFld() {
        return (String) get("operationIDFld");
    }

    public void setOperationIDFld(String value) {
        set("operationIDFld", value);
    }

    public String getPayLoadFld() {
        return (String) get("payLoadFld");
    }

    public void setPayLoadFld(String value) {
        set("payLoadFld", value);
    }

    public String getProtocolIDFld() {
        return (String) get("protocolIDFld");
    }

    public void setProtocolIDFld(String value) {
        set("protocolIDFld", value);
    }

    public boolean isFromBC() {
        // Unboxing the Boolean means a feature holding null throws NullPointerException here, so
        // fromBC must hold a value before it is read.
        return ((Boolean) get("fromBC")).booleanValue();
    }

    /**
     * Boolean.valueOf stores one of the two shared Boolean instances rather than a new object on
     * each call.
     */
    public void setFromBC(boolean value) {
        set("fromBC", Boolean.valueOf(value));
    }

    public boolean isMiscMsg() {
        return ((Boolean) get("miscMsg")).booleanValue();
    }

    public void setMiscMsg(boolean value) {
        set("miscMsg", Boolean.valueOf(value));
    }

    public BCSchemaInfo getAeSchemaDetails() {
        // The cast assumes the stored value is a BCSchemaInfo; a null reference comes back as
        // null, since casting null succeeds.
        return (BCSchemaInfo) get("aeSchemaDetails");
    }

    public void setAeSchemaDetails(BCSchemaInfo value) {
        set("aeSchemaDetails", value);
    }
}
