/*
 * Builds the request-direction settings of an ebMS3 operation. initActionInfo binds mActInfo and
 * mActionValues to the operation's request action. Most fetch methods then look up one named
 * property through the inherited fetchPropValue, store it in an inherited field and return it. An
 * absent property becomes null, false, 0 or, for the pull interval, -1. Persist duration is the
 * exception: a protocol-wide ebXML setting overrides the per-action property. initActionInfo must
 * run before fetchActionName, which reads mActInfo.
 */
package com.tibco.ax.ebms3.opinfo;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.util.Map;

public class EBMS3RequestAction extends EBMS3Action implements EBMS3Constants {

    private static final long serialVersionUID = 1659848419334773444L;

    public EBMS3RequestAction(EBMS3OperationInfo ezOp, IOperationInfo opInfo,
            Map map) {
        super(ezOp, opInfo, map);
    }

    @Override
    public void initActionInfo(){
        // getRequestAction must return a non-null action, because getValues is called on it with
        // no check; the response-side version guards this case.
        mActInfo = opInfo.getRequestAction();
        mActionValues = mActInfo.getValues();
    }
    
    @Override
    protected String fetchEliminateDup() {
        // The setting is kept only in dupElimination as text; the method returns null on every
        // path, so only the field carries the value.
        Object propValue = fetchPropValue("eliminateDuplicateMessage");
        if (propValue != null) {
            dupElimination = propValue.toString();
        } else {
            dupElimination = null;
        }
        return null;
    }

    @Override
    protected String fetchActionName() {
        // The action code is read once and then reused; if getActionCode yields null, the lookup
        // repeats on the next call.
        if (actionName == null){
            actionName = mActInfo.getActionCode();
        }
        return actionName;
    }

    @Override
    protected int fetchMaxNumRet() {
        // A present value must be an Integer or the cast throws ClassCastException; an absent one
        // gives 0 retries.
        Object propValue = fetchPropValue("Receipt.maximumNumberOfRetries");
        if (propValue != null) {
            maxNumRet = (Integer) propValue;
        } else {
            maxNumRet = 0;
        }
        return maxNumRet;
    }
    
    @Override
    protected int fetchPersistDuration() {
        // The protocol-wide value is looked up only while persistDurationInSystem is 0, so a
        // nonzero result is computed once and kept for later calls.
        if (persistDurationInSystem == 0){
        	
        	IConfigReader configReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
        	 Map pprops = configReader.getProtocolProperties("ebXML");
        	 // Reads the "ebms3.persist.duration" entry of the ebXML protocol properties, with 200
        	 // passed to EBXMLUtil.sGetInt as the fallback argument.
        	 persistDurationInSystem = EBXMLUtil.sGetInt(pprops.get("ebms3.persist.duration"), 200);
        }
        // A nonzero system value wins: if it resolves to 300 and the action sets persistDuration
        // to 50, the result is 300. The action property is consulted only when the system value is
        // 0.
        if (persistDurationInSystem != 0){
            persistDuration = persistDurationInSystem;
        } else {
            Object propValue = fetchPropValue("persistDuration");
            if (propValue != null) {
                persistDuration = (Integer) propValue;
            } else {
                persistDuration = 0;
            }
        }
        return persistDuration;
     
    }

    @Override
    protected String fetchAckRequested() {
        // As with duplicate elimination, the text is left in ackRequested and the method returns
        // null.
        Object propValue = fetchPropValue("Receipt.mshReceiptRequired");
        if (propValue != null) {
            ackRequested = propValue.toString();
        } else {
            ackRequested = null;
        }
        return null;
    }

    @Override
    protected boolean fetchReceiptAckRequested() {
        // A present value must be a Boolean, which is unboxed into the field; absent means no
        // business receipt.
        Object propValue = fetchPropValue("Receipt.requireBizReceipt");
        if (propValue != null) {
            bizReceiptRequested = (Boolean)propValue;
        } else {
            bizReceiptRequested = false;
        }
        return bizReceiptRequested;
    }

    @Override
    protected boolean fetchRequireATOOrSBRSAMLSecurity() {
        // The key contains a slash and is passed to fetchPropValue exactly as written.
        Object propValue = fetchPropValue("requireATO/SBRSAMLSecurity");
        if (propValue != null) {
            requireATOOrSBRSAMLSecurity = (Boolean)propValue;
        } else {
            requireATOOrSBRSAMLSecurity = false;
        }
        return requireATOOrSBRSAMLSecurity;
    }

    @Override
    protected boolean fetchRequireNr() {
        // Request-side keys end in "OfRequest"; the response class reads the matching "OfResponse"
        // keys into the same field.
        Object propValue = fetchPropValue("requireNonRepudiationOfRequest");
        if (propValue != null) {
            requireNr = (Boolean)propValue;
        } else {
            requireNr = false;
        }
        return requireNr;
    }

