/*
 * Holds the ebXML runtime's state and status string constants and static lookups that turn a short
 * state text into a status code, an audit string or an integer code. A short text is first looked
 * up in s_ebXML2bc to get a code string. mapAuditStringByShortText then uses that code as the key
 * into s_bcCodes. mapStatusCodeAsIntByShortText parses the code as an int instead. Both maps are
 * static, so every caller shares the same lookup tables.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.fw.util.MiscUtil;

import java.util.HashMap;
import java.util.Map;

public class EBXMLStateMap implements EBXMLConstants {
    /**
     * Keyed by the code string that comes out of s_ebXML2bc; read only by
     * mapAuditStringByShortText, which adds the second lookup step.
     */
    private static Map s_bcCodes = new HashMap();
    /**
     * First-stage table, keyed by short state text; every public lookup goes through it via
     * mapStatusCodeByShortText.
     */
    private static Map s_ebXML2bc = new HashMap();
    public static final String SMTP_FAILURE = "SMTP_FAILURE";
    public static final String HTTP_FAILURE = "HTTP_FAILURE";
    public static final String HTTP_FAILURE_END = "HTTP_FAILURE_END";
    /**
     * Lookups and stored states compare the string values, not the constant names, and several of
     * them differ: this one yields "INIT_TP_NOF".
     */
    public static final String SEND_TP_NOF = "INIT_TP_NOF";
    public static final String SEND_TP_EXCEPTION = "PACKAGED_EXCEPTION";
    public static final String SENT_TP_EXCEPTION = "EXCEPTION_SENT_TO_TP";
    public static final String SEND_TP_REQUEST = "PACKAGED_REQUEST";
    public static final String SENT_TP_REQUEST = "REQUEST_SENT_TO_TP";
    public static final String SEND_TP_RECEIPT = "PACKAGED_RECEIPT";
    public static final String SENT_TP_RECEIPT = "RECEIPT_SENT_TO_TP";
    public static final String SEND_PP_REQUEST = "REQUEST_TO_PP";
    public static final String SENT_PP_REQUEST = "REQUEST_SENT_TO_PP";
    public static final String SEND_PP_RESPONSE = "RESPONSE_TO_PP";
    public static final String SENT_PP_RESPONSE = "RESPONSE_SENT_TO_PP";
    public static final String SEND_TP_RESPONSE = "PACKAGED_RESPONSE";
    public static final String SENT_TP_RESPONSE = "RESPONSE_SENT_TO_TP";
    public static final String RECEIVED_TP_RESPONSE = "RESPONSE_FROM_TP";
    public static final String RECEIVED_PP_RESPONSE = "RESPONSE_FROM_PP";
    public static final String RESEND_PP_RESPONSE = "RESEND_PP_RESPONSE";
    public static final String FETCHED_PREVIOUS_PP_RESPONSE = "FETCHED_PREVIOUS_PP_RESPONSE";
    public static final String RECEIVED_PP_REQUEST = "REQUEST_FROM_PP";
    public static final String RECEIVED_TP_REQUEST = "REQUEST_FROM_TP";
    public static final String RECEIVED_TP_RECEIPT = "RECEIPT_FROM_TP";
    public static final String RECEIVED_TP_EXCEPTION = "EXCEPTION_FROM_TP";
    public static final String RECEIVED_PP_EXCEPTION = "EXCEPTION_FROM_PP";
    public static final String TIMEOUT_PP_RESPONSE = "TIMEOUT_PP_RESPONSE";
    public static final String EBXML_COMPLETED = "EBXML_COMPLETED";
    public static final String EBXML_TERMINATED = "EBXML_TERMINATED";
    /**
     * Private, so these two states cannot be referenced from outside the class, unlike the public
     * states around them.
     */
    private static final String EBXML_EXPIRED = "EBXML_EXPIRED";
    private static final String EBXML_CANCELLED = "EBXML_CANCELLED";
    public static final String FATAL_ERROR = "FATAL_ERROR";
    public static final String MESSAGE_ERROR = "MESSAGE_ERROR";
    public static final String DOCUMENT_ERROR = "DOCUMENT_ERROR";
    public static final String NON_REPUDIATION_ERROR = "NON_REPUDIATION_ERROR";
    public static final String RETRY_ATTEMPTS_EXCEEDED = "RETRY_ATTEMPTS_EXCEEDED";
    public static final String RECEIVED_HTTPS_POST = "RECEIVED_HTTP/S_POST";
    public static final String RESEND_TP_REQUEST = "RESEND_TP_REQUEST";
    public static final String RESEND_TP_RESPONSE = "RESEND_TP_RESPONSE";
    public static final String RECEIVED_OUT_OF_ORDER_RESPONSE = "RECEIVED_OUT_OF_ORDER_RESPONSE";
    public static final String UNSUPPORTED_RESPONSE_TYPE = "UNSUPPORTED_RESPONSE_TYPE";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String SERVICE_CONTENT_ERROR = "SERVICE_CONTENT_ERROR";
    public static final String NOT_MATCHED_TRANSACTION = "NOT_MATCHED_TRANSACTION";
    public static final String RECEIVED_BADHOST_IDENTITY = "RECEIVED_BADHOST_IDENTITY";
    public static final String RECEIVED_TP_ACK = "ACK_FROM_TP";
    public static final String SEND_TP_ACK = "PACKAGED_ACK";
    public static final String SENT_TP_ACK = "ACK_SENT_TO_TP";
    public static final String RECEIVED_TP_DUP_RESPONSE = "DUP_RESPONSE_FROM_TP";
    public static final String NO_DUP_RESPONSE_TO_TP = "NO_DUP_RESPONSE_TO_TP";
    public static final String RECEIVED_TP_DUP_REQUEST = "DUP_REQUEST_FROM_TP";
    public static final String SEND_TP_DUP_RESPONSE = "DUP_RESPONSE_TO_TP";
    public static final String SEND_TP_DUP_ACK = "DUP_ACK_TO_TP";
    public static final String RECEIVED_TP_DUP_RECEIPT = "DUP_RECEIPT_FROM_TP";
    public static final String RECEIVED_TP_ERROR = "ERROR_FROM_TP";
    public static final String SENT_TP_ERROR = "ERROR_SENT_TO_TP";
    public static final String SEND_TP_ERROR = "PACKAGED_ERROR";
    public static final String RECEIVED_PP_NOTIFICATION = "NOTIFICATION_FROM_PP";
    public static final String SEND_TP_NOTIFICATION = "PACKAGED_NOTIFICATION";
    public static final String SENT_TP_NOTIFICATION = "NOTIFICATION_SENT_TO_TP";
    public static final String WAIT_TP_RESPONSE = "WAIT_TP_RESPONSE";
    public static final String WAIT_PP_RESPONSE = "WAIT_PP_RESPONSE";
    public static final String WAIT_TP_RECEIPT = "WAIT_TP_RECEIPT";
    public static final String AUDIT_STATE_EBXML_ACK_TO_PP = "ACK_TO_PP";
    public static final String AUDIT_STATUS_EBXML_END_WITH_ERROR = "COMPLETED_WITH_ERROR";
    /**
     * Prefix strings for state texts; for example, "DUP_" put in front of "ACK_FROM_TP" gives the
     * value of RECEIVED_TP_DUP_ACK.
     */
    public static final String AUDIT_STATE_EBXML_RESEND_PREFIX = "RESEND_";
    public static final String RECEIVED_TP_DUP_ACK = "DUP_ACK_FROM_TP";
    public static final String SEND_TP_DUP_REQUEST = "DUP_REQUEST_TO_TP";
    public static final String SEND_TP_DUP_RECEIPT = "DUP_RECEIPT_TO_TP";
    public static final String SEND_TP_DUP_NOTIFICATION = "DUP_NOTIFICATION_TO_TP";
    public static final String SEND_TP_DUP_EXCEPTION = "DUP_EXCEPTION_TO_TP";
    public static final String RECEIVED_TP_DUP_EXCEPTION = "DUP_EXCEPTION_FROM_TP";
    public static final String AUDIT_STATE_EBXML_DUP_PREFIX = "DUP_";
    /**
     * Same value as the fallback literal in mapStatusCodeAsIntByShortText, so changing only one of
     * them makes the two disagree.
     */
    public static final int INTERNAL_SYSTEM_ERROR = 699;

    /**
     * Chains both tables: short text to code, then code to audit string, and passes the result
     * through MiscUtil.nullToBlank.
     */
    public static String mapAuditStringByShortText(String txt) {
        String code = mapStatusCodeByShortText(txt);
        return MiscUtil.nullToBlank(s_bcCodes.get(code));
    }

    /**
     * Any failure to read the looked-up code as a decimal int, including a missing key or text
     * such as "abc", is swallowed and yields 699. A code of "200" returns 200. Because 699 is also
     * a valid result, callers cannot tell an unmapped text from a real 699 mapping.
     */
    public static int mapStatusCodeAsIntByShortText(String txt) {
        String code = mapStatusCodeByShortText(txt);
        // Preset to the internal-system-error value so the catch block can leave it unchanged as
        // the result.
        int value = 699;
        try {
            value = Integer.parseInt(code);
        } catch (Exception e) {
            // unknown or non-numeric code: keep the internal system error code
        }

        return value;
    }

    /**
     * Single-stage lookup in s_ebXML2bc; both other static lookups build on this result, so a
     * change to how keys are matched here affects all of them.
     */
    public static String mapStatusCodeByShortText(String txt) {
        return MiscUtil.nullToBlank(s_ebXML2bc.get(txt));
    }

    /**
     * Instance helper that does the same nullToBlank-wrapped get on any caller-supplied map,
     * instead of on the static tables.
     */
    protected String mapString(Map map, String txt) {
        return MiscUtil.nullToBlank(map.get(txt));
    }
}
