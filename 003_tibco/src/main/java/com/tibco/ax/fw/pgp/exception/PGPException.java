package com.tibco.ax.fw.pgp.exception;

import java.util.HashMap;

/**
 * Failure of PGP processing. The error information map carries the keys written by
 * {@link PGPErrorObject}: "PGP-error_code", "PGP-error-state", "PGP-error_description",
 * "PGP-error-details" and "PGP-error-security-related".
 */
public class PGPException extends Exception {

    private static final long serialVersionUID = 6511218398045541735L;

    private HashMap mErrorInfo;

    public PGPException(String msg) {
        super(msg);
    }

    public PGPException(String msg, HashMap errorInfo) {
        super(msg);
        mErrorInfo = errorInfo;
    }

    public HashMap getErrorInfo() {
        return mErrorInfo;
    }
}
