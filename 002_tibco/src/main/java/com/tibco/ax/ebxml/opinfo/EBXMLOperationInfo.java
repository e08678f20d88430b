/*
 * Resolves and caches the ebXML settings of one operation between a sender and a receiver: roles,
 * service, document validation, encryption and MIME type, plus the organization, business process,
 * version and transaction names taken from the operation's place in the configuration tree. The
 * constructor finds the binding with the sender as invoker, takes the operation from it or,
 * without one, from the config reader by opID, then reads each property through fetchPropValue,
 * where binding overrides beat the resolved operation properties. Request and response actions are
 * built lazily from their own bindings. Participants, bindings, maps and the schema file are
 * transient, while participant names and opID are serialized so resurrect can rebuild them.
 */
package com.tibco.ax.ebxml.opinfo;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.Serializable;
import java.util.Map;

public class EBXMLOperationInfo implements EBXMLConstants, Serializable {

	private static final long serialVersionUID = 5059117049833292693L;

	/**
	 * A notify operation has only a request action; getResponseAction returns null for it.
	 */
	public final static String OI_TYPE_NOTIFY = "notify";

	private static final String OI_TYPE_REQUESTRESPONSE = "requestResponse";
	
	public static final String PING_OPERATION_ID = "ebxml.org/MessageService/2.0/Ping";

	public static final String STATUS_REQUEST_OPERATION_ID = "ebxml.org/MessageService/2.0/StatusRequest";

	private transient IConfigReader configReader;

	/**
	 * Transient; after deserialization getSender and getReceiver look participants up again by the
	 * stored names.
	 */
	protected transient IParticipant mSender;

	protected transient IParticipant mReceiver;

	protected transient IOperationInfo opInfo;

	protected transient IOperationBinding mOpBinding;

	protected transient IOperationBinding mRequestBinding;

	protected transient IOperationBinding mResponseBinding;

	/**
	 * Overrides from mOpBinding, checked before opProperties; null when the binding has none.
	 */
	protected transient Map overriddenOp;

	protected transient Map opProperties;

	private String opID;

	protected String mSenderName;

	protected String mReceiverName;

	private int direction;

	protected boolean isRequest;

	protected boolean isSync;

	protected String operationType;

	// prop values for ebXML chapter

	protected String initiatingRole;

	protected String respondingRole;

	protected String service;

	protected String serviceType;

	protected boolean validateOutgoingDoc;

	protected boolean validateIncommingDoc;

	protected String encryptDoc;

	protected String mimeType;

	protected String orgnization;

	protected String businessProcess;

	protected String businessProcessVersion;

	protected String transactionName;

	/**
	 * Restored by resurrectSelf after deserialization, because it is transient.
	 */
	protected transient IUploadedFile schemaFile = null;
	
	protected EBXMLAction requestAction = null;

	protected EBXMLAction responseAction = null;
	
	private String messageType;
		
	/**
	 * sender and receiver must be non-null, since their names are read at once. The binding is
	 * fetched first because it decides where opInfo and any overrides come from.
	 */
	public EBXMLOperationInfo(IParticipant sender, IParticipant receiver, String opID, int direction,
			boolean isRequest) {
		this.mSender = sender;
		this.mSenderName = sender.getName();
		this.mReceiverName = receiver.getName();
		this.mReceiver = receiver;

		this.opID = opID;
		this.isRequest = isRequest;

		getOpBinding();

		if (mOpBinding == null)
			opInfo = getConfigReader().getOperationById(opID);
		else {
			opInfo = mOpBinding.getOperation();

			// if OperationBinding info overridden, put the overridden values
			// into the map
			if (mOpBinding.isOperationInfoOverridden()) {
				overriddenOp = mOpBinding.getOverridingOperationInfo();
			}
		}

		this.direction = direction;

		// opInfo must be non-null here, whether it came from the binding or from the lookup by
		// opID.
		this.isSync = opInfo.isSync();
		this.operationType = opInfo.getOperationType();

		fetchDocValidationInbound();
		fetchDocValidationOutbound();
		fetchEncryptDoc();
		fetchMimeType();
		fetchInitiatingRole();
		fetchRespondingRole();
		fetchServiceType();
		fetchService();
		fetchParentNode();
	}

	public IOperationInfo getIOperationInfo() {
		return opInfo;
	}

