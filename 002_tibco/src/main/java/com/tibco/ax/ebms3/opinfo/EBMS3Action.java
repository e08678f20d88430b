package com.tibco.ax.ebms3.opinfo;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.Serializable;
import java.util.Map;

/**
 * Base class for the settings of an ebMS 3.0 action.
 * 
 * Property values supplied in the overridden action take precedence over
 * the values configured on the action itself.
 */
public abstract class EBMS3Action implements Serializable {


	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3970063335822004962L;
	
	
	/**
	 * The name of the corresponding action.
	 */
	protected String actionName;

	/**
	 *  The time to perform setting of the action.
	 */
	protected int timeToPerform;
	
	/**
	 *  The limit for the Time-To-live information element.
	 */
	protected int timeToLive;
	
	
	/**
	 *  Indication whether the action requires AuthorizationTimeOrder or
	 *  SBRSAML2 Security profile. True or False.
	 */
	protected boolean requireATOOrSBRSAMLSecurity;
	
	
	/**
	 *  Indication whether the action requires Non-repudiation at message 
	 *  protocol(MSH) level or not. True or False.
	 */
	protected boolean requireNr;
	
	
	/**
	 *  Indication whether the action requires Username Mechanism as the 
	 *  authentication scheme to annotate the message protocol security 
	 *  header or not. True or False.
	 */
	protected boolean requireUsernameAuthen;
	
	
	/**
	 *  Security setting in case of a 2-way pulling action. This set consists
	 *  of 6 attributes, 3 for the request and 3 for the response:
	 *  
	 *   1. require Non-Repudiation
	 *   2. require ATO or SBRSAML token
	 *   3. require Username Authentication
	 *   4. require Non-Repudiation
	 *   5. require ATO or SBRSAML token
	 *   6. require Username Authentication	 	  	 
	 */
	protected boolean requireTWPullReqNr;
	protected boolean requireTWPullReqATOOrSBRSAMLSecurityNeededOfRequest; 
	protected boolean requireTWPullReqUsernameAuthen;
	protected boolean requireTWPullRespNr;
	/**
	 * isRequireTWPullRespATOOrSBRSAMLSecurityNeeded returns this field, despite "Req" in its name.
	 */
	protected boolean requireTWPullReqATOOrSBRSAMLSecurityNeededOfResponse;
	protected boolean requireTWPullRespUsernameAuthen;
	
	
	/**
	 *  The type of response message: Callback or pulling
	 */
	protected String responseReplyPattern;
	
	/**
	 *  The type of receipt message if requested: Callback or pulling
	 */
	protected String receiptReplyPattern;
	
	/**
	 *  Acknowledgement request setting. Can be Always, never or perMessage.
	 */
	protected String ackRequested;
	
	/**
	 *  Time that the MSH should wait to receive a MSH Receipt.
	 */
	protected int timeToWaitMshReceipt;
	
	
	/**
	 *  The maximum number of retries that the MSH needs to carry out 
	 *  during its reliability process.                  
	 */
	protected int maxNumRet;
	
	
	/**
	 *  Indication whether the message action requires Non-repudiation on the
	 *  Receipt returned.
	 */	
	protected boolean requireNrMshReceipt;
	
	/**
	 *  Specify whether a business receipt is requested.
	 */
	protected boolean bizReceiptRequested;
	protected int timeToWaitBizReceipt;
	
	
	/**
	 *  Specify whether incoming messages of this action can be eliminated 
	 *  as duplicates. Can be always, never or perMessage.                                    
	 */
	protected String dupElimination;
	protected int persistDuration;
	
	
	/**
	 *  Specify whether the message to be sent is a pulling request or not.         
	 */
	protected boolean toBePulled;
	
	
	/**
	 *  Property related to the pulling action
	 */
	protected int pullingInterval;
	protected int maxPullingInterval;
	/**
	 * getPullingTimers returns this field.
	 */
	protected int pullingTimes;
	protected int pullRespMaxWaitTime;
	protected String pullmpc;
	protected String endpointURL;
	
	/**
	 *  The name of the root element of the business document
	 */
	protected String XSDRootElement;
	

