// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCAEInfo: the adapter message format of a gateway operation.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.ecore.EObject;

/**
 * Every feature is a single value with one getter and one setter. Nothing here checks or links the
 * values, so keeping, say, the subject and the class name consistent rests with the callers.
 */
public interface BCAEInfo extends EObject {
    String getName();

    void setName(String value);

    String getAeClassName();

    void setAeClassName(String value);

    String getBaseType();

    void setBaseType(String value);

    String getSubject();

    void setSubject(String value);

    String getClosureFld();

    void setClosureFld(String value);

    String getMessageIDFld();

    void setMessageIDFld(String value);

    String getOperationIDFld();

    void setOperationIDFld(String value);

    String getPayLoadFld();

    void setPayLoadFld(String value);

    String getProtocolIDFld();

    void setProtocolIDFld(String value);

    /**
     * The two flags are primitive booleans, so through this interface they can only be true or
     * false, never unset.
     */
    boolean isFromBC();

    void setFromBC(boolean value);

    boolean isMiscMsg();

    void setMiscMsg(boolean value);

    /**
     * The message's schema details are a single BCSchemaInfo, not a list.
     */
    BCSchemaInfo getAeSchemaDetails();

    void setAeSchemaDetails(BCSchemaInfo value);
}