	/**
	 * Restores the transient bindings, opInfo, overrides and schema file from the serialized opID
	 * and participant names. opProperties is left null, and fetchPropValue resolves it again when
	 * next needed.
	 */
	private void resurrectSelf() {
		getOpBinding();
		getRequestBinding();
		getResponseBinding();

		if (mOpBinding == null)
			opInfo = getConfigReader().getOperationById(opID);
		else {
			opInfo = mOpBinding.getOperation();

			// if OperationBinding info overridden, put the overridden values
			// into the map
			if (mOpBinding.isOperationInfoOverridden()) {
				overriddenOp = mOpBinding.getOverridingOperationInfo();
			}
		}

		IInterfaceComponent node = opInfo.getParentComponent();
		Map props = node.getProperties();

		schemaFile = (IUploadedFile) ((IPropertyValue) props.get("schemaDefinitionReference")).getValue();
	}
	
	/**
	 * Each existing action gets the new opInfo before resurrect, since its initActionInfo reads
	 * it; a null action is built afresh by the getter. Notify operations have no response action.
	 */
	private void resurrectAction() {
		getRequestAction().setOperationInfo(opInfo);
		getRequestAction().resurrect();
			
		if (!operationType.equals(OI_TYPE_NOTIFY)) {
			getResponseAction().setOperationInfo(opInfo);
			getResponseAction().resurrect();
		}
	}
	
	/**
	 * resurrectSelf must run first, because resurrectAction needs the opInfo it restores.
	 */
	public void resurrect() {
		this.resurrectSelf();
		this.resurrectAction();
	}
	
	public IConfigReader getConfigReader() {
		if (configReader == null)
			configReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
		return configReader;
	}

	/**
	 * With a HOST-flavored sender the sender is passed first, otherwise the receiver. A found
	 * binding is cached; a null result is looked up again on each call.
	 */
	protected IOperationBinding getRequestBinding() {
		if (mRequestBinding == null) {
			if (BCEnumeration.sameAs(BCParticipantCategory.HOST, getSender().getFlavor()))
				mRequestBinding = this.getConfigReader().getBindingAsInvoker(getSender(), getReceiver(), opID);
			else
				mRequestBinding = this.getConfigReader().getBindingAsInvoker(getReceiver(), getSender(), opID);
		}
		return mRequestBinding;
	}

	/**
	 * Swaps the order used by getRequestBinding: with a HOST-flavored sender the receiver is
	 * passed first, otherwise the sender.
	 */
	protected IOperationBinding getResponseBinding() {
		if (mResponseBinding == null) {
			if (BCEnumeration.sameAs(BCParticipantCategory.HOST, getSender().getFlavor()))
				mResponseBinding = this.getConfigReader().getBindingAsInvoker(getReceiver(), getSender(), opID);
			else
				mResponseBinding = this.getConfigReader().getBindingAsInvoker(getSender(), getReceiver(), opID);
		}
		return mResponseBinding;
	}

	/**
	 * Always passes the sender first, whatever its flavor, unlike the request and response
	 * bindings.
	 */
	protected IOperationBinding getOpBinding() {
		if (mOpBinding == null) {
			mOpBinding = this.getConfigReader().getBindingAsInvoker(getSender(), getReceiver(), opID);
		}

		return mOpBinding;
	}

	public IUploadedFile getValidationSchema() {
		return schemaFile;
	}

	/**
	 * overriddenOp is checked first; on a miss the operation properties for this sender, receiver
	 * and opID are resolved once and cached. A key absent from both gives null, and each caller
	 * then applies its default.
	 */
	private Object fetchPropValue(String propName) {

		IPropertyValue propValue = null;

		// if overridden, use the overridden value first
		if (overriddenOp != null)
			propValue = (IPropertyValue) overriddenOp.get(propName);

		if (propValue == null) {
			// if not overridden, resolve the operation properties
			if (opProperties == null)
				opProperties = this.getConfigReader().resolveOperationPropertiesAsInvoker(getSender(),
						getReceiver(), opID);
			propValue = (IPropertyValue) opProperties.get(propName);
		}

		if (propValue != null)
			return propValue.getValue();

		return null;
	}

