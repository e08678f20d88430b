package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.impl.om.OmPgpKeyCreator;
import com.tibco.ax.fw.naesb.NaesbErrorNotification;
import com.tibco.ax.fw.naesb.NaesbMimeReader;
import com.tibco.ax.fw.naesb.NaesbReceiptInputData;
import com.tibco.ax.fw.naesb.NaesbRequest;
import com.tibco.ax.fw.naesb.inbound.NaesbErrorNotifyMimeMessage;
import com.tibco.ax.fw.naesb.inbound.NaesbIBMimeMessage;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigInfo;
import com.tibco.ax.fw.naesb.outbound.NaesbOBMimeMessage;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessage;
import com.tibco.ax.fw.pgp.runtime.OBPGPMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.TracerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * J11: a NAESB form post, its payload PGP encrypted to the receiver, is parsed by the receiving
 * side, which decrypts the payload and answers with an acknowledgement receipt; a bad post gets an
 * error receipt, and a post that does not decrypt gets a signed Error Notification.
 */
public class NaesbExchangeTest {

    private static final byte[] PAYLOAD = "ISA*00*NAESB nomination~\r\nIEA*1*000000001~\r\n".getBytes();
    private static OmPgpKeyCreator sHost, sPartner;
    private static IParticipant sHostP, sPartnerP;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The PGP message of the last post */
    private byte[] mPgp;

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        INTStreamUtils.initialize(System.getProperty("java.io.tmpdir"), 0, 0);
        sHost = keyPair("host");
        sPartner = keyPair("partner");
        sHostP = PartnerContext.participant("Host", "111111111");
        sPartnerP = PartnerContext.participant("Partner", "222222222");
    }

    /** With no server running, notices are written under the runtime's fallback directory ./tmp: left empty, it goes. */
    @After
    public void removeFallbackTempDir() {
        new File("tmp").delete();
    }

    @Test
    public void encryptedPostIsReceivedDecryptedAndAcknowledged() throws Exception {
        byte[] post = post("X12", false);
        PartnerContext ib = inbound(post, "txn-ib-1");
        NaesbIBMimeMessage msg = new NaesbIBMimeMessage(post, "HTTP", "doc-1", ib);
        msg.initMessage(null, trace(), null);
        assertEquals("Partner", msg.getFromPartner().getName());
        assertEquals("Host", msg.getToPartner().getName());
        NaesbRequest request = (NaesbRequest) msg.getNaesbMesssgeObject();
        assertTrue(request.isPgpRequired());
        assertEquals("txn-ob-1", request.getRefnum());
        assertFalse(request.isReceiptSignRequired());
        assertEquals("order.edi", request.getInputData().getFilename());

        // what the inbound PGP step does for a NAESB request: decrypt with the host's key
        PGPConfigInfo in = new PGPConfigInfo();
        in.setVerifyMessage(0);
        in.setDecryptMessage(1);
        in.setPrivateKey(key(sHost.getSecretKey(), "host-pw"));
        in.setPublicKey(key(sPartner.getPublicKey(), null));
        assertArrayEquals(mPgp, (byte[]) request.getInputData().getPgpMessage());
        IBPGPMessage pgp = new IBPGPMessage(in, new ByteArrayInputStream(mPgp));
        pgp.initMessage(null, null, "HTTP");
        pgp.processMessage("Partner");
        assertArrayEquals(PAYLOAD, readAll(pgp.getProcessedMessage()));

        request.setTime_c("2026111703");
        request.setTime_c_qual("-5");
        SyncReply reply = ((IBNaesbHandler) ib.handler()).generateSyncReply(request, null, trace(), "Partner");
        assertEquals("200", reply.getStatusCode());
        Map<String, String> receipt = receipt(reply, "Success");
        assertEquals("ok", receipt.get("request-status"));
        assertEquals("txn-ib-1", receipt.get("trans-id"));
        assertEquals("2026111703", receipt.get("time-c"));
    }

    @Test
    public void badPostIsAnsweredWithErrorReceipt() throws Exception {
        PartnerContext ib = inbound(post("EDIFACT", true), "txn-ib-2");
        IBNaesbHandler handler = (IBNaesbHandler) ib.handler();
        handler.prepareSyncReceipt("s1", 0, trace(), null);
        SyncReply reply = handler.mService.getSyncReply();
        assertEquals("500", reply.getStatusCode());
        assertEquals("EEDM107: Invalid input format", receipt(reply, "Error").get("request-status"));
        assertTrue(ib.getMsgFailed());
    }

    @Test
    public void undecryptablePostGetsSignedErrorNotification() throws Exception {
        PartnerContext ib = inbound(new byte[0], "txn-ib-3");
        NaesbRequest request = new NaesbRequest();
        request.setFrom("222222222");
        request.setTo("111111111");
        request.setInputFormat("X12");
        request.setRefnum("txn-ob-3");
        HashMap errorInfo = NaesbErrorObject.createError("bad key", null, "699", null, ErrorMessageFormatter.format("EEDM699"), true);
        request.setErrorInfo(errorInfo);
        request.setDecryptionError(true);

        NaesbConfigInfo config = new NaesbConfigInfo();
        config.setContentType("multipart/form-data");
        config.setURL("http://localhost:8080/X12?package=naesb");
        IBMsgReplyContext reply = new IBMsgReplyContext(new MessageData(), ib);
        reply.setToPartner(sPartnerP);
        NaesbErrorNotifyMimeMessage note = new NaesbErrorNotifyMimeMessage(null, ib, reply, config, null);
        note.initMessage(request, "HTTP", "error-222222222-txn-ib-3.not", null, trace());
        PGPConfigInfo sign = new PGPConfigInfo();
        sign.signMessage(true);
        sign.ArmorFile(true);
        sign.setMessageDigestAlgorithm("SHA256");
        sign.setInputFileName("error-222222222-txn-ib-3.not");
        sign.setPrivateKey(key(sHost.getSecretKey(), "host-pw"));
        note.processPgpMessage(sign, "s1", 0, trace());
        String boundary = "--boundary2--" + BoundaryGenerator.generateBoundary();
        note.preprocessSignedPayload(boundary);
        note.packageMessageToFormData(boundary);

        // the partner receives it
        byte[] post = receive(note.getPackagedMessage());
        NaesbErrorNotification got = (NaesbErrorNotification) NaesbMimeReader.parseMIMEMessage(post).get("MessageObject");
        assertTrue(got.isPgpRequired());
        assertEquals("111111111", got.getFromID());
        String text = got.getErrorInPlainText();
        assertTrue(text, text.contains("request-status=EEDM699: Decryption Error*"));
        assertTrue(text, text.contains("resp-trans-id=txn-ib-3*"));
        assertTrue(text, text.contains("comments=bad key*"));
        NaesbReceiptInputData data = (NaesbReceiptInputData) got.getInputData();
        assertEquals("sha256", data.getMicalg());
        PGPConfigInfo check = new PGPConfigInfo(); // the signature part alone verifies with the host's key
        check.setPublicKey(key(sHost.getPublicKey(), null));
        IBPGPMessage signed = new IBPGPMessage(check, new ByteArrayInputStream(data.getPgpSignature()));
        signed.initMessage(null, null, null);
        signed.processMessage("Host");
        assertTrue(new String(readAll(signed.getProcessedMessage())).contains("request-status=EEDM699: Decryption Error*"));
    }

    /** The sender's outbound side: the payload PGP encrypted to the host, then packaged as a NAESB form post. */
    private byte[] post(String protocol, boolean signedReceipt) throws Exception {
        PartnerContext ob = new PartnerContext(protocol, "package=naesb", null, new byte[0], "txn-ob-1");
        ob.setFromPartner(sPartnerP);
        ob.setToPartner(sHostP);

        PGPConfigInfo out = new PGPConfigInfo();
        out.encryptMessage(true);
        out.ArmorFile(false);
        out.setEncryptionAlgorithm("AES256");
        out.setInputFileName("order.edi");
        out.setPublicKey(key(sHost.getPublicKey(), null));
        OBPGPMessage pgp = new OBPGPMessage(out, new ByteArrayInputStream(PAYLOAD));
        pgp.initMessage(null, null, "HTTP");
        pgp.packageMessage("Host");
        File pgpFile = new File(tmp.getRoot(), "order.edi.pgp");
        try (FileOutputStream fos = new FileOutputStream(pgpFile)) {
            mPgp = readAll(pgp.getPackagedMessage());
            fos.write(mPgp);
        }
        MessageData data = ob.getBusinessMsg().getMessage();
        data.setMessage(pgpFile.getPath(), true);

        NaesbConfigInfo config = new NaesbConfigInfo();
        config.setContentType("multipart/form-data");
        config.setURL("http://localhost:8080/X12?package=naesb");
        config.setReceiptSignatureRequired(signedReceipt);
        NaesbOBMimeMessage msg = new NaesbOBMimeMessage(ob, config, null);
        msg.initMessage(null, trace(), null, "HTTP");
        String boundary = "--boundary2--" + BoundaryGenerator.generateBoundary();
        msg.preprocessPayloadToFormBody(boundary);
        msg.packageMessageToFormData(boundary);
        return receive(msg.getPackagedMessage());
    }

    /** What the receiving HTTP transport hands on: the request's headers joined to its body. */
    private static byte[] receive(Object request) throws Exception {
        HashMap split = MimeUtility.splitMIMEMessage(readAll((InputStream) request), false);
        return readAll(MimeUtility.combine(new HashMap((Map) split.get("headers")), split.get(MimeUtility.CONTENT_LC)));
    }

    private static Map<String, String> receipt(SyncReply reply, String title) throws Exception {
        String ctype = (String) reply.getHeadersMap().get("content-type");
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(reply.getReplyMsg().getMsgAsBytes(), ctype));
        assertEquals(2, mp.getCount());
        assertTrue(((String) mp.getBodyPart(0).getContent()).contains("Acknowledgement Receipt " + title));
        Map<String, String> fields = new HashMap<String, String>();
        for (String line : ((String) mp.getBodyPart(1).getContent()).split("\r\n")) {
            assertTrue(line, line.endsWith("*"));
            fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1, line.length() - 1));
        }
        return fields;
    }

    private static PartnerContext inbound(byte[] post, String txn) {
        return new PartnerContext("X12", "package=naesb", null, post, txn, sHostP, sPartnerP);
    }

    private static OmPgpKeyCreator keyPair(String name) throws Exception {
        Calendar expiry = new GregorianCalendar();
        expiry.add(Calendar.YEAR, 1);
        OmPgpKeyCreator creator = new OmPgpKeyCreator(name, OmPgpKeyCreator.RSA_RSA, name, name + "@example.com", expiry,
            name + "-pw", 1024);
        creator.createKey();
        return creator;
    }

    private static Key key(byte[] content, String pwd) {
        Key key = new Key();
        key.setKey(content);
        key.setPrivKeyPwd(pwd);
        return key;
    }

    private static BCTrace trace() {
        return TracerFactory.getTracer("NaesbExchangeTest");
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
