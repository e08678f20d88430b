package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

/**
 * Defines properties of an FTP/SFTP poller channel
 * 
 * 
 */
public interface IFtpPollerConfig
{
    /**
     * The partner profile
     * 
     * @return The partner profile
     */
    public IParticipant getPartner();

    /**
     * The host profile
     * 
     * @return The Host profile
     */
    public IParticipant getHost();

    /**
     * The grammar
     * 
     * @return The grammar
     */
    public IProtocolGrammar getGrammar();

    /**
     * The FTP transport
     * 
     * @return The FTP transport
     */
    public IFtpTransport getFtp();

    /**
     * The SSH FTP transport
     * 
     * @return The SSH FTP transport
     */
    public ISshFtpTransport getSshFtp();

    /**
     * Get the config flavor
     * 
     * @return The BCTransportType
     */
    public BCTransportType getConfigFlavor();

}
