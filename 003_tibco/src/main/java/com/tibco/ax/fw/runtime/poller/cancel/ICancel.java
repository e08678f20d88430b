package com.tibco.ax.fw.runtime.poller.cancel;

/**
 * Implemented by CancelImpl. CancelPoller forwards only the ids for which checkForCancel returns
 * false.
 */
public interface ICancel
{
    static String RUNTIME_CANCEL_NAME = "RUNTIMECANCEL";

    /**
     * Returns true if cancellation had occured and has not yet been
     * verified by another thread.
     * 
     * NOTE:  After a thread that was written to look for cancellation calls this method
     * and receives a response of 'true', it should immediately call cancelComplete 
     * with the txnId.  Doing so lets Cancel know that it is acting upon the cancellation
     * in order to avoid duplicate attempts to do so from other threads.
     * 
     * @param txnId
     */
    public boolean checkForCancel(String txnId);


    /**
     * Acknowledges cancellation of the given transaction.
     * 
     * @param txnId
     */
    public void cancelComplete(String txnId);
}
