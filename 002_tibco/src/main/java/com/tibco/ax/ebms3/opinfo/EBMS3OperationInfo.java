/*
 * Resolves the ebMS3 settings of one operation between a sender and a receiver participant, using
 * the "ebMS3" config reader. Construction finds the protocol binding with the sender as invoker,
 * takes the operation info from that binding or by opID, and then fills each flag and string field
 * through fetchPropValue, where the binding's overriding map wins over the resolved operation
 * properties. Participants, bindings and property maps are transient, so after deserialization
 * getSender/getReceiver look profiles up again by name, and the action getters call resurrect when
 * opInfo is null. reverseSenderAndReceiver swaps the parties, drops the cached bindings and maps,
 * and reloads everything. Request and response actions are built lazily and cached.
 */
package com.tibco.ax.ebms3.opinfo;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.Serializable;
import java.util.Map;

public class EBMS3OperationInfo implements EBMS3Constants, Serializable {
    
    private static final long serialVersionUID = 5059117049833292693L;

    /**
     * Filled lazily by getConfigReader; transient, so it is fetched again after deserialization.
     */
    private transient IConfigReader configReader;
    
    /**
     * Live participant objects; transient, so null after deserialization, when
     * getSender/getReceiver fall back on the serialized names.
     */
    protected transient IParticipant mSender; 
    protected transient IParticipant mReceiver;
    
    protected transient IOperationInfo    opInfo;
    protected transient IOperationBinding mOpBinding;
    protected transient IOperationBinding mRequestBinding;
    protected transient IOperationBinding mResponseBinding;
    /**
     * Overriding property map taken from mOpBinding when it overrides the operation info;
     * fetchPropValue checks it first.
     */
    protected transient Map               overriddenOp;
    /**
     * Cache of the properties resolved for sender to receiver, filled on the first miss in
     * fetchPropValue.
     */
    protected transient Map               opProperties;
    
    private String opID;
    
    protected String mSenderName;
    protected String mReceiverName;
    
    /**
     * Set only by the constructor and only read by getDirection; reLoad leaves it unchanged.
     */
    private int direction;
    
    protected boolean isRequest; // this is request message action or response one
    
    protected boolean             isSync;
    protected String              operationType;
    protected String             initiatingRole;
    protected String             respondingRole;
    protected String             service;
    protected String             serviceType;
    protected String             agreementRef;
    protected String             agreementRefType;
    
    // ebMS3 specific properties
    protected String             pmode;
    
    protected boolean             validateOutgoingDoc;
    protected boolean             validateIncommingDoc;
    protected boolean             encryptDoc;
    
    protected boolean             compressDoc;
    protected String             mimeType;
    
    // Roots of model hierarchy
    protected String              orgnization;
    protected String              businessProcess;
    protected String              businessProcessVersion;
    
    protected String              transactionName;
    
    /**
     * Both participants must be non-null, since getName is called on each; the request and
     * response bindings are not looked up here, only when an action is first built.
     */
    public EBMS3OperationInfo(IParticipant sender, IParticipant receiver,
            String opID, int direction, boolean inRequestSide) {

        mSender = sender;
        mSenderName = sender.getName();
        mReceiverName = receiver.getName();
        mReceiver = receiver;
        this.opID = opID;
        this.isRequest = inRequestSide;
        
        // Called for its side effect of caching mOpBinding; the return value is ignored.
        getOpBinding();
        if(mOpBinding == null)
            opInfo    =  getConfigReader().getOperationById(opID);
        else{
            opInfo    =  mOpBinding.getOperation();
            if(mOpBinding.isOperationInfoOverridden())
                 overriddenOp = mOpBinding.getOverridingOperationInfo();
        }
        
        this.direction = direction;
        // opInfo must be non-null at this point; if neither the binding nor the ID lookup yields
        // one, this line throws a NullPointerException.
        isSync = opInfo.isSync();
        operationType = opInfo.getOperationType();
        
        // Each fetch writes its own field: a missing boolean property becomes false, and a missing
        // string property becomes null.
        fetchDocValidationInbound();
        fetchDocValidationOutbound();
        fetchEncryptDoc();
        fetchCompressDoc();
        fetchMimeType();
        fetchInitiatingRole();
        fetchRespondingRole();
        fetchServiceType();
        fetchAgreementRefValue();
        fetchAgreementRefType();
        fetchPMode();
        fetchService();
        fetchParentNode();
        // Must run last, because it builds the request and response actions, which need opInfo and
        // operationType from above.
        fetchUserNameTokenAuthen();
    }
    
