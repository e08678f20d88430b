package com.tibco.ax.fw.ediint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.ediint.inbound.AS2IBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.mdn.MDNUtil;
import com.tibco.ax.fw.ediint.outbound.AS2ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS2OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * J08: a signed and encrypted AS2 message is decrypted and verified, its payload handed on, and
 * a signed MDN returned that the sender matches against the MIC it stored.
 */
public class AS2ExchangeTest {

    private static final byte[] PAYLOAD = "ISA*00*          *00*          *ZZ*PARTNER~\r\nIEA*1*000000001~\r\n".getBytes();

    private static KeyPair sHostKeys, sPartnerKeys;
    private static X509Certificate sHostCert, sPartnerCert;
    private static Identity sHostIdent, sPartnerIdent;

    @BeforeClass
    public static void keys() throws Exception {
        INTStreamUtils.initialize(System.getProperty("java.io.tmpdir"), 0, 0); // the engine's temp streams
        SMIMEUtil.init();
        sHostKeys = keyPair();
        sPartnerKeys = keyPair();
        sHostCert = cert("HOST", sHostKeys);
        sPartnerCert = cert("PARTNER", sPartnerKeys);
        sHostIdent = identity(sHostKeys, sHostCert);
        sPartnerIdent = identity(sPartnerKeys, sPartnerCert);
    }

    @Test
    public void signedEncryptedMessageGetsSignedMDNWithMatchingMIC() throws Exception {
        AS2OBMimeMessage ob = send();
        Map<String, HashMap> sent = new HashMap<String, HashMap>();
        HashMap entry = new HashMap();
        entry.put("MESSAGE_MIC", ob.getReceiptMicValue());
        sent.put(ob.getMimeMessageID(), entry);

        HashMap headers = new HashMap();
        byte[] raw = receive(ob, headers);
        assertTrue(MDNUtil.isSyncMDNRequest(headers));
        assertTrue(MDNUtil.needsSignature(headers));

        AS2IBMimeMessage ib = new AS2IBMimeMessage(raw, "AS2_HTTP", "doc-1");
        ib.initMessage(null, null, null);
        assertTrue(ib.getEncrypted());
        ib.processMessage(keyCred(sHostKeys), certCred(sPartnerCert), "PARTNER");
        assertTrue(ib.getSigned());
        ib.prepareOutput();
        assertArrayEquals(PAYLOAD, SMIMEUtil.readAll((InputStream) ib.getProcessedMessage()));

        byte[] mdn = ib.generateSyncMDN("http", "host@example.com", sHostIdent, "sha1", null);
        AS2IBMimeMessage rcpt = new AS2IBMimeMessage(mdn, "AS2_HTTP", "doc-1");
        rcpt.initMessage(null, null, store(sent));
        rcpt.processMessage(null, certCred(sHostCert), "HOST");
        assertTrue(rcpt.isMDNMessage() && rcpt.getSigned());
        assertEquals(ob.getMimeMessageID(), rcpt.getOriginalMimeMessageId());
        rcpt.compareMICValues(rcpt.retrieveSyncMDNRequestInfo());
    }

    @Test
    public void tamperedMessageGetsErrorMDN() throws Exception {
        AS2OBMimeMessage ob = send();
        byte[] raw = receive(ob, new HashMap());
        raw[raw.length - 40] ^= 0x01;   // inside the base64 encrypted body

        AS2IBMimeMessage ib = new AS2IBMimeMessage(raw, "AS2_HTTP", "doc-2");
        ib.initMessage(null, null, null);
        HashMap errorInfo = null;
        try {
            ib.processMessage(keyCred(sHostKeys), certCred(sPartnerCert), "PARTNER");
            fail("tampered message accepted");
        } catch (EDIINTException e) {
            errorInfo = e.getErrorInfo();
        }
        assertEquals(Boolean.TRUE, errorInfo.get("EDIINT-error-security-related"));

        byte[] mdn = ib.generateSyncMDN("http", "host@example.com", sHostIdent, "sha1", errorInfo);
        AS2IBMimeMessage rcpt = new AS2IBMimeMessage(mdn, "AS2_HTTP", "doc-2");
        rcpt.initMessage(null, null, null);
        rcpt.processMessage(null, certCred(sHostCert), "HOST");
        try {
            rcpt.compareMICValues(null);
            fail("error MDN accepted");
        } catch (EDIINTException e) {
            assertTrue(e.getMessage().matches(".*processed/error: (decryption|authentication)-failed.*"));
        }
    }

    private static AS2OBMimeMessage send() throws Exception {
        AS2ConfigInfo config = new AS2ConfigInfo();
        config.setAS2From("PARTNER");
        config.setAS2To("HOST");
        config.setURL("http://localhost:8080/as2");
        config.setContentType("application/EDI-X12");
        config.signMessage(true);
        config.encryptMessage(true);
        config.setEncryptionAlgorithm("AES128");
        config.setReceiptRequest("Sync Signed");
        config.setFromAddress("partner@example.com");
        AS2OBMimeMessage ob = new AS2OBMimeMessage(config, PAYLOAD, null);
        ob.initMessage(null, null, null, "AS2_HTTP");
        ob.packageMessage(sPartnerIdent, CertFactory.createCert(sHostCert), "HOST");
        assertNotNull(ob.getReceiptMicValue());
        return ob;
    }

    /** What the receiving transport hands on: the HTTP headers joined to the body. */
    private static byte[] receive(AS2OBMimeMessage ob, HashMap headers) throws Exception {
        byte[] request = SMIMEUtil.readAll((InputStream) ob.getPackagedMessage());
        HashMap split = MimeUtility.splitMIMEMessage(request, false);
        headers.putAll((Map) split.get("headers"));
        assertFalse(headers.isEmpty());
        return SMIMEUtil.readAll(MimeUtility.combine(headers, split.get(MimeUtility.CONTENT_LC)));
    }

    private static IMDNStore store(final Map<String, HashMap> sent) {
        return (IMDNStore) Proxy.newProxyInstance(IMDNStore.class.getClassLoader(), new Class[] { IMDNStore.class },
            (p, m, a) -> m.getName().equals("retrieveMDNData") ? sent.get(a[0]) : null);
    }

    private static IPrivateKeyCredential keyCred(final KeyPair keys) {
        return (IPrivateKeyCredential) Proxy.newProxyInstance(IPrivateKeyCredential.class.getClassLoader(),
            new Class[] { IPrivateKeyCredential.class },
            (p, m, a) -> m.getName().equals("getDecryptionKey") ? keys.getPrivate()
                       : m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : null);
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

    private static Identity identity(KeyPair keys, X509Certificate cert) throws Exception {
        char[] pw = "secret".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("id", keys.getPrivate(), pw, new X509Certificate[] { cert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);
        return IdentityFactory.createIdentity(new ByteArrayInputStream(out.toByteArray()), "PKCS12", pw);
    }
}
