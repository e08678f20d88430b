/*
 * Builds the raw HashMap of error information that a PGPException carries, under five string keys,
 * and wraps it in the exception; the three-argument createException builds that map itself with no
 * task name.
 */
package com.tibco.ax.fw.pgp.exception;

import java.util.HashMap;

/**
 * Builds the error information of a {@link PGPException}.
 */
public class PGPErrorObject {

    public static final String ERROR_CODE        = "PGP-error_code";
    public static final String ERROR_STATE       = "PGP-error-state";
    public static final String ERROR_DESCRIPTION = "PGP-error_description";
    public static final String ERROR_DETAILS     = "PGP-error-details";
    public static final String SECURITY_RELATED  = "PGP-error-security-related";

    private PGPErrorObject() {
    }

    /**
     * The description is the message itself; the details put the task name in front of it.
     */
    public static HashMap createError(String msg, String state, String code, String taskName) {
        HashMap errorInfo = new HashMap();
        errorInfo.put(ERROR_CODE, code);
        errorInfo.put(ERROR_STATE, state);
        errorInfo.put(ERROR_DESCRIPTION, msg);
        // The task name is joined to the message with nothing between, so taskName "Decrypt: " and
        // msg "bad key" give "Decrypt: bad key"; a null task name makes the details equal the
        // description.
        errorInfo.put(ERROR_DETAILS, taskName != null ? taskName + msg : msg);
        // Every map built here is marked not security related.
        errorInfo.put(SECURITY_RELATED, Boolean.FALSE);
        return errorInfo;
    }

    public static PGPException createException(String msg, HashMap errorInfo) {
        return new PGPException(msg, errorInfo);
    }

    public static PGPException createException(String msg, String state, String code) {
        return new PGPException(msg, createError(msg, state, code, null));
    }
}