    /**
     * Unlike the constructor, this forces isRequest to false, resolves the request and response
     * bindings eagerly, and re-points any cached actions at the new opInfo before fetching the
     * properties again.
     */
    public void reLoad() {
        
        isRequest = false;
        getOpBinding();
        getRequestBinding();
        getResponseBinding();
        
        if(mOpBinding == null)
            opInfo    =  getConfigReader().getOperationById(opID);
        else{
            opInfo    =  mOpBinding.getOperation();
            if(mOpBinding.isOperationInfoOverridden())
                 overriddenOp = mOpBinding.getOverridingOperationInfo();
        }
        
        isSync = opInfo.isSync();
        operationType = opInfo.getOperationType();
        
        resurrectAction();
        
        fetchDocValidationInbound();
        fetchDocValidationOutbound();
        fetchEncryptDoc();
        fetchCompressDoc();
        fetchMimeType();
        fetchInitiatingRole();
        fetchRespondingRole();
        fetchServiceType();
        fetchAgreementRefValue();
        fetchAgreementRefType();

        fetchPMode();
        fetchService();
        fetchParentNode();
        fetchUserNameTokenAuthen();
    }
    
    public void reverseSenderAndReceiver() {
        IParticipant tempReceiver = mReceiver;
        String       tempReceiverName = mReceiverName;
        mReceiver = mSender;
        mReceiverName = mSenderName;
        mSender = tempReceiver;
        mSenderName = tempReceiverName;
        
        // The cached bindings and property maps were resolved for the old direction; clearing them
        // makes the getters and fetchPropValue look them up again with the swapped parties. The
        // cached actions are kept, and reLoad resets their operation info.
        mOpBinding       = null;
        mRequestBinding      = null;
        mResponseBinding = null;
        overriddenOp     = null;
        opProperties     = null;
        
        reLoad();
    }
    
    public IOperationInfo getIOperationInfo(){
        return opInfo;
    }
    
    /**
     * Rebuilds the transient bindings and opInfo after deserialization; the fetched property
     * fields are not re-read, because they are not transient.
     */
    private void resurrectSelf() {
        
        getOpBinding();
        getRequestBinding();
        getResponseBinding();
        
        if (mOpBinding == null)
            opInfo = getConfigReader().getOperationById(opID);
        else {
            opInfo = mOpBinding.getOperation();
            if (mOpBinding.isOperationInfoOverridden())
                overriddenOp = mOpBinding.getOverridingOperationInfo();
        }
        
        IInterfaceComponent node = opInfo.getParentComponent();
        node.getProperties();
    }
    
    private void resurrectAction() {

        // Reset root contained into the EBMS3 Action to IOperationInfo,
        // not IOperationBinding.
        getRequestAction().setOperationInfo(opInfo);
        getRequestAction().resurrect();
        // One-way operations have no response action, which matches getResponseAction returning
        // null for them.
        if(! operationType.equals("oneWayTransaction") ){
            getResponseAction().setOperationInfo(opInfo);
            getResponseAction().resurrect();
        }
    }
    
    /**
     * resurrectSelf must come first, because resurrectAction hands opInfo to the actions.
     */
    public void resurrect() {
        // Resurrect nodes from configuration
        resurrectSelf();
        // Resurrect EBMS3Action (request & response)
        resurrectAction();
    }

    public IConfigReader getConfigReader() {
        if (configReader == null)
        {
            configReader = RuntimeBootstrap.sGetInstance().
                                          getConfigHandle().getReader("ebMS3");
        }
        return configReader;
    }
    
    /**
     * The host participant is always the invoker of the request binding. Example: sender is a
     * partner P and receiver is the host H, so the flavor check fails and the lookup is
     * getBindingAsInvokerInProtocol(H, P).
     */
    protected IOperationBinding getRequestBinding() {
        if (mRequestBinding == null) {
            if (BCEnumeration.sameAs(
                    BCParticipantCategory.HOST, getSender().getFlavor()))
                mRequestBinding = getBindingAsInvokerInProtocol(getSender(), getReceiver(),
                        opID);
            else
                mRequestBinding = getBindingAsInvokerInProtocol(getReceiver(), getSender(),
                        opID);
        }

        return mRequestBinding;
    }
    
    /**
     * Mirror of getRequestBinding: here the host is the counterparty. Example: sender is the host
     * H, so the lookup is (receiver, H).
     */
    protected IOperationBinding getResponseBinding() {
        if (mResponseBinding == null) {
            if (BCEnumeration.sameAs(
                    BCParticipantCategory.HOST, getSender().getFlavor()))
                mResponseBinding = getBindingAsInvokerInProtocol(getReceiver(), getSender(),
                        opID);
            else
                mResponseBinding = getBindingAsInvokerInProtocol(getSender(), getReceiver(),
                        opID);
        }

        return mResponseBinding;
    } 
    
