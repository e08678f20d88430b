/*
 * Supplies English message text for CAQH processing errors as a ListResourceBundle, keyed by
 * constants from the two implemented interfaces. The CAQHCode constants hold their own names as
 * values, so those rows are looked up by the code string itself. Many texts carry placeholders
 * such as {0}, {1} and {2} that a caller has to fill in, because the bundle hands back the pattern
 * unchanged. The ResourceBundle machinery reads the table through getContents when a lookup first
 * needs it, so adding a row to the table is enough to make a new key resolvable.
 */
package com.tibco.ax.fw.caqh.mime.util;

import java.util.ListResourceBundle;

/**
 * Implementing CAQHErrorMessageKeys and CAQHCode brings their constants into scope, so the table
 * can name its keys without qualifying them.
 */
public class CAQHErrorMessage extends ListResourceBundle  implements CAQHErrorMessageKeys, CAQHCode {

	/**
	 * ListResourceBundle calls this to build its key-to-value lookup from the two-element rows; a
	 * row with a null key or value makes that lookup throw NullPointerException.
	 */
	public Object[][] getContents() {
		// Hands out the shared static array itself, so any write a caller makes into it changes
		// the messages seen by every instance of this bundle.
		return contents;
	}

	/**
	 * Each row is {key, message}. For a CAQHCode row the message already begins with the code:
	 * getString("EEDM103") returns "EEDM103: Missing data file". Rows with {0} expect one
	 * argument, for example the offending content-type value or the line with the corrupted
	 * content-disposition. CAQH_INVALID_INPUT_FORMAT expects three arguments: the value received,
	 * the value expected and what it was expected for. The CAQH_MISSING_* rows with {0} take the
	 * name of the message being checked, while the rows for from, to, input-format and
	 * receipt-security-selection are fixed to the request. Embedded quotes are escaped so the
	 * element names appear in quotation marks in the text.
	 */
	static final Object[][] contents = {
		{CAQH_REQUEST_INVALID_CONTENTTYPE,"Content-type value in CAQH Request is invalid: {0}"},
		{CAQH_ERRORNOTIFY_INVALID_CONTENTTYPE, "Content-type value in CAQH Error Notification is invalid: {0}"},
		{CAQH_CONTENT_NULL, "Content is null. Please check if the configuration is correct."},
		{CAQH_CONTENT_MULTIPART_EXPECTED, "CAQH message is expected to be multipart packaged."},
		{CAQH_CONTENT_DISPOSITION_CORRUPTED, "Content-disposition corrupted in line: {0}"},
		{CAQH_INVALID_MIMEBODYPART, "Invalid MimeBodyPart type in MIME multipart object"},
		{CAQH_INVALID_MIMEBODYPART_W_LOCATION, "Invalid MimeBodyPart at {0}"},
		{CAQH_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE, "Unrecognized bodypart with content-type value: {0}"},
		{CAQH_FORMDATA_EXPECTED_IN_DISPOSITION, "form-data expected in content-disposition: {0}"},
		{CAQH_NAME_EXPECTED_IN_DISPOSITION, "name attribute expected in content-disposition: {0}"},
		{CAQH_INVALID_DATAELEMENT_VALUE, "Invalid value for data element: {0}"},
		
		{CAQH_REQUEST_INPUTDATA_MULTIPART_REQUESTED, "Multipart is required for input-data element in CAQH Request."},
		{CAQH_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE, "Malformated \"report-type\" parameter for \"input-data\" element in CAQH synchronous response: {0}"},

		{CAQH_ERRORNOTIFY_INPUTDATA_MULTIPART_REQUESTED, "Multipart is required for input-data element in CAQH Error Notification."},
		{CAQH_ERRORNOTIFY_REPORT_MULTIPART_REQUESTED, "Multipart is required for report portion in signed CAQH Error Notification"},
		
		{CAQH_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST, "Malformated content-type for CAQH Request's PGP Encrypted input-data element: {0}"},
		{CAQH_PGP_MALFORMATED_CONTENTTYPE_FOR_SIGNED_ERRORNOTIFICATION, "Malformated content-type for CAQH Error Notification's PGP signed input-data element: {0}"},

		{CAQH_MALFORMATED_CONTENTTYPE_FOR_ERRORNOTIFICATION, "Malformated content-type for CAQH Error Notification's input-data element: {0}"},

		{CAQH_MISSING_MICALG_FOR_SIGNED_ERRORNOTIFICATION, "Missing micalg parameter in content-type header in CAQH Error Notification's signed input-data element: {0}"},

		{CAQH_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION, "Malformated \"report-type\" parameter for \"input-data\" element in CAQH Error Notification: {0}"},

		{CAQH_MISSING_FROM, "Missing \"from\" element in CAQH request"},
		{CAQH_MISSING_TO, "Missing \"to\" element in CAQH request"},
		{CAQH_MISSING_INPUT_FORMAT, "Missing \"input-format\" element in CAQH request"},
		{CAQH_MISSING_INPUT_DATA, "Missing input-data element in {0}"},
		{CAQH_MISSING_VERSION, "Missing \"version\" element in {0}"},
		{CAQH_MISSING_RECEIPT_DISP_TO, "Missing \"receipt-disposition-to\" element in {0}"},
		{CAQH_MISSING_RECEIPT_REPORT_TYPE, "Missing \"receipt-report-type\" element in {0}"},
		{CAQH_MISSING_RECEIPT_SEC_SELECTION, "Missing \"receipt-security-selection\" element in CAQH request"},

		{CAQH_FAILURE_GET_FROM_PARTNER, "Failed to retrieve \"SenderID\" partner configuration with id: {0}"},
		{CAQH_FAILURE_GET_TO_PARTNER, "Failed to retrieve \"ReceiverID\" partner configuration with id: {0}"},
		
		{CAQH_INVALID_INPUT_FORMAT, "Invalid \"input-format\" value {0}, {1} is expected for {2}"},
		
		{CAQH_INVALID_VERSION, "Invalid \"version\" value: {0}"},
		
		{CAQH_UNAUTHORIZED_USER, "UnAuthorized username or password sent to validate"},
		
		{EEDM100, "EEDM100: Missing \"SenderID\" value"},
		{EEDM101, "EEDM101: Missing \"ReceiverID\" value"},
		{EEDM102, "EEDM102: Missing input format"},
		{EEDM103, "EEDM103: Missing data file"},
		{EEDM104, "EEDM104: Missing transaction set"},
		{EEDM105, "EEDM105: Invalid \"SenderID\" value"},
		{EEDM106, "EEDM106: Invalid \"ReceiverID\" value"},
		{EEDM107, "EEDM107: Invalid input format"},
		{EEDM108, "EEDM108: Invalide transaction set"},
		{EEDM109, "EEDM109: No parameters supplied"},
		{EEDM110, "EEDM110: Invalide \"version\""},
		{EEDM111, "EEDM111: Missing \"version\""},
		{EEDM112, "EEDM112: \"receipt-security-selection\" not mutually agreed"},
		{EEDM113, "EEDM113: Invalid \"receipt-security-selection\""},
		{EEDM114, "EEDM114: Missing \"receipt-disposition-to\""},
		{EEDM115, "EEDM115: Invalid \"receipt-disposition-to\""},
		{EEDM116, "EEDM116: Missing \"receipt-report-type\""},
		{EEDM117, "EEDM117: Invalid \"receipt-report-type\""},
		{EEDM118, "EEDM118: Missing \"receipt-security-selection"},
		{EEDM119, "EEDM119: Mutually agreed element, refnum, not present"},
		
		
				
		{EEDM601, "EEDM601: Public key invalid"},
		{EEDM602, "EEDM602: File not encrypted"},
		{EEDM603, "EEDM603: Encrypted file truncated"},
		{EEDM604, "EEDM604: Encrypted file not signed or signature not matched"},
		{EEDM699, "EEDM699: Decryption Error"},

		{EEDM701, "EEDM701: Sending party not associated with Receiving party"},
		{EEDM702, "EEDM702: Package file format not recognized by Receiving party"},
		{EEDM703, "EEDM703: Dataq set exchange not established for Trading Partner"},
		
		{EEDM999, "EEDM999: System Error"},

		{WEDM100, "WEDM100: Transaction set sent not mutually agreed"},
		{WEDM102, "WEDM102: \"receipt-security-selection\" not mutually agreed"},
		{WEDM103, "WEDM103: Missing \"receipt-security-selection\""},
		{WEDM104, "WEDM104: Element refnum received, not mutually agreed; ignored"}
				
	};

}