	/**
	 *  The name of business document
	 */
	protected String businessDocumentName;
	
	
	/**
	 *  The schema file	
	 */
	protected transient IUploadedFile schemaFile;
	
	
	/**
	 *  Time for persisting information related to messages in the system.
	 */
	protected static int persistDurationInSystem;
	
	
	/**
	 *  Time limit for storing messages in the system.
	 */
	protected static int timeToLiveInSystem;

	
	/**
	 *  Properties on actions
	 */
	protected transient IConfigReader CR;
	protected transient IParticipant sender;
	protected transient IParticipant receiver;
	protected transient IOperationInfo opInfo;
	protected transient IActionInfo mActInfo;
	/**
	 * Values here take precedence over mActionValues. Because the map is transient, overrides are
	 * lost on serialization until setOverriddenAction is called again.
	 */
	protected transient Map mOverridenAction;
	/**
	 * fetchPropValue falls back to this map. This class never assigns it, so it stays null and
	 * only overrides apply unless a subclass fills it, for example in initActionInfo.
	 */
	protected transient Map mActionValues;
	
	
	/**
	 * Subclass fetch methods run here, before subclass field initializers, so they must not rely
	 * on subclass fields. opInfo and mOverridenAction are assigned before initActionInfo so that
	 * it and the fetch methods can see them. Fetch return values are discarded; each fetch must
	 * store its result in the matching field itself.
	 */
	public EBMS3Action(EBMS3OperationInfo ezOp, IOperationInfo opInfo, 
			Map overridenAction){
		this.opInfo = opInfo;
		this.mOverridenAction = overridenAction;
		initActionInfo();
		
		fetchActionName();
		fetchTimeToPerform();
		fetchTimeToLive();
		fetchRequireATOOrSBRSAMLSecurity();
		fetchRequireNr();
		fetchRequireUsernameAuthen();
		fetchTwoWayPullSecuritySetting();
		fetchReponseMode();
		fetchSyncMode();
		fetchEliminateDup();
		fetchPersistDuration();
		fetchAckRequested();
		fetchTimeToWaitMSHReceipt();
		fetchMaxNumRet();
		fetchRequireNrMshReceipt();
		fetchReceiptAckRequested();
		fetchTimeToWaitBizReceipt();
		fetchPullingInterval();
		fetchEndpointURL4PullReq();
		fetchMpc();
		fetchBusinessDocumentName();
		fetchXSDRootElement();
		fetchSchemaFile();	
	}	
	
	
	public void setOperationInfo(IOperationInfo opInfo){
		this.opInfo = opInfo;
	}
	
	
	/**
	 * Runs before every fetch method in the constructor, and again in resurrect.
	 */
	public abstract void initActionInfo();
	
	
	public void setOverriddenAction(Map overridenAction){
		this.mOverridenAction = overridenAction;
	}
	
	
	/**
	 * Lazily created and cached. CR is transient, so after deserialization the reader is fetched
	 * again on first use.
	 */
	public IConfigReader getConfigReader(){
		if (this.CR == null){
			this.CR = 
				RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebMS3");
		}
		return this.CR;
	}
	
	
	/**
	 * An entry in the overridden action wins over the action's own values. The lookup falls back
	 * only when the entry itself is missing: an overridden entry whose getValue returns null still
	 * yields null. Returns null if neither map has the name or both maps are null.
	 */
	protected Object fetchPropValue(String propName){
		IPropertyValue propValue = null;
		if (this.mOverridenAction != null){
			propValue = (IPropertyValue)mOverridenAction.get(propName);
		}
		if ((propValue == null) && (this.mActionValues != null)){
			propValue = (IPropertyValue)mActionValues.get(propName);
		}
		if (propValue != null){
			return propValue.getValue();
		}
		return null;		
	}
	
	
	protected abstract String fetchActionName();
	
	protected abstract int fetchTimeToPerform();
	
	protected abstract int fetchTimeToLive();
	
	protected abstract boolean fetchRequireATOOrSBRSAMLSecurity();
	
	protected abstract boolean fetchRequireNr();
	
	protected abstract boolean fetchRequireUsernameAuthen();
	
	protected abstract boolean fetchTwoWayPullSecuritySetting();
	
	protected abstract String fetchReponseMode();
	
	protected abstract String fetchSyncMode();
	
	protected abstract String fetchEliminateDup();
	
	protected abstract int fetchPersistDuration();
	
	protected abstract String fetchAckRequested();
	
	protected abstract int fetchTimeToWaitMSHReceipt();
	
	protected abstract int fetchMaxNumRet();
	
	protected abstract boolean fetchRequireNrMshReceipt();
	
	protected abstract boolean fetchReceiptAckRequested();
	
	protected abstract int fetchTimeToWaitBizReceipt();
	
	protected abstract String fetchXSDRootElement();
	
	protected abstract String fetchBusinessDocumentName();
	
	protected abstract IUploadedFile fetchSchemaFile();
		
	protected abstract int fetchPullingInterval();
	
