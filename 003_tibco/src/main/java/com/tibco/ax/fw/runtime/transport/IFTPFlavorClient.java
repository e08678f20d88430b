/*
 * Contract for an FTP-style client exposing its transport settings, host, partner, file listing
 * and delete command.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.common.IFtpFlavorTransport;

public interface IFTPFlavorClient {
    IFtpFlavorTransport getTransport();
    
    String getHostName();
    
    String getPartnerName();
    
    Object getAllFilesList();

    IFTPFlavorReply executeDelCmd(String message) throws Exception;
}
