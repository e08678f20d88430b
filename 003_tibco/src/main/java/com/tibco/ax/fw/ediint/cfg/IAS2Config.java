/*
 * Adds the getter and setter pairs an AS2 exchange needs to the generic MIME and EDIINT settings:
 * the two AS2 party names, retry and timeout values for replies, filename preservation and a
 * content length.
 */
package com.tibco.ax.fw.ediint.cfg;

/**
 * Settings of an AS2 exchange.
 */
public interface IAS2Config extends IEDIINTConfig
{
    public String getAS2To();
    public void setAS2To(String val);
    public String getAS2From();
    public void setAS2From(String val);
    public int getReplyRetryCount();
    public void setReplyRetryCount(int val);
    public int getReplyRetryInterval();
    public void setReplyRetryInterval(int val);
    public int getReplySocketTimeout();
    public void setReplySocketTimeout(int val);
    public boolean getFilenamePreservation();
    public void setFilenamePreservation(boolean val);
    public long getContentLength();
    public void setContentLength(long val);
}
