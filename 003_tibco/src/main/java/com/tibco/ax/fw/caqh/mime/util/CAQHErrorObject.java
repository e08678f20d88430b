package com.tibco.ax.fw.caqh.mime.util;

import java.util.HashMap;

/**
 * Static helpers that build error-info maps and wrap them in CAQHException. The private
 * constructor keeps the class from being instantiated.
 */
public class CAQHErrorObject 
{
    // Constant for error properties
    public static final String ERROR_STATE = "Caqh-error-state";
    public static final String ERROR_STATE_ID = "Caqh-error-stateId";
    public static final String ERROR_CODE = "Caqh-error_code";
    public static final String ERROR_DESCR = "Caqh-error_description";
    public static final String ERROR_DETAILS = "Caqh-error-details";
    public static final String ERROR_TASK = "Caqh-error-taskname";
    public static final String ERROR_SECURITY = "Caqh-error-security-related";
    public static final String ERROR_FIELD = "FieldName";

    // Constants for Response HTML Message
    public static final String RESPONSE_HTML_HEADER_ERROR =
        "<HTML><HEAD><TITLE>Acknowledgement Receipt Error</TITLE></HEAD><BODY><P>";

    public static final String RESPONSE_HTML_HEADER_WARNING =
        "<HTML><HEAD><TITLE>Acknowledgement Receipt Warning</TITLE></HEAD><BODY><P>";
                                                                                                                      
    public static final String RESPONSE_HTML_HEADER_SUCCESS =
        "<HTML><HEAD><TITLE>Acknowledgement Receipt Success</TITLE></HEAD><BODY><P>";
                                
    public static final String ERRORNOTIFY_HTML_HEADER_SUCCESS =
        "<HTML><HEAD><TITLE>Error Notification</TITLE></HEAD><BODY><P>";

    private CAQHErrorObject() {
    }

    /**
     * Generates the HashMap object with error information as it's property
     *
     * @param   errMsg     The error message
     * @param   errState   The error state
     * @param   errCode    The error code
     * @param   tname      The task name
     * @param   fieldName  The field Name or the data element name
     * @param   secErr     The security related flag
     * @return  The HashMap object with 'errorInfo' object
     */
     public static HashMap createError(String errMsg, String errState,
                                       String errCode, String tname,
                                       String fieldName, boolean secErr) {
        // Initial value check
        if (errCode == null || errCode.length() <= 0)
            errCode = "699";

        // As with errCode ("699" when blank), a null or empty state or message falls back to a
        // fixed default. Every map therefore carries non-empty state, code and message entries.
        if (errState == null || errState.length() <= 0)
            errState = "CAQH_PROCESSING_ERROR";

        if (errMsg == null || errMsg.length() < 1)
            errMsg  = "Unknown error.";

        // Construct error information object
        HashMap errorInfo = new HashMap();
        // ERROR_STATE and ERROR_STATE_ID both hold errState, and ERROR_DESCR and ERROR_DETAILS
        // both hold errMsg. setErrorDescription later changes only ERROR_DESCR, so those two can
        // differ afterwards.
        errorInfo.put(ERROR_STATE, errState);
        errorInfo.put(ERROR_STATE_ID, errState);
        errorInfo.put(ERROR_CODE, errCode);
        errorInfo.put(ERROR_DESCR, errMsg);
        errorInfo.put(ERROR_DETAILS, errMsg);
        errorInfo.put(ERROR_SECURITY, new Boolean(secErr));
        // tname and fieldName are stored as given, so these two entries may be null.
        errorInfo.put(ERROR_TASK, tname);
        errorInfo.put(ERROR_FIELD, fieldName);

        return errorInfo;
    }

                                                                                
    /**
     * Generates the Exception object with error information as it's property
     *
     * @param   msg       The error message
     * @param   ex        The exception delegated
     * @param   errInfo   The HashMap object with 'errorInfo' object
     * @return  The Exception object with 'errInfo' object
     */
    public static CAQHException createException(String msg, Exception ex, HashMap errInfo) {
        CAQHException ediex = null;
        // ex must be non-null, because the CAQHException constructor calls ex.getMessage().
        ediex = new CAQHException(msg, ex, errInfo);
        return ediex;
    }
                                                                                
    /**
     * Generates the Exception object with error information as it's property
     *
     * @param   ex          The exception or the error message
     * @param   errorInfo   The HashMap object with 'errorInfo' object
     * @return  The Exception object with 'errInfo' object, or null if ex is neither
     */
    public static CAQHException createException(Object ex, HashMap errorInfo) {
        CAQHException ediex = null;

        // Any other type, including null, matches neither branch, and null is returned instead of
        // an exception.
        if (ex instanceof Exception)
            ediex = new CAQHException((Exception)ex, errorInfo);
        else if (ex instanceof String)
            ediex = new CAQHException((String)ex, errorInfo);
        return ediex;
    }
                                                                                
    /**
     * Generates the Exception object with error information as it's property
     *
     * @param   errMsg     The error message
     * @param   errState   The error state
     * @param   errCode    The error code
     * @param   caqhcode   The CAQH code, stored as the task name
     * @return  The Exception object with 'errInfo' object
     */
    public static CAQHException createException(String errMsg,
                                                      String errState,
                                                      String errCode,
                                                      String caqhcode) {
        // caqhcode is stored under ERROR_TASK, not ERROR_CODE. If errMsg is null, the default
        // message held in the map ("Unknown error.") is used for the exception.
        HashMap errorInfo = createError(errMsg, errState, errCode, caqhcode, null, false);
        return createException(errMsg != null ? errMsg : errorInfo.get(ERROR_DESCR), errorInfo);

    }
                                                                                
                                                                                
    /**
     * Generates the Exception object with error information as it's property
     *
     * @param   errMsg     The error message
     * @param   errState   The error state
     * @param   errCode    The error code
     * @param   caqhcode   The CAQH code, stored as the task name
     * @param   fName      The field Name or the data element name
     * @return  The Exception object with 'errInfo' object
     */
    public static CAQHException createException(String errMsg,
                                                      String errState,
                                                      String errCode,
                                                      String caqhcode,
                                                      String fName) {
        // Same as the four-argument form, except that fName is stored under ERROR_FIELD.
        HashMap errorInfo = createError(errMsg, errState, errCode, caqhcode, fName, false);
        return createException(errMsg != null ? errMsg : errorInfo.get(ERROR_DESCR), errorInfo);

    }
                                                                                
                                                                                
    /**
     * Set the security related error for a error info map
     *
     * @param   errorInfo  The error info map
     * @return  The modified error info map
     */
    public static HashMap setSecurityError(HashMap errorInfo) {
        // The given map is changed in place and the same instance is returned. Any CAQHException
        // already holding that map sees the change.
        HashMap secErrorInfo = errorInfo;
        secErrorInfo.put(ERROR_SECURITY, new Boolean(true));
        return secErrorInfo;
    }
                                                                                
    /**
     * Set the error description for a error info map
     *
     * @param   errorInfo  The error info map
     * @param   desc       The error description
     * @return  The modified error info map
     */
    public static HashMap setErrorDescription(HashMap errorInfo, String desc)
    {
        // Only ERROR_DESCR is replaced; ERROR_DETAILS keeps the message given to createError.
        HashMap updatedInfo = errorInfo;
        updatedInfo.put(ERROR_DESCR, desc);
        return updatedInfo;
    }
}
