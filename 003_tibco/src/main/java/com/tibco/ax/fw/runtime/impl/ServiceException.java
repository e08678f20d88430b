/*
 * Gateway runtime exception that can additionally carry an execution state ID and an integer hints
 * value; both are set only through the setters after construction and stay null and 0 otherwise.
 */
package com.tibco.ax.fw.runtime.impl;

/**
 * This class represents the service exception
 */
public class ServiceException extends GtwyRuntimeException {
    static final long serialVersionUID = -1561879171521368583L;
    private String mOpId;
    private int mHints;

    public ServiceException(String errorCode, String errorMsg)
    {
        super(errorCode, errorMsg);
    }

    public ServiceException(String errorCode, String errorMsg, Throwable ex)
    {
        super(errorCode, errorMsg, ex);
    }

    public ServiceException(String errorMsg, Throwable ex)
    {
        super(errorMsg, ex);
    }

    public void setErrorExecStateID(String opID) {
        mOpId = opID;
    }

    public String getErrorExecStateID() {
        return mOpId;
    }

    public void setErrorHints(int hints) {
        mHints = hints;
    }

    public int getErrorHints() {
        return mHints;
    }
}
