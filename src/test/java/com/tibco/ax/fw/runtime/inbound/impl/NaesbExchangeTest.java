/*
 * Runs one interior server for all four tests, configured once with an X12 grammar, host and
 * partner DUNS numbers, both parties' PGP keys and an outbound NAESB channel to the partner's
 * receiver on localhost. Partner posts are built by post(), which PGP-encrypts PAYLOAD to a chosen
 * key, wraps it in a NAESB multipart form and parses the acknowledgement receipt into a field map.
 * Deliveries to the private process are read from bus subjects through
 * InteriorServerFixture.listen, which each test opens before it posts so that no message is
 * missed. Outbound posts and Error Notifications are caught by receiver(), a local HTTP server on
 * the partner's port. Because two tests bind that same port, each stops its receiver before it
 * ends.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.naesb.NaesbErrorNotification;
import com.tibco.ax.fw.naesb.NaesbMimeReader;
import com.tibco.ax.fw.naesb.NaesbRequest;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessage;
import com.tibco.tibrv.TibrvRvdTransport;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IPgpEnabledTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmPgpKeyCreator;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.pgp.runtime.OBPGPMessage;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.tibrv.TibrvMsg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A partner's NAESB form post to the running server, its payload PGP encrypted to the host,
 * is decrypted with the host's key, handed to the private process and answered with the
 * acknowledgement receipt the standard gives; one that does not decrypt is answered "ok", not
 * handed on, and its error is posted to the partner's receiver as an Error Notification. A
 * request of the private process is posted to the partner's receiver as a NAESB request,
 * encrypted to the partner's key.
 */
public class NaesbExchangeTest {

    /**
     * Class-level so that the single server started in startServer keeps its files in one folder
     * shared by every test.
     */
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    /**
     * Two CRLF-terminated segments; the tests compare the decrypted file and the private process's
     * plainRequest byte for byte with this text.
     */
    private static final String PAYLOAD = "ISA*00*NAESB nomination~\r\nIEA*1*000000001~\r\n";
    /**
     * Becomes the host's default DUNS id in configure, so it is the "to" of each inbound form and
     * the from ID of each outbound request and Error Notification.
     */
    private static final String HOST_DUNS = "111111111";
    /**
     * The partner's default DUNS id, and the "from" that post(to) puts in the form.
     */
    private static final String PARTNER_DUNS = "222222222";
    /** A partner to which the host has no channel */
    private static final String CHANNELLESS_DUNS = "333333333";
    /**
     * Made once and shared by configure and the tests: the host pair decrypts inbound posts, and
     * the partner's public key encrypts outbound requests.
     */
    private static OmPgpKeyCreator sHost, sPartner;
    /**
     * Only its HTTP port is used, to build the URL in post.
     */
    private static InteriorServerMain sServer;

