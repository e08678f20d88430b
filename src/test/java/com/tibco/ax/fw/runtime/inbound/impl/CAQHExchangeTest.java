/*
 * Starts one interior server per class through InteriorServerFixture, set up by configure with two
 * protocols bound between host and partner, and drives CORE exchanges against it in both
 * directions. Inbound tests post MIME forms or SOAP envelopes to the launcher's HTTP port, where
 * the package query picks the handling, then read the synchronous reply and wait on a bus subject
 * for what reaches the private process. Outbound tests send private-process requests on the bus
 * and bind a local HttpServer on the partner's port to capture each post and answer it. sServer,
 * set in startServer, is the only shared state; post reads its port. Each outbound test frees the
 * partner port in its finally block so the next test can bind it.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.tibrv.TibrvRvdTransport;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.tibrv.TibrvMsg;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A CAQH CORE batch request posted to the running server as a MIME form and as a SOAP
 * envelope, from the partner (SenderID) to the host (ReceiverID), each answered at once by the
 * handler the post's package query names and its payload handed to the private process; a form
 * from an unknown sender is refused. Requests of the private process go to the partner as a MIME
 * form and as a SOAP envelope, as the partner's channel for each protocol takes them.
 */
public class CAQHExchangeTest {

    /**
     * As a class rule the folder exists before startServer runs and is deleted after the last
     * test, so the server's directory lasts for the whole class.
     */
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    /**
     * An all-ASCII X12 string, so its String.length(), sent as PayloadLength, equals its UTF-8
     * byte count. It holds '*' and '~', which is why regexes below quote it.
     */
    private static final String PAYLOAD = "ISA*00*270 eligibility~IEA*1*000000001~";
    /**
     * Null until startServer runs. post reads the HTTP port from it, so posting needs the server
     * started first.
     */
    private static InteriorServerMain sServer;
    /** The partner's answer to a CORE batch submission */
    private static final String SOAP_ANSWER = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
        + "<soapenv:Body><cor:COREEnvelopeBatchSubmissionResponse xmlns:cor=\"http://www.caqh.org/SOAP/WSDL/CORERule2.2.0.xsd\">"
        + "<cor:PayloadType>X12_999_Response_005010X231A1</cor:PayloadType><cor:ProcessingMode>Batch</cor:ProcessingMode>"
        + "<cor:PayloadID>pl-4</cor:PayloadID><cor:TimeStamp>2026-11-17T03:30:01Z</cor:TimeStamp><cor:SenderID>"
        + InteriorServerFixture.PARTNER + "</cor:SenderID><cor:ReceiverID>" + InteriorServerFixture.HOST + "</cor:ReceiverID>"
        + "<cor:CORERuleVersion>2.2.0</cor:CORERuleVersion><cor:ErrorCode>Success</cor:ErrorCode>"
        + "<cor:ErrorMessage>None</cor:ErrorMessage></cor:COREEnvelopeBatchSubmissionResponse></soapenv:Body></soapenv:Envelope>";

