package com.tibco.ax.fw.ediint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.common.BCAS2Constant;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.ediint.inbound.AS2IBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.outbound.AS2ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS2OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.CertFactory;
import com.tibco.security.IdentityFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A signed and encrypted AS2 message posted to the running server's port is decrypted and
 * verified with the keys of the partners' binding, handed on to the private process, and answered
 * with a signed synchronous MDN whose MIC the sender matches, or with an asynchronous one posted to
 * the partner's receipt URL where it asks for one; a tampered one is answered with the error MDN
 * the code gives. With the logs on MariaDB, the signed exchange leaves its non-repudiation rows.
 * The host's own AS2 message asking for an asynchronous MDN hibernates its conversation until
 * the partner's MDN comes. An MDN not come in time is alerted to the private process.
 */
public class AS2ExchangeTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static final byte[] PAYLOAD = "ISA*00*          *00*          *ZZ*PARTNER~\r\nIEA*1*000000001~\r\n".getBytes();

    private static KeyPair sHostKeys, sPartnerKeys;
    private static X509Certificate sHostCert, sPartnerCert;
    private static InteriorServerMain sServer;
    /** The MariaDB database of the server's runtime, audit and NR logs */
    private static String sLogs;
    /** The launcher's HTTP port, to which the partner sends its asynchronous MDNs */
    private static int sPort;

    @BeforeClass
    public static void startServer() throws Exception {
        SMIMEUtil.init();
        // the message's Content-Transfer-Encoding header goes out as the partner's AS2 client sends it
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        sHostKeys = keyPair();
        sPartnerKeys = keyPair();
        sHostCert = cert("HOST", sHostKeys);
        sPartnerCert = cert("PARTNER", sPartnerKeys);
        sLogs = BmhRuntime.sStartLogDb(sTmp.getRoot());
        // each post's body is handed on in a file, and the payload taken from it too, so that it outlives the hand-over to the BMH
        Properties launcher = new Properties();
        launcher.setProperty(InteriorServerMain.PROP_HTTP_FILE_SIZE, "0");
        try (ServerSocket free = new ServerSocket(0)) {
            sPort = free.getLocalPort();
        }
        launcher.setProperty(InteriorServerMain.PROP_HTTP_PORT, String.valueOf(sPort));
        // overdue MDNs are looked for every second
        InteriorServerFixture.sProperties.put("bc.mdn.poller.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.mdn.poller.pollingInterval", Integer.valueOf(1));
        sServer = InteriorServerFixture.server(sTmp.getRoot(), null, launcher, AS2ExchangeTest::configure, sLogs, null);
    }

    /** The shipped EZComm protocol between host and partner, with their AS2 names and keys. */
    private static void configure(IRepository r) {
        try {
            IPluginInfo pi = r.getOperationStore().addPlugin("EZComm");
            pi.setActivated(true);
            IProtocolGrammar g = pi.addGrammar("EZComm");
            g.setActivated(true);
            ClassLoader cl = IRepository.class.getClassLoader();
            g.saveOrUpdateGrammar(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", cl), false);
            g.saveAeSchema(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.aeSchema.xsd", cl));
            IInterfaceDir bc10 = g.getRootDir().addDir("BC").addDir("1.0");
            bc10.addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"), "Notify");
            IOperationInfo late = bc10.addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"), "Late");
            IPProfileStore ps = r.getPProfileStore();
            IParticipant host = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.HOST));
            IParticipant partner = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.PARTNER));
            IDomainType as2 = ps.getDomainTypeCatalog().getDomainTypeByName("AS2_ID");
            for (IParticipant p : new IParticipant[] { host, partner }) {
                IEnabledProtocol ep = p.addEnabledProtocol(g);
                ep.setActive(true);
                ep.setDefaultAS2DomainId(p.addDomainId(as2, p == host ? "HOST" : "PARTNER"));
            }
            IPrivateKeyCredential hostKey = r.getKeyStore().addPrivateKeyCredential("hostKey",
                new ByteArrayInputStream(pkcs12(sHostKeys, sHostCert)), "secret");
            host.attachCredential(hostKey);
            ICertificateCredential partnerCert = r.getKeyStore().addCertificateCredential("partnerCert",
                new ByteArrayInputStream(sPartnerCert.getEncoded()));
            partner.attachCredential(partnerCert);
            IProtocolBinding b = ((IBizAgreement) ps.lockForEdit(ps.getBizAgreementCatalog().getAgreementByParticipants(host,
                partner))).addBinding(g);
            b.setAllowAllOps(true);
            IProtocolBindingView hv = b.getView(host);
            hv.getInboundDocExchange().getSigner().setCredential(partnerCert);
            hv.getInboundDocExchange().getEncrypter().setCredential(hostKey);
            hv.getOutboundDocExchange().getSigner().setCredential(hostKey);
            // the host sends AS2 to the partner's receiver, encrypted for it, asking for a signed MDN at its own port
            // within 10 minutes, and on "Late" within none
            hv.getOutboundDocExchange().getEncrypter().setCredential(partnerCert);
            for (int wait : new int[] { 10, 0 }) {
                IAS2HttpTransport out = (IAS2HttpTransport) OmUtil.createCI((OmStoreItem) partner, "as2-" + wait,
                    BCTransportType.AS2_HTTP, BCFlowDirection.OUTBOUND);
                out.setUrl("http://localhost:" + InteriorServerFixture.PARTNER_HTTP_PORT + "/as2");
                out.setSign(true);
                out.setEncrypt(true);
                out.setCompressionChoice(BCAS2Constant.BEFORE_SIGNING);
                out.setRequestReceipt(BCAS2Constant.ASYNC_SIGNED);
                out.setReturnReceiptUrl("http://localhost:" + sPort + "/EZComm");
                out.setReceiptTimeout(wait);
                if (wait > 0) {
                    hv.setPrimaryTransport(out);
                } else {
                    IOperationBinding ob = hv.addOperationToInvoke(late);
                    ob.setTransportOverridden(true);
                    ob.setPrimaryTransport(out);
                }
            }
            for (IParticipant p : new IParticipant[] { host, partner }) {
                b.getView(p).setAS2DomainIdentity(p.getEnabledProtocolByName("EZComm").getDefaultAS2DomainId());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void signedEncryptedPostGetsSignedMDNAndTamperedOneAnErrorMDN() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.EZComm.RESPONDER.REQUEST");
        AS2OBMimeMessage ob = send(null);
        Map<String, HashMap> sent = sent(ob);
        AS2IBMimeMessage mdn = post(ob, false, sent);
        assertTrue(mdn.isMDNMessage() && mdn.getSigned());
        assertEquals(ob.getMimeMessageID(), mdn.getOriginalMimeMessageId());
        mdn.compareMICValues(mdn.retrieveSyncMDNRequestInfo());
        // the decrypted payload reaches the private process, as the file the MSH stored it in
        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        assertEquals(new String(PAYLOAD), new String(Files.readAllBytes(Paths.get((String) ((TibrvMsg) msg.get("^data^"))
            .get("inputFile")))));
        // The signed message and its signed receipt are kept in the non-repudiation log
        String nr = null;
        for (int i = 0; i < 40 && (nr == null || !nr.contains("/")); i++) {
            Thread.sleep(250);
            nr = query("SELECT PROTOCOL_NAME, HOSTNAME, TPNAME FROM BC_NR_TRANSACTIONS");
        }
        assertEquals("EZComm/Host1/Partner1", nr.split("\n")[0]);

        // a partner asking for an asynchronous MDN gets it posted to its receipt URL
        BlockingQueue<byte[]> mdns = new ArrayBlockingQueue<byte[]>(1);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/mdn", ex -> {
            HashMap headers = new HashMap();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            try {
                mdns.offer(SMIMEUtil.readAll(MimeUtility.combine(headers, SMIMEUtil.readAll(ex.getRequestBody()))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
        try {
            AS2OBMimeMessage async = send("http://localhost:" + receiver.getAddress().getPort() + "/mdn");
            assertEquals(200, connect(async, false).getResponseCode());
            byte[] amdn = mdns.poll(20, TimeUnit.SECONDS);
            assertNotNull("no asynchronous MDN", amdn);
            AS2IBMimeMessage rcpt = receipt(amdn, sent(async));
            assertTrue(rcpt.isMDNMessage() && rcpt.getSigned());
            assertEquals(async.getMimeMessageID(), rcpt.getOriginalMimeMessageId());
            rcpt.compareMICValues(rcpt.retrieveSyncMDNRequestInfo());
        } finally {
            receiver.stop(0);
        }

        AS2IBMimeMessage error = post(send(null), true, null);
        try {
            error.compareMICValues(null);
            fail("error MDN accepted");
        } catch (EDIINTException e) {
            assertTrue(e.getMessage(), e.getMessage().matches(".*processed/error: (decryption|authentication)-failed.*"));
        }
    }

    /**
     * The private process's request goes out to the partner as AS2 asking for an asynchronous
     * MDN, and its conversation is hibernated; the partner's signed MDN, posted to the server,
     * resumes it, and the private process gets the receipt's alert.
     */
    @Test
    public void requestHibernatesUntilThePartnersAsyncMDN() throws Exception {
        BlockingQueue<AS2IBMimeMessage> got = new ArrayBlockingQueue<AS2IBMimeMessage>(1);
        String[] id = new String[1];
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/as2", ex -> {
            HashMap headers = new HashMap();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            try {
                AS2IBMimeMessage in = new AS2IBMimeMessage(SMIMEUtil.readAll(MimeUtility.combine(headers,
                    SMIMEUtil.readAll(ex.getRequestBody()))), "AS2_HTTP", "doc");
                in.initMessage(null, null, null);
                in.processMessage(keyCred(sPartnerKeys.getPrivate()), certCred(sHostCert), "HOST");
                id[0] = (String) headers.get("message-id");
                got.offer(in);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        partner.start();
        BlockingQueue<TibrvMsg> alerts = InteriorServerFixture.listen("AX.BC.inst1.EZComm.INFO.RECEIPT.RECEIVED");
        try {
            request("BC/1.0/Notify");
            AS2IBMimeMessage in = got.poll(20, TimeUnit.SECONDS);
            assertNotNull("nothing sent to the partner", in);
            assertTrue(in.getSigned() && in.getEncrypted());
            // the conversation waits in the runtime database for the MDN, under the message's ID
            assertEquals(id[0] + "\n", query("SELECT HIBERKEY FROM BC_HIBERNATION"));
            byte[] mdn = in.generateSyncMDN("AS2_HTTP", null, IdentityFactory.createIdentity(new ByteArrayInputStream(
                pkcs12(sPartnerKeys, sPartnerCert)), "PKCS12", "secret".toCharArray()), null, null);
            assertEquals(200, connect(mdn, false).getResponseCode());
            TibrvMsg alert = alerts.poll(20, TimeUnit.SECONDS);
            assertNotNull("no receipt alert", alert);
            assertEquals("RECEIPT_VERIFIED", ((TibrvMsg) alert.get("^data^")).get("stateId"));
            assertEquals(null, query("SELECT HIBERKEY FROM BC_HIBERNATION"));
        } finally {
            partner.stop(0);
        }
    }

    /**
     * The MDN of a request on "Late", whose channel waits for it no time, is overdue at the
     * MDN poller's next sweep; the private process gets the timeout alert, and the MDN and its
     * conversation are no longer kept.
     */
    @Test
    public void overdueMDNIsAlertedToThePrivateProcess() throws Exception {
        BlockingQueue<TibrvMsg> alerts = InteriorServerFixture.listen("AX.BC.inst1.EZComm.ERROR.RECEIPT.TIMEOUT");
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/as2", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        partner.start();
        try {
            request("BC/1.0/Late");
            TibrvMsg alert = alerts.poll(30, TimeUnit.SECONDS);
            assertNotNull("no timeout alert", alert);
            TibrvMsg data = (TibrvMsg) alert.get("^data^");
            assertEquals("680", data.get("statusCode"));
            assertEquals("BC/1.0/Late", data.get("operationID"));
            assertEquals(null, query("SELECT MESSAGE_ID FROM BC_MDN"));
            String hiber = "";
            for (int i = 0; i < 40 && hiber != null; i++) {
                Thread.sleep(250);
                hiber = query("SELECT HIBERKEY FROM BC_HIBERNATION");
            }
            assertEquals(null, hiber);
        } finally {
            partner.stop(0);
        }
    }

    /** The private process's request on the bus, from the host to the partner on the operation given */
    private static void request(String operation) throws Exception {
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:"
            + InteriorServerFixture.BUS_PORT);
        TibrvMsg data = new TibrvMsg();
        data.add("standardID", "EZComm");
        data.add("fromTp", InteriorServerFixture.HOST);
        data.add("toTp", InteriorServerFixture.PARTNER);
        data.add("operationID", operation);
        data.add("plainRequest", new String(PAYLOAD));
        TibrvMsg request = new TibrvMsg();
        request.add("^data^", data);
        request.setSendSubject("AX.BC.inst1.EZComm.INITIATOR.REQUEST");
        bus.send(request);
        bus.destroy();
    }

    private static IPrivateKeyCredential keyCred(final PrivateKey key) {
        return (IPrivateKeyCredential) Proxy.newProxyInstance(IPrivateKeyCredential.class.getClassLoader(),
            new Class[] { IPrivateKeyCredential.class },
            (p, m, a) -> m.getName().equals("getDecryptionKey") ? key : null);
    }

    /** What the partner keeps of a message it sent: the MIC its MDN must give. */
    private static Map<String, HashMap> sent(AS2OBMimeMessage ob) throws Exception {
        HashMap entry = new HashMap();
        entry.put("MESSAGE_MIC", ob.getReceiptMicValue());
        Map<String, HashMap> sent = new HashMap<String, HashMap>();
        sent.put(ob.getMimeMessageID(), entry);
        return sent;
    }

    /**
     * The partner's AS2 message, signed and encrypted for the host, asking for a signed MDN:
     * synchronous, or sent to the receipt URL when one is given.
     */
    private static AS2OBMimeMessage send(String receiptUrl) throws Exception {
        AS2ConfigInfo config = new AS2ConfigInfo();
        config.setAS2From("PARTNER");
        config.setAS2To("HOST");
        config.setURL("http://localhost:" + sServer.getHttpPort() + "/EZComm");
        config.setContentType("application/EDI-X12");
        config.signMessage(true);
        config.encryptMessage(true);
        config.setEncryptionAlgorithm("AES128");
        config.setReceiptRequest(receiptUrl == null ? "Sync Signed" : "Async Signed");
        config.setReceiptRequestUrl(receiptUrl);
        config.setFromAddress(InteriorServerFixture.PARTNER_EMAIL);
        AS2OBMimeMessage ob = new AS2OBMimeMessage(config, PAYLOAD, null);
        ob.initMessage(null, null, null, "AS2_HTTP");
        ob.packageMessage(IdentityFactory.createIdentity(new ByteArrayInputStream(pkcs12(sPartnerKeys, sPartnerCert)),
            "PKCS12", "secret".toCharArray()), CertFactory.createCert(sHostCert), "HOST");
        return ob;
    }

    /** Posts the message to the server as the partner's HTTP client does, and reads the MDN it answers. */
    private static AS2IBMimeMessage post(AS2OBMimeMessage ob, boolean tamper, Map<String, HashMap> sent) throws Exception {
        HttpURLConnection c = connect(ob, tamper);
        assertEquals(200, c.getResponseCode());
        HashMap headers = new HashMap();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        return receipt(SMIMEUtil.readAll(MimeUtility.combine(headers, SMIMEUtil.readAll(c.getInputStream()))), sent);
    }

    /** The MDN verified with the host's certificate, as the partner reads it. */
    private static AS2IBMimeMessage receipt(byte[] mdn, Map<String, HashMap> sent) throws Exception {
        AS2IBMimeMessage rcpt = new AS2IBMimeMessage(mdn, "AS2_HTTP", "doc");
        rcpt.initMessage(null, null, sent == null ? null : store(sent));
        rcpt.processMessage(null, certCred(sHostCert), "HOST");
        return rcpt;
    }

    /** Posts the message to the server as the partner's HTTP client does. */
    private static HttpURLConnection connect(AS2OBMimeMessage ob, boolean tamper) throws Exception {
        return connect(SMIMEUtil.readAll((InputStream) ob.getPackagedMessage()), tamper);
    }

    /** Posts a whole message (headers and body) to the server as the partner's HTTP client does. */
    private static HttpURLConnection connect(byte[] message, boolean tamper) throws Exception {
        HashMap split = MimeUtility.splitMIMEMessage(message, false);
        byte[] body = (byte[]) split.get(MimeUtility.CONTENT_LC);
        if (tamper) {
            body[body.length - 40] ^= 0x01; // inside the base64 encrypted body
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/EZComm")
            .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (Object e : ((Map) split.get("headers")).entrySet()) {
            c.setRequestProperty((String) ((Map.Entry) e).getKey(), (String) ((Map.Entry) e).getValue());
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    /** The rows of a query on the log database, a line each, their columns joined by '/' */
    private static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(sLogs, "root", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i == 1 ? "" : "/").append(rs.getString(i));
                }
                b.append('\n');
            }
        }
        return b.length() == 0 ? null : b.toString();
    }

    private static IMDNStore store(final Map<String, HashMap> sent) {
        return (IMDNStore) Proxy.newProxyInstance(IMDNStore.class.getClassLoader(), new Class[] { IMDNStore.class },
            (p, m, a) -> m.getName().equals("retrieveMDNData") ? sent.get(a[0]) : null);
    }

    private static ICertificateCredential certCred(final X509Certificate cert) {
        return (ICertificateCredential) Proxy.newProxyInstance(ICertificateCredential.class.getClassLoader(),
            new Class[] { ICertificateCredential.class },
            (p, m, a) -> m.getName().equals("getCertificate") ? cert : null);
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static X509Certificate cert(String cn, KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
            name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static byte[] pkcs12(KeyPair keys, X509Certificate cert) throws Exception {
        char[] pw = "secret".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("id", keys.getPrivate(), pw, new X509Certificate[] { cert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);
        return out.toByteArray();
    }
}