    /**
     * Always uses the sender as invoker, whatever the participant flavors; the result stays null
     * if any link in the lookup chain is missing, and a null result is looked up again on the next
     * call.
     */
    protected IOperationBinding getOpBinding() {
        if (mOpBinding == null) {
            mOpBinding = getBindingAsInvokerInProtocol(getSender(), getReceiver(),
                    opID);
        }

        return mOpBinding;
    }
    
    public IUploadedFile getValidationSchema() {
        return schemaFile;
    }
    
    // Property keys are in the form of "Folder.Property"
    private Object fetchPropValue(String propName) {

        // Lookup order: overriddenOp first; on a miss (no override map, or key absent) the value
        // comes from properties resolved for sender to receiver. Example: "Document.mimeType"
        // absent from the override map is read from opProperties. Returns the raw value, or null
        // when neither source has the key.
        IPropertyValue propValue = null;
        
        if (overriddenOp != null) {
            propValue = (IPropertyValue) overriddenOp.get(propName);
        }

        if (propValue == null) {
            if (opProperties == null) {           
                opProperties = getConfigReader().resolveOperationPropertiesAsInvoker(
                        getSender(), getReceiver(), opID);
            }

            propValue = (IPropertyValue) opProperties.get(propName);
        }

        if (propValue != null)
            return propValue.getValue();

        return null;
    }
    
    /**
     * The stored value is cast to Boolean, so a property of another type raises
     * ClassCastException; an absent one yields false.
     */
    protected boolean fetchDocValidationInbound() {
        Object propValue = fetchPropValue("Document.validateIncomingDocument");
        if (propValue != null)
            validateIncommingDoc = ((Boolean) propValue).booleanValue();
        else
            validateIncommingDoc = false;
        
        return validateIncommingDoc;
    }
    
    protected boolean fetchDocValidationOutbound() {
        Object propValue = fetchPropValue("Document.validateOutgoingDocument");
        if (propValue != null)
            validateOutgoingDoc = ((Boolean) propValue).booleanValue();
        else
            validateOutgoingDoc = false;
        
        return validateOutgoingDoc;
    }
    
    protected boolean fetchEncryptDoc() {
        Object propValue = fetchPropValue("Document.encryptDocument");
        if (propValue != null)
            encryptDoc = ((Boolean) propValue).booleanValue();
        else
            encryptDoc = false;
        
        return encryptDoc;
    }
    
    // fetch message UserNameTokenAuthen
    protected void fetchUserNameTokenAuthen() {
    	
    	// Calling the action getters builds the actions if they do not exist yet; for a one-way
    	// operation the response action is null, so its flag becomes false.
    	EBMS3Action requestAction = getRequestAction();
    	if(requestAction != null)
    		reqUserNameTokenAuthen4request = requestAction.fetchRequireUsernameAuthen();
    	else
    		reqUserNameTokenAuthen4request = false;
    	
    	EBMS3Action responseAction = getResponseAction();
    	if(responseAction != null)
    		reqUserNameTokenAuthen4response = responseAction.fetchRequireUsernameAuthen();
    	else
    		reqUserNameTokenAuthen4response = false;
    }
    
    protected boolean fetchCompressDoc() {
        Object propValue = fetchPropValue("Document.compressDocument");
        if (propValue != null)
            compressDoc = ((Boolean) propValue).booleanValue();
        else
            compressDoc = false;

        return compressDoc;
    }
    
    /**
     * String properties are taken through toString, whatever their stored type.
     */
    protected String fetchMimeType() {
        Object propValue = fetchPropValue("Document.mimeType");
        if (propValue != null)
            mimeType = propValue.toString();
        else
            mimeType = null;
        
        return mimeType;
    }
    
    protected String fetchInitiatingRole() {
        Object propValue = fetchPropValue("Roles.initiatingRole");
        if (propValue != null)
            initiatingRole = propValue.toString();
        else
            initiatingRole = null;

        return initiatingRole;
    }
    
    protected String fetchRespondingRole() {
        Object propValue = fetchPropValue("Roles.respondingRole");
        if (propValue != null)
            respondingRole = propValue.toString();
        else
            respondingRole = null;

        return respondingRole;
    }
    
    protected String fetchService() {
        Object propValue = fetchPropValue("Service Information.service");
        if (propValue != null)
            service = propValue.toString();
        else
            service = null;

        return service;
    }
    
