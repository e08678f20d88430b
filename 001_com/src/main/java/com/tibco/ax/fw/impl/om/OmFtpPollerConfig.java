/*
 * Holds one poller channel's host, partner, grammar and transport, with a flavor that records
 * which public constructor built it. The FTPS and FTP constructors store the transport in the FTP
 * slot and leave the SSH FTP slot null. The SSH FTP constructor does the reverse. All fields are
 * fixed once built, and the private constructor is the only place they are assigned.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IFtpPollerConfig;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

/**
 * One inbound FTP, FTPS or SSH FTP poller channel: the host, the partner, the grammar and the
 * partner's inbound transport, as OmPSHelper collects them from the agreements.
 */
public class OmFtpPollerConfig implements IFtpPollerConfig
{
    private final IParticipant m_host;
    private final IParticipant m_partner;
    private final IProtocolGrammar m_grammar;
    private final IFtpTransport m_ftp;
    private final ISshFtpTransport m_sshFtp;
    private final BCTransportType m_flavor;

    /**
     * The FTPS transport is stored as a plain FTP transport, so callers can tell it apart from an
     * FTP one only by getConfigFlavor returning FTPS.
     */
    public OmFtpPollerConfig(IParticipant host, IParticipant partner, IProtocolGrammar grammar, IFtpsTransport ftps)
    {
        this(host, partner, grammar, ftps, null, BCTransportType.FTPS);
    }

    public OmFtpPollerConfig(IParticipant host, IParticipant partner, IProtocolGrammar grammar, IFtpTransport ftp)
    {
        this(host, partner, grammar, ftp, null, BCTransportType.FTP);
    }

    public OmFtpPollerConfig(IParticipant host, IParticipant partner, IProtocolGrammar grammar, ISshFtpTransport sshFtp)
    {
        this(host, partner, grammar, null, sshFtp, BCTransportType.SSHFTP);
    }

    private OmFtpPollerConfig(IParticipant host, IParticipant partner, IProtocolGrammar grammar,
                              IFtpTransport ftp, ISshFtpTransport sshFtp, BCTransportType flavor)
    {
        m_host = host;
        m_partner = partner;
        m_grammar = grammar;
        m_ftp = ftp;
        m_sshFtp = sshFtp;
        m_flavor = flavor;
    }

    public IParticipant getPartner()
    {
        return m_partner;
    }

    public IParticipant getHost()
    {
        return m_host;
    }

    public IProtocolGrammar getGrammar()
    {
        return m_grammar;
    }

    public IFtpTransport getFtp()
    {
        return m_ftp;
    }

    public ISshFtpTransport getSshFtp()
    {
        return m_sshFtp;
    }

    /**
     * Tells which getter holds the transport: FTP and FTPS use getFtp, SSHFTP uses getSshFtp, and
     * the other getter returns null.
     */
    public BCTransportType getConfigFlavor()
    {
        return m_flavor;
    }
}