    /**
     * Runs once before any test, so all tests share one server and its configuration.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Added before any key pair is made or any PGP message is built, so the provider is
        // registered for that code.
        Security.addProvider(new BouncyCastleProvider());
        // Passwords follow keyPair's rule, name plus "-pw", which is why configure uses "host-pw"
        // and the last test uses "partner-pw".
        sHost = keyPair("host");
        sPartner = keyPair("partner");
        // configure is handed to the fixture as the repository setup, and it needs sHost and
        // sPartner, so the key pairs must exist first.
        sServer = InteriorServerFixture.server(sTmp.getRoot(), null, new Properties(), NaesbExchangeTest::configure);
    }

    /**
     * The shipped plain grammar (EZComm's) installed as protocol X12, the input format a NAESB
     * request names, between host and partner, with their DUNS numbers, the host's PGP key pair
     * for decrypting and the partner's public key, PGP processing on the host's inbound HTTP, and
     * the partner's NAESB receiver as the host's outbound channel.
     */
    private static void configure(IRepository r) {
        try {
            // Plugin and grammar are both named X12, the input-format value the NAESB form sends,
            // and both must be activated.
            IPluginInfo pi = r.getOperationStore().addPlugin("X12");
            pi.setActivated(true);
            IProtocolGrammar g = pi.addGrammar("X12");
            g.setActivated(true);
            ClassLoader cl = IRepository.class.getClassLoader();
            // Grammar and schema are read from classpath resources through the repository's class
            // loader.
            g.saveOrUpdateGrammar(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", cl), false);
            g.saveAeSchema(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.aeSchema.xsd", cl));
            // Files the grammar's "notify" transaction as the operation BC/1.0/Notify, the
            // operationID the last test sends to the initiator subject.
            g.getRootDir().addDir("BC").addDir("1.0").addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"),
                "Notify");
            IPProfileStore ps = r.getPProfileStore();
            // Profiles are locked for edit before credentials and domain ids are added to them.
            IParticipant host = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.HOST));
            IParticipant partner = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.PARTNER));
            IDomainType duns = ps.getDomainTypeCatalog().getDomainTypeByName("DUNS");
            for (IParticipant p : new IParticipant[] { host, partner }) {
                IEnabledProtocol ep = p.addEnabledProtocol(g);
                ep.setActive(true);
                // Host gets HOST_DUNS and partner gets PARTNER_DUNS; the tests assert these as the
                // from and to IDs of the NAESB objects.
                ep.setDefaultDunsDomainId(p.addDomainId(duns, p == host ? HOST_DUNS : PARTNER_DUNS));
            }
            // Holds both halves of the host's key with its password, so the host can decrypt posts
            // encrypted to sHost's public key.
            IPgpPrivateKeyCredential hostKey = r.getKeyStore().addPgpPrivateKeyCredential("hostPgp",
                new ByteArrayInputStream(sHost.getSecretKey()), new ByteArrayInputStream(sHost.getPublicKey()), "host-pw");
            host.attachCredential(hostKey);
            IPgpPublicKeyCredential partnerKey = r.getKeyStore().addPgpPublicKeyCredential("partnerPgp",
                new ByteArrayInputStream(sPartner.getPublicKey()));
            partner.attachCredential(partnerKey);
            // Locks the existing host–partner agreement and adds the X12 binding to it; the
            // binding's host view carries the transports set up below.
            IProtocolBinding b = ((IBizAgreement) ps.lockForEdit(ps.getBizAgreementCatalog().getAgreementByParticipants(host,
                partner))).addBinding(g);
            b.setAllowAllOps(true);
            IProtocolBindingView hv = b.getView(host);
            IPgpEnabledTransport in = (IPgpEnabledTransport) hv.getInboundTransportByType(BCTransportType.HTTP);
            // Inbound HTTP posts on this binding must go through PGP processing, which is what
            // sends an undecryptable post down the error path.
            in.setRequirePgpProcessing(true);
            in.setPgpInboundPolicy("None");
            // Host key on the inbound exchange's encrypter and partner key on its signer.
            hv.getInboundDocExchange().getPGPEncrypter().setCredential(hostKey);
            hv.getInboundDocExchange().getPGPSigner().setCredential(partnerKey);
            // the host sends NAESB requests to the partner's receiver, encrypted to the partner's key
            IChannelInfo out = OmUtil.createCI((OmStoreItem) partner, "naesb", BCTransportType.HTTP, BCFlowDirection.OUTBOUND);
            out.setUrl("http://localhost:" + InteriorServerFixture.PARTNER_HTTP_PORT + "/naesb");
            ((OmHttpTransport) out).setGisbNaesb(true);
            ((IPgpEnabledTransport) out).setPgpEnc(true);
            // Makes the NAESB channel the host's primary transport to the partner, so initiator
            // requests go to the receiver at PARTNER_HTTP_PORT.
            hv.setPrimaryTransport(out);
            // Outbound payloads are encrypted to the partner's public key, which the last test
            // decrypts with sPartner's secret key.
            hv.getOutboundDocExchange().getPGPEncrypter().setCredential(partnerKey);
            // A third partner with an agreement, binding and inbound PGP like the partner's, but
            // no outbound channel; an Error Notification to it cannot be posted, which the second
            // test expects.
            IParticipant channelless = ps.addPartnerProfile("Channelless");
            channelless.setActive(true);
            IEnabledProtocol cep = channelless.addEnabledProtocol(g);
            cep.setActive(true);
            // Gives the channelless partner CHANNELLESS_DUNS, the "from" the second test puts in
            // its form.
            cep.setDefaultDunsDomainId(channelless.addDomainId(duns, CHANNELLESS_DUNS));
            IBizAgreement cba = ps.getBizAgreementCatalog().addAgreement(host, channelless);
            cba.setValid(true);
            IProtocolBinding cb = cba.addBinding(g);
            cb.setAllowAllOps(true);
            IPgpEnabledTransport cin = (IPgpEnabledTransport) cb.getView(host).getInboundTransportByType(BCTransportType.HTTP);
            cin.setRequirePgpProcessing(true);
            cin.setPgpInboundPolicy("None");
            // Same host decryption credential as the partner binding.
            cb.getView(host).getInboundDocExchange().getPGPEncrypter().setCredential(hostKey);
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked with its cause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void encryptedPostIsDeliveredAndAcknowledgedUndecryptableOneIsNot() throws Exception {
        // Opened before posting, so a delivery made while post() waits for the receipt is still
        // queued.
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.X12.RESPONDER.REQUEST");
        // Encrypted to the host's own key, so this post decrypts.
        Map<String, String> receipt = post(sHost);
        assertEquals("ok", receipt.get("request-status"));
        // time-c must be a yyyyMMddHHmmss stamp with a 20xx year, month 01–12, day 00–39, hour
        // 00–29 and minutes and seconds 00–59; the value is the failure message.
        assertTrue(receipt.get("time-c"), receipt.get("time-c").matches("20\\d\\d(0[1-9]|1[0-2])[0-3]\\d[0-2]\\d[0-5]\\d[0-5]\\d"));
        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        // The delivered fields are nested in the message's "^data^" submessage.
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
        // the decrypted payload, in a file named as the partner named it
        assertTrue(String.valueOf(data.get("inputFile")).endsWith("order.edi"));
        // The decrypted bytes read back from the delivered file must equal PAYLOAD.
        assertEquals(PAYLOAD, new String(Files.readAllBytes(Paths.get((String) data.get("inputFile"))), "UTF-8"));

        // encrypted to a key that is not the host's: its error goes to the partner's receiver as
        // an Error Notification
        BlockingQueue<byte[]> notified = new ArrayBlockingQueue<byte[]>(1);
        // Binds the partner's receiver on the port of the host's outbound channel before the bad
        // post, so the notification has somewhere to land.
        HttpServer receiver = receiver(notified);
        try {
            // Encrypted to the partner's own public key, which the host cannot decrypt; the
            // receipt still says "ok".
            assertEquals("ok", post(sPartner).get("request-status"));
            byte[] notification = notified.poll(20, TimeUnit.SECONDS);
            assertNotNull("no error notification", notification);
            // The receiver's bytes, with their Content-Type joined, parse to a
            // NaesbErrorNotification under "MessageObject".
            NaesbErrorNotification error = (NaesbErrorNotification) NaesbMimeReader.parseMIMEMessage(notification).get(
                "MessageObject");
            assertEquals(HOST_DUNS, error.getFromID());
            assertEquals(PARTNER_DUNS, error.getToID());
            String text = error.getErrorInPlainText();
            // The plain-text error carries the decryption status and a yyyyMMddHHmmss response
            // time, each field ending in "*".
            assertTrue(text, text.contains("request-status=EEDM699: Decryption Error*"));
            assertTrue(text, text.matches("(?s).*resp-time-c=20\\d\\d(0[1-9]|1[0-2])[0-3]\\d[0-2]\\d[0-5]\\d[0-5]\\d\\*.*"));
        } finally {
            // Frees PARTNER_HTTP_PORT so the last test can bind its own receiver there.
            receiver.stop(0);
        }
        // After the failed decryption nothing more reaches the private process within five
        // seconds, so only the first post was delivered.
        assertNull(got.poll(5, TimeUnit.SECONDS));
    }

    /** one that does not decrypt from a partner the host has no channel to fails, its error advised */
    @Test
    public void undecryptablePostFromChannellessPartnerFailsAdvised() throws Exception {
        // The server's error subject, opened before the post.
        BlockingQueue<TibrvMsg> errors = InteriorServerFixture.listen("AX.BC.inst1.X12.ERROR");
        // Encrypted to the wrong key and sent from the channelless partner; the receipt is still
        // "ok".
        assertEquals("ok", post(sPartner, "", CHANNELLESS_DUNS).get("request-status"));
        String got = "";
        // Appends each error message until the expected text appears or no message comes for ten
        // seconds, so unrelated errors before it do not fail the test.
        for (TibrvMsg m; !got.contains("Error creating async Error Notification") && (m = errors.poll(10, TimeUnit.SECONDS)) != null;) {
            got += m;
        }
        assertTrue(got, got.contains("Error creating async Error Notification"));
    }

    /** the encrypted payload part may carry parameters in its Content-Type */
    @Test
    public void encryptedPayloadPartWithTypeParametersIsDelivered() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.X12.RESPONDER.REQUEST");
        // Makes the payload part's type application/octet-stream; name="order.edi.pgp" instead of
        // the bare type.
        assertEquals("ok", post(sHost, "; name=\"order.edi.pgp\"", PARTNER_DUNS).get("request-status"));
        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        String file = (String) ((TibrvMsg) msg.get("^data^")).get("inputFile");
        assertNotNull("delivered without its payload", file);
        assertEquals(PAYLOAD, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        Files.delete(Paths.get(file)); // so that the other post's file keeps the partner's name
    }

    @Test
    public void privateProcessRequestIsPostedToThePartnerAsNaesbRequest() throws Exception {
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(1);
        HttpServer receiver = receiver(got);
        // Connects to the fixture's bus daemon, where the server listens for initiator requests.
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:"
            + InteriorServerFixture.BUS_PORT);
        try {
            TibrvMsg data = new TibrvMsg();
            // The private process's request: X12, from host to partner, operation BC/1.0/Notify,
            // with PAYLOAD as the plain request.
            data.add("standardID", "X12");
            data.add("fromTp", InteriorServerFixture.HOST);
            data.add("toTp", InteriorServerFixture.PARTNER);
            data.add("operationID", "BC/1.0/Notify");
            data.add("plainRequest", PAYLOAD);
            TibrvMsg request = new TibrvMsg();
            request.add("^data^", data);
            // The subject on which the server takes requests from the private process.
            request.setSendSubject("AX.BC.inst1.X12.INITIATOR.REQUEST");
            bus.send(request);
            // What the host posted to the partner's receiver, with its Content-Type joined.
            byte[] post = got.poll(20, TimeUnit.SECONDS);
            assertNotNull("nothing posted", post);
            NaesbRequest naesb = (NaesbRequest) NaesbMimeReader.parseMIMEMessage(post).get("MessageObject");
            assertEquals(HOST_DUNS, naesb.getFromID());
            assertEquals(PARTNER_DUNS, naesb.getToID());
            // the partner decrypts it with its key
            PGPConfigInfo in = new PGPConfigInfo();
            in.setDecryptMessage(1);
            in.setVerifyMessage(-1);
            Key key = new Key();
            key.setKey(sPartner.getSecretKey());
            // The password keyPair gave the partner's secret key.
            key.setPrivKeyPwd("partner-pw");
            in.setPrivateKey(key);
            // The PGP message is taken from the NAESB request's input data and decrypted with the
            // partner's private key only.
            IBPGPMessage pgp = new IBPGPMessage(in, new ByteArrayInputStream((byte[]) naesb.getInputData().getPgpMessage()));
            pgp.initMessage(null, null, "HTTP");
            pgp.processMessage("Partner");
            assertEquals(PAYLOAD, new String(readAll(pgp.getProcessedMessage()), "UTF-8"));
        } finally {
            // Closes the bus transport and frees the receiver's port, even when an assertion
            // failed.
            bus.destroy();
            receiver.stop(0);
        }
    }

    /** The partner's NAESB receiver, which answers each post, then hands it on with its Content-Type joined */
    private static HttpServer receiver(BlockingQueue<byte[]> got) throws Exception {
        // Bound to PARTNER_HTTP_PORT on localhost, the port of the outbound channel URL set in
        // configure.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        receiver.createContext("/naesb", ex -> {
            try {
                // The body alone lacks the multipart boundary, which is in the header; joining
                // them makes bytes that parseMIMEMessage can read.
                byte[] post = readAll(MimeUtility.combine(new HashMap(Collections.singletonMap("Content-Type",
                    ex.getRequestHeaders().getFirst("Content-Type"))), ex.getRequestBody()));
                // Length -1 sends 200 with no body, and the post is queued only after the answer
                // is sent.
                ex.sendResponseHeaders(200, -1);
                got.add(post);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Closing the exchange ends the response even when reading failed.
                ex.close();
            }
        });
        receiver.start();
        return receiver;
    }

    /**
     * The partner's post of PAYLOAD, encrypted to the key given, as a NAESB form; the fields of
     * the receipt that the server answers.
     */
    private static Map<String, String> post(OmPgpKeyCreator to) throws Exception {
        return post(to, "", PARTNER_DUNS);
    }

    /**
     * As post(to), with the parameters given added to the type of the encrypted payload part, from
     * the partner whose DUNS number is given
     */
    private static Map<String, String> post(OmPgpKeyCreator to, String octetParams, String from) throws Exception {
        // Armored AES256 encryption to the given public key, with the inner file name order.edi
        // that the delivered file keeps.
        PGPConfigInfo out = new PGPConfigInfo();
        out.encryptMessage(true);
        out.ArmorFile(true);
        out.setEncryptionAlgorithm("AES256");
        out.setInputFileName("order.edi");
        Key key = new Key();
        key.setKey(to.getPublicKey());
        out.setPublicKey(key);
        OBPGPMessage pgp = new OBPGPMessage(out, new ByteArrayInputStream(PAYLOAD.getBytes("UTF-8")));
        pgp.initMessage(null, null, "HTTP");
        pgp.packageMessage("Host");
        // The form's text fields; "to" is always HOST_DUNS, and refnum and receipt fields are the
        // same for every post.
        String[][] fields = { { "from", from }, { "to", HOST_DUNS }, { "version", "1.9" },
            { "receipt-disposition-to", "http://partner.example.com/naesb" },
            { "receipt-report-type", "gisb-acknowledgement-receipt" }, { "input-format", "X12" }, { "refnum", "ref-1" } };
        StringBuilder form = new StringBuilder(form(fields));
        // The input-data part is a nested multipart/encrypted body with boundary b2: a control
        // part and then the armored ciphertext, with octetParams appended to its type. b2 closes,
        // then b1 closes the form.
        form.append("--b1\r\nContent-Disposition: form-data; name=\"input-data\"; filename=\"order.edi.pgp\"\r\n")
            .append("Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\"b2\"\r\n\r\n")
            .append("--b2\r\nContent-Type: application/pgp-encrypted\r\n\r\nVersion: 1\r\n")
            .append("--b2\r\nContent-Type: application/octet-stream" + octetParams + "\r\n\r\n")
            .append(new String(readAll(pgp.getPackagedMessage()), "US-ASCII")).append("\r\n--b2--\r\n--b1--\r\n");

        // The package=naesb query sends the post to the server's X12 URL as a NAESB post.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort()
            + "/X12?package=naesb").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b1");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes("US-ASCII"));
        }
        // Every post, including an undecryptable one, must get HTTP 200.
        assertEquals(200, c.getResponseCode());
        // The receipt is parsed with the response's own Content-Type so its boundary is known.
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(readAll(c.getInputStream()), c.getContentType()));
        // Compares the type with its boundary stripped, because the boundary differs per response.
        assertEquals("multipart/report; report-type=\"gisb-acknowledgement-receipt\"", c.getContentType().replaceAll(
            "; boundary=.*", ""));
        Map<String, String> fieldsOut = new HashMap<String, String>();
        // Body part 1, the receipt's second part, holds CRLF-separated name=value lines.
        for (String line : ((String) mp.getBodyPart(1).getContent()).split("\r\n")) {
            // Splits at the first "=" and drops each line's last character, so a line
            // request-status=ok followed by one terminator gives the entry request-status → ok.
            fieldsOut.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1, line.length() - 1));
        }
        return fieldsOut;
    }

    /** The fields as parts of a form whose boundary is "b1", without the closing boundary */
    static String form(String[][] fields) {
        StringBuilder form = new StringBuilder();
        for (String[] f : fields) {
            form.append("--b1\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1])
                .append("\r\n");
        }
        return form.toString();
    }

    /**
     * An RSA/RSA pair for name, with a 1024-bit key size, that expires one year after creation and
     * is protected by the password name + "-pw".
     */
    private static OmPgpKeyCreator keyPair(String name) throws Exception {
        Calendar expiry = new GregorianCalendar();
        expiry.add(Calendar.YEAR, 1);
        OmPgpKeyCreator creator = new OmPgpKeyCreator(name, OmPgpKeyCreator.RSA_RSA, name, name + "@example.com", expiry,
            name + "-pw", 1024);
        creator.createKey();
        return creator;
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4096-byte chunks until read returns -1, or returns 0.
        for (int n; (n = is.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
