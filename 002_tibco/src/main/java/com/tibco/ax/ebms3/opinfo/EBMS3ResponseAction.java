/*
 * Builds the response-direction settings of an ebMS3 operation, mirroring the request-side class
 * with response keys. initActionInfo binds mActInfo to the operation's response action, which may
 * be absent. If it is absent, mActionValues keeps its earlier value. Each fetch method reads named
 * properties through the inherited fetchPropValue into inherited fields, defaulting to null,
 * false, 0 or -1. Several methods fill more than the value they return.
 * fetchTwoWayPullSecuritySetting sets six pull flags, and fetchPullingInterval sets four pull
 * timing fields. Callers read the extra results from those fields. A protocol-wide persist
 * duration overrides the per-action one.
 */
package com.tibco.ax.ebms3.opinfo;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.util.Map;

public class EBMS3ResponseAction extends EBMS3Action implements EBMS3Constants {

    private static final long serialVersionUID = -1640847301885901637L;

    public EBMS3ResponseAction(EBMS3OperationInfo ezOp, IOperationInfo opInfo,
            Map map) {
        super(ezOp, opInfo, map);
    }

    @Override
    public void initActionInfo(){
        // An operation may have no response action, so values are copied only when one exists.
        mActInfo = opInfo.getResponseAction();
        if (mActInfo != null){
            mActionValues = mActInfo.getValues();
        }
    }
    
    @Override
    protected String fetchEliminateDup() {
        // The text stays in dupElimination; the return value is null on every path.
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
        // Reads the action code once and reuses it while it is non-null. This dereferences
        // mActInfo, so it needs a response action to be present.
        if (actionName == null){
            actionName = mActInfo.getActionCode();
        }
        return actionName;
    }
    
    @Override
    protected int fetchMaxNumRet() {
        // A present value must be an Integer; absent means 0 retries.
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
        // The ebXML protocol properties are consulted only while persistDurationInSystem is 0,
        // with 200 passed to EBXMLUtil.sGetInt as the fallback argument.
        if (persistDurationInSystem == 0){
        	IConfigReader configReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
       	 	Map pprops = configReader.getProtocolProperties("ebXML");
       	 	persistDurationInSystem = EBXMLUtil.sGetInt(pprops.get("ebms3.persist.duration"), 200);
        }
        // Any nonzero system value replaces the action's own persistDuration. For example, a
        // system value of 120 beats an action value of 30. The action property is used only when
        // the system value is 0.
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
        // Only the field ackRequested receives the text; the method itself returns null.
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
        // Casts to Boolean and unboxes; absent means false.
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
        // Response-side keys end in "OfResponse", while the request class reads "OfRequest" into
        // the same requireNr and requireUsernameAuthen fields.
        Object propValue = fetchPropValue("requireNonRepudiationOfResponse");
        if (propValue != null) {
            requireNr = (Boolean)propValue;
        } else {
            requireNr = false;
        }
        return requireNr;
       
    }

    @Override
    protected boolean fetchRequireUsernameAuthen() {
        Object propValue = fetchPropValue("requireUsernameTokenAuthenOfResponse");
        if (propValue != null) {
            requireUsernameAuthen = (Boolean)propValue;
        } else {
            requireUsernameAuthen = false;
        }
        return requireUsernameAuthen;
       
    }

