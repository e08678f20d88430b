package com.tibco.ax.fw.ediint;

import com.tibco.ax.fw.ediint.util.EDIINTException;

import java.util.HashMap;

/**
 * Builds the error-info map that the EDIINT engine hands to its callers, and exceptions that
 * carry it.
 */
public class ErrorObject
{
    public static final String ERROR_DESCRIPTION = "EDIINT-error_description";
    public static final String ERROR_STATE       = "EDIINT-error-state";
    public static final String ERROR_STATE_ID    = "EDIINT-error-stateId";
    public static final String ERROR_CODE        = "EDIINT-error_code";
    public static final String ERROR_TASK        = "EDIINT-error-task";
    public static final String ERROR_SECURITY    = "EDIINT-error-security-related";

    /**
     * @param desc      Error description.
     * @param state     Processing state the error happened in.
     * @param code      Error code.
     * @param taskName  Task that reports the error.
     */
    public static HashMap createError(String desc, String state, String code, String taskName)
    {
        HashMap errorInfo = create(desc, state, code, false);
        if (taskName != null) {
            errorInfo.put(ERROR_TASK, taskName);
        }
        return errorInfo;
    }

    /**
     * @param securityRelated   True for errors of the security checks (decryption, signature).
     */
    public static HashMap createError(String desc, String state, String code, boolean securityRelated)
    {
        return create(desc, state, code, securityRelated);
    }

    public static EDIINTException createException(String message, HashMap errorInfo)
    {
        return new EDIINTException(message, errorInfo);
    }

    public static EDIINTException createException(String message, String desc, String state, String code,
                                                  boolean securityRelated)
    {
        return new EDIINTException(message, create(desc, state, code, securityRelated));
    }

    private static HashMap create(String desc, String state, String code, boolean securityRelated)
    {
        HashMap errorInfo = new HashMap();
        errorInfo.put(ERROR_DESCRIPTION, (desc == null) ? "" : desc);
        errorInfo.put(ERROR_STATE, state);
        errorInfo.put(ERROR_STATE_ID, state);
        errorInfo.put(ERROR_CODE, code);
        errorInfo.put(ERROR_SECURITY, Boolean.valueOf(securityRelated));
        return errorInfo;
    }
}
