/*
 * Concrete action for the request side of an operation: it takes the action info from the
 * operation's request action and maps each setting to a configuration key. Apart from the action
 * name, each fetch reads its key through the inherited fetchPropValue, so a binding override beats
 * the action's own value, and stores the result in the inherited field; absent keys give 0, false
 * or null. All fetches run from the superclass constructor, and the class has no fields of its
 * own, so they rely only on inherited state.
 */
package com.tibco.ax.ebxml.opinfo;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;

import java.util.Map;

public class EBXMLRequestAction extends EBXMLAction implements EBXMLConstants {

	private static final long serialVersionUID = 1659848419334773444L;

	public EBXMLRequestAction(EBXMLOperationInfo ezOp, IOperationInfo opInfo, Map map) {
		super(ezOp, opInfo, map);
	}

	/**
	 * Called by the superclass constructor and by resurrect, so opInfo must already be set; the
	 * action values become the fallback source for fetchPropValue.
	 */
	public void initActionInfo() {
		mActInfo = opInfo.getRequestAction();
		mActionValues = mActInfo.getValues();
	}

	protected String fetchEliminateDup() {
		Object propValue = fetchPropValue("eliminateDuplicateMessage");
		if (propValue != null)
			dupElimination = propValue.toString();
		else
			dupElimination = null;
		return null;
	}

	protected String fetchAckRequested() {
		Object propValue = fetchPropValue("Signal.ackRequested");
		if (propValue != null)
			ackRequested = propValue.toString();
		else
			ackRequested = null;
		return null;
	}

	/**
	 * Takes the action code straight from the action info, so overrides do not apply. An existing
	 * name, which is serialized, is kept instead of being read again.
	 */
	protected String fetchActionName() {
		if (actionName == null)
			actionName = mActInfo.getActionCode();
		return actionName;
	}

	/**
	 * Integer-valued keys must hold Integer objects, since the value is cast; absent means 0, so
	 * with no maximumNumberOfRetries entry maxNumRet is 0.
	 */
	protected int fetchMaxNumRet() {
		Object propValue = fetchPropValue("Signal.maximumNumberOfRetries");
		if (propValue != null)
			maxNumRet = ((Integer) propValue).intValue();
		else
			maxNumRet = 0;
		return maxNumRet;
	}

	protected int fetchPersistDuration() {
		Object propValue = fetchPropValue("persistDuration");
		if (propValue != null)
			persistDuration = ((Integer) propValue).intValue();
		else
			persistDuration = 0;
		return persistDuration;
	}

	/**
	 * Boolean keys must hold Boolean objects; absent means false.
	 */
	protected boolean fetchReceiptAckRequested() {
		Object propValue = fetchPropValue("Signal.requireReceiptAcknowledgementSignal");
		if (propValue != null)
			receiptAckRequested = ((Boolean) propValue).booleanValue();
		else
			receiptAckRequested = false;
		return receiptAckRequested;
	}

	protected boolean fetchRequireNr() {
		Object propValue = fetchPropValue("requireNonRepudiationOfRequest");
		if (propValue != null)
			requireNr = ((Boolean) propValue).booleanValue();
		else
			requireNr = false;
		return requireNr;
	}

	protected String fetchRequireNrAck() {
		Object propValue = fetchPropValue("Signal.requireNonRepudiationOfMSHAcknowledgement");
		if (propValue != null)
			requireNrAck = propValue.toString();
		else
			requireNrAck = null;
		return requireNrAck;
	}

	protected boolean fetchRequireNrReceipt() {
		Object propValue = fetchPropValue("Signal.requireNonRepudiationOfReceipt");
		if (propValue != null)
			requireNrReceipt = ((Boolean) propValue).booleanValue();
		else
			requireNrReceipt = false;
		return requireNrReceipt;
	}

	/**
	 * Also called by resurrect to restore the transient schema file; an absent key clears it to
	 * null.
	 */
	protected IUploadedFile fetchSchemaFile() {
		Object propValue = fetchPropValue("Document.schemaDefinitionReference");
		if (propValue != null)
			schemaFile = (IUploadedFile) propValue;
		else
			schemaFile = null;
		return schemaFile;
	}

	protected String fetchSyncMode() {
		Object propValue = fetchPropValue("synchronousReplyMode");
		if (propValue != null)
			syncMode = propValue.toString();
		else
			syncMode = null;
		return syncMode;
	}

	protected int fetchTimeToLive() {
		Object propValue = fetchPropValue("timeToLive");
		if (propValue != null)
			timeToLive = ((Integer) propValue).intValue();
		else
			timeToLive = 0;
		return timeToLive;
	}

	protected int fetchTimeToPerform() {
		Object propValue = fetchPropValue("timeToPerform");
		if (propValue != null)
			timeToPerform = ((Integer) propValue).intValue();
		else
			timeToPerform = 0;
		return timeToPerform;
	}

	protected int fetchTimeToWaitAck() {
		Object propValue = fetchPropValue("Signal.timeToWaitForMSHAcknowledgement");
		if (propValue != null)
			timeToWaitAck = ((Integer) propValue).intValue();
		else
			timeToWaitAck = 0;
		return timeToWaitAck;
	}

	protected int fetchTimeToWaitReceipt() {
		Object propValue = fetchPropValue("Signal.timeToWaitForReceiptAcknowledgementSignal");
		if (propValue != null)
			timeToWaitReceipt = ((Integer) propValue).intValue();
		else
			timeToWaitReceipt = 0;
		return timeToWaitReceipt;
	}

	protected String fetchXSDRootElement() {
		Object propValue = fetchPropValue("Document.rootXMLElementName");
		if (propValue != null)
			XSDRootElement = propValue.toString();
		else
			XSDRootElement = null;
		return XSDRootElement;
	}

	protected String fetchBusinessDocumentName() {
		Object propValue = fetchPropValue("Document.businessDocumentName");
		if (propValue != null)
			businessDocumentName = propValue.toString();
		else
			businessDocumentName = null;
		return businessDocumentName;
	}
}
