package com.tibco.ax.fw.runtime.outbound.transport.http;

/**
 * Identifies exception with a count of the number of bytes successfully
 * transmitted.  Ordinarily, the caller is to track the portion of a
 * stream that has been sent successfully and resend from this point on.
 * A completely un-sent message has zero bytes transferred.
 */
public class TransportInterruptedException extends InterruptedException {

    /**
     * Byte count sent before the interruption. 0 means nothing was sent, so the caller resends
     * from this offset.
     */
    private long mTransferred;

    public TransportInterruptedException(String msg, long transferred) {
        super(msg);
        this.mTransferred = transferred;
    }

    public long getTransferred() {
        return mTransferred;
    }
}
