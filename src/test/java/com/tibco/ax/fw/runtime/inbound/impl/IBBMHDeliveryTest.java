package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.ServiceFactory;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.transport.PrivateProcessBusTest;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.tibrv.TibrvMsg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J19 from J07: a partner's HTTP post, received and authenticated at the message handler for
 * partners, is handed to the inbound service for the private process (ServiceFactory
 * .sCreateIBBMHService and its operations, as the host runs them), which delivers it as a
 * ResponderRequest on the protocol's bus subject.
 */
public class IBBMHDeliveryTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        INTStreamUtils.initialize(sTmp.getRoot().getPath(), 0, 0);
        IRepository r = PrivateProcessBusTest.install(sTmp);
        String daemon;
        try (ServerSocket s = new ServerSocket(0)) {
            daemon = String.valueOf(s.getLocalPort());
        }
        ITibrvTransport pp = (ITibrvTransport) PrivateProcessBusTest.editServerInfo(r).getIntercomponentsInfo()
            .getBmhOutToPrivProc(BCTransportType.TIBRV);
        pp.setDaemonHost("localhost");
        pp.setDaemonPort(daemon);
        PrivateProcessBusTest.sDaemon = daemon;
        PrivateProcessBusTest.sService = pp.getService();

        // the protocol of the J07 post, its messages to the private process being the BC ones
        IPluginInfo pi = r.getOperationStore().addPlugin(InteriorServerFixture.PROTOCOL);
        pi.setActivated(true);
        IProtocolGrammar g = pi.addGrammar(InteriorServerFixture.PROTOCOL);
        g.setActivated(true);
        try (InputStream in = InteriorServerFixture.class.getResourceAsStream("EDI.grm.xml")) {
            g.saveOrUpdateGrammar(in, false);
        }
        g.saveAeSchema(new ByteArrayInputStream(("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:tns='urn:edi' targetNamespace='urn:edi'><!--INHERIT_BC_ELEMENTS_AND_TYPES_HERE--></xsd:schema>")
            .getBytes("UTF-8")));
        IParticipant host = r.getPProfileStore().addHostProfile(InteriorServerFixture.HOST, true);
        IParticipant partner = r.getPProfileStore().addPartnerProfile(InteriorServerFixture.PARTNER);
        for (IParticipant p : new IParticipant[] { host, partner }) {
            p.setActive(true);
            p.addEnabledProtocol(g).setActive(true);
        }
        g.getRootDir().addDir("BC").addDir("1.0").addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"),
            "Notify");
        IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
        ba.setValid(true);
        IProtocolBinding binding = ba.addBinding(g);
        binding.setAllowAllOps(true);
        IUser user = r.getUACStore().addExternalUser(InteriorServerFixture.PARTNER_USER, partner);
        user.setPassword(InteriorServerFixture.PARTNER_PASSWORD);
        IHttpTransport http = (IHttpTransport) binding.getView(host).getInboundTransportByType(BCTransportType.HTTP);
        http.setUserHttpBasicAuthentication(true);
        http.setTrustedUser(user);
        PrivateProcessBusTest.startBmh(r, true);
    }

    @AfterClass
    public static void stop() {
        RuntimeBootstrap.sShutdown(TracerFactory.getTracer("IBBMHDeliveryTest"));
    }

    @Test
    public void partnerPostReachesThePrivateProcess() throws Exception {
        BlockingQueue got = PrivateProcessBusTest.listen("AX.BC.inst1.EDI.RESPONDER.REQUEST");
        IBMSHService msh = InteriorServerFixture.receive(InteriorServerFixture.post(InteriorServerFixture.PARTNER_PASSWORD));
        IBMessageContext ctx = (IBMessageContext) msh.getMessageContext();

        IBBMHService bmh = ServiceFactory.sCreateIBBMHService(ctx, 2L, "Deliver");
        bmh.preProcessor();
        bmh.processor();
        bmh.postProcessor();

        TibrvMsg msg = (TibrvMsg) got.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        assertEquals("EDI", data.get("standardID"));
        assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
        assertEquals("BC/1.0/Notify", data.get("operationID"));
        assertEquals(new String(InteriorServerFixture.PAYLOAD), data.get("plainRequest"));
    }
}
