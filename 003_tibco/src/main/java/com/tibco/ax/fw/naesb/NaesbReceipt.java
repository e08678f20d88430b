/*
 * Holds a synchronous receipt's time_c and time_c_qual values, an error-info map and a
 * decryption-error flag, each with a getter and a setter. It reports the type sync_receipt and
 * returns null for sender, receiver and input data. It also answers false to both the
 * receipt-signing and PGP requirement checks.
 */
package com.tibco.ax.fw.naesb;

import java.util.HashMap;

import javax.mail.internet.MimeBodyPart;

public class NaesbReceipt implements INaesbMessageObject {

	
	// variables to assist with validations
	String time_c;  // synchronous receipt consists of time_c and time_c_qual
	String time_c_qual;

	HashMap errorInfo;
    boolean isDecryptionError;


	/**
	 * Ignores body parts, so a receipt's values come only from its setters.
	 */
	public void setDataElement(MimeBodyPart bodyPart) throws Exception {
		
	}

	public String getFromID() {
		// Receipts have no source and target
		return null;
	}

	public String getToID() {
		return null;
	}

	public INaesbInputDataObject getInputData() {
        return null;
		
	}

	public String getMessageType() {
		return "sync_receipt";
	}

	public String getTime_c() {
		return time_c;
	}

	public void setTime_c(String time_c) {
		this.time_c = time_c;
	}

	public String getTime_c_qual() {
		return time_c_qual;
	}

	public void setTime_c_qual(String time_c_qual) {
		this.time_c_qual = time_c_qual;
	}

	public HashMap getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(HashMap errorInfo) {
		this.errorInfo = errorInfo;
	}

	public boolean isDecryptionError() {
		return isDecryptionError;
	}

	public void setDecryptionError(boolean decryptionError) {
		isDecryptionError = decryptionError;
	}

	public boolean isReceiptSignRequired() {
		return false;
	}

	public boolean isPgpRequired() {
		return false;
	}

	/**
	 * Accepts any state; no receipt field is checked.
	 */
	public void validate() throws Exception {

	}
}
