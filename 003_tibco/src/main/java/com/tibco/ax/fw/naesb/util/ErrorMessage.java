/*
 * Supplies the English text for the NAESB error keys and the EEDM/WEDM codes as a
 * ListResourceBundle, so code holding a key constant can look up its message. The class implements
 * both key interfaces only so the table can use their constants unqualified. getContents hands
 * ResourceBundle a static two-column array: column 0 is the lookup key and column 1 the text.
 * Messages containing {0}, {1} or {2} expect the caller to supply arguments, for instance through
 * java.text.MessageFormat.
 */
package com.tibco.ax.fw.naesb.util;

import java.util.ListResourceBundle;

/**
 * Loading the bundle by this class's fully qualified name finds this table. getString(key) then
 * returns the text for a key constant. It throws MissingResourceException for a key with no row,
 * so every constant added to ErrorMessageKeys or EEDMCode needs a matching row in contents.
 */
public class ErrorMessage extends ListResourceBundle
        implements ErrorMessageKeys, EEDMCode {

    /**
     * Returns the same static array on every call rather than a copy. ListResourceBundle builds
     * its key lookup from these pairs, so the order of rows has no effect on which text a key
     * returns.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The keys are the constant string values themselves, so a NASEB_ key finds only its own
     * NASEB_ row. The EEDM and WEDM texts are concatenated when the class loads, so EEDM103 yields
     * "EEDM103: Missing data file" and every code is the prefix of its own message. Doubled
     * apostrophes such as Request''s and placeholders such as {0} follow MessageFormat syntax.
     * Formatting the invalid input-format text with a, b, c gives: Invalid "input-format" value a,
     * b is expected for c. Raw getString text keeps the two apostrophes and the braces as written.
     */
    static final Object[][] contents = {
            {NASEB_REQUEST_INVALID_CONTENTTYPE, "Content-type value in Naesb Request is invalid: {0}"},
            {NASEB_ERRORNOTIFY_INVALID_CONTENTTYPE, "Content-type value in Naesb Error Notification is invalid: {0}"},
            {NAESB_CONTENT_NULL, "Content is null. Please check if the configuration is correct."},
            {NAESB_CONTENT_MULTIPART_EXPECTED, "NAESB message is expected to be multipart packaged."},
            {NASEB_CONTENT_DISPOSITION_CORRUPTED, "Content-disposition corrupted in line: {0}"},
            {NAESB_INVALID_MIMEBODYPART, "Invalid MimeBodyPart type in MIME multipart object"},
            {NAESB_INVALID_MIMEBODYPART_W_LOCATION, "Invalid MimeBodyPart at {0}"},
            {NAESB_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE, "Unrecognized bodypart with content-type value: {0}"},
            {NASEB_FORMDATA_EXPECTED_IN_DISPOSITION, "form-data expected in content-disposition: {0}"},
            {NASEB_NAME_EXPECTED_IN_DISPOSITION, "name attribute expected in content-disposition: {0}"},
            {NASEB_INVALID_DATAELEMENT_VALUE, "Invalid value for data element: {0}"},
            {NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED, "Multipart is required for input-data element in Naesb Request."},
            {NASEB_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE, "Malformated \"report-type\" parameter for \"input-data\" element in Naesb synchronous response: {0}"},
            {NASEB_ERRORNOTIFY_INPUTDATA_MULTIPART_REQUESTED, "Multipart is required for input-data element in Naesb Error Notification."},
            {NASEB_ERRORNOTIFY_REPORT_MULTIPART_REQUESTED, "Multipart is required for report portion in signed Naesb Error Notification"},
            {NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST, "Malformated content-type for Naesb Request''s PGP Encrypted input-data element: {0}"},
            {NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_SIGNED_ERRORNOTIFICATION, "Malformated content-type for Naesb Error Notification''s PGP signed input-data element: {0}"},
            {NAESB_MALFORMATED_CONTENTTYPE_FOR_ERRORNOTIFICATION, "Malformated content-type for Naesb Error Notification''s input-data element: {0}"},
            {NASEB_MISSING_MICALG_FOR_SIGNED_ERRORNOTIFICATION, "Missing micalg parameter in content-type header in Naesb Error Notification''s signed input-data element: {0}"},
            {NASEB_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION, "Malformated \"report-type\" parameter for \"input-data\" element in Naesb Error Notification: {0}"},
            {NAESB_MISSING_FROM, "Missing \"from\" element in Naesb request"},
            {NAESB_MISSING_TO, "Missing \"to\" element in Naesb request"},
            {NAESB_MISSING_INPUT_FORMAT, "Missing \"input-format\" element in Naesb request"},
            {NAESB_MISSING_INPUT_DATA, "Missing input-data element in {0}"},
            {NAESB_MISSING_VERSION, "Missing \"version\" element in {0}"},
            {NAESB_MISSING_RECEIPT_DISP_TO, "Missing \"receipt-disposition-to\" element in {0}"},
            {NAESB_MISSING_RECEIPT_REPORT_TYPE, "Missing \"receipt-report-type\" element in {0}"},
            {NAESB_MISSING_RECEIPT_SEC_SELECTION, "Missing \"receipt-security-selection\" element in Naesb request"},
            {NASEB_FAILURE_GET_FROM_PARTNER, "Failed to retrieve \"from\" partner configuration with id: {0}"},
            {NASEB_FAILURE_GET_TO_PARTNER, "Failed to retrieve \"to\" partner configuration with id: {0}"},
            {NAESB_INVALID_INPUT_FORMAT, "Invalid \"input-format\" value {0}, {1} is expected for {2}"},
            {NAESB_INVALID_VERSION, "Invalid \"version\" value: {0}"},
            {EEDM100, EEDM100+": Missing \"from\" Common Code Identifier code"},  // Missing "from" Common Code Identifier code
            {EEDM101, EEDM101+": Missing \"to\" Common Code Identifier"},  // Missing "to" Common Code Identifier
            {EEDM102, EEDM102+": Missing input format"},  // Missing input format
            {EEDM103, EEDM103+": Missing data file"},  // Missing data file
            {EEDM104, EEDM104+": Missing transaction set"},  // Missing transaction set
            {EEDM105, EEDM105+": Invalid \"from\" Common Code Identifier"},  // Invalid "from" Common Code Identifier
            {EEDM106, EEDM106+": Invalid \"to\" Common Code Identifier"},  // Invalid "to" Common Code Identifier
            {EEDM107, EEDM107+": Invalid input format"},  // Invalid input format
            {EEDM108, EEDM108+": Invalide transaction set"},  // Invalide transaction set
            {EEDM109, EEDM109+": No parameters supplied"},  // No parameters supplied
            {EEDM110, EEDM110+": Invalide \"version\""},  // Invalide "version"
            {EEDM111, EEDM111+": Missing \"version\""},  // Missing "version"
            {EEDM112, EEDM112+": \"receipt-security-selection\" not mutually agreed"},  // "receipt-security-selection" not mutually agreed
            {EEDM113, EEDM113+": Invalid \"receipt-security-selection\""},  // Invalid "receipt-security-selection"
            {EEDM114, EEDM114+": Missing \"receipt-disposition-to\""},  // Missing "receipt-disposition-to"
            {EEDM115, EEDM115+": Invalid \"receipt-disposition-to\""},  // Invalid "receipt-disposition-to"
            {EEDM116, EEDM116+": Missing \"receipt-report-type\""},  // Missing "receipt-report-type"
            {EEDM117, EEDM117+": Invalid \"receipt-report-type\""},  // Invalid "receipt-report-type"
            {EEDM118, EEDM118+": Missing \"receipt-security-selection"},  // Missing "receipt-security-selection"
            {EEDM119, EEDM119+": Mutually agreed element, refnum, not present"},  // Mutually agreed element, refnum, not present
            {EEDM601, EEDM601+": Public key invalid"},  // Public key invalid
            {EEDM602, EEDM602+": File not encrypted"},  // File not encrypted
            {EEDM603, EEDM603+": Encrypted file truncated"},  // Encrypted file truncated
            {EEDM604, EEDM604+": Encrypted file not signed or signature not matched"},  // Encrypted file not signed or signature not matched
            {EEDM699, EEDM699+": Decryption Error"},  // Decryption Error
            {EEDM701, EEDM701+": Sending party not associated with Receiving party"},  // Sending party not associated with Receiving party
            {EEDM702, EEDM702+": Package file format not recognized by Receiving party"},  // Package file format not recognized by Receiving party
            {EEDM703, EEDM703+": Dataq set exchange not established for Trading Partner"},  // Dataq set exchange not established for Trading Partner
            {EEDM999, EEDM999+": System Error"},  // System Error
            {WEDM100, WEDM100+": Transaction set sent not mutually agreed"},  // Transaction set sent not mutually agreed
            {WEDM102, WEDM102+": \"receipt-security-selection\" not mutually agreed"},  // "receipt-security-selection" not mutually agreed
            {WEDM103, WEDM103+": Missing \"receipt-security-selection\""},  // Missing "receipt-security-selection"
            {WEDM104, WEDM104+": Element refnum received, not mutually agreed; ignored"},  // Element refnum received, not mutually agreed; ignored
    };
}