    protected String fetchServiceType() {
        Object propValue = fetchPropValue("Service Information.serviceType");
        if (propValue != null)
            serviceType = propValue.toString();
        else
            serviceType = null;

        return serviceType;
    }
    
    protected String fetchAgreementRefValue() {
        // agreementRef is read from the "specificationID" key, not from a key named after the
        // field.
        Object propValue = fetchPropValue("Service Information.specificationID");
        if (propValue != null)
            agreementRef = propValue.toString();
        else
            agreementRef = null;

        return agreementRef;
    }
    
    protected String fetchAgreementRefType() {
        Object propValue = fetchPropValue("Service Information.agreementRefType");
        if (propValue != null)
            agreementRefType = propValue.toString();
        else
            agreementRefType = null;

        return agreementRefType;
    }
    
    protected String fetchPMode() {
        Object propValue = fetchPropValue("Service Information.pmode");
        if (propValue != null)
            pmode = propValue.toString();
        else
            pmode = null;

        return pmode;
    }
    
    // Roots of model hierarchy
    protected void fetchParentNode() {
        // Walks three levels up from the operation: its parent names the business process version,
        // the grandparent names the business process, and the next parent names the organization;
        // each level must exist, or a NullPointerException follows.
        IInterfaceComponent node = opInfo.getParentComponent();
        node.getProperties();
        businessProcessVersion = node.getName();

        node = node.getParentComponent();
        businessProcess = node.getName();

        node = node.getParentComponent();
        orgnization = node.getName();
        
        // transaction
        transactionName = opInfo.getName();
    }

    /**
     * Prefers the live object; otherwise it looks the profile up by name on every call without
     * caching it, and returns null when both are null.
     */
    protected IParticipant getSender() {
        return (mSender != null) ? mSender :
            ((mSenderName != null)?getConfigReader().getProfileByName(mSenderName): null);
    }
    
    protected IParticipant getReceiver() {
        return (mReceiver != null) ? mReceiver :
            ((mReceiverName != null)?getConfigReader().getProfileByName(mReceiverName) : null);
    }
    
    public boolean isDocValidationInbound() {
        return validateIncommingDoc;
    }
    
    public boolean isDocValidationOutbound() {
        return validateOutgoingDoc;
    }
    
    public int getDirection() {
        return direction;
    }
    
    public boolean getEncryptDoc() {
        return encryptDoc;
    }
    
    /**
     * Setters overwrite fetched values only until the next reLoad, which reads them from
     * configuration again.
     */
    public void setEncryptDoc(boolean encrpt) {
        encryptDoc = encrpt;
    }
    
    public boolean getCompressDoc() {
        return compressDoc;
    }
    
    public String getMimeType() {
        return mimeType;
    }

    public String getInitiatingRole() {
        return initiatingRole;
    }

    public void setInitiatingRole(String ir) {
        initiatingRole = ir;
    }

