/*
 * Supplies the settings for the response side of an ebXML operation to the EBXMLAction base.
 * initActionInfo must run first: it takes the operation's response action and its values, and
 * fetchActionName later reads mActInfo. Each other fetch method looks up one named property
 * through the inherited fetchPropValue, writes the result into the matching inherited field and
 * returns that field. A missing property becomes 0, false or null. A present one is cast to
 * Integer, Boolean or IUploadedFile, or turned into text with toString.
 */
package com.tibco.ax.ebxml.opinfo;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;

import java.util.Map;

/**
 * Subclass for the response action; all state lives in fields inherited from EBXMLAction.
 */
public class EBXMLResponseAction extends EBXMLAction implements EBXMLConstants {

	/**
	 * A fixed serialVersionUID keeps the serialized form of this class stable across changes that
	 * do not alter its fields.
	 */
	private static final long serialVersionUID = -1640847301885901637L;

	/**
	 * Hands all three arguments to the superclass unchanged; xsdCat is a raw Map.
	 */
	public EBXMLResponseAction(EBXMLOperationInfo ezOp, IOperationInfo opInfo,
			Map xsdCat) {
		super(ezOp, opInfo, xsdCat);
	}

	@Override
	public void initActionInfo() {
		// If the operation has no response action, mActInfo becomes null, and any later call to
		// fetchActionName that finds actionName still null will throw a NullPointerException.
		mActInfo = this.opInfo.getResponseAction();
		// When mActInfo is null, mActionValues keeps whatever value it held before.
		if (mActInfo != null)
			this.mActionValues = mActInfo.getValues();
	}

	@Override
	protected String fetchEliminateDup() {
		// The value is kept only in dupElimination; both branches return null.
		Object dupObj = fetchPropValue("eliminateDuplicateMessage");
		if (dupObj != null) {
			this.dupElimination = dupObj.toString();
		} else {
			this.dupElimination = null;
		}
		return null;
	}

	@Override
	protected String fetchAckRequested() {
		// As with fetchEliminateDup, the result is left in ackRequested and null is returned.
		Object ackRequestedObj = fetchPropValue("Signal.ackRequested");
		if (ackRequestedObj != null) {
			this.ackRequested = ackRequestedObj.toString();
		} else {
			this.ackRequested = null;
		}
		return null;
	}

	@Override
	protected String fetchActionName() {
		// The first call reads the action code, and later calls return the cached value even if
		// mActInfo changes.
		if (this.actionName == null) {
			this.actionName = mActInfo.getActionCode();
		}
		return this.actionName;
	}

	@Override
	protected int fetchMaxNumRet() {
		// For example, a stored Integer 3 yields 3, and an absent property yields 0.
		Object mstrObj = fetchPropValue("Signal.maximumNumberOfRetries");
		if (mstrObj != null) {
			// Throws ClassCastException if the property holds anything other than an Integer, such
			// as the text "3".
			this.maxNumRet = ((Integer) mstrObj).intValue();
		} else {
			this.maxNumRet = 0;
		}
		return this.maxNumRet;
	}

	@Override
	protected int fetchPersistDuration() {
		Object prstrObj = fetchPropValue("persistDuration");
		if (prstrObj != null) {
			this.persistDuration = ((Integer) prstrObj).intValue();
		} else {
			this.persistDuration = 0;
		}
		return this.persistDuration;
	}

	@Override
	protected boolean fetchReceiptAckRequested() {
		Object rarStrObj = fetchPropValue("Signal.requireReceiptAcknowledgementSignal");
		if (rarStrObj != null) {
			// Requires a Boolean value; a String "true" would fail the cast.
			this.receiptAckRequested = ((Boolean) rarStrObj).booleanValue();
		} else {
			this.receiptAckRequested = false;
		}
		return this.receiptAckRequested;
	}

