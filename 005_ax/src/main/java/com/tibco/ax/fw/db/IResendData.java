package com.tibco.ax.fw.db;

import java.io.Serializable;

/**
 * Defines a Resend entry in the Resend Bin Table
 *
 */
public interface IResendData extends Serializable {

    /**
     * Set the actul resend data to be re-sent
     *
     * @param data
     */
    public void setData(Object data);

    /**
     * Get the actul resend data to be re-sent
     */
    public Object getData();
    
    /**
     * check if has data
     */
    public boolean hasData();
    
    /**
     * Get Resend Session ID
     */
    public Long getResendID();

    /**
     * Set Resend parent Message ID
     *
     * @param id
     */
    public void setParentID(String id);

    /**
     * Get state of resend request
     */
    public String getResendState();

    /**
     * Set state of resend request
     *
     * @param state
     */
    public void setResendState(String state);

    /**
     * Set the bin index of the stored data.
     *
     * @param binIndex
     */
    public void setBinIndex(Long binIndex);
    
    /**
     * Get the bin index of the stored data.
     */
    public Long getBinIndex();
	
}
