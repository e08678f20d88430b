package com.tibco.ax.fw.runtime.poller.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.EngineProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.transport.FTPGetTransport;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerFactory;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.plugin.runtime.om.transport.gateway.OmFTPGetTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J14 from the start: with FTP get polling switched on, the MSH's active pollers from
 * PollerFactory (as the launcher fetches them) hold an FTP poller for the protocol that allows
 * inbound FTP; its poll gets the partner's file from the partner's FTP server, hands it on over
 * the bus as the DMZ's FTP-get message (from the partner to the host) and, once the MSH takes it,
 * removes it from the server.
 */
public class FTPPollerTest {
    static final String PROTOCOL = "FTPIN";
    static final String SUBJECT = "AX.BC.inst1.DMZMSH";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void factoryPollerGetsPartnerFileAndHandsItOn() throws Exception {
        File remote = mTmp.newFolder("remote");
        FtpServer server = TestRuntime.sFtpServer(remote);
        TibrvRvdTransport bus = null;
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            Properties p = TestRepository.install("ftppoller", mTmp.newFolder("logs").getPath());
            configure(port);
            ConfigurationRepository.finz();
            int busPort;
            try (ServerSocket s = new ServerSocket(0)) {
                busPort = s.getLocalPort();
            }
            start(p, busPort);
            RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getBcProperties()
                .setPropertyValueByName("bc.ftpget.poller.enabled", Boolean.TRUE);

            // the MSH's intake of DMZ messages
            final List<FTPGetTransport> got = new CopyOnWriteArrayList<FTPGetTransport>();
            bus = new TibrvRvdTransport("7602", null, "tcp:" + busPort);
            final TibrvRvdTransport peer = bus;
            TibrvQueue queue = new TibrvQueue();
            new TibrvListener(queue, new TibrvMsgCallback() {
                public void onMsg(TibrvListener l, TibrvMsg msg) {
                    try {
                        got.add((FTPGetTransport) RuntimeUtils.sGetObjectFromBytes((byte[]) msg
                            .get(InterCompCommunicator.IC_MSGATT_GTWYTRNSPT)));
                        TibrvMsg reply = new TibrvMsg();
                        reply.add(InterCompCommunicator.IC_MSGATT_RESPONSE, InterCompCommunicator.IC_MSGATT_RESPONSE_OK);
                        reply.setSendSubject(msg.getReplySubject());
                        peer.send(reply);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, bus, SUBJECT, null);
            new TibrvDispatcher(queue);

            Poller poller = null;
            for (Poller p2 : PollerFactory.sFetchActivePollers(false, true, false, 1, "test")) {
                if (p2 instanceof FTPPoller) {
                    poller = p2;
                }
            }
            assertNotNull("no FTP poller among the MSH's active pollers", poller);

            Files.write(new File(remote, "po.edi").toPath(), "ISA*00".getBytes());
            poller.pollEvent(Long.valueOf(1), "test");

            assertEquals(1, got.size());
            OmFTPGetTransport t = (OmFTPGetTransport) got.get(0);
            assertEquals("Partner1", t.inferFromPartner());
            assertEquals("Host1", t.inferToPartner());
            assertEquals(PROTOCOL, t.inferBusinessProtocol());
            assertEquals("FTP", t.getTransportFlavor());
            assertArrayEquals("ISA*00".getBytes(), t.getMessage().getMsgAsBytes());
            assertArrayEquals(new String[0], remote.list());
            queue.destroy();
        } finally {
            if (bus != null) {
                bus.destroy();
            }
            for (Poller p : PollerFactory.sFetchPollersToStop()) {
                p.cleanup();
            }
            RuntimeBootstrap.sShutdown(null);
            server.stop();
        }
    }

    /** The protocol, a host and a partner bound by it, the host taking the partner's files from its FTP server */
    static void configure(int port) throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPluginInfo pi = r.getOperationStore().addPlugin(PROTOCOL);
        pi.setActivated(true);
        IProtocolGrammar g = pi.addGrammar(PROTOCOL);
        g.setActivated(true);
        try (InputStream in = FTPPollerTest.class.getResourceAsStream("FTPIN.grm.xml")) {
            g.saveOrUpdateGrammar(in, false);
        }
        IParticipant host = r.getPProfileStore().addHostProfile("Host1", true);
        IParticipant partner = r.getPProfileStore().addPartnerProfile("Partner1");
        host.setActive(true);
        partner.setActive(true);
        host.addEnabledProtocol(g).setActive(true);
        partner.addEnabledProtocol(g).setActive(true);
        IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
        ba.setValid(true);
        IFtpTransport ftp = (IFtpTransport) ba.addBinding(g).getView(host).getInboundTransportByType(BCTransportType.FTP);
        ftp.setEnabled(true);
        ftp.setUrl("ftp://localhost:" + port);
        ftp.setUsername("partner");
        ftp.setPassword("secret");
        ftp.setMaskProperties("*.edi");
        ftp.setDeleteRemoteFile(true);
        IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
        ((IChannelInfo) si.getDmzInfo().getTransportByName(BCTransportType.FTP.toString())).setEnabled(true);
        r.apply();
        r.close();
    }

    /** The runtime as the MSH component, its bus to the DMZ on the given local port */
    void start(Properties store, int busPort) throws Exception {
        final Properties engine = new Properties();
        for (String k : store.stringPropertyNames()) {
            engine.setProperty("gatewayProperties/server/" + k, store.getProperty(k));
        }
        engine.setProperty("gatewayProperties/server/installationName", "inst1");
        engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
        engine.setProperty("gatewayProperties/server/isMSH", "true");
        engine.setProperty(RuntimeConstants.PROP_SERVER_SHARED_DIR, mTmp.newFolder("shared").getPath());
        engine.setProperty(RuntimeConstants.PROP_SERVER_LOCAL_TMP, mTmp.newFolder("tmp").getPath());
        engine.setProperty(RuntimeConstants.MSH_SERVICE, "7602");
        engine.setProperty(RuntimeConstants.MSH_DAEMON, "tcp:" + busPort);
        engine.setProperty(RuntimeConstants.PROP_DMZMSH_MSG_SUFFIX, "DMZMSH");
        RuntimeBootstrap.sInit(new EngineProperties(engine, "msh"));
    }
}
