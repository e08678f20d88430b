/*
 * Reads the dmzComponentStatus flag of a DMZ fragment. When the fragment's assoc closes with the
 * flag false, it copies the network, daemon host and daemon port of the MshOutToBmh transport into
 * the DMZ config, then calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIDmzInfo
 */
public class MIDmzInfo extends MISaxBase{

    public MIDmzInfo (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        String value = (String)atts.get("value");


        if ("string".equals(ln)){
            if ("dmzComponentStatus".equals(id)){
                // Boolean.valueOf yields true only for "true" in any letter case; a missing or
                // other value means false.
                m_status = Boolean.valueOf(value).booleanValue();
                MIWriteToReport.printHeading1ln("dmz enabled, "+value);
            }
        }
    }

    protected void endXmle (String ln, String data) {
        if ("assoc".equals(ln)){
            // m_status starts false, so the transport settings are also copied when the flag never
            // appears.
            if (!m_status){
                IServerInfo si = repo().getSystemStore().getServerInfo();

                IInterCommInfo ici = si.getIntercomponentsInfo();
                ITibrvTransport transport = ici.getMshOutToBmh();
                String network = transport.getNetwork();
                String daemonHost = transport.getDaemonHost();
                String daemonPort = transport.getDaemonPort();

                ici.setDmzConfig(network, daemonHost, daemonPort);
            }
            resetDocumentHandler();
        }
    }

    private boolean m_status;
}