	protected abstract String fetchEndpointURL4PullReq();
	
	protected abstract String fetchMpc();
	
	
	public String getActionName() {
		return actionName;
	}
	
	
	public String getDupElimination() {
		return dupElimination;
	}

	
	public int getMaxNumRet() {
		return maxNumRet;
	}
	
	
	public int getPersistDuration() {
		return persistDuration;
	}
	
	
	public String getAckRequested() {
		// pulled messages never request an acknowledgement
		if (this.toBePulled == true){
			return "never";
		}
		return ackRequested;
	}
	
	
	public boolean isBizReceiptRequested() {
		return bizReceiptRequested;
	}
	
	
	public boolean isRequireATOOrSBRSAMLSecurity() {
		return requireATOOrSBRSAMLSecurity;
	}
	
	
	public boolean isRequireNr() {
		return requireNr;
	}

	
	public boolean isRequireUsernameAuthen() {
		return requireUsernameAuthen;
	}
	
	
	public boolean isRequireTWPullReqNr(){
		return this.requireTWPullReqNr;
	}
	
	
	public boolean isRequireTWPullReqATOOrSBRSAMLSecurityNeeded(){
		return this.requireTWPullReqATOOrSBRSAMLSecurityNeededOfRequest;
	}
	
	
	public boolean isRequireTWPullRespATOOrSBRSAMLSecurityNeeded(){
		return this.requireTWPullReqATOOrSBRSAMLSecurityNeededOfResponse;
	}
	
	
	public boolean isRequireTWPullReqUsernameAuthen(){
		return this.requireTWPullReqUsernameAuthen;
	}
	
	
	public boolean isRequireTWPullRespNr(){
		return this.requireTWPullRespNr;
	}
	
	
	public boolean isRequireTWPullRespUsernameAuthen(){
		return this.requireTWPullRespUsernameAuthen;
	}
	
	
	public boolean getRequireNrMshReceipt(){
		return this.requireNrMshReceipt;
	}
		
	
	public IUploadedFile getSchemaFile(){
		return this.schemaFile;
	}
	
	
	/**
	 * opInfo must be non-null here. It is transient, so a deserialized instance needs
	 * setOperationInfo before this call.
	 */
	public String getResponseReplyPattern() {
		// If the Operation is PushAndPull, the Action Reply Pattern is 
		// empty regardless of the value provided.
		if ("pushAndPullTransaction".equals(this.opInfo.getOperationType())){
			return "";
		} else {
			return responseReplyPattern;
		}
	}
	
	
	public String getReceiptReplyPattern(){
		// If the Operation is PullTransaction, the Action Receipt Reply 
		// Pattern is always "callback".
		if ("pullTransaction".equals(this.opInfo.getOperationType())){
			return "callback";
		} else {
			return this.receiptReplyPattern;
		}
	}
	
	
	public int getTimeToLive() {
		return timeToLive;
	}
	

	public int getTimeToPerform() {
		return timeToPerform;
	}

	
	public int getTimeToWaitMshReceipt(){
		return timeToWaitMshReceipt;
	}
	
			
	public int getPullingInterval() {
		return pullingInterval;
	}
	
	
	public int getMaxPullingInterval(){
		return this.maxPullingInterval;
	}
	
	
	public int getPullingTimers(){
		return this.pullingTimes;
	}
	
	
	public int getPullRespMaxWait(){
		return this.pullRespMaxWaitTime;
	}
	
		
	public String getPullingMpc() {
		return this.pullmpc;
	}
	
	
	public String getEndpointURL(){
		return this.endpointURL;
	}
	
	
	public int getTimeToWaitBizReceipt(){
		return this.timeToWaitBizReceipt;
	}
	
	
	public String getXSDRootElement() {
		return this.XSDRootElement;
	}
	
		
	public String getBusinessDocumentName(){
		return this.businessDocumentName;
	}
	
		
	/**
	 * Rebuilds transient state after deserialization. opInfo and mOverridenAction are transient as
	 * well and are null at this point. Call setOperationInfo and setOverriddenAction first;
	 * otherwise overrides are ignored and the reply-pattern getters fail.
	 */
	public void resurrect(){
		initActionInfo();
		fetchSchemaFile();
	}
	
	
	/**
	 * Returns the same value as getReceiptReplyPattern, including the "callback" forced for
	 * pullTransaction.
	 */
	public String getSyncMode() {
		return this.getReceiptReplyPattern();
	}
	
	
	public void setToBePulled(boolean toBePulled) {
		this.toBePulled = toBePulled;
	}
	
}
