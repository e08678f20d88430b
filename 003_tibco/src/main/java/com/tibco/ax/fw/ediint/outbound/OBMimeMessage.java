/*
 * Builds one outbound MIME message from a payload and optional attachments as an IMIMEConfig
 * directs, and keeps the results for the transport. packageMessage drives the flow.
 * createPayloadPart makes the body part, which becomes multipart/mixed when attachments exist. The
 * part is compressed before or after signing, its MIC is taken just before signing, and it is then
 * signed and encrypted as configured. setMessageHeaders and serialize then write headers and body
 * to a buffered stream, and prepareOutput lets a subclass adapt that stream for its transport.
 * Headers collect in an insertion-ordered map, so their order on the wire follows the order they
 * were put. Callers read results afterwards through the getters, and any failure is kept in
 * mLastException before it is thrown.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.MimeEncoder;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeStreamUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMultipart;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outbound MIME message: packages a payload (and its attachments) by the settings of the
 * exchange: compress, sign, encrypt (S/MIME), and computes the MIC its receipt must return.
 */
public class OBMimeMessage
{
    protected IMIMEConfig     mConfigInfo;
    protected Object          mOBMessage;
    protected List            mOBAttachments;
    /**
     * LinkedHashMap keeps insertion order, so headerBlock writes headers in the order they were
     * put. A put on a name already present replaces the value but keeps its first position.
     */
    protected HashMap         mMimeHeaders = new LinkedHashMap();
    /**
     * Holds the BufferedFileInputStream made by serialize or encodeMessage, possibly replaced by
     * prepareOutput. It is null before packaging and after releasePackagedMessage.
     */
    protected Object          mMimePayload;
    protected String          mMessageType;
    protected String          mMimeMessageId;
    protected String          mContentTypeEncoding;
    /**
     * Set by packageMessage from the entity about to be signed, so it excludes the signature, any
     * compression applied after signing, and encryption.
     */
    protected String          mReceiptMIC;
    /**
     * Bytes of the signed entity, set only when signing took place. Compression after signing and
     * encryption are not in it.
     */
    protected Object          mNRContent;
    protected boolean         mMessagePackaged = false;
    protected boolean         mInitialized = false;
    protected IEDIINTLog      mLogger;
    protected BCTrace         mTrace;
    protected IMDNStore       mMDNStore;
    protected EDIINTException mLastException;

