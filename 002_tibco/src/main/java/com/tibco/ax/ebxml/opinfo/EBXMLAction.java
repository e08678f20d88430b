/*
 * Holds the ebXML messaging settings of one action of an operation: timings, retries,
 * acknowledgement and non-repudiation flags, and document details. The constructor stores the
 * operation info and an optional override map, has the subclass load the action's own values, then
 * calls each fetch method once to fill the fields the getters return. Subclasses look keys up
 * through fetchPropValue, where an override beats the action's own value. After deserialization,
 * resurrect rebuilds the transient action info, values and schema file.
 */
package com.tibco.ax.ebxml.opinfo;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.Serializable;
import java.util.Map;

public abstract class EBXMLAction implements Serializable {
	private static final long serialVersionUID = 3970063335822004962L;

	protected String actionName;

	protected int timeToPerform;

	protected int timeToLive;

	protected boolean requireNr;

	protected String syncMode;

	protected String dupElimination;

	protected int persistDuration;

	protected String ackRequested;

	protected int timeToWaitAck;

	protected int maxNumRet;

	protected String requireNrAck;

	protected boolean receiptAckRequested;

	protected int timeToWaitReceipt;

	protected boolean requireNrReceipt;

	protected String XSDRootElement;

	protected String businessDocumentName;

	protected transient IUploadedFile schemaFile;

	protected transient IConfigReader CR;

	protected transient IParticipant sender;

	protected transient IParticipant receiver;

	protected transient IOperationInfo opInfo;

	protected transient IActionInfo mActInfo;

	/**
	 * Overrides taken from an operation binding; null when the action is not overridden.
	 */
	protected transient Map mOverridenAction;

	protected transient Map mActionValues;

	public EBXMLAction(EBXMLOperationInfo ezOp, IOperationInfo opInfo, Map map) {

		this.opInfo = opInfo;
		mOverridenAction = map;

		// Must run before the fetch calls, because fetchPropValue reads mActionValues and
		// subclasses read mActInfo, both set here from opInfo.
		initActionInfo();

		// Each fetch stores its result in the matching field; the return values are not used here.
		fetchActionName();
		fetchTimeToPerform();
		fetchTimeToLive();
		fetchRequireNr();
		fetchSyncMode();
		fetchEliminateDup();
		fetchPersistDuration();
		fetchAckRequested();
		fetchTimeToWaitAck();
		fetchMaxNumRet();
		fetchRequireNrAck();
		fetchReceiptAckRequested();
		fetchTimeToWaitReceipt();
		fetchRequireNrReceipt();

		fetchBusinessDocumentName();
		fetchXSDRootElement();
		fetchSchemaFile();
	}

	public void setOperationInfo(IOperationInfo opInfo) {
		this.opInfo = opInfo;
	}

	/**
	 * Must set mActInfo and mActionValues from opInfo; runs from the constructor and from
	 * resurrect.
	 */
	public abstract void initActionInfo();

	public void setOverriddenAction(Map map) {
		this.mOverridenAction = map;
	}

	public IConfigReader getConfigReader() {
		// Cached after the first lookup; the field is transient, so it is fetched again after
		// deserialization.
		if (CR == null)
			CR = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
		return CR;
	}

	/**
	 * An override map entry wins; a key missing there, or mapped to null, falls back to the
	 * action's values, and null comes back when neither map has it or a map is null. For example,
	 * with timeToLive in both maps the override's value is returned.
	 */
	protected Object fetchPropValue(String propName) {
		IPropertyValue propValue = null;

		// if overridden, use the overridden value first
		if (mOverridenAction != null)
			propValue = (IPropertyValue) mOverridenAction.get(propName);

		if (propValue == null && mActionValues != null)
			propValue = (IPropertyValue) mActionValues.get(propName);

		if (propValue != null)
			return propValue.getValue();

		return null;
	}

	protected abstract String fetchActionName();

	protected abstract int fetchTimeToPerform();

	protected abstract int fetchTimeToLive();

	protected abstract boolean fetchRequireNr();

	protected abstract String fetchSyncMode();

	protected abstract String fetchEliminateDup();

	protected abstract int fetchPersistDuration();

	protected abstract String fetchAckRequested();

	protected abstract int fetchTimeToWaitAck();

	protected abstract int fetchMaxNumRet();

	protected abstract String fetchRequireNrAck();

	protected abstract boolean fetchReceiptAckRequested();

	protected abstract int fetchTimeToWaitReceipt();

	protected abstract boolean fetchRequireNrReceipt();

	protected abstract String fetchXSDRootElement();

	protected abstract String fetchBusinessDocumentName();

	protected abstract IUploadedFile fetchSchemaFile();

	public String getAckRequested() {
		return ackRequested;
	}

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

	public boolean isReceiptAckRequested() {
		return receiptAckRequested;
	}

	public boolean isRequireNr() {
		return requireNr;
	}

	public String getRequireNrAck() {
		return requireNrAck;
	}

	public boolean isRequireNrReceipt() {
		return requireNrReceipt;
	}

	public IUploadedFile getSchemaFile() {
		return schemaFile;
	}

	public String getSyncMode() {
		return syncMode;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public int getTimeToPerform() {
		return timeToPerform;
	}

	public int getTimeToWaitAck() {
		return timeToWaitAck;
	}

	public int getTimeToWaitReceipt() {
		return timeToWaitReceipt;
	}

	public String getXSDRootElement() {
		return XSDRootElement;
	}

	public String getBusinessDocumentName() {
		return businessDocumentName;
	}

	/**
	 * Only these parts are transient and need rebuilding; the other settings were serialized. Call
	 * setOperationInfo first, since initActionInfo reads opInfo. The override map is transient as
	 * well, so unless setOverriddenAction was called again the schema file comes from the action's
	 * own values.
	 */
	public void resurrect() {
		initActionInfo();
		fetchSchemaFile();
	}
}
