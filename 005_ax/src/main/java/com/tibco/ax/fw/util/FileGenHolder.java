/*
 * A serializable holder for the settings used to build and place one generated file: partner and
 * transaction names, sender and receiver identifiers with qualifiers, a name mask, document and
 * protocol identifiers, a target directory, and nine free-form auxiliary strings. Most members are
 * plain getters and setters. setTxName trims the value it receives, and setMask also sets the
 * useGUID flag, so the order of setter calls affects the state that results.
 */
package com.tibco.ax.fw.util;

import java.io.Serializable;

public class FileGenHolder implements Serializable {

	private String tpName = null;
	private String txName = null;
	private String receiverID = null;
	private String receiverQual = null;
	private String senderID = null;
	private String senderQual = null;
	private String intChg = null;
	private String mask = null;
	private String myName = null;
	/**
	 * Starts false, but setMask switches it: true when the mask is null or empty, false otherwise.
	 */
	private boolean useGUID = false;
	private boolean useDocID = false;
	private String docID = null;
	private String protocolID = null;
	private String dirLocation = null;
	private String fileName = null;
	private String srcFilePath = null;
	private String docStandard = null;
	private String docType = null;
	private String messageType = null;
	private String messageGroup = null;
	private boolean includeDateFolder = false;

	/**
	 * Like the aux fields below, this has no explicit initializer, so it starts null as the fields
	 * above do.
	 */
	private String operationID;
	private String installName;

	// auxiliary properties
	private String aux1;
	private String aux2;
	private String aux3;
	private String aux4;
	private String aux5;
	private String aux6;
	private String aux7;
	private String aux8;
	private String aux9;

	public FileGenHolder() {
	}

	/**
	 * Assigns fields directly instead of calling the setters, so the source's txName is not
	 * trimmed again and its useGUID is copied as stored, not recomputed from its mask. The copy is
	 * shallow: the two holders share references, which here are all strings or primitives. A null
	 * copyFrom throws NullPointerException on the first getter call.
	 */
	public FileGenHolder(FileGenHolder copyFrom) {
		this.tpName = copyFrom.getTpName();
		this.txName = copyFrom.getTxName();
		this.receiverID = copyFrom.getReceiverID();
		this.receiverQual = copyFrom.getReceiverQual();
		this.senderID = copyFrom.getSenderID();
		this.senderQual = copyFrom.getSenderQual();
		this.intChg = copyFrom.getIntChg();
		this.mask = copyFrom.getMask();
		this.myName = copyFrom.getMyName();
		this.useGUID = copyFrom.useGUID();
		this.useDocID = copyFrom.useDocID();
		this.docID = copyFrom.getDocID();
		this.protocolID = copyFrom.getProtocolID();
		this.dirLocation = copyFrom.getDirLocation();
		this.fileName = copyFrom.getFileName();
		this.srcFilePath = copyFrom.getSrcFilePath();
		this.docStandard = copyFrom.getDocStandard();
		this.docType = copyFrom.getDocType();
		this.messageType = copyFrom.getMessageType();
		this.messageGroup = copyFrom.getMessageGroup();
		this.includeDateFolder = copyFrom.getIncludeDateFolder();
		operationID = copyFrom.getOperationID();
		installName = copyFrom.getInstallName();
		aux1 = copyFrom.getAux1();
		aux2 = copyFrom.getAux2();
		aux3 = copyFrom.getAux3();
		aux4 = copyFrom.getAux4();
		aux5 = copyFrom.getAux5();
		aux6 = copyFrom.getAux6();
		aux7 = copyFrom.getAux7();
		aux8 = copyFrom.getAux8();
		aux9 = copyFrom.getAux9();

	}

	public void setTpName(String tpName) {
		this.tpName = tpName;
	}

	public String getTpName() {
		return this.tpName;
	}

	public void setTxName(String txName) {
		// A null name is ignored and the previous value is kept, so this setter cannot clear
		// txName.
		if (txName == null) {
			return;
		}
		// strip anything up to the last '/' and from the last ':' on
		int index = txName.lastIndexOf("/");
		if (index != -1) {
			txName = txName.substring(index + 1);
		}
		// Only the last colon counts: "x:y:z" keeps "x:y". A name with no slash and no colon is
		// stored unchanged.
		index = txName.lastIndexOf(":");
		if (index != -1) {
			txName = txName.substring(0, index);
		}

		this.txName = txName;
	}

