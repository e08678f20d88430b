/*
 * Static helpers that build a HashMap of NAESB error details under fixed keys and wrap it in a
 * NaesbException. createError fills defaults for a missing code, state or message. It stores the
 * message under both the description and details keys, stores the state under both the state and
 * stateId keys, and derives a severity from the EEDM/WEDM prefix. The createException overloads
 * pass such a map to NaesbException constructors. setSecurityError and setErrorDescription change
 * the given map in place.
 */
package com.tibco.ax.fw.naesb.util;

import java.util.HashMap;

public class NaesbErrorObject {


    public static final String ERROR_STATE = "Naesb-error-state";
    public static final String ERROR_STATE_ID = "Naesb-error-stateId";
    public static final String ERROR_CODE = "Naesb-error_code";
    public static final String ERROR_DESCR = "Naesb-error_description";
    public static final String ERROR_DETAILS = "Naesb-error-details";
    public static final String ERROR_TASK = "Naesb-error-taskname";
    public static final String ERROR_SECURITY = "Naesb-error-security-related";
    public static final String EEDM = "EEDM";
    public static final String EEDM_SEVERITY = "EEDM_SEVERITY";
    public static final String EEDM_SEVERITY_ERROR = "ERROR";
    public static final String EEDM_SEVERITY_WARNING = "WARNING";

    public static final String RESPONSE_HTML_HEADER_ERROR =
    "<HTML><HEAD><TITLE>Acknowledgement Receipt Error</TITLE></HEAD><BODY><P>";

    public static final String RESPONSE_HTML_HEADER_WARNING =
    "<HTML><HEAD><TITLE>Acknowledgement Receipt Warning</TITLE></HEAD><BODY><P>";

    public static final String RESPONSE_HTML_HEADER_SUCCESS =
    "<HTML><HEAD><TITLE>Acknowledgement Receipt Success</TITLE></HEAD><BODY><P>";

    public static final String ERRORNOTIFY_HTML_HEADER_SUCCESS =
    "<HTML><HEAD><TITLE>Error Notification</TITLE></HEAD><BODY><P>";

    private NaesbErrorObject() {}

    /**
     * Create error object.
     *
     * @param errState  if null, "NAESB_PROCESSING_ERROR" is set.
     * @param errCode  if null, "699" is set.
     */
    public static HashMap createError(String errMsg, String errState, String errCode, String tname, String eedm, boolean secErr) {
    // Null or empty values get defaults, so every map has a code, a state and a message. For
    // example, createError(null, "", null, ...) stores "Unknown error.", NAESB_PROCESSING_ERROR
    // and 699.
    if ((errCode == null) || (errCode.length() <= 0)) {
      errCode = "699";
    }

    if ((errState == null) || (errState.length() <= 0)) {
      errState = "NAESB_PROCESSING_ERROR";
    }

    if ((errMsg == null) || (errMsg.length() < 1)) {
      errMsg = "Unknown error.";
    }

    HashMap errorInfo = new HashMap();

    // The state and the message are each stored twice. setErrorDescription later replaces only the
    // description copy of the message.
    errorInfo.put(ERROR_STATE, errState);
    errorInfo.put(ERROR_STATE_ID, errState);
    errorInfo.put(ERROR_CODE, errCode);
    errorInfo.put(ERROR_DESCR, errMsg);
    errorInfo.put(ERROR_DETAILS, errMsg);
    // This is the only value in the map that is not a String.
    errorInfo.put(ERROR_SECURITY, new Boolean(secErr));
    errorInfo.put(ERROR_TASK, tname);
    errorInfo.put(EEDM, eedm);
    // Severity follows the code prefix: EEDM105 gives ERROR and WEDM104 gives WARNING. A null or
    // other code leaves EEDM_SEVERITY absent, while EEDM still holds the given value.
    if (eedm != null && eedm.startsWith("EEDM")) {
        errorInfo.put(EEDM_SEVERITY, EEDM_SEVERITY_ERROR);
    } else if (eedm != null && eedm.startsWith("WEDM")) {
        errorInfo.put(EEDM_SEVERITY, EEDM_SEVERITY_WARNING);
    }

    return errorInfo;
  }

    /**
     * Create Naesb Exception with error info.
     */
    public static NaesbException createException(String msg, Exception error, HashMap errorInfo) {
    NaesbException ediex = null;

    ediex = new NaesbException(msg, error, errorInfo);

    return ediex;
  }

    /**
     * Create Naesb Exception with error info.
     */
    public static NaesbException createException(Object error, HashMap errorInfo) {
    NaesbException ediex = null;

    // The constructor is chosen by runtime type. An error that is neither an Exception nor a
    // String, including null, leaves the result null.
    if (error instanceof Exception) {
      ediex = new NaesbException((Exception) error, errorInfo);
    } else if (error instanceof String) {
      ediex = new NaesbException((String) error, errorInfo);
    }

    return ediex;
  }

    /**
     * Create Naesb error object and Exception.
     */
    public static NaesbException createException(String errMsg, String errState, String errCode, String eedm_code) {
    HashMap errorInfo = NaesbErrorObject.createError(errMsg, errState, errCode, null, eedm_code, false);
    // errMsg is a String, so this call goes through the Object overload to NaesbException(String,
    // HashMap), with no cause attached.
    return NaesbErrorObject.createException(errMsg, errorInfo);
  }

    /**
     * Make sure error info object is set as security_related.
     */
    public static HashMap setSecurityError(HashMap errorInfo) {
    HashMap secErrorInfo = errorInfo;

    // Changes the caller's map in place, and the returned reference is that same map.
    secErrorInfo.put(ERROR_SECURITY, new Boolean(true));

    return secErrorInfo;
  }

    /**
     * Set the error description in the error info object.
     */
    public static HashMap setErrorDescription(HashMap errorInfo, String desc) {
    HashMap updatedInfo = errorInfo;

    updatedInfo.put(ERROR_DESCR, desc);

    return updatedInfo;
  }

}