	/**
	 * An absent property turns validation off; a present value must be a Boolean.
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

	/**
	 * A present value is kept as its toString text; absent gives null.
	 */
	protected String fetchEncryptDoc() {
		Object propValue = fetchPropValue("Document.encryptDocument");
		if (propValue != null)
			encryptDoc = propValue.toString();
		else
			encryptDoc = null;
		return encryptDoc;
	}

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
		Object propValue = fetchPropValue("Service Infomation.service");
		if (propValue != null)
			service = propValue.toString();
		else
			service = null;
		return service;
	}

	protected String fetchServiceType() {
		Object propValue = fetchPropValue("Service Infomation.serviceType");
		if (propValue != null)
			serviceType = propValue.toString();
		else
			serviceType = null;
		return serviceType;
	}

	/**
	 * Walks up from the operation: its parent component gives the schema file and business process
	 * version, the next ancestor the business process, and the one above that the organization.
	 * Each level must exist, and the parent must carry a schemaDefinitionReference property.
	 */
	protected void fetchParentNode() {
		IInterfaceComponent node = opInfo.getParentComponent();

		Map props = node.getProperties();

		schemaFile = (IUploadedFile) ((IPropertyValue) props.get("schemaDefinitionReference")).getValue();
		businessProcessVersion = node.getName();

		node = node.getParentComponent();
		businessProcess = node.getName();

		node = node.getParentComponent();
		orgnization = node.getName();

		transactionName = opInfo.getName();
	}

	/**
	 * The live participant if set; otherwise a profile lookup by stored name, repeated on every
	 * call because the result is not stored; null when neither is set.
	 */
	protected IParticipant getSender() {
		return (this.mSender != null) ? this.mSender : ((this.mSenderName != null) ? this.getConfigReader()
				.getProfileByName(this.mSenderName) : null);
	}

	protected IParticipant getReceiver() {
		return (this.mReceiver != null) ? this.mReceiver : ((this.mReceiverName != null) ? this.getConfigReader()
				.getProfileByName(this.mReceiverName) : null);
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

	public String getEncryptDoc() {
		return encryptDoc;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getInitiatingRole() {
		return initiatingRole;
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

	public IUploadedFile getSchemaFile() {
		return schemaFile;
	}

	public String getService() {
		return service;
	}

	public String getServiceType() {
		return serviceType;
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
	 * Built on first use; if opInfo is missing, as after deserialization, resurrectSelf restores
	 * it first. When the request binding overrides actions, the override map is picked by
	 * operation type: notify takes the notify entry and requestResponse the request entry; any
	 * other type leaves the action null, so the next call tries again. Without overrides the
	 * action uses only its own values.
	 */
	public EBXMLAction getRequestAction() {
		if (requestAction == null) {
			if (opInfo == null)
				this.resurrectSelf();
			
			if (getRequestBinding() != null && getRequestBinding().isActionsOverridden()) {
				// action is overridden
				if (operationType.equals(OI_TYPE_NOTIFY)) {
					requestAction = new EBXMLRequestAction(this, opInfo, getRequestBinding().getOverridingActionInfo(
						OI_TYPE_NOTIFY));
				}
				if (operationType.equals(OI_TYPE_REQUESTRESPONSE)) {
					requestAction = new EBXMLRequestAction(this, opInfo, getRequestBinding().getOverridingActionInfo(
							"request"));
				}
			} else {
				// action is not overridden
				requestAction = new EBXMLRequestAction(this, opInfo, null);
			}
		}
		return requestAction;
	}

	/**
	 * Null for notify operations. Otherwise built once, with the response binding's response
	 * overrides when that binding overrides actions.
	 */
	public EBXMLAction getResponseAction() {

		if (responseAction == null) {
			if (!operationType.equals(OI_TYPE_NOTIFY)) {
				if (opInfo == null)
					this.resurrectSelf();

				if (getResponseBinding() != null && getResponseBinding().isActionsOverridden()) {
					// action is overridden
					responseAction = new EBXMLResponseAction(this, opInfo, getResponseBinding()
							.getOverridingActionInfo("response"));
				} else {
					// action is not overridden
					responseAction = new EBXMLResponseAction(this, opInfo, null);
				}
			}
		}
		return responseAction;
	}
	
	public boolean isNotify() {
		return operationType.equals(OI_TYPE_NOTIFY);
	}
	
	public boolean isPing() {
		// The request action is built on first use, so this answers before anything else read it.
		return (getRequestAction() != null && "Ping".equals(getRequestAction().getActionName()) && "urn:oasis:names:tc:ebxml-msg:service".equals(service));
	}
	
	/**
	 * Same test as isPing, with StatusRequest as the action name.
	 */
	public boolean isStatusRequest() {
		return (getRequestAction() != null && "StatusRequest".equals(getRequestAction().getActionName()) && "urn:oasis:names:tc:ebxml-msg:service".equals(service));
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
}