    /**
     * @param config        Settings of the exchange.
     * @param obmsg         Payload: byte[], String, InputStream or MimeMessage.
     * @param attachments   BCAttachmentData list, or null.
     */
    public OBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        mConfigInfo = config;
        mOBMessage = obmsg;
        mOBAttachments = attachments;
    }

    public void setLogger(IEDIINTLog logger)
    {
        mLogger = logger;
    }

    public void setTracer(BCTrace trace)
    {
        mTrace = trace;
    }

    /**
     * A null trace falls back to the default EDIINT tracer so later tracing has a target. The
     * logger and the store are kept as given.
     */
    public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store, String messageType) throws Exception
    {
        setLogger(logger);
        setTracer((trace == null) ? EDIINTTracerFactory.dft() : trace);
        mMDNStore = store;
        mMessageType = messageType;
        mInitialized = true;
    }

    /**
     * True for messages that travel by e-mail: transfer encodings must be 7bit-safe.
     */
    protected boolean isEmail()
    {
        // Returns false here, which makes encodingFor choose binary. A subclass that returns true
        // switches to base64 or to a detected 7bit-safe encoding.
        return false;
    }

    /**
     * Packages the payload.
     *
     * @param hostIdent     Host identity to sign with (null: not signed).
     * @param tpCert        Partner certificate (Cert or X509Certificate) to encrypt for (null:
     *                      not encrypted).
     * @param tpName        Partner name.
     */
    public void packageMessage(Identity hostIdent, Object tpCert, String tpName) throws EDIINTException
    {
        String taskName = "OBMimeMessage.packageMessage: ";
        try {
            MimeBodyPart part = createPayloadPart();
            boolean compress = mConfigInfo.compressMessage();
            String order = mConfigInfo.getCompressionOrder();
            // For example "Compress After Signing" sets this to true, while "Compress Before
            // Signing" or a null order leaves it false.
            boolean compressAfterSigning = (order != null) && order.toLowerCase().indexOf("after") >= 0;
            // Compressing first means both the MIC and the signature cover the compressed entity.
            if (compress && !compressAfterSigning) {
                part = SMIMEUtil.compress(part);
            }
            String digest = mConfigInfo.getMessageDigestAlgorithm();
            // The MIC is taken after any compression before signing and before signing, later
            // compression and encryption. It uses the same digest name as the signature.
            mReceiptMIC = SMIMEUtil.computeMIC(SMIMEUtil.toBytes(part), digest);
            // Signing needs both the flag and a host identity. Without either, the part stays
            // unsigned and mNRContent stays null.
            if (mConfigInfo.signMessage() && hostIdent != null) {
                Cert[] chain = hostIdent.getSigningCertChain();
                X509Certificate[] xchain = null;
                // A null chain passes null to sign. Otherwise each Cert is unwrapped to its
                // X509Certificate in the same order.
                if (chain != null) {
                    xchain = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        xchain[i] = chain[i].getCertificate();
                    }
                }
                MimeMultipart signed = SMIMEUtil.sign(part, hostIdent.getSigningKey().getPrivateKey(),
                                                      hostIdent.getSigningCertificate().getCertificate(), xchain,
                                                      digest);
                // The multipart/signed is wrapped in a body part whose Content-Type, which
                // includes the boundary, is copied from the multipart. The reparsed result is then
                // used in the next steps.
                MimeBodyPart sp = new MimeBodyPart();
                sp.setContent(signed);
                sp.setHeader("Content-Type", signed.getContentType());
                part = SMIMEUtil.reparse(sp);
                mNRContent = SMIMEUtil.toBytes(part);
            }
            if (compress && compressAfterSigning) {
                part = SMIMEUtil.compress(part);
            }
            if (mConfigInfo.encryptMessage() && tpCert != null) {
                // tpCert may be a Cert wrapper or a raw X509Certificate. Any other type fails the
                // cast and ends in the generic error branch, with code 699.
                X509Certificate cert = (tpCert instanceof Cert) ? ((Cert) tpCert).getCertificate()
                                                                : (X509Certificate) tpCert;
                part = SMIMEUtil.encrypt(part, cert, mConfigInfo.getEncryptionAlgorithm());
            }
            // Headers are set once the part is final. serialize then adds the part's own content
            // headers to the same map.
            setMessageHeaders(tpName);
            mMimePayload = serialize(part);
            // Subclasses rework mMimePayload here. mMessagePackaged is set only if this step also
            // succeeds.
            prepareOutput(tpName);
            mMessagePackaged = true;
        } catch (EDIINTException e) {
            // An EDIINTException passes through unchanged. Any other exception becomes an
            // EDIINTException with code 699 and task PACKAGE_MSG, whose text is the formatted
            // unknown-error message plus the cause's message.
            mLastException = e;
            throw e;
        } catch (Exception e) {
            String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
            HashMap errorInfo = ErrorObject.createError(errMsg + " " + e.getMessage(), "PACKAGE_MSG", "699",
                                                        taskName);
            mLastException = ErrorObject.createException(errMsg + " " + e.getMessage(), errorInfo);
            throw mLastException;
        }
    }

    /**
     * @return  The payload as a MIME entity, multipart/mixed with its attachments if any.
     */
    protected MimeBodyPart createPayloadPart() throws Exception
    {
        String ctype = mConfigInfo.getContentType();
        // A null content type falls back to application/octet-stream.
        if (ctype == null) {
            ctype = "application/octet-stream";
        }
        byte[] data = toBytes(mOBMessage);
        String encoding = encodingFor(data, ctype);
        String fname = mConfigInfo.getContentDispFilename();
        MimeBodyPart payload = SMIMEUtil.createBodyPart(data, ctype, encoding, fname);
        // A null or empty attachment list returns the single payload part, with no multipart/mixed
        // wrapper.
        if (mOBAttachments == null || mOBAttachments.isEmpty()) {
            return payload;
        }
        MimeMultipart mixed = new BCMimeMultipart("mixed");
        mixed.addBodyPart(payload);
        for (Iterator it = mOBAttachments.iterator(); it.hasNext();) {
            BCAttachmentData att = (BCAttachmentData) it.next();
            byte[] content = att.content();
            File fref = att.fileReference();
            // An attachment's own bytes win. The file reference is read only when those bytes are
            // null.
            if (content == null && fref != null) {
                content = toBytes(new java.io.FileInputStream(fref));
            }
            String atype = (att.contentType() == null) ? "application/octet-stream" : att.contentType();
            // The name is the attachment's content name, else the file's base name, else null.
            String aname = (att.contentName() != null) ? att.contentName() : ((fref != null) ? fref.getName() : null);
            MimeBodyPart ap = SMIMEUtil.createBodyPart(content, atype, encodingFor(content, atype), aname);
            if (att.contentID() != null) {
                ap.setHeader("Content-ID", att.contentID());
            }
            mixed.addBodyPart(ap);
        }
        MimeBodyPart mp = new MimeBodyPart();
        mp.setContent(mixed);
        // Copies the multipart's Content-Type, which carries its boundary, onto the wrapping part
        // before the reparse.
        mp.setHeader("Content-Type", mixed.getContentType());
        return SMIMEUtil.reparse(mp);
    }

    protected String encodingFor(byte[] data, String ctype)
    {
        // Transports other than e-mail always get binary. E-mail gets base64 when configured,
        // otherwise whatever MimeUtility.getEncoding picks from the bytes and the content type.
        if (!isEmail()) {
            return "binary";
        }
        if (mConfigInfo.base64Encode()) {
            return "base64";
        }
        return MimeUtility.getEncoding(new ByteArrayInputStream(data), -1, ctype, true);
    }

    protected static byte[] toBytes(Object obj) throws Exception
    {
        // A null object gives an empty array, a byte[] is returned as is, a String is encoded as
        // UTF-8 and a Part is serialized. Any other type is cast to InputStream, so an unsupported
        // type throws ClassCastException.
        if (obj == null) {
            return new byte[0];
        }
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        if (obj instanceof String) {
            return ((String) obj).getBytes("UTF-8");
        }
        if (obj instanceof Part) {
            return SMIMEUtil.toBytes((Part) obj);
        }
        InputStream in = (InputStream) obj;
        // Rewinds a mark-capable stream to its mark so that content already consumed by an earlier
        // reader is read in full.
        if (in.markSupported()) {
            try {
                in.reset();
            } catch (java.io.IOException e) {
                // no mark set: read from the current position
            }
        }
        return SMIMEUtil.readAll(in);
    }

    /**
     * Sets the headers of the message (besides its content headers) into mMimeHeaders.
     */
    protected void setMessageHeaders(String tpName) throws Exception
    {
        // Each call makes a new Message-ID, which is stored for getMimeMessageID and overwrites
        // the previous entry in the map.
        mMimeMessageId = BCMimeMessage.getRFC2822MsgID();
        mMimeHeaders.put("Message-ID", mMimeMessageId);
        mMimeHeaders.put("Mime-Version", "1.0");
        if (mConfigInfo.getSubject() != null) {
            mMimeHeaders.put("Subject", mConfigInfo.getSubject());
        }
    }

    /**
     * Adds the receipt request headers of RFC 3335 / RFC 4130.
     */
    protected void setReceiptHeaders(boolean async)
    {
        String req = mConfigInfo.getReceiptRequest();
        if (req == null || req.equalsIgnoreCase("None")) {
            return;
        }
        String to = mConfigInfo.getFromAddress();
        mMimeHeaders.put("Disposition-Notification-To", (to == null) ? "unknown" : to);
        // Signed options are added only when the request contains "Signed" but not "Unsigned", for
        // example "Sync Signed" but not "Sync Unsigned". The micalg name comes from the configured
        // digest.
        if (req.indexOf("Signed") >= 0 && req.indexOf("Unsigned") < 0) {
            mMimeHeaders.put("Disposition-Notification-Options",
                             "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, "
                             + SMIMEUtil.getMicAlgName(mConfigInfo.getMessageDigestAlgorithm()));
        }
        // All three are needed: the async argument, a request that starts with "Async"
        // (case-sensitive), and a non-null receipt URL.
        if (async && req.startsWith("Async") && mConfigInfo.getReceiptRequestUrl() != null) {
            mMimeHeaders.put("Receipt-Delivery-Option", mConfigInfo.getReceiptRequestUrl());
        }
    }

    /**
     * @return  The whole MIME message: mMimeHeaders, the content headers of part and its body.
     */
    protected Object serialize(MimeBodyPart part) throws Exception
    {
        // Merges the part's content headers into mMimeHeaders, replacing entries of the same name,
        // so one header block holds both message and content headers.
        for (Enumeration e = part.getAllHeaders(); e.hasMoreElements();) {
            javax.mail.Header h = (javax.mail.Header) e.nextElement();
            mMimeHeaders.put(h.getName(), h.getValue());
        }
        mContentTypeEncoding = part.getEncoding();
        BufferedFileOutputStream out = new BufferedFileOutputStream();
        // Headers are written as ISO-8859-1, followed by the blank CRLF line that ends the header
        // block. The body is the part's raw, still-encoded content.
        out.write(headerBlock(mMimeHeaders).getBytes("ISO-8859-1"));
        out.write("\r\n".getBytes("ISO-8859-1"));
        InputStream raw = part.getRawInputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = raw.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        return new BufferedFileInputStream(out);
    }

    /**
     * Entries with null values are skipped. For example {Mime-Version=1.0, Subject=null} gives
     * "Mime-Version: 1.0\r\n".
     */
    protected static String headerBlock(Map headers)
    {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() != null) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Encodes mOBMessage with mMimeHeaders into mMimePayload, as a whole MIME message.
     */
    protected void encodeMessage() throws EDIINTException
    {
        MimeMessage mmsg = null;
        try {
            // A separate path from packageMessage: MimeEncoder builds the whole message from the
            // raw payload and mMimeHeaders and supplies the Message-ID. Failures become code 630
            // ERROR_MIME_ENCODING.
            HashMap results = MimeEncoder.sEncode(mOBMessage, mMimeHeaders, mConfigInfo.getEmailServerName(),
                                                  mConfigInfo.getSMTPUserName(), mConfigInfo.getSMTPUserPassword());
            mmsg = (MimeMessage) results.get(MimeEncoder.MESSAGE);
            mMimeMessageId = (String) results.get(MimeEncoder.MESSAGE_ID);
            mContentTypeEncoding = mmsg.getEncoding();
            BufferedFileOutputStream os = new BufferedFileOutputStream();
            mmsg.writeTo(os);
            os.close();
            mMimePayload = new BufferedFileInputStream(os);
        } catch (Exception e) {
            String errMsg = "Failure to encode MIME message";
            mLastException = ErrorObject.createException(errMsg + " " + e.getMessage(), errMsg,
                                                         "ERROR_MIME_ENCODING", "630", false);
            throw mLastException;
        }
    }

    /**
     * Makes the packaged message ready for its transport. The MIME message itself here.
     */
    protected void prepareOutput(String tpName) throws EDIINTException
    {
    }

    public Object getPackagedMessage()
    {
        // Null before packaging and after releasePackagedMessage.
        return mMimePayload;
    }

    public void releasePackagedMessage()
    {
        mMimePayload = null;
    }

    public String getMimeMessageID()
    {
        return mMimeMessageId;
    }

    public String getReceiptMicValue()
    {
        return mReceiptMIC;
    }

    /**
     * @return  The signed entity as sent, for non-repudiation, or null if not signed.
     */
    public Object getNRContent()
    {
        return mNRContent;
    }

    public boolean isGzip()
    {
        return mConfigInfo.isGzip();
    }

    protected void cleanup(Object obj)
    {
        MimeStreamUtil.sCleanupObject(obj);
    }

    public void cleanup()
    {
        // The packaged message, MIC, Message-ID and headers stay readable after this call.
        mOBMessage = null;
        mOBAttachments = null;
        mNRContent = null;
    }
}