	@Override
	protected boolean fetchRequireNr() {
		Object rnrStrObj = fetchPropValue("requireNonRepudiationOfResponse");
		if (rnrStrObj != null) {
			this.requireNr = ((Boolean) rnrStrObj).booleanValue();
		} else {
			this.requireNr = false;
		}
		return this.requireNr;
	}

	@Override
	protected String fetchRequireNrAck() {
		Object nrackStrObj = fetchPropValue("Signal.requireNonRepudiationOfMSHAcknowledgement");
		if (nrackStrObj != null) {
			// Unlike fetchRequireNr and fetchRequireNrReceipt, this value is kept as text, not as
			// a Boolean.
			this.requireNrAck = nrackStrObj.toString();
		} else {
			this.requireNrAck = null;
		}
		return this.requireNrAck;
	}

	@Override
	protected boolean fetchRequireNrReceipt() {
		Object rnrrStrObj = fetchPropValue("Signal.requireNonRepudiationOfReceipt");
		if (rnrrStrObj != null) {
			this.requireNrReceipt = ((Boolean) rnrrStrObj).booleanValue();
		} else {
			this.requireNrReceipt = false;
		}
		return this.requireNrReceipt;
	}

	@Override
	protected IUploadedFile fetchSchemaFile() {
		Object sfObj = fetchPropValue("Document.schemaDefinitionReference");
		if (sfObj != null) {
			// Requires the property to hold an IUploadedFile object; other types throw
			// ClassCastException.
			this.schemaFile = (IUploadedFile) sfObj;
		} else {
			this.schemaFile = null;
		}
		return this.schemaFile;
	}

	@Override
	protected String fetchSyncMode() {
		Object syncObj = fetchPropValue("synchronousReplyMode");
		if (syncObj != null) {
			this.syncMode = syncObj.toString();
		} else {
			this.syncMode = null;
		}
		return this.syncMode;
	}

	@Override
	protected int fetchTimeToLive() {
		Object timeToLiveObj = fetchPropValue("timeToLive");
		if (timeToLiveObj != null) {
			this.timeToLive = ((Integer) timeToLiveObj).intValue();
		} else {
			this.timeToLive = 0;
		}
		return this.timeToLive;
	}

	@Override
	protected int fetchTimeToPerform() {
		Object ttpObj = fetchPropValue("maxPrivateProcessResponseWaitTime");
		if (ttpObj != null) {
			this.timeToPerform = ((Integer) ttpObj).intValue();
		} else {
			this.timeToPerform = 0;
		}
		return this.timeToPerform;
	}

	@Override
	protected int fetchTimeToWaitAck() {
		Object ttwaObj = fetchPropValue("Signal.timeToWaitForMSHAcknowledgement");
		if (ttwaObj != null) {
			this.timeToWaitAck = ((Integer) ttwaObj).intValue();
		} else {
			this.timeToWaitAck = 0;
		}
		return this.timeToWaitAck;
	}

	@Override
	protected int fetchTimeToWaitReceipt() {
		Object ttwrObj = fetchPropValue("Signal.timeToWaitForReceiptAcknowledgementSignal");
		if (ttwrObj != null) {
			this.timeToWaitReceipt = ((Integer) ttwrObj).intValue();
		} else {
			this.timeToWaitReceipt = 0;
		}
		return this.timeToWaitReceipt;
	}

	@Override
	protected String fetchXSDRootElement() {
		Object xrObj = fetchPropValue("Document.rootXMLElementName");
		if (xrObj != null) {
			this.XSDRootElement = xrObj.toString();
		} else {
			this.XSDRootElement = null;
		}
		return this.XSDRootElement;
	}

	@Override
	protected String fetchBusinessDocumentName() {
		Object bdName = fetchPropValue("Document.businessDocumentName");
		if (bdName != null) {
			this.businessDocumentName = bdName.toString();
		} else {
			this.businessDocumentName = null;
		}
		return this.businessDocumentName;
	}
}
