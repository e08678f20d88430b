package com.tibco.ax.fw.runtime.transport;

import java.util.Vector;

/**
 * Result of one FTP-style command: the server code and message, plus file names and paths.
 */
public interface IFTPFlavorReply {
	
    /**
     * Server return code.
     */
    int getReturnCode();
    
    /**
     * Return the server return message.
     */
    String getReturnMsg();
    
    /**
     * Return the remote file names.
     */
    Vector getRemoteFileList(); 
    
    /**
     * Return the name of the file.
     */
    String getFileName();
    
    /**
     * Return the full file path for this target file.
     */
    String getFullFilePath(); 
    
    /**
     * Prints out a reply as a String.
     */
    @Override
    String toString();
    
    /**
     * Ties this reply to an operation. getOperationID returns the value set here.
     */
    void setOperationID(String operationID);
    
    String getOperationID();
}
