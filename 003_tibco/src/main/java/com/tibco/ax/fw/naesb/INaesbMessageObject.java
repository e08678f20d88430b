/*
 * Contract for a parsed NAESB message: sender and receiver IDs, input data, message type, time_c
 * values, error info, and flags for decryption errors, PGP and signed receipts.
 */
package com.tibco.ax.fw.naesb;

import java.util.HashMap;

public interface INaesbMessageObject extends INaesbObject {
	public String getFromID();

	public String getToID();

	public INaesbInputDataObject getInputData();

	public String getMessageType();

	public String getTime_c();

	public void setErrorInfo(HashMap error_info);

	public HashMap getErrorInfo();

	public void setTime_c(String time_c_val);

	public String getTime_c_qual();

	public void setTime_c_qual(String time_c_qual_val);

	public boolean isDecryptionError();

	public void setDecryptionError(boolean decryptionError);

	public boolean isPgpRequired();

	public boolean isReceiptSignRequired();

}
