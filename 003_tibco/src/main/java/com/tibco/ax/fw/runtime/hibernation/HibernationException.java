package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.util.B2BException;

/**
 * Hibernation exception.
 */
public class HibernationException extends B2BException {

    /**
     * Stored exactly as passed to the constructor, so it may be null.
     */
    protected HiberResponse mResp;

    /**
     * Creates the exception with the given message and hibernation response.
     * @param text
     * @param resp
     */
    public HibernationException(String text, HiberResponse resp) {
        super(text);
        this.mResp = resp;
    }

    public HiberResponse getHiberResponse() {
        return mResp;
    }
}
