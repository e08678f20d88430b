package com.tibco.ax.fw.util;

/**
 * Interface that classes should implement to permit a job controller to control their processing.
 *
 */
public interface IJobController
{

    /**
     * Sets the controlled job which will be able to be interrupted on 
     * demand as needed.
     *
     * @param task the new controlled job
     */
    public void setControlledJob(IControlledJob task);

    /**
     * Gets the last set controlled job or null if controlled job is unavailable.
     *
     * @return the controlled job
     */
    public IControlledJob getControlledJob();
}