    @Override
    protected boolean fetchRequireUsernameAuthen() {
        Object propValue = fetchPropValue("requireUsernameTokenAuthenOfRequest");
        if (propValue != null) {
            requireUsernameAuthen = (Boolean)propValue;
        } else {
            requireUsernameAuthen = false;
        }
        return requireUsernameAuthen;
    }
    
    @Override
    protected boolean fetchRequireNrMshReceipt() {
        Object propValue = fetchPropValue("Receipt.requireNonRepudiationOfMSHReceipt");
        if (propValue != null) {
            requireNrMshReceipt = (Boolean)propValue;
        } else {
            requireNrMshReceipt = false;
        }
        return requireNrMshReceipt;
    }
    
    @Override
    protected IUploadedFile fetchSchemaFile() {
        // A present value must be an IUploadedFile; absent leaves schemaFile null.
        Object propValue = fetchPropValue("Document.schemaDefinitionReference");
        if (propValue != null){
            schemaFile = (IUploadedFile) propValue;
        } else {
            schemaFile = null;
        }
        return schemaFile;
    }

    @Override
    protected String fetchReponseMode() {
        // Unlike the response side, this is looked up again on every call rather than only while
        // the field is null.
        Object propValue = fetchPropValue("responseReplyPattern");
        if (propValue != null) {
            responseReplyPattern = propValue.toString();
        } else {
            responseReplyPattern = null;
        }
        return responseReplyPattern;
    }

    @Override
    protected String fetchSyncMode() {
        Object propValue = fetchPropValue("receiptReplyPattern");
        if (propValue != null) {
            receiptReplyPattern = propValue.toString();
        } else {
            receiptReplyPattern = null;
        }
        return receiptReplyPattern;
    }

    @Override
    protected int fetchTimeToLive() {
        // Absent means 0; the same pattern holds for timeToPerform and both receipt wait times
        // below.
        Object propValue = fetchPropValue("timeToLive");
        if (propValue != null) {
            timeToLive = (Integer) propValue;
        } else {
            timeToLive = 0;
        }
        return timeToLive;
    }

    @Override
    protected int fetchTimeToPerform() {
        // The request side reads "timeToPerform"; the response side fills the same field from a
        // different key.
        Object propValue = fetchPropValue("timeToPerform");
        if (propValue != null) {
            timeToPerform = (Integer) propValue;
        } else {
            timeToPerform = 0;
        }
        return timeToPerform;
    }

    @Override
    protected int fetchTimeToWaitMSHReceipt() {
        Object propValue = fetchPropValue("Receipt.timeToWaitForMSHReceipt");
        if (propValue != null) {
            timeToWaitMshReceipt = (Integer) propValue;
        } else {
            timeToWaitMshReceipt = 0;
        }
        return timeToWaitMshReceipt;
    }

    @Override
    protected int fetchTimeToWaitBizReceipt() {
        Object propValue = fetchPropValue("Receipt.timeToWaitForBizReceipt");
        if (propValue != null) {
            timeToWaitBizReceipt = (Integer) propValue;
        } else {
            timeToWaitBizReceipt = 0;
        }
        return timeToWaitBizReceipt;
    }

    @Override
    protected String fetchXSDRootElement() {
        Object propValue = fetchPropValue("Document.rootXMLElementName");
        if (propValue != null) {
            XSDRootElement = propValue.toString();
        } else {
            XSDRootElement = null;
        }
        return XSDRootElement;
    }
    
    @Override
    protected String fetchBusinessDocumentName() {
        Object propValue = fetchPropValue("Document.businessDocumentName");
        if (propValue != null) {
            businessDocumentName = propValue.toString();
        } else {
            businessDocumentName = null;
        }
        return businessDocumentName;
    }
    

    /**
     * No two-way pull flags are read for a request; nothing is set and false is returned.
     */
    @Override
    protected boolean fetchTwoWayPullSecuritySetting() {
        return false;
    }

    @Override
    protected int fetchPullingInterval() {
        // An absent interval becomes -1 rather than 0, so "not configured" stays separate from an
        // explicit zero. The key contains a space and is used verbatim.
        Object propValue = fetchPropValue("Pull Request.pullIntervalIncrement");
        if (propValue != null) {
            pullingInterval = (Integer) propValue;
        } else {
            pullingInterval = -1;
        }
        return pullingInterval;
    }

    /**
     * The request side has no pull MPC or pull endpoint URL; both methods return null without
     * setting a field.
     */
    @Override
    protected String fetchMpc() {
        return null;
    }

    @Override
    protected String fetchEndpointURL4PullReq() {
        return null;
    }
}