	public String getTxName() {
		return this.txName;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getSenderID() {
		return this.senderID;
	}

	public void setSenderQual(String senderqual) {
		this.senderQual = senderqual;
	}

	public String getSenderQual() {
		return this.senderQual;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public String getReceiverID() {
		return this.receiverID;
	}

	public String getOperationID() {
		return operationID;
	}

	public void setOperationID(String opid) {
		operationID = opid;
	}

	public void setReceiverQual(String receiverqual) {
		this.receiverQual = receiverqual;
	}

	public void setInstallName(String inst) {
		this.installName = inst;
	}

	public String getInstallName() {
		return installName;
	}

	public String getAux1() {
		return aux1;
	}

	public void setAux1(String aux1) {
		this.aux1 = aux1;
	}

	public String getAux2() {
		return aux2;
	}

	public void setAux2(String aux2) {
		this.aux2 = aux2;
	}

	public String getAux3() {
		return aux3;
	}

	public void setAux3(String aux3) {
		this.aux3 = aux3;
	}

	public String getAux4() {
		return aux4;
	}

	public void setAux4(String aux4) {
		this.aux4 = aux4;
	}

	public String getAux5() {
		return aux5;
	}

	public void setAux5(String aux5) {
		this.aux5 = aux5;
	}

	public String getAux6() {
		return aux6;
	}

	public void setAux6(String aux6) {
		this.aux6 = aux6;
	}

	public String getAux7() {
		return aux7;
	}

	public void setAux7(String aux7) {
		this.aux7 = aux7;
	}

	public String getAux8() {
		return aux8;
	}

	public void setAux8(String aux8) {
		this.aux8 = aux8;
	}

	public String getAux9() {
		return aux9;
	}

	public void setAux9(String aux9) {
		this.aux9 = aux9;
	}

	public String getReceiverQual() {
		return this.receiverQual;
	}

	public void setDirLocation(String dir) {
		this.dirLocation = dir;
	}

	public String getDirLocation() {
		return this.dirLocation;
	}

	public void setIncludeDateFolder(boolean inc_date) {
		this.includeDateFolder = inc_date;
	}

	public boolean getIncludeDateFolder() {
		return this.includeDateFolder;
	}

	public void setMask(String mask) {
		// A null or empty mask is stored as null, so getMask never returns an empty string after
		// this call. useGUID is overwritten in both branches.
		if (mask == null || mask.length() == 0) {
			this.mask = null;
			// in case of no mask, we need a UUID to build file name
			useGUID = true;

		} else {
			this.mask = mask;
			// A non-empty mask turns useGUID off even if setUseGUID(true) was called earlier. To
			// force a GUID together with a mask, call setUseGUID after setMask.
			useGUID = false;
		}
	}

	public String getMask() {
		return this.mask;
	}

	/**
	 * Overrides the value chosen by setMask. A later setMask call replaces it again.
	 */
	public void setUseGUID(boolean useGUID) {
		this.useGUID = useGUID;
	}

	public boolean useGUID() {
		return this.useGUID;
	}

	public void setIntChg(String intChg) {
		this.intChg = intChg;
	}

	public String getIntChg() {
		return this.intChg;
	}

	public String getMyName() {
		return myName;
	}

	public void setMyName(String myname) {
		this.myName = myname;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String myname) {
		this.messageType = myname;
	}

	public String getMessageGroup() {
		return messageGroup;
	}

	public void setMessageGroup(String myname) {
		this.messageGroup = myname;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String myname) {
		this.fileName = myname;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String filepath) {
		this.srcFilePath = filepath;
	}

	public String getDocStandard() {
		return docStandard;
	}

	public void setDocStandard(String myname) {
		this.docStandard = myname;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String myname) {
		this.docType = myname;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getDocID() {
		return this.docID;
	}

	/**
	 * Only sets the flag. docID itself is set separately through setDocID, and this method does
	 * not check that one has been given.
	 */
	public void setUseDocID(boolean docID) {
		this.useDocID = docID;
	}

	public boolean useDocID() {
		return this.useDocID;
	}

	public void setProtocolID(String pid) {
		this.protocolID = pid;
	}

	public String getProtocolID() {
		return this.protocolID;
	}

	@Override
	public String toString() {
		// Each line starts with a tab and ends with a newline, and null fields print as "null".
		// Only a subset of fields is listed: the qualifiers, names, file paths, document standard
		// and type, message fields, operation, install name and aux values are left out.
		StringBuffer buf = new StringBuffer("\ttpName=" + this.tpName + "\n");
		buf.append("\ttxName=" + this.txName + "\n");
		buf.append("\treceiverID=" + this.receiverID + "\n");
		buf.append("\tsenderID=" + this.senderID + "\n");
		buf.append("\tintChg=" + this.intChg + "\n");
		buf.append("\tmask=" + this.mask + "\n");
		buf.append("\tmyName=" + this.myName + "\n");
		buf.append("\tuseGUID=" + this.useGUID + "\n");
		buf.append("\tdocID=" + this.docID + "\n");
		buf.append("\tuseDocID=" + this.useDocID + "\n");
		buf.append("\tprotocolID=" + this.protocolID + "\n");
		buf.append("\tdirLocation=" + this.dirLocation + "\n");
		buf.append("\tincludeDateFolder" + this.includeDateFolder + "\n");
		return buf.toString();
	}

}