    /**
     * Runs once, before any test, so every test shares one server and repository.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // configure is handed over as a method reference and called by the fixture with the
        // repository. The empty Properties adds nothing to the launcher settings.
        sServer = InteriorServerFixture.server(sTmp.getRoot(), null, new Properties(), CAQHExchangeTest::configure);
    }

    /**
     * The shipped EZComm protocol between host and partner, and the same grammar as protocol X12;
     * the host sends each protocol's requests to the partner's CAQH receiver, EZComm's as MIME
     * forms, X12's as SOAP envelopes. The server keeps message streams of one byte and more in
     * files (bc.ediint.streamSize), so that the payloads outlive the hand-over to the BMH.
     */
    private static void configure(IRepository r) {
        // configure declares no checked exceptions, so any failure is rethrown unchecked at 240
        // and fails server start-up.
        try {
            IPProfileStore ps = r.getPProfileStore();
            // The host and partner are each looked up by name and locked for editing. The casts
            // give the participant type that the enable and channel calls below need.
            IParticipant host = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.HOST));
            IParticipant partner = (IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.PARTNER));
            // The agreement is the one between these two participants, locked so that a protocol
            // binding can be added to it in the loop.
            IBizAgreement ba = (IBizAgreement) ps.lockForEdit(ps.getBizAgreementCatalog().getAgreementByParticipants(host,
                partner));
            // Both passes load the same EZComm grammar and schema resources, so "X12" is EZComm's
            // grammar under a second name. Every step in the body runs once per protocol.
            for (String name : new String[] { "EZComm", "X12" }) {
                IPluginInfo pi = r.getOperationStore().addPlugin(name);
                pi.setActivated(true);
                // The grammar takes the plug-in's name, which also forms the bus subjects, such as
                // AX.BC.inst1.X12.INITIATOR.REQUEST.
                IProtocolGrammar g = pi.addGrammar(name);
                g.setActivated(true);
                // Both resources resolve through IRepository's class loader, so they must be on
                // the same classpath as the repository classes.
                ClassLoader cl = IRepository.class.getClassLoader();
                g.saveOrUpdateGrammar(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", cl), false);
                g.saveAeSchema(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.aeSchema.xsd", cl));
                // Builds the operation path BC/1.0/Notify, the operationID that the
                // private-process requests in the outbound tests name.
                g.getRootDir().addDir("BC").addDir("1.0").addOperation(g.getTransactionTypesMeta().getTransactionByName(
                    "notify"), "Notify");
                // The grammar is enabled and active on both participants, and the binding at 228
                // allows all of its operations, so none of the requests here is refused for its
                // operation.
                host.addEnabledProtocol(g).setActive(true);
                partner.addEnabledProtocol(g).setActive(true);
                IProtocolBinding b = ba.addBinding(g);
                b.setAllowAllOps(true);
                // One outbound HTTP channel per protocol on the partner, named caqhEZComm and
                // caqhX12.
                OmHttpTransport out = (OmHttpTransport) OmUtil.createCI((OmStoreItem) partner, "caqh" + name,
                    BCTransportType.HTTP, BCFlowDirection.OUTBOUND);
                // Both channels post to the partner port's /caqh. Nothing listens there except the
                // HttpServer that the outbound tests start.
                out.setUrl("http://localhost:" + InteriorServerFixture.PARTNER_HTTP_PORT + "/caqh");
                out.setCaqhPackage(true);
                // "X12" gets SOAP_WSDL and every other name gets MIME.
                // privateProcessRequestsGoToThePartnerAsMimeAndSoap checks exactly this split.
                out.setCaqhPackageType(name.equals("X12") ? "SOAP_WSDL" : "MIME");
                // The channel becomes the host's primary transport in the binding, which makes it
                // the one used for the host's requests of this protocol.
                b.getView(host).setPrimaryTransport(out);
            }
            ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo())).getBcProperties().addProperty(
                "bc.ediint.streamSize", BCPropertyDataType.INTEGER, Integer.valueOf(1), null);
        } catch (Exception e) {
            // Wraps the checked cause so it surfaces from the fixture's start-up call.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One method covers three posts in a fixed order, accepted form, refused form, then SOAP, all
     * sharing one listener queue.
     */
    @Test
    public void mimeAndSoapBatchRequestsAreAnsweredAndDelivered() throws Exception {
        // The subscription is made before anything is posted, so a delivery that arrives quickly
        // is not missed.
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.EZComm.RESPONDER.REQUEST");
        HttpURLConnection mime = postForm(InteriorServerFixture.PARTNER);
        assertEquals(200, mime.getResponseCode());
        // The reply is itself a multipart form, parsed with the reply's own Content-Type so its
        // boundary is known. Sender and receiver come back swapped, and PayloadType and PayloadID
        // repeat the request's values.
        Map<String, String> fields = formFields(mime.getContentType(), readAll(mime.getInputStream()));
        assertEquals("X12_270_Request_005010X279A1", fields.get("PayloadType"));
        assertEquals(InteriorServerFixture.HOST, fields.get("SenderID"));
        assertEquals(InteriorServerFixture.PARTNER, fields.get("ReceiverID"));
        assertEquals("pl-1", fields.get("PayloadID"));
        // poll waits up to 20 seconds and returns null on timeout, which assertDelivered reports
        // as "nothing delivered".
        assertDelivered(got.poll(20, TimeUnit.SECONDS));

        // the service finds no partner for it
        HttpURLConnection stranger = postForm("Stranger");
        // The refusal is a 500 whose error-stream text is compared exactly, so any change to the
        // server's wording breaks this test.
        assertEquals(500, stranger.getResponseCode());
        assertEquals("Internal System Error: Partner null not configured", new String(readAll(stranger.getErrorStream()), "UTF-8"));

        // A SOAP 1.2 envelope carrying the partner's credentials in a WS-Security UsernameToken.
        // Its Payload is an XOP include whose cid:payload@partner must match the second part's
        // Content-ID.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\"><soapenv:Header>"
            + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
            + "<wsse:UsernameToken><wsse:Username>" + InteriorServerFixture.PARTNER_USER + "</wsse:Username><wsse:Password>"
            + InteriorServerFixture.PARTNER_PASSWORD + "</wsse:Password></wsse:UsernameToken></wsse:Security>"
            + "</soapenv:Header><soapenv:Body>"
            + "<cor:COREEnvelopeBatchSubmission xmlns:cor=\"http://www.caqh.org/SOAP/WSDL/CORERule2.2.0.xsd\">"
            + "<cor:PayloadType>X12_270_Request_005010X279A1</cor:PayloadType><cor:ProcessingMode>Batch</cor:ProcessingMode>"
            + "<cor:PayloadID>pl-2</cor:PayloadID><cor:PayloadLength>" + PAYLOAD.length() + "</cor:PayloadLength>"
            + "<cor:TimeStamp>2026-11-17T03:30:00Z</cor:TimeStamp><cor:SenderID>" + InteriorServerFixture.PARTNER
            + "</cor:SenderID><cor:ReceiverID>" + InteriorServerFixture.HOST + "</cor:ReceiverID>"
            + "<cor:CORERuleVersion>2.2.0</cor:CORERuleVersion><cor:Payload><xop:Include"
            + " xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:payload@partner\"/></cor:Payload>"
            + "</cor:COREEnvelopeBatchSubmission></soapenv:Body></soapenv:Envelope>";
        // A multipart/related body on boundary b1 with CRLF line ends as MIME requires. The first
        // part is the envelope (Content-ID soap@partner, named by start), the second is the raw
        // payload, and "--b1--" closes it.
        String body = "--b1\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"application/soap+xml\"\r\n"
            + "Content-ID: <soap@partner>\r\n\r\n" + envelope + "\r\n--b1\r\nContent-Type: application/octet-stream\r\n"
            + "Content-ID: <payload@partner>\r\n\r\n" + PAYLOAD + "\r\n--b1--\r\n";
        // The package caqh-soap selects the SOAP handling, and the header carries the XOP type,
        // start part and the BatchSubmitTransaction action.
        HttpURLConnection soap = post("caqh-soap", "multipart/related; boundary=b1; type=\"application/xop+xml\";"
            + " start=\"<soap@partner>\"; start-info=\"application/soap+xml\"; action=\"BatchSubmitTransaction\"", body);
        assertEquals(200, soap.getResponseCode());
        String reply = new String(readAll(soap.getInputStream()), "UTF-8");
        // (?s) lets '.' span line breaks. The reply must name HOST as SenderID and PARTNER as
        // ReceiverID, the reverse of the request.
        assertTrue(reply, reply.matches("(?s).*COREEnvelopeBatchSubmissionResponse.*SenderID>" + InteriorServerFixture.HOST
            + "<.*ReceiverID>" + InteriorServerFixture.PARTNER + "<.*ErrorCode>Success<.*"));
        // The SOAP delivery comes from the same queue, after the form's delivery was taken at 254.
        assertDelivered(got.poll(20, TimeUnit.SECONDS));
    }

    /** A form whose payload reads "error" is a request as any other */
    @Test
    public void mimeBatchRequestWithErrorPayloadIsAnsweredAndDelivered() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.EZComm.RESPONDER.REQUEST");
        // With payload "error", PayloadLength becomes 5, and everything else matches a normal
        // form.
        HttpURLConnection mime = postForm(InteriorServerFixture.PARTNER, "error");
        assertEquals(200, mime.getResponseCode());
        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        // The delivered request carries the literal text as plainRequest, showing that the text is
        // not treated as a failure.
        assertEquals("error", ((TibrvMsg) msg.get("^data^")).get("plainRequest"));
    }

    /** A SOAP batch request laid out on lines, as partners' tools write it, is read as well */
    @Test
    public void indentedSoapBatchRequestIsAnsweredAndDelivered() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.EZComm.RESPONDER.REQUEST");
        // Same envelope as the single-line SOAP test, with line breaks and two-space indents
        // between elements and PayloadID pl-5.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">\n<soapenv:Header>\n"
            + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
            + "<wsse:UsernameToken><wsse:Username>" + InteriorServerFixture.PARTNER_USER + "</wsse:Username><wsse:Password>"
            + InteriorServerFixture.PARTNER_PASSWORD + "</wsse:Password></wsse:UsernameToken></wsse:Security>\n"
            + "</soapenv:Header>\n<soapenv:Body>\n"
            + "<cor:COREEnvelopeBatchSubmission xmlns:cor=\"http://www.caqh.org/SOAP/WSDL/CORERule2.2.0.xsd\">\n"
            + "  <cor:PayloadType>X12_270_Request_005010X279A1</cor:PayloadType>\n  <cor:ProcessingMode>Batch</cor:ProcessingMode>\n"
            + "  <cor:PayloadID>pl-5</cor:PayloadID>\n  <cor:PayloadLength>" + PAYLOAD.length() + "</cor:PayloadLength>\n"
            + "  <cor:TimeStamp>2026-11-17T03:30:00Z</cor:TimeStamp>\n  <cor:SenderID>" + InteriorServerFixture.PARTNER
            + "</cor:SenderID>\n  <cor:ReceiverID>" + InteriorServerFixture.HOST + "</cor:ReceiverID>\n"
            + "  <cor:CORERuleVersion>2.2.0</cor:CORERuleVersion>\n  <cor:Payload><xop:Include"
            + " xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:payload@partner\"/></cor:Payload>\n"
            + "</cor:COREEnvelopeBatchSubmission>\n</soapenv:Body>\n</soapenv:Envelope>";
        // Same multipart/related framing as at 274, with only the envelope's layout differing.
        String body = "--b1\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"application/soap+xml\"\r\n"
            + "Content-ID: <soap@partner>\r\n\r\n" + envelope + "\r\n--b1\r\nContent-Type: application/octet-stream\r\n"
            + "Content-ID: <payload@partner>\r\n\r\n" + PAYLOAD + "\r\n--b1--\r\n";
        HttpURLConnection soap = post("caqh-soap", "multipart/related; boundary=b1; type=\"application/xop+xml\";"
            + " start=\"<soap@partner>\"; start-info=\"application/soap+xml\"; action=\"BatchSubmitTransaction\"", body);
        assertEquals(200, soap.getResponseCode());
        String reply = new String(readAll(soap.getInputStream()), "UTF-8");
        // Checking that pl-5 comes back shows the indented fields were actually read, not just
        // that some reply was produced.
        assertTrue(reply, reply.matches("(?s).*COREEnvelopeBatchSubmissionResponse.*PayloadID>pl-5<.*ErrorCode>Success<.*"));
        assertDelivered(got.poll(20, TimeUnit.SECONDS));
    }

    /**
     * Requests of the private process that name the CORE fields go to the partner's receiver in
     * the envelope of its channel's package type, and the partner's answers are read.
     */
    @Test
    public void privateProcessRequestsGoToThePartnerAsMimeAndSoap() throws Exception {
        // Capacity 2, one post per protocol. add throws if the queue is full, so a third post
        // would fail inside the handler.
        BlockingQueue<String[]> got = new ArrayBlockingQueue<String[]>(2);
        // Binds the exact port configure gave both outbound channels. Backlog 0 means the system
        // default.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        // Records each post's Content-Type and body, then answers in kind: a form gets a form
        // reply, anything else gets SOAP_ANSWER.
        receiver.createContext("/caqh", ex -> {
            try {
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                got.add(new String[] { ctype, new String(readAll(ex.getRequestBody()), "UTF-8") });
                // The form helper's output is followed here by the closing "--b1--" delimiter,
                // matching the boundary declared at 342.
                byte[] answer = (ctype.startsWith("multipart/form-data") ? NaesbExchangeTest.form(new String[][] {
                    { "PayloadType", "X12_999_Response_005010X231A1" }, { "ProcessingMode", "Batch" }, { "PayloadID", "pl-3" },
                    { "Timestamp", "2026-11-17T03:30:01Z" }, { "SenderID", InteriorServerFixture.PARTNER },
                    { "ReceiverID", InteriorServerFixture.HOST }, { "CORERuleVersion", "2.2.0" }, { "ErrorCode", "Success" },
                    { "ErrorMessage", "None" } }) + "--b1--\r\n" : SOAP_ANSWER).getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", ctype.startsWith("multipart/form-data")
                    ? "multipart/form-data; boundary=b1" : "application/soap+xml; charset=UTF-8");
                // The exact length is sent, so the client reads a fixed-size body rather than a
                // chunked one.
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Closing in finally ends the exchange even when building the answer throws, so
                // the server is not left waiting.
                ex.close();
            }
        });
        receiver.start();
        // The trailing '>' wildcard matches every subject under AX.BC.inst1, so both responses and
        // ERROR subjects are seen.
        BlockingQueue<TibrvMsg> pp = InteriorServerFixture.listen("AX.BC.inst1.>");
        // Connects to the same bus service and daemon the fixture uses, so the interior server
        // receives what is sent here.
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:"
            + InteriorServerFixture.BUS_PORT);
        try {
            for (String protocol : new String[] { "EZComm", "X12" }) {
                TibrvMsg data = new TibrvMsg();
                // Routing fields (standardID, fromTp, toTp, operationID) plus the CORE fields and
                // host credentials. The SOAP check at 384 expects UserName to come out as
                // Username.
                String[][] fields = { { "standardID", protocol }, { "fromTp", InteriorServerFixture.HOST },
                    { "toTp", InteriorServerFixture.PARTNER }, { "operationID", "BC/1.0/Notify" }, { "plainRequest", PAYLOAD },
                    { "PayloadType", "X12_270_Request_005010X279A1" }, { "ProcessingMode", "Batch" },
                    { "PayloadID", "pl-" + protocol }, { "PayloadLength", String.valueOf(PAYLOAD.length()) },
                    { "TimeStamp", "2026-11-17T03:30:00Z" }, { "SenderID", InteriorServerFixture.HOST },
                    { "ReceiverID", InteriorServerFixture.PARTNER }, { "CORERuleVersion", "2.2.0" },
                    { "CORESOAPBodyElement", "COREEnvelopeBatchSubmission" }, { "UserName", "hostUser" },
                    { "Password", "hostSecret" } };
                for (String[] f : fields) {
                    data.add(f[0], f[1]);
                }
                TibrvMsg request = new TibrvMsg();
                // The fields are nested under ^data^, the same shape that assertDelivered reads
                // from inbound deliveries.
                request.add("^data^", data);
                // The subject picks the protocol, and through it the channel and package type:
                // AX.BC.inst1.EZComm... gives a form, AX.BC.inst1.X12... gives SOAP.
                request.setSendSubject("AX.BC.inst1." + protocol + ".INITIATOR.REQUEST");
                bus.send(request);
                // Waits for the receiver's record of the post. The loop handles one protocol at a
                // time, so this is the current protocol's post.
                String[] post = got.poll(20, TimeUnit.SECONDS);
                assertNotNull("nothing posted", post);
                if (protocol.equals("EZComm")) {
                    // The posted form is parsed with its own Content-Type, and Payload must carry
                    // PAYLOAD unchanged.
                    Map<String, String> form = formFields(post[0], post[1].getBytes("UTF-8"));
                    assertEquals("pl-EZComm", form.get("PayloadID"));
                    assertEquals(InteriorServerFixture.HOST, form.get("SenderID"));
                    assertEquals(InteriorServerFixture.PARTNER, form.get("ReceiverID"));
                    assertEquals(PAYLOAD, form.get("Payload"));
                } else {
                    assertTrue(post[0], post[0].startsWith("multipart/related"));
                    // Host1 and Partner1 are literals that assume the fixture's HOST and PARTNER
                    // values. \Q...\E quotes PAYLOAD because its '*' are regex metacharacters.
                    assertTrue(post[1], post[1].matches("(?s).*Username[^>]*>hostUser<.*<cor:COREEnvelopeBatchSubmission.*"
                        + "PayloadID>pl-X12<.*SenderID>Host1<.*ReceiverID>Partner1<.*\\Q" + PAYLOAD + "\\E.*"));
                }
                // the partner's answer is taken: the private process gets its response, with no error
                TibrvMsg m;
                // Skips other subjects until INITIATOR.RESPONSE arrives, failing on any .ERROR
                // subject. A 20-second gap leaves m null.
                while ((m = pp.poll(20, TimeUnit.SECONDS)) != null && !m.getSendSubject().endsWith("INITIATOR.RESPONSE")) {
                    assertTrue(String.valueOf(m), !m.getSendSubject().endsWith(".ERROR"));
                }
                assertNotNull("no response", m);
                // statusCode arrives as the string "200", not a number.
                assertEquals("200", ((TibrvMsg) m.get("^data^")).get("statusCode"));
            }
        } finally {
            // Runs even after a failed assertion, freeing the partner port for the next test's
            // HttpServer.
            bus.destroy();
            receiver.stop(0);
        }
    }

    /**
     * A real-time request and a batch results acknowledgement of the private process go to the
     * partner as SOAP envelopes, the first plain, the second with the SHA-1 of its payload.
     */
    @Test
    public void privateProcessRealTimeAndAckRequestsGoToThePartnerAsSoap() throws Exception {
        // Capacity 1 is enough because each post is taken at 447 before the next request is sent.
        BlockingQueue<String[]> got = new ArrayBlockingQueue<String[]>(1);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        receiver.createContext("/caqh", ex -> {
            try {
                String body = new String(readAll(ex.getRequestBody()), "UTF-8");
                got.add(new String[] { ex.getRequestHeaders().getFirst("Content-Type"), body });
                // Answers a real-time request with RealTimeResponse and ProcessingMode RealTime,
                // and anything else with BatchResultsAckSubmissionResponse.
                byte[] answer = (body.contains("RealTimeRequest") ? SOAP_ANSWER.replace("BatchSubmissionResponse",
                    "RealTimeResponse").replace(">Batch<", ">RealTime<") : SOAP_ANSWER.replace("BatchSubmissionResponse",
                    "BatchResultsAckSubmissionResponse")).getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                ex.close();
            }
        });
        receiver.start();
        // Only X12 initiator responses are listened for, one per request.
        BlockingQueue<TibrvMsg> pp = InteriorServerFixture.listen("AX.BC.inst1.X12.INITIATOR.RESPONSE");
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:"
            + InteriorServerFixture.BUS_PORT);
        try {
            // Each pair is a ProcessingMode and the CORE SOAP body element the request should be
            // wrapped in.
            for (String[] c : new String[][] { { "RealTime", "COREEnvelopeRealTimeRequest" },
                { "Batch", "COREEnvelopeBatchResultsAckSubmission" } }) {
                TibrvMsg data = new TibrvMsg();
                String[][] fields = { { "standardID", "X12" }, { "fromTp", InteriorServerFixture.HOST },
                    { "toTp", InteriorServerFixture.PARTNER }, { "operationID", "BC/1.0/Notify" }, { "plainRequest", PAYLOAD },
                    { "PayloadType", "X12_999_Response_005010X231A1" }, { "ProcessingMode", c[0] },
                    { "PayloadID", "pl-" + c[0] }, { "TimeStamp", "2026-11-17T03:30:00Z" },
                    { "SenderID", InteriorServerFixture.HOST }, { "ReceiverID", InteriorServerFixture.PARTNER },
                    { "CORERuleVersion", "2.2.0" }, { "CORESOAPBodyElement", c[1] }, { "UserName", "hostUser" },
                    { "Password", "hostSecret" } };
                for (String[] f : fields) {
                    data.add(f[0], f[1]);
                }
                TibrvMsg request = new TibrvMsg();
                request.add("^data^", data);
                request.setSendSubject("AX.BC.inst1.X12.INITIATOR.REQUEST");
                bus.send(request);
                String[] post = got.poll(20, TimeUnit.SECONDS);
                assertNotNull("nothing posted", post);
                // The post must open the named body element and repeat PayloadID, for example
                // pl-RealTime.
                assertTrue(post[1], post[1].matches("(?s).*<cor:" + c[1] + ".*PayloadID>pl-" + c[0] + "<.*"));
                if (c[0].equals("RealTime")) {
                    // The real-time request goes as plain application/soap+xml with the payload
                    // inline, unlike the ack, which carries a CheckSum.
                    assertTrue(post[0], post[0].startsWith("application/soap+xml"));
                    assertTrue(post[1], post[1].contains(PAYLOAD));
                } else {
                    // the SHA-1 of PAYLOAD, two hex digits a byte
                    assertTrue(post[1], post[1].contains("CheckSum>F548D1F74AF106C8BFEF9178F3C8DD175E180155<"));
                }
                // One response per request. A missing one fails the loop before the next case
                // runs.
                TibrvMsg m = pp.poll(20, TimeUnit.SECONDS);
                assertNotNull("no response", m);
                assertEquals("200", ((TibrvMsg) m.get("^data^")).get("statusCode"));
            }
        } finally {
            bus.destroy();
            receiver.stop(0);
        }
    }

    /** The private process's request holds the partner's payload */
    private static void assertDelivered(TibrvMsg msg) throws Exception {
        assertNotNull("nothing delivered", msg);
        // The delivered request nests its fields under ^data^, the same shape the outbound tests
        // build.
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
        assertEquals(PAYLOAD, data.get("plainRequest"));
    }

    /** The partner's CORE batch request as a MIME form, from the sender named to the host */
    private static HttpURLConnection postForm(String sender) throws Exception {
        // Sends the standard PAYLOAD.
        return postForm(sender, PAYLOAD);
    }

    private static HttpURLConnection postForm(String sender, String payload) throws Exception {
        // PayloadID is always pl-1, and PayloadLength is the given payload's char count, 5 for
        // "error".
        String[][] fields = { { "PayloadType", "X12_270_Request_005010X279A1" }, { "ProcessingMode", "Batch" },
            { "PayloadID", "pl-1" }, { "PayloadLength", String.valueOf(payload.length()) },
            { "Timestamp", "2026-11-17T03:30:00Z" }, { "SenderID", sender }, { "ReceiverID", InteriorServerFixture.HOST },
            { "CORERuleVersion", "2.2.0" }, { "Payload", payload } };
        // Posts with the caqh-mime package, and the closing delimiter is added here.
        return post("caqh-mime", "multipart/form-data; boundary=b1", NaesbExchangeTest.form(fields) + "--b1--\r\n");
    }

    private static HttpURLConnection post(String pkg, String contentType, String body) throws Exception {
        // Both MIME and SOAP posts go to /EZComm on the launcher's port, and only the package
        // query tells them apart.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/EZComm?package="
            + pkg).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Only the body is sent here. The caller then reads the response code, and on a 500 must
        // read getErrorStream, since getInputStream would throw.
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        return c;
    }

    /**
     * Maps each part's Content-Disposition name to its content as a string. If a name repeats, the
     * later part wins.
     */
    private static Map<String, String> formFields(String ctype, byte[] body) throws Exception {
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, ctype));
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            fields.put(name, String.valueOf(part.getContent()));
        }
        return fields;
    }

    /**
     * Reads until read returns -1 (or 0, which a non-empty buffer does not get) and leaves the
     * stream open.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
