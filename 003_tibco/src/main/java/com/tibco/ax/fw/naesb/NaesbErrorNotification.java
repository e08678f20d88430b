/*
 * Parses and checks an incoming NAESB error notification sent as multipart/form-data. The
 * constructor rejects any other content type, and the caller then hands each form part to
 * setDataElement. That method stores plain string fields by their disposition name, or, for
 * input-data, builds a NaesbReceiptInputData from the multipart content. validate must run after
 * all parts are set: it marks PGP as required when the input data is signed, and throws a
 * NaesbErrorObject exception for the first missing or invalid field. Decryption errors are never
 * reported, and signed receipts are never required for this message type.
 */
package com.tibco.ax.fw.naesb;

import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;

import java.util.HashMap;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

public class NaesbErrorNotification implements INaesbMessageObject {

	HashMap headers;
	String from;
	String to;
	String version;
	String receiptDespositionTo;
	String receiptReportType;
	String inputFormat;
	String time_c;
	String time_c_qual;
	boolean pgpRequired;
	HashMap errorInfo;

	/**
	 * Transient, so it is left out of serialization and a deserialized copy has null input data.
	 */
	transient NaesbReceiptInputData inputData;

	public NaesbErrorNotification() {
	}

	public NaesbErrorNotification(String contentType) throws Exception {
		ContentType ct = new ContentType(contentType);
		String pType = ct.getPrimaryType();
		// Primary type and subtype are both compared ignoring case; for example
		// "Multipart/Form-Data; boundary=x" passes, while "multipart/mixed" throws ParseException.
		if (!(pType != null && pType.equalsIgnoreCase("multipart")))
			throw new ParseException(ErrorMessageFormatter
					.format("NASEB_ERRORNOTIFY_INVALID_CONTENTTYPE"));
		String sType = ct.getSubType();
		if (!(sType != null && sType.equalsIgnoreCase("form-data")))
			throw new ParseException(ErrorMessageFormatter
					.format("NASEB_ERRORNOTIFY_INVALID_CONTENTTYPE"));
	}

	/**
	 * input-data could be signed or unsigned. A multipart/signed input-data
	 * part is relabelled as a multipart report before it is parsed here.
	 */
	public void setDataElement(MimeBodyPart dataElement) throws Exception {
		Object dataObj = null;
		String[] contentDisp = dataElement
				.getHeader("content-disposition");
		String[] dispositionValues = null;
		// A part without a content-disposition header is rejected with ParseException.
		if (contentDisp == null)
			throw new ParseException(
					"Form-data part has no content-disposition header");
		// Index 1 of the result is matched against field names, and index 2 is used as the input
		// data filename.
		dispositionValues = NaesbMimeReader
					.extractDispositionInfo(contentDisp[0]);

		if (dispositionValues[1].equalsIgnoreCase("input-data")) {

			String oldCType = dataElement.getContentType();
			// The header is rewritten but the original string is kept in oldCType for the input
			// data object; the boundary is carried over so the parts can still be split, e.g.
			// "multipart/signed; boundary=abc" becomes a multipart/report with boundary=abc.
			if (oldCType.indexOf("multipart/signed") >= 0) {
				ContentType cType = new ContentType(oldCType);
				String boundaryStr = cType.getParameter("boundary");
				dataElement.setHeader("Content-Type",
						"multipart/report; report-type=\"gisb-error-notification\""
								+ "; boundary=" + boundaryStr);
			}
			Object receiptContent = dataElement.getContent();
			// Input data whose content is not multipart is rejected with ParseException.
			if (!(receiptContent instanceof MimeMultipart))
				throw new ParseException(
						ErrorMessageFormatter
								.format("NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED"));

			inputData = new NaesbReceiptInputData(
					dataElement, oldCType, "error_notification");
			inputData.setFilename(dispositionValues[2]);
			// xform fills the input data from the multipart content, and its return value replaces
			// the field.
			inputData = (NaesbReceiptInputData) NaesbMimeReader.xform(
					(MimeMultipart) receiptContent, inputData);

		} else {
			dataObj = dataElement.getContent();
			// Parts other than input-data must have string content; unknown names with string
			// content are ignored, and a repeated name overwrites the earlier value.
			if (!(dataObj instanceof String))
				throw new ParseException(ErrorMessageFormatter.format(
						"NASEB_INVALID_DATAELEMENT_VALUE",
						dispositionValues[1]));
			if (dispositionValues[1].equalsIgnoreCase("from"))
				this.from = (String) dataObj;
			else if (dispositionValues[1].equalsIgnoreCase("to"))
				this.to = (String) dataObj;
			else if (dispositionValues[1].equalsIgnoreCase("version"))
				this.version = (String) dataObj;
			else if (dispositionValues[1]
					.equalsIgnoreCase("receipt-disposition-to"))
				this.receiptDespositionTo = (String) dataObj;
			else if (dispositionValues[1]
					.equalsIgnoreCase("receipt-report-type"))
				this.receiptReportType = (String) dataObj;
			else if (dispositionValues[1].equalsIgnoreCase("input-format"))
				this.inputFormat = (String) dataObj;
		}
	}