    public boolean isRequest() {
        return isRequest;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOpID() {
        return opID;
    }

    public String getRespondingRole() {
        return respondingRole;
    }

    public void setRespondingRole(String rr) {
        respondingRole = rr;
    }

    public IUploadedFile getSchemaFile() {
        return schemaFile;
    }


    public String getService() {
        return service;
    }
    
    public String getServiceType() {
        return serviceType;
    }
    
    public String getAgreementRef() {
        return agreementRef;
    }

    public void setAgreementRef(String agreementRef) {
        this.agreementRef = agreementRef;
    }

    public String getAgreementRefType() {
        return agreementRefType;
    }

    public void setAgreementRefType(String agreementRefType) {
        this.agreementRefType = agreementRefType;
    }


    public String getPMode() {
        return pmode;
    }
    
    public void setPMode(String mode) {
        pmode = mode;
    }
    
    public boolean isValidateIncommingDoc() {
        return validateIncommingDoc;
    }

    public boolean isValidateOutgoingDoc() {
        return validateOutgoingDoc;
    }
    
    public String getOrgnization() {
        return orgnization;
    }
    
    public String getBusinessProcess() {
        return businessProcess;
    }
    
    public String getBusinessProcessVersion() {
        return businessProcessVersion;
    }
    
    public String getTransactionName() {
        return transactionName;
    }
    
    /**
     * A null opInfo means the object was deserialized, so the transient state is rebuilt first. If
     * the request binding overrides actions, the action is built with the overriding "request"
     * info only for the four listed operation types; for any other type requestAction stays null
     * and null is returned.
     */
    public EBMS3Action getRequestAction() {
        if(opInfo == null) 
            resurrect();
        if(requestAction == null){
            if(getRequestBinding() != null && getRequestBinding().isActionsOverridden()){
                if(operationType.equals("oneWayTransaction") ||
                        operationType.equals("pullTransaction") ||
                            operationType.equals("twoWayTransaction") ||
                                operationType.equals("pushAndPullTransaction"))
                    requestAction = new EBMS3RequestAction(this, opInfo, 
                                 getRequestBinding().getOverridingActionInfo("request"));
            }else
                requestAction = new EBMS3RequestAction(this, opInfo, null);
        }
        return requestAction;
    }
    
    public Boolean getReqUserNameTokenAuthen4request() {
		return reqUserNameTokenAuthen4request;
	}

	public void setReqUserNameTokenAuthen4request(
			Boolean reqUserNameTokenAuthen4request) {
		this.reqUserNameTokenAuthen4request = reqUserNameTokenAuthen4request;
	}
	
	public Boolean getReqUserNameTokenAuthen4response() {
		return reqUserNameTokenAuthen4response;
	}

	public void setReqUserNameTokenAuthen4response(
			Boolean reqUserNameTokenAuthen4response) {
		this.reqUserNameTokenAuthen4response = reqUserNameTokenAuthen4response;
	}

	/**
	 * Returns null for one-way operations; otherwise the response action uses the overriding
	 * "response" info when the response binding overrides actions.
	 */
	public EBMS3Action getResponseAction() {
        if(opInfo == null)
            resurrect();
        if(responseAction == null && 
                ! operationType.equals("oneWayTransaction") ){
            if(getResponseBinding() != null && getResponseBinding().isActionsOverridden() )
                responseAction = new EBMS3ResponseAction(this, opInfo, 
                        getResponseBinding().getOverridingActionInfo("response"));
            else
                responseAction = new EBMS3ResponseAction(this, opInfo, null);
        }
        return responseAction;
    }
    
    public boolean isOneWayTransaction() {
        return operationType.equals("oneWayTransaction");
    }

    public boolean isTwoWayTransaction() {
        return operationType.equals("twoWayTransaction");
    }
    
    /**
     * Comparing from the constant side makes a null operationType return false here, whereas the
     * sibling checks would throw.
     */
    public boolean isTwoWayPushAndPull() {
        return "pushAndPullTransaction".equals(operationType);
    }
    
    /**
     * Reads the requestAction field directly, so the request action must already exist, as it does
     * once the constructor has run fetchUserNameTokenAuthen.
     */
    public boolean isStatusRequest() {
        return requestAction.getActionName().equals("StatusRequest") &&
        "urn:oasis:names:tc:ebxml-msg:service".equals(service);
    }
    
    /**
     * Same test as isOneWayTransaction.
     */
    public boolean isNotify() {
        return operationType.equals("oneWayTransaction");
    }
    
    public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * Lookup chain: the agreement between p and cp in the catalog, then that agreement's binding
	 * named after the reader's grammar, then the view of that binding from p's side, then the
	 * operation at path opId. A missing link at any step yields null.
	 */
	private IOperationBinding getBindingAsInvokerInProtocol(IParticipant p,
            IParticipant cp, String opId) {

        OmBizAgreementCatalog bac = (OmBizAgreementCatalog) getConfigReader().repo()
                .getPProfileStore().getBizAgreementCatalog();

        OmBizAgreement ba = (OmBizAgreement) bac.getAgreementByParticipants(p, cp);
        OmProtocolBinding pb = (ba == null) ? null : (OmProtocolBinding) ba
                .getBindingByName(getConfigReader().getGrammar().getName());

        OmProtocolBindingView pbv = (pb == null) ? null : (OmProtocolBindingView) pb
                .getView(p);

        return (pbv == null) ? null : pbv.getOperationByPath(opId);
    }

    /**
     * Transient and initialized to null; the shown code never assigns it, so both schema getters
     * return null.
     */
    protected transient IUploadedFile           schemaFile = null;
    
    /**
     * Not marked transient, unlike the bindings, so a built action is serialized with this object;
     * otherwise it is created lazily by getRequestAction.
     */
    protected EBMS3Action                   requestAction = null;
	/**
	 * Boxed flags are null until fetchUserNameTokenAuthen sets them, so the getters can return
	 * null before then.
	 */
	protected Boolean						reqUserNameTokenAuthen4request;
    protected Boolean						reqUserNameTokenAuthen4response;

    protected EBMS3Action                   responseAction = null;
    
    /**
     * Changed only through setMessageType; nothing in this class fills it from configuration.
     */
    private String messageType;
    
}
