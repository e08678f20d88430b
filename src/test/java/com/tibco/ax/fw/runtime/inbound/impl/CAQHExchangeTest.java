package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigInfo;
import com.tibco.ax.fw.caqh.mime.outbound.CAQHOBMimeMessage;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2BatchSubmitTransactionProcessor;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.TracerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * J12: a CAQH CORE batch request sent as a MIME form post and as a SOAP envelope, each received by
 * the handler the inbound service picks and answered at once; a request from an unknown sender
 * and an envelope without its sender are answered with the CORE errors the handlers build.
 */
public class CAQHExchangeTest {

    private static final String PAYLOAD = "ISA*00*270 eligibility~IEA*1*000000001~";
    private static IParticipant sHost, sProvider;

    @BeforeClass
    public static void setUp() throws Exception {
        INTStreamUtils.initialize(System.getProperty("java.io.tmpdir"), 0, 0);
        // the X12 protocol plug-in's extension, as the server registers it at start
        RuntimeExtension.sCreateExtension("X12", RuntimeExtension.class.getName());
        sHost = PartnerContext.participant("Payer", "111111111");
        sProvider = PartnerContext.participant("Provider", "222222222");
    }

    @Test
    public void mimeBatchRequestIsReceivedAndAnswered() throws Exception {
        IBCAQHMimeHandler handler = receiveMime("Provider");
        assertEquals(PAYLOAD, handler.mMessageContext.getBusinessMsg().getMessage().getMsgAsString(trace()));
        SyncReply reply = handler.mService.getSyncReply();
        assertEquals("200", reply.getStatusCode());
        Map<String, String> fields = formFields(reply);
        assertEquals("X12_270_Request_005010X279A1", fields.get("PayloadType"));
        assertEquals("Payer", fields.get("SenderID"));
        assertEquals("Provider", fields.get("ReceiverID"));
        assertEquals("pl-1", fields.get("PayloadID"));
    }

    @Test
    public void mimeRequestFromUnknownSenderIsAnsweredWithCoreError() throws Exception {
        SyncReply reply = receiveMime("Stranger").mService.getSyncReply();
        assertEquals("500", reply.getStatusCode());
        Map<String, String> fields = formFields(reply);
        assertEquals("COREEnvelopeError", fields.get("PayloadType"));
        assertEquals("Sender", fields.get("ErrorCode"));
        assertTrue(fields.get("ErrorMessage"), fields.get("ErrorMessage").contains("Stranger"));
    }

    @Test
    public void soapBatchSubmissionIsReceivedAndAnswered() throws Exception {
        IBCAQHSOAPHandler handler = receiveSoap("Provider");
        assertEquals(PAYLOAD, handler.mMessageContext.getBusinessMsg().getMessage().getMsgAsString(trace()));
        SyncReply reply = handler.mService.getSyncReply();
        assertEquals("200", reply.getStatusCode());
        String body = new String(reply.getReplyMsg().getMsgAsBytes(), "UTF-8");
        assertTrue(body, body.contains("COREEnvelopeBatchSubmissionResponse"));
        assertTrue(body, body.matches("(?s).*SenderID>Payer<.*ReceiverID>Provider<.*ErrorCode>Success<.*"));
    }

    @Test
    public void soapEnvelopeWithoutSenderIsAnsweredWithFault() throws Exception {
        SyncReply reply = receiveSoap(null).mService.getSyncReply();
        assertEquals("500", reply.getStatusCode());
        String body = new String(reply.getReplyMsg().getMsgAsBytes(), "UTF-8");
        assertTrue(body, body.matches("(?s).*Fault.*Value>Sender<.*Text>Sender  cannot be identified.<.*"));
    }

    /** The provider's outbound side packages the request, the payer's inbound handler answers it. */
    private static IBCAQHMimeHandler receiveMime(String sender) throws Exception {
        PartnerContext ob = new PartnerContext("X12", "package=caqh-mime", null, PAYLOAD.getBytes("UTF-8"), "txn-ob");
        fill(ob.getCaqhMap(), sender);
        CAQHConfigInfo config = new CAQHConfigInfo();
        config.setContentType("multipart/form-data");
        config.setURL("http://localhost:8080/X12?package=caqh-mime");
        CAQHOBMimeMessage out = new CAQHOBMimeMessage(ob, config, null);
        out.initMessage(null, trace(), null, "HTTP");
        out.packageMessageToFormData(BoundaryGenerator.generateBoundary(), false);

        HashMap split = MimeUtility.splitMIMEMessage(readAll((InputStream) out.getPackagedMessage()), false);
        PartnerContext ib = new PartnerContext("X12", "package=caqh-mime", new HashMap<String, String>((Map) split.get("headers")),
            (byte[]) split.get(MimeUtility.CONTENT_LC), "txn-ib", sHost, sProvider);
        IBCAQHMimeHandler handler = (IBCAQHMimeHandler) ib.handler();
        assertEquals(8, handler.prepareSyncReceipt("s1", 0, trace(), ib.getBusinessMsg().getMessage().getMsgAsBytes()));
        handler.checkBatchRealTime("s1", 0, trace());
        return handler;
    }

    private static IBCAQHSOAPHandler receiveSoap(String sender) throws Exception {
        PartnerContext ob = new PartnerContext("X12", "package=caqh-soap", null, new byte[0], "txn-ob");
        fill(ob.getCaqhMap(), sender);
        byte[] envelope = readAll(new CORE2BatchSubmitTransactionProcessor(ob).createSOAPRequest(PAYLOAD));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", ob.getBusinessMsg().getMessage().getContentType());

        PartnerContext ib = new PartnerContext("X12", "package=caqh-soap", headers, envelope, "txn-ib", sHost, sProvider);
        IBCAQHSOAPHandler handler = (IBCAQHSOAPHandler) ib.handler();
        handler.prepareSyncReceipt("s1", 0, trace(), envelope);
        handler.checkBatchRealTime("s1", 0, trace());
        return handler;
    }

    private static void fill(Map<String, String> caqh, String sender) {
        caqh.put("PayloadType", "X12_270_Request_005010X279A1");
        caqh.put("ProcessingMode", "Batch");
        caqh.put("PayloadID", "pl-1");
        caqh.put("PayloadLength", String.valueOf(PAYLOAD.length()));
        caqh.put("TimeStamp", "2026-11-17T03:30:00Z");
        if (sender != null) {
            caqh.put("SenderID", sender);
        }
        caqh.put("ReceiverID", "Payer");
        caqh.put("CORERuleVersion", "2.2.0");
    }

    private static Map<String, String> formFields(SyncReply reply) throws Exception {
        String ctype = (String) reply.getHeadersMap().get("Content-Type");
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(reply.getReplyMsg().getMsgAsBytes(), ctype));
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            fields.put(name, String.valueOf(part.getContent()));
        }
        return fields;
    }

    private static BCTrace trace() {
        return TracerFactory.getTracer("CAQHExchangeTest");
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
