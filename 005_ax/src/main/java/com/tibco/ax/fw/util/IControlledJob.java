package com.tibco.ax.fw.util;

/**
 * An implementing class represents any class that can be advised to terminate
 * currently running processing asynchronously. This interface allows a single
 * thread to be notified that the current running processing should be
 * terminated asap.
 * 
 */
public interface IControlledJob
{

    /**
     * May be invoked from a thread other than the one doing the processing.
     */
    public void destroy();
}
