/*
 * Carries the transport plus optional credential overrides that Token reads when a tunnel is
 * fetched; a non-null peerCred or hostCred replaces the transport's own identity, and hostBVCred
 * is used only if both host sources are null.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;

/**
 * Entity representing the properties for
 * @see com.tibco.ax.fw.runtime.transport.sshftp.SshTunnelManager#fetchTunnel
 *
 */
class TunnelProps { 
    protected ISshFtpTransport trp;
    protected ISshPublicKeyCredential peerCred;
    protected ISshPrivateKeyCredential hostCred;
    protected ISshPrivateKeyCredential hostBVCred;
    /**
     * Read timeout in seconds; a negative value leaves the socket timeout unset.
     */
    protected int timeout;
    
    TunnelProps() {
    }
    TunnelProps(ISshFtpTransport trp) {
        // -1 means no read timeout is applied.
        this(trp, -1);
    }
    TunnelProps(ISshFtpTransport trp, int timeout) {
        this.trp = trp;
        this.timeout = timeout;
    }
}
