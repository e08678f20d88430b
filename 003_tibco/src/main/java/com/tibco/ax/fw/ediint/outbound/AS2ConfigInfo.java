/*
 * Holds the AS2-specific settings of one exchange as plain mutable fields with matching getters
 * and setters, on top of the MIME settings inherited from MIMEConfigInfo.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IAS2Config;

/**
 * Settings of an AS2 (EDIINT over HTTP) exchange.
 */
public class AS2ConfigInfo extends MIMEConfigInfo implements IAS2Config
{
    /**
     * Raw AS2 names as configured; AS2OBMimeMessage passes them through AS2Header.formatAS2Header
     * before writing the AS2-To and AS2-From headers.
     */
    protected String mAS2To;
    protected String mAS2From;
    /**
     * Until their setters are called, the numeric fields are 0 and mFilenamePreservation is false
     * by Java default, and the two names are null.
     */
    protected int mReplyRetryCount;
    protected int mReplyRetryInterval;
    protected int mReplySocketTimeout;
    protected boolean mFilenamePreservation;
    protected long mContentLength;

    public String getAS2To()
    {
        return mAS2To;
    }

    public void setAS2To(String val)
    {
        mAS2To = val;
    }

    public String getAS2From()
    {
        return mAS2From;
    }

    public void setAS2From(String val)
    {
        mAS2From = val;
    }

    public int getReplyRetryCount()
    {
        return mReplyRetryCount;
    }

    public void setReplyRetryCount(int val)
    {
        mReplyRetryCount = val;
    }

    public int getReplyRetryInterval()
    {
        return mReplyRetryInterval;
    }

    public void setReplyRetryInterval(int val)
    {
        mReplyRetryInterval = val;
    }

    public int getReplySocketTimeout()
    {
        return mReplySocketTimeout;
    }

    public void setReplySocketTimeout(int val)
    {
        mReplySocketTimeout = val;
    }

    public boolean getFilenamePreservation()
    {
        return mFilenamePreservation;
    }

    public void setFilenamePreservation(boolean val)
    {
        mFilenamePreservation = val;
    }

    public long getContentLength()
    {
        return mContentLength;
    }

    public void setContentLength(long val)
    {
        mContentLength = val;
    }

}
