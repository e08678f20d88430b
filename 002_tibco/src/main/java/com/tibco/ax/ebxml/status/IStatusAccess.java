/*
 * Declares how per-message status records are kept: storing, reading, updating and deleting either
 * whole entries or just the status text, all addressed by message ID.
 */
package com.tibco.ax.ebxml.status;

import com.tibco.ax.fw.util.B2BException;

public interface IStatusAccess {
    
    public void storeStatusInfo(StatusTransEntry transEntry) throws B2BException;

    public StatusTransEntry retrieveStatusInfo( String key) throws B2BException;

    public void removeStatusInfo( String key) throws B2BException;
	
	public void updateStatus(String key, String status) throws B2BException ;

	public void storeStatusInfo( String messageID, String status) throws B2BException;

	public String retrieveStatus( String messageID) throws B2BException;
	

}