	public boolean isReceiptSignRequired() {
		return false;
	}

	public String getFromID() {
		return from;
	}

	public void setFromID(String from) {
		this.from = from;
	}

	public String getToID() {
		return to;
	}

	public void setToID(String to) {
		this.to = to;
	}

	public INaesbInputDataObject getInputData() {
		return inputData;
	}

	public void setInputData(NaesbReceiptInputData inputData) {
		this.inputData = inputData;
	}

	public String getMessageType() {
		return "error_notification";
	}

	public String getTime_c() {
		return this.time_c;
	}

	public void setTime_c(String time_c_val) {
		this.time_c = time_c_val;
	}

	public String getTime_c_qual() {
		return this.time_c_qual;
	}

	public void setTime_c_qual(String time_c_qual_val) {
		this.time_c_qual = time_c_qual_val;
	}

	public HashMap getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(HashMap errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Always false here, and setDecryptionError ignores its argument.
	 */
	public boolean isDecryptionError() {
		return false;
	}

	public boolean isPgpRequired() {
		return pgpRequired;
	}

	public void setDecryptionError(boolean val) {
		// do nothing err_notification decryption not respected
	}

	/**
	 * Needs input data to be set; with none set, this throws NullPointerException.
	 */
	public String getErrorInPlainText() {
		return this.inputData.getPlainTextReceipt();
	}

	public String getErrorInHtml() {
		return this.inputData.getHtmlReceipt();
	}

	public void validate() throws Exception {
		// pgpRequired is only ever set to true, and only here, so isPgpRequired is meaningful only
		// after validate has run.
		if (this.inputData != null && this.inputData.isSigned())
			this.pgpRequired = true;

		// Checks run in a fixed order and the first failure is thrown; every failure uses
		// UNPACKAGE_MSG and 500, with an EEDM code specific to the field.
		if (this.from == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_FROM"),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM100"));

		if (this.to == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_TO"),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM100"));

		if (this.inputFormat == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_INPUT_FORMAT"),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM102"));
		else if (!this.inputFormat
				.equals("error"))
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_INVALID_INPUT_FORMAT",
							this.inputFormat,
							"error",
							"NAESB Error Notification"),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM107"));

		if (this.inputData == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_INPUT_DATA",
							"NAESB Error Notification."),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM103"));

		if (this.version == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_VERSION",
							"NAESB Error Notification."),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM111"));
		else {
			try {
				// The version only has to parse as a double; for example "1.9" passes, while "1.x"
				// fails with EEDM110.
				Double.parseDouble(version);

			} catch (NumberFormatException nfe) {
				throw NaesbErrorObject.createException(ErrorMessageFormatter
						.format("NAESB_INVALID_VERSION"),
						"UNPACKAGE_MSG",
						"500", ErrorMessageFormatter
								.format("EEDM110"));
			}
		}

		// The two receipt fields are checked only for presence, not for their values.
		if (this.receiptDespositionTo == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_RECEIPT_DISP_TO",
							"NAESB Error Notification."),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM114"));

		if (this.receiptReportType == null)
			throw NaesbErrorObject.createException(ErrorMessageFormatter
					.format("NAESB_MISSING_RECEIPT_REPORT_TYPE",
							"NAESB Error Notification."),
					"UNPACKAGE_MSG",
					"500", ErrorMessageFormatter
							.format("EEDM116"));

	}
}