    @Override
    protected boolean fetchTwoWayPullSecuritySetting() {
        //two-way pull security settings
        Object propValue = fetchPropValue("Pull Request.requireATO/SBRSAMLSecurityOfRequest");
        if (propValue != null) {
            requireTWPullReqATOOrSBRSAMLSecurityNeededOfRequest = (Boolean)propValue;
        } else {
            requireTWPullReqATOOrSBRSAMLSecurityNeededOfRequest = false;
        }
        
        // The ATO/SBR flag for the pull response goes into its own field, separate from the
        // request one.
        propValue = fetchPropValue("Pull Response.requireATO/SBRSAMLSecurityOfResponse");
        if (propValue != null) {
            requireTWPullReqATOOrSBRSAMLSecurityNeededOfResponse = (Boolean)propValue;
        } else {
            requireTWPullReqATOOrSBRSAMLSecurityNeededOfResponse = false;
        }
        
        propValue = fetchPropValue("Pull Request.requireNonRepudiationOfRequest");
        if (propValue != null) {
            requireTWPullReqNr = (Boolean)propValue;
        } else {
            requireTWPullReqNr = false;
        }
        
        propValue = fetchPropValue("Pull Request.requireUsernameTokenAuthenOfRequest");
        if (propValue != null) {
            requireTWPullReqUsernameAuthen = (Boolean)propValue;
        } else {
            requireTWPullReqUsernameAuthen = false;
        }
        
        propValue = fetchPropValue("Pull Response.requireNonRepudiationOfResponse");
        if (propValue != null) {
            requireTWPullRespNr = (Boolean)propValue;
        } else {
            requireTWPullRespNr = false;
        }
        
        propValue = fetchPropValue("Pull Response.requireUsernameTokenAuthenOfResponse");
        if (propValue != null) {
            requireTWPullRespUsernameAuthen = (Boolean)propValue;
        } else {
            requireTWPullRespUsernameAuthen = false;
        }
        
        // The return value is false regardless of the flags read above; results are available only
        // through the six fields.
        return false;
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
        // Unlike the other lookups, this runs only while responseReplyPattern is null, so the
        // first non-null value is kept for later calls.
        if (responseReplyPattern == null){
	        Object propValue = fetchPropValue("responseReplyPattern");
	        if (propValue != null) {
	            responseReplyPattern = propValue.toString();
	        } else {
	            responseReplyPattern = null;
	        }
        }
        return responseReplyPattern;
        
    }

    @Override
    protected String fetchSyncMode() {
        // Looked up afresh on every call; absent gives null.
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
        // Absent gives 0 seconds or units, the same default as the other integer timings here.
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
        // The response side fills timeToPerform from "maxPrivateProcessResponseWaitTime" instead
        // of "timeToPerform".
        Object propValue = fetchPropValue("maxPrivateProcessResponseWaitTime");
        if (propValue != null) {
            timeToPerform = (Integer) propValue;
        } else {
            timeToPerform = 0;
        }
        return timeToPerform;
    }

    @Override
    protected int fetchTimeToWaitMSHReceipt() {
        // Absent means 0; the business receipt wait below follows the same rule.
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
        // Text of the configured root element name, or null when none is set.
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
    
    @Override
    protected int fetchPullingInterval() {
        // Each absent pull setting becomes -1, so unset stays distinct from zero. Four fields are
        // filled, but only pullingInterval is returned.
        Object propValue = fetchPropValue("Pull Request.pullIntervalIncrement");
        if (propValue != null) {
            pullingInterval = (Integer) propValue;
        } else {
            pullingInterval = -1;
        }
        
        // The maximum interval lives in maxPullingInterval and is not part of the return value.
        Object maxIntvalProp = fetchPropValue("Pull Request.maxPullingInterval");
        if (maxIntvalProp != null){
            maxPullingInterval = (Integer)maxIntvalProp;
        } else {
            maxPullingInterval = -1;
        }
        
        // The retry count from "Pull Request.retrytimes" is stored in pullingTimes.
        Object pullTimesProp = fetchPropValue("Pull Request.retrytimes");
        if (pullTimesProp != null){
            pullingTimes = (Integer)pullTimesProp;
        } else {
            pullingTimes = -1;
        }
        
        // The pull-response wait limit uses a separate key from the plain
        // "maxPrivateProcessResponseWaitTime" read by fetchTimeToPerform.
        Object maxPrivateWait = fetchPropValue("Pull Response.maxPrivateProcessResponseWaitTime");
        if (maxPrivateWait != null){
            pullRespMaxWaitTime = (Integer)maxPrivateWait;
        } else {
            pullRespMaxWaitTime = -1;
        }
        
        return pullingInterval;
    }

    @Override
    protected String fetchEndpointURL4PullReq() {
        // Gives the pull request's response endpoint as text, or null when not configured; the
        // request side always returns null.
        Object propValue = fetchPropValue("Pull Request.responseEndPointURL");
        if (propValue != null) {
            endpointURL = propValue.toString();
        } else {
            endpointURL = null;
        }
        return endpointURL;
    }

    @Override
    protected String fetchMpc() {
        // Gives the pull MPC as text, or null when absent; only the response side reads this key.
        Object propValue = fetchPropValue("Pull Request.pullMPC");
        if (propValue != null) {
            pullmpc = propValue.toString();
        } else {
            pullmpc = null;
        }
        return pullmpc;
    }
}
