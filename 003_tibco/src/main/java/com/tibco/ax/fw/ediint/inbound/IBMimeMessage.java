/*
 * Receives one inbound AS1, AS2 or HTTP MIME message and walks it through a sequence of calls that
 * share the instance's fields. initMessage parses the raw request and reads the outer flags, then
 * processMessage peels encryption, compression and signature layers, recording the MIC, the signer
 * and, for receipts, the parsed report. prepareOutput and processMultipartMixed turn the part that
 * remains into the payload stream and attachment files. For a request, generateSyncMDN or
 * generateAsyncMDN build the receipt from the stored headers and MIC; for a receipt, the retrieve
 * methods and compareMICValues check it against the data stored for the request sent.
 */
package com.tibco.ax.fw.ediint.inbound;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.MimeAttachment;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.mdn.MDNUtil;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeStreamUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeBodyPart;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Inbound MIME message: parses the request, undoes its S/MIME layers (decrypt, decompress,
 * verify), computes the MIC, hands the payload on and builds the MDN that the sender asked for.
 */
public class IBMimeMessage
{
    /**
     * Reporting user agent that generateMDN passes to MDNUtil.createReport for each receipt built
     * here.
     */
    protected static final String REPORTING_UA = "AS2/AS1 Gateway";

    /**
     * Raw request as handed to the constructor; parse turns it into mMimeMessage and cleanup drops
     * it.
     */
    protected Object     mRequestRawMessage;
    protected HashMap    mRequestParsedMessage;
    protected String     mMessageType;
    protected String     mDocumentId;
    protected BCTrace    mTrace;
    protected IEDIINTLog mLogger;
    protected IMDNStore  mMDNStore;
    /**
     * Set by initMessage after the first parse, so later calls only replace logger, tracer and
     * store.
     */
    protected boolean    mInitialized = false;
    protected boolean    mMessageProcessed = false;

    protected String     mMimeMessageId;
    protected Object     mContent;
    protected List       mAttachmentList;
    protected Vector     mAttachmentFiles;
    protected Object     mPayloadContent;

    /**
     * The parsed outer message; getHeader reads the AS2, receipt and mail headers from it, so it
     * has to stay set until any MDN or receipt address is derived.
     */
    protected MimeMessage  mMimeMessage;
    /**
     * Innermost part left after processMessage unwraps the layers; processMultipartMixed replaces
     * it with the first subpart.
     */
    protected MimeBodyPart mPayloadPart;
    /**
     * Payload stream produced by prepareOutput; mPayloadContent holds the same object.
     */
    protected Object       mProcessedMessage;
    protected String       mPayloadFilename;
    protected String       mContentType;
    protected String       mStatusCode;
    protected String       mStatusMessage;

    /**
     * These four flags start from the outer content type in initMessage, and processMessage sets
     * them true again for each layer it meets underneath.
     */
    protected boolean mSigned = false;
    protected boolean mEncrypted = false;
    protected boolean mCompressed = false;
    protected boolean mMDNMessage = false;
    /**
     * True when the request carries Content-Encoding gzip; prepareOutput then gunzips the payload.
     */
    protected boolean mGunzip = false;
    /**
     * True when decrypt succeeded only with the key that the configured key shadows.
     */
    protected boolean mOriginalIdentity = false;
    protected boolean mResponse = false;
    protected boolean mSyncMsg = false;

    /**
     * Default digest name: used for the MIC unless setMicAlgorithm gave one, and for signing an
     * MDN when no algorithm is passed.
     */
    protected String          mSigningAlgorithm = "sha1";
    protected String          mMicAlgorithm;
    /**
     * MIC of the received content, computed in verify for signed messages or at the end of
     * processMessage otherwise; generateMDN puts it into a successful receipt.
     */
    protected String          mMIC;
    protected X509Certificate mSignerCert;
    /**
     * Bytes of the whole multipart/signed part, logged by NRLogIBMessage in preference to the full
     * message.
     */
    protected byte[]          mSignedEntity;
    /**
     * Fields of the receipt report parsed by MDNUtil.parseReport; stays null unless processMessage
     * found an MDN.
     */
    protected HashMap         mMDNData;
    /**
     * Built by generateAsyncMDN and returned by getAsyncMDNMimeMessage.
     */
    protected MimeMessage     mAsyncMDNMimeMessage;

    /**
     * @param inboundMsg    The raw request: InputStream, byte[], String or MimeMessage, with
     *                      its (transport) headers.
     * @param msgType       Message type, e.g. "AS2_HTTP", "HTTP", "EMAIL".
     * @param docId         Document id of the exchange.
     */
    public IBMimeMessage(Object inboundMsg, String msgType, String docId)
    {
        mRequestRawMessage = inboundMsg;
        mMessageType = msgType;
        mDocumentId = docId;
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
     * Parses the request and reads from its outer content type whether it is signed,
     * encrypted, compressed or a receipt.
     */
    public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store) throws Exception
    {
        setLogger(logger);
        // Falls back to the default tracer when none is given.
        setTracer((trace == null) ? EDIINTTracerFactory.dft() : trace);
        mMDNStore = store;
        // Parsing happens once; the logger, tracer and store above are still replaced on every
        // call.
        if (mInitialized) {
            return;
        }
        mMimeMessage = parse(mRequestRawMessage);
        mMimeMessageId = mMimeMessage.getMessageID();
        String ctype = mMimeMessage.getContentType();
        mContentType = ctype;
        // The flags come from the outer type only; nested layers are found later by
        // processMessage.
        mSigned = MimeUtility.isSigned(ctype, false);
        mEncrypted = MimeUtility.isEncrypted(ctype, false);
        mCompressed = MimeUtility.isCompressed(ctype, false);
        mMDNMessage = MimeUtility.isMDN(ctype);
        // The "," joins repeated headers into one value, and only a value equal to gzip after
        // trimming, in any case, sets mGunzip, so "gzip, br" does not.
        String cenc = mMimeMessage.getHeader("Content-Encoding", ",");
        mGunzip = (cenc != null) && cenc.trim().equalsIgnoreCase("gzip");
        mInitialized = true;
    }

    /**
     * Reads the whole request into memory and parses the bytes afresh, so a caller's stream is
     * consumed here; a MimeMessage is used as it is.
     */
    protected MimeMessage parse(Object raw) throws Exception
    {
        if (raw instanceof MimeMessage) {
            return (MimeMessage) raw;
        }
        Session session = EDIINTSession.getInstance(new Properties(), null);
        InputStream in;
        if (raw instanceof byte[]) {
            in = new ByteArrayInputStream((byte[]) raw);
        } else if (raw instanceof String) {
            in = new ByteArrayInputStream(((String) raw).getBytes("ISO-8859-1"));
        } else if (raw instanceof InputStream) {
            in = (InputStream) raw;
            // A markable stream is first rewound to its mark, so the bytes read go from there to
            // the end.
            if (in.markSupported()) {
                in.reset();
            }
        } else {
            // Any other type, null included, fails here with the class name in the message.
            throw new EDIINTException("Unsupported inbound message type: "
                                      + ((raw == null) ? "null" : raw.getClass().getName()));
        }
        return new EDIINTMimeMessage(session, new ByteArrayInputStream(SMIMEUtil.readAll(in)));
    }

    /**
     * Undoes the S/MIME layers of the request.
     *
     * @param pkey      Host key for decryption.
     * @param tpCred    Partner certificate for signature verification.
     * @param tpName    Partner name.
     */
    public void processMessage(IPrivateKeyCredential pkey, ICertificateCredential tpCred, String tpName)
        throws EDIINTException
    {
        String taskName = "IBMimeMessage.processMessage: ";
        MimePart part = mMimeMessage;
        try {
            // Unwraps at most eight nested layers, one per pass, in whatever order the sender
            // applied them; encrypted, then signed, then compressed content takes three passes and
            // stops on the fourth, when the part is plain content.
            for (int layer = 0; layer < 8; layer++) {
                String ctype = part.getContentType();
                if (MimeUtility.isEncrypted(ctype, false)) {
                    mEncrypted = true;
                    part = decrypt(part, pkey, taskName);
                } else if (MimeUtility.isCompressed(ctype, false)) {
                    mCompressed = true;
                    try {
                        part = SMIMEUtil.decompress(part);
                    } catch (Exception e) {
                        // Decompression failures get code 623 and are not flagged
                        // security-related; the decompressor's message is kept in the description.
                        throw ErrorObject.createException("Error decompressing message. " + e.getMessage(),
                                                          "Error decompressing message. " + e.getMessage(),
                                                          "DECOMPRESSION_ERROR", "623", false);
                    }
                } else if (SMIMEUtil.getBaseType(ctype).equals("multipart/signed")) {
                    mSigned = true;
                    part = verify(part, tpCred, taskName);
                } else {
                    // The first part that is neither encrypted, compressed nor multipart/signed is
                    // taken as the content.
                    break;
                }
            }
            // Unsigned content got no MIC from verify, so it is taken here over the final part's
            // bytes as SMIMEUtil.toBytes writes them.
            if (!mSigned) {
                mMIC = SMIMEUtil.computeMIC(SMIMEUtil.toBytes(part), micAlgorithm());
            }
            mContentType = part.getContentType();
            // The filename comes from the innermost part's Content-Disposition, not from the outer
            // message.
            mPayloadFilename = MimeUtility.sGetFilenameFromContentDisp(part.getHeader("Content-Disposition", null));
            // A receipt is recognised here after unwrapping, even when an encrypted or signed
            // outer type hid it, and its report fields go to mMDNData.
            if (MimeUtility.isMDN(mContentType)) {
                mMDNMessage = true;
                mMDNData = MDNUtil.parseReport(SMIMEUtil.getMultipart(part));
            }
            // When nothing was unwrapped the outer message itself remains, and it is re-read from
            // its bytes as a body part.
            mPayloadPart = (part instanceof MimeBodyPart) ? (MimeBodyPart) part : toBodyPart(part);
            mMessageProcessed = true;
        } catch (EDIINTException e) {
            throw e;
        } catch (Exception e) {
            String desc = "Error parsing MIME message. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "UNPACKAGE_MSG", "699", false);
        }
    }

    /**
     * Serialises the part and parses the bytes back, so the new body part has the same headers and
     * content.
     */
    protected MimeBodyPart toBodyPart(Part part) throws Exception
    {
        return new BCMimeBodyPart(new ByteArrayInputStream(SMIMEUtil.toBytes(part)));
    }

    protected MimePart decrypt(MimePart part, IPrivateKeyCredential pkey, String taskName) throws EDIINTException
    {
        // Without a key an encrypted message fails at once, flagged security-related with code
        // 620.
        if (pkey == null) {
            throw ErrorObject.createException("No decryption key configured.", "No decryption key configured.",
                                              "DECRYPTION_ERROR", "620", true);
        }
        try {
            return SMIMEUtil.decrypt(part, pkey.getDecryptionKey());
        } catch (Exception e) {
            // a rolled over key: the message may still be for the key this one shadows
            Object orig = pkey.getShadowOf();
            // The fallback is tried only when the shadowed credential is a different private-key
            // credential; success marks mOriginalIdentity.
            if (orig instanceof IPrivateKeyCredential && !orig.equals(pkey)) {
                try {
                    MimePart dec = SMIMEUtil.decrypt(part, ((IPrivateKeyCredential) orig).getDecryptionKey());
                    mOriginalIdentity = true;
                    return dec;
                } catch (Exception e2) {
                    // report the first failure
                }
            }
            // Reached when both keys failed or there was no other key; the description carries the
            // first exception's message.
            String desc = "Error decrypting message. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "DECRYPTION_ERROR", "620", true);
        }
    }

    protected MimePart verify(MimePart part, ICertificateCredential tpCred, String taskName) throws Exception
    {
        MimeMultipart signed = SMIMEUtil.getMultipart(part);
        // The first body part of multipart/signed is the signed content: its bytes feed the MIC,
        // while the whole signed part's bytes are kept for the non-repudiation log.
        MimeBodyPart content = (MimeBodyPart) signed.getBodyPart(0);
        mSignedEntity = SMIMEUtil.toBytes(part);
        // The MIC is computed before the signature is checked, so it is set even when verification
        // then fails.
        mMIC = SMIMEUtil.computeMIC(SMIMEUtil.toBytes(content), micAlgorithm());
        X509Certificate cert = (tpCred == null) ? null : tpCred.getCertificate();
        // A missing credential and a credential without certificate both fail before any check,
        // code 621, flagged security-related.
        if (cert == null) {
            throw ErrorObject.createException("No partner certificate to verify the signature.",
                                              "No partner certificate to verify the signature.",
                                              "SIGNATURE_VERIFICATION_ERROR", "621", true);
        }
        try {
            SMIMEUtil.verify(signed, cert);
        } catch (Exception e) {
            String desc = "Signature verification failed. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "SIGNATURE_VERIFICATION_ERROR", "621", true);
        }
        // The signer is recorded only after a successful check.
        mSignerCert = cert;
        return content;
    }

    protected String micAlgorithm()
    {
        // An explicit MIC algorithm wins over the signing algorithm, which starts as sha1.
        return (mMicAlgorithm != null) ? mMicAlgorithm : mSigningAlgorithm;
    }

    /**
     * Makes the payload available through getProcessedMessage.
     */
    public void prepareOutput() throws EDIINTException
    {
        // Nothing to extract before processMessage has set a payload part.
        if (mPayloadPart == null) {
            return;
        }
        InputStream in = null;
        BufferedFileOutputStream out = null;
        boolean outClosed = false;
        try {
            in = mPayloadPart.getInputStream();
            // Gunzip applies to the decoded payload stream, after the S/MIME layers were removed.
            if (mGunzip) {
                in = new GZIPInputStream(in);
            }
            out = new BufferedFileOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB blocks until read returns no more bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Marked before close so that a failing close is not tried a second time by the catch
            // block.
            outClosed = true;
            out.close();
            // The processed message reads back what the output stream wrote; mPayloadContent
            // points to the same stream.
            mProcessedMessage = new BufferedFileInputStream(out);
            mPayloadContent = mProcessedMessage;
        } catch (Exception e) {
            // Only an output stream not yet closed is closed here, and a failure while closing
            // does not replace the original error.
            if (out != null && !outClosed) {
                try {
                    out.close();
                } catch (Exception ce) {
                    // keep the original failure
                }
            }
            String desc = "Error extracting message payload. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "UNPACKAGE_MSG", "699", false);
        } finally {
            // The payload input is closed on success and failure alike.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ce) {
                    // nothing more to release
                }
            }
        }
    }

    /**
     * Splits a multipart/mixed payload: its first part stays the payload, the others are
     * stored as attachment files under baseDir.
     */
    public void processMultipartMixed(String baseDir) throws EDIINTException
    {
        // Acts only on a multipart/mixed payload; any other payload stays as it was.
        if (mPayloadPart == null || !MimeUtility.sIsMultipartMixed(mContentType)) {
            return;
        }
        try {
            MimeMultipart mp = SMIMEUtil.getMultipart(mPayloadPart);
            mAttachmentList = new ArrayList();
            mAttachmentFiles = new Vector();
            // Starts at index 1 because part 0 stays the payload; i also numbers the default name,
            // so an unnamed part at index 1 is saved as attachment1.
            for (int i = 1; i < mp.getCount(); i++) {
                MimeBodyPart att = (MimeBodyPart) mp.getBodyPart(i);
                String ctype = att.getContentType();
                String fname = MimeAttachment.sGetAttachmentFilename(ctype, att.getHeader("Content-Disposition", null), i);
                String full = EDIINTFileUtil.sSavePreservedFile(att.getInputStream(), baseDir, fname, mMessageType,
                                                                mDocumentId);
                // A part for which the file utility returns no path is left out of both lists.
                if (full != null) {
                    mAttachmentList.add(new BCAttachmentData(ctype, att.getContentID(), fname, new File(full)));
                    mAttachmentFiles.add(full);
                }
            }
            // The first subpart becomes the payload, and its type and filename replace those of
            // the mixed container.
            MimeBodyPart first = (MimeBodyPart) mp.getBodyPart(0);
            mPayloadPart = first;
            mContentType = first.getContentType();
            mPayloadFilename = MimeUtility.sGetFilenameFromContentDisp(first.getHeader("Content-Disposition", null));
            // Prepares the output again so getProcessedMessage returns the first subpart instead
            // of the whole multipart.
            prepareOutput();
        } catch (EDIINTException e) {
            throw e;
        } catch (Exception e) {
            String desc = "Error processing multipart/mixed message. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "UNPACKAGE_MSG", "699", false);
        }
    }

    /**
     * Non-repudiation log of the signed request.
     */
    public void NRLogRequest() throws EDIINTException
    {
        NRLogIBMessage(mLogger, true);
    }

    public void NRLogSignedRequest() throws EDIINTException
    {
        if (mSigned) {
            // With signedOnly set, NRLogRequest would skip an unsigned message anyway; this check
            // makes that explicit.
            NRLogRequest();
        }
    }

    /**
     * Non-repudiation log of this message (request or receipt) with the signer's certificate.
     */
    public void NRLogIBMessage(IEDIINTLog logger, boolean signedOnly) throws EDIINTException
    {
        // No logger means no log; with signedOnly an unsigned message is skipped.
        if (logger == null || (signedOnly && !mSigned)) {
            return;
        }
        try {
            // Logs the verified multipart/signed bytes when there are any, otherwise the whole
            // parsed message.
            logger.nrLogIBMessage((mSignedEntity != null) ? mSignedEntity : SMIMEUtil.toBytes(mMimeMessage),
                                  mSignerCert);
        } catch (Exception e) {
            String desc = "NR Log: " + e.getMessage();
            // Logging failures are reported with state NR_LOG_ERROR and code 699.
            throw new EDIINTException(desc, e, ErrorObject.createError(desc, "NR_LOG_ERROR", "699", false));
        }
    }

    // ---- receipts (this message is an MDN) ----

    protected HashMap retrieveMDNRequestInfo() throws EDIINTException
    {
        // The receipt's original message id keys the data stored when the request was sent.
        String origId = (mMDNData == null) ? null : (String) mMDNData.get(MDNUtil.ORIGINAL_MESSAGE_ID);
        HashMap data = null;
        if (origId != null && mMDNStore != null) {
            data = mMDNStore.retrieveMDNData(origId);
        }
        // A missing id, store or stored entry all end in ERROR_RETRIEVING_MDN, code 640, with the
        // id or null in the text.
        if (data == null) {
            String desc = "MDN value could not be retrieved for message " + origId
                          + " due to expired/unrecognized receipt";
            throw ErrorObject.createException(desc, desc, "ERROR_RETRIEVING_MDN", "640", false);
        }
        return data;
    }

    public HashMap retrieveSyncMDNRequestInfo() throws EDIINTException
    {
        // Synchronous and asynchronous receipts look up their request the same way.
        return retrieveMDNRequestInfo();
    }

    public HashMap retrieveAsyncMDNRequestInfo() throws EDIINTException
    {
        return retrieveMDNRequestInfo();
    }

    /**
     * Checks the receipt: its disposition, and its MIC against the one of the request sent.
     *
     * @param mdnData   Stored data of the request (MESSAGE_MIC), or null if none was found.
     */
    public void compareMICValues(HashMap mdnData) throws EDIINTException
    {
        // Only a receipt whose report was parsed is checked.
        if (mMDNData == null) {
            return;
        }
        String disposition = (String) mMDNData.get(MDNUtil.DISPOSITION);
        // A disposition that MDNUtil.isProcessed rejects fails with code 651 before any MIC is
        // compared.
        if (!MDNUtil.isProcessed(disposition)) {
            String desc = "Trading Partner reported an error in the receipt: " + disposition;
            throw ErrorObject.createException(desc, desc, "MDN_DISPOSITION_ERROR", "651", false);
        }
        String expected = (mdnData == null) ? null : (String) mdnData.get("MESSAGE_MIC");
        String received = (String) mMDNData.get(MDNUtil.RECEIVED_CONTENT_MIC);
        // The MIC is compared only when the stored request has a non-empty MESSAGE_MIC, so a null
        // mdnData skips this check; a mismatch is code 652 and flagged security-related.
        if (expected != null && expected.length() > 0 && !sameMIC(expected, received)) {
            String desc = "MIC of the receipt (" + received + ") does not match the MIC of the message sent ("
                          + expected + ").";
            throw ErrorObject.createException(desc, desc, "MIC_MISMATCH", "652", true);
        }
    }

    /**
     * Compares "digest, algorithm" strings: the digests must match exactly after trimming, and the
     * algorithms are compared through SMIMEUtil.getMicAlgName only when both strings name one, so
     * "abc=, sha1" against "abc=" matches on the digest alone; a null received MIC never matches.
     */
    protected static boolean sameMIC(String a, String b)
    {
        if (b == null) {
            return false;
        }
        String[] pa = a.split(",");
        String[] pb = b.split(",");
        if (!pa[0].trim().equals(pb[0].trim())) {
            return false;
        }
        if (pa.length > 1 && pb.length > 1) {
            return SMIMEUtil.getMicAlgName(pa[1].trim()).equals(SMIMEUtil.getMicAlgName(pb[1].trim()));
        }
        return true;
    }

    // ---- MDN generation (this message is a request) ----

    /**
     * @return  The synchronous MDN, whole (headers and body).
     */
    public byte[] generateSyncMDN(String transport, String hostEmailAddr, Identity signingKey, String signingAlg,
                                  HashMap errorInfo) throws EDIINTException
    {
        // No mail properties are passed, so generateMDN writes no To header for a synchronous
        // receipt.
        return generateMDN(hostEmailAddr, signingKey, signingAlg, errorInfo, null);
    }

    /**
     * Builds the asynchronous MDN, kept for getAsyncMDNMimeMessage.
     *
     * @return  The MDN, whole (headers and body).
     */
    public byte[] generateAsyncMDN(String hostEmailAddr, String hostEmailSrvr, String smtpUser, String smtpPasswd,
                                   Identity signingKey, String signingAlg, HashMap errorInfo) throws EDIINTException
    {
        // Properties for the mail session of the kept MIME message; a user name also turns on SMTP
        // authentication.
        Properties props = new Properties();
        if (hostEmailSrvr != null) {
            props.put("mail.smtp.host", hostEmailSrvr);
        }
        if (smtpUser != null) {
            props.put("mail.smtp.user", smtpUser);
            props.put("mail.smtp.auth", "true");
        }
        byte[] mdn = generateMDN(hostEmailAddr, signingKey, signingAlg, errorInfo, props);
        try {
            // The same bytes are parsed into a MIME message that the caller can get back through
            // getAsyncMDNMimeMessage.
            mAsyncMDNMimeMessage = new BCMimeMessage(EDIINTSession.getInstance(props, null),
                                                     new ByteArrayInputStream(mdn));
        } catch (MessagingException e) {
            throw new EDIINTException("Error building asynchronous MDN.", e);
        }
        String url = getAsyncURL();
        // For e-mail, or when the request named no return address, the bare MDN is returned.
        if (url == null || "EMAIL".equals(getAsyncTransportType())) {
            return mdn;
        }
        // over HTTP(S) the MDN is posted as it is packaged, the whole request, as outbound messages are
        try {
            URL u = new URL(url);
            // Byte offset just after the last header's CRLF: ISO-8859-1 maps each byte to one
            // char, so the string index equals the byte offset, and generateMDN always ends its
            // headers with a blank line, so one is found.
            int body = new String(mdn, "ISO-8859-1").indexOf("\r\n\r\n") + 2;
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            // Request line and Host header; an empty path becomes "/", and the port is added only
            // when the URL names one.
            req.write(("POST " + (u.getFile().length() == 0 ? "/" : u.getFile()) + " HTTP/1.1\r\nHost: " + u.getHost()
                       + (u.getPort() > 0 ? ":" + u.getPort() : "") + "\r\n").getBytes("ISO-8859-1"));
            req.write(mdn, 0, body);
            // Content-Length is inserted after the MDN headers and counts only the body: with 100
            // header bytes ending in CRLF, then a blank-line CRLF and a 500-byte body, mdn.length
            // is 602, body is 100, and the header says 602-100-2 = 500.
            req.write(("Content-Length: " + (mdn.length - body - 2) + "\r\n").getBytes("ISO-8859-1"));
            // Writes the blank-line CRLF and the body, so the Content-Length header sits at the
            // end of the header block.
            req.write(mdn, body, mdn.length - body);
            return req.toByteArray();
        } catch (Exception e) {
            throw new EDIINTException("Error building asynchronous MDN.", e);
        }
    }

    protected String getHeader(String name) throws MessagingException
    {
        // Joins repeated headers with commas; null while no message is parsed.
        return (mMimeMessage == null) ? null : mMimeMessage.getHeader(name, ",");
    }

    protected byte[] generateMDN(String hostEmailAddr, Identity signingKey, String signingAlg, HashMap errorInfo,
                                 Properties mailProps) throws EDIINTException
    {
        try {
            String as2From = getHeader("AS2-From");
            String as2To = getHeader("AS2-To");
            // Recipient named in the report: the request's AS2-To, else the address in its To
            // header.
            String recipient = (as2To != null) ? as2To : MimeUtility.extractEmailAddress(getHeader("To"));
            String disposition = "automatic-action/MDN-sent-automatically; processed";
            String text;
            String mic = mMIC;
            // With error info the disposition gets an error modifier derived from the error state,
            // and the MIC is left out.
            if (errorInfo != null) {
                disposition += "/error: " + MDNUtil.getErrorModifier((String) errorInfo.get("EDIINT-error-state"));
                text = "The message with Message-ID " + mMimeMessageId + " sent to " + recipient
                       + " could not be processed: " + errorInfo.get("EDIINT-error_description");
                mic = null;
            } else {
                text = "The message with Message-ID " + mMimeMessageId + " sent to " + recipient
                       + " was received and processed. This is no guarantee that the message has been read"
                       + " or understood.";
            }
            MimeMultipart report = MDNUtil.createReport(text, REPORTING_UA, recipient, recipient, mMimeMessageId,
                                                        disposition, mic);
            MimeBodyPart reportPart = new BCMimeBodyPart();
            reportPart.setContent(report);
            reportPart.setHeader("Content-Type", report.getContentType());
            reportPart.setHeader("Content-Transfer-Encoding", "7bit");
            // The part returned by SMIMEUtil.reparse replaces the one just built, and that part is
            // what gets signed.
            reportPart = SMIMEUtil.reparse(reportPart);

            String bodyType;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // With a signing identity the report is wrapped in multipart/signed, using the
            // identity's certificate and its chain converted to X509 certificates; without one the
            // bare report is the body.
            if (signingKey != null) {
                Cert cert = signingKey.getSigningCertificate();
                Cert[] chain = signingKey.getSigningCertChain();
                X509Certificate[] xchain = null;
                if (chain != null) {
                    xchain = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        xchain[i] = chain[i].getCertificate();
                    }
                }
                PrivateKey key = signingKey.getSigningKey().getPrivateKey();
                // Signing falls back to mSigningAlgorithm when no algorithm is passed.
                MimeMultipart signed = SMIMEUtil.sign(reportPart, key, cert.getCertificate(), xchain,
                                                      (signingAlg == null) ? mSigningAlgorithm : signingAlg);
                signed.writeTo(body);
                bodyType = signed.getContentType();
            } else {
                report.writeTo(body);
                bodyType = report.getContentType();
            }

            StringBuffer head = new StringBuffer();
            // The receipt gets a fresh Message-ID of its own.
            head.append("Message-ID: ").append(BCMimeMessage.getRFC2822MsgID()).append("\r\n");
            head.append("Mime-Version: 1.0\r\n");
            if (as2To != null || as2From != null) {
                head.append("AS2-Version: 1.1\r\n");
                // The receipt goes back to the sender, so its AS2-From is the request's AS2-To and
                // its AS2-To is the request's AS2-From.
                head.append("AS2-From: ").append(as2To).append("\r\n");
                head.append("AS2-To: ").append(as2From).append("\r\n");
            }
            if (hostEmailAddr != null) {
                head.append("From: ").append(hostEmailAddr).append("\r\n");
            }
            String dnTo = getHeader(MDNUtil.DISPOSITION_NOTIFICATION_TO);
            // A To header is written only for asynchronous receipts, which pass mail properties,
            // and only when the request asked with Disposition-Notification-To.
            if (dnTo != null && mailProps != null) {
                head.append("To: ").append(dnTo).append("\r\n");
            }
            head.append("Subject: Message Disposition Notification\r\n");
            // The Content-Type line ends the headers with a blank line, which generateAsyncMDN
            // relies on to find the body.
            head.append("Content-Type: ").append(bodyType).append("\r\n\r\n");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(head.toString().getBytes("ISO-8859-1"));
            all.write(body.toByteArray());
            return all.toByteArray();
        } catch (Exception e) {
            String desc = "Error generating MDN. " + e.getMessage();
            // Any failure is wrapped with state ERROR_IN_MDN_TASK and code 607.
            throw new EDIINTException(desc, e, ErrorObject.createError(desc, "ERROR_IN_MDN_TASK", "607", false));
        }
    }

    public MimeMessage getAsyncMDNMimeMessage()
    {
        return mAsyncMDNMimeMessage;
    }

    /**
     * @return  The URL the asynchronous MDN goes to (Receipt-Delivery-Option, or the
     *          Disposition-Notification-To address for e-mail).
     */
    public String getAsyncURL()
    {
        try {
            String url = getHeader(MDNUtil.RECEIPT_DELIVERY_OPTION);
            // getAsyncTransportType reports EMAIL whenever the delivery option is missing, so the
            // fallback to Disposition-Notification-To applies exactly then.
            if (url == null && "EMAIL".equals(getAsyncTransportType())) {
                url = getHeader(MDNUtil.DISPOSITION_NOTIFICATION_TO);
            }
            return (url == null) ? null : url.trim();
        } catch (MessagingException e) {
            // Header read failures yield null.
            return null;
        }
    }

    /**
     * @return  "HTTP", "HTTPS" or "EMAIL".
     */
    public String getAsyncTransportType()
    {
        String url;
        try {
            url = getHeader(MDNUtil.RECEIPT_DELIVERY_OPTION);
        } catch (MessagingException e) {
            url = null;
        }
        if (url == null) {
            return "EMAIL";
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("https:")) {
            return "HTTPS";
        }
        if (u.startsWith("http:")) {
            return "HTTP";
        }
        return "EMAIL";
    }

    // ---- accessors ----

    public boolean getSigned()
    {
        return mSigned;
    }

    public boolean getEncrypted()
    {
        return mEncrypted;
    }

    public boolean getCompressed()
    {
        return mCompressed;
    }

    public boolean isMDNMessage()
    {
        return mMDNMessage;
    }

    public boolean isGunzip()
    {
        return mGunzip;
    }

    public boolean getOriginalIdentity()
    {
        return mOriginalIdentity;
    }

    public void setSigningAlgorithm(String alg)
    {
        mSigningAlgorithm = alg;
    }

    public String getSigningAlgorithm()
    {
        return mSigningAlgorithm;
    }

    public void setMicAlgorithm(String alg)
    {
        mMicAlgorithm = alg;
    }

    public void setResponse(boolean val)
    {
        mResponse = val;
    }

    public void setSyncMsg(boolean val)
    {
        mSyncMsg = val;
    }

    public Object getProcessedMessage()
    {
        return mProcessedMessage;
    }

    public void removeProcessedMessage(boolean delete)
    {
        // With delete true the payload object goes to MimeStreamUtil.sCleanupObject; either way
        // the reference is cleared.
        if (delete && mProcessedMessage != null) {
            MimeStreamUtil.sCleanupObject(mProcessedMessage);
        }
        mProcessedMessage = null;
    }

    public String getContentType()
    {
        return mContentType;
    }

    public String getPayloadFilename()
    {
        return mPayloadFilename;
    }

    public String getAttachmentFilename()
    {
        // Returns the payload's filename, the same value as getPayloadFilename.
        return mPayloadFilename;
    }

    public List getAttachmentList()
    {
        return mAttachmentList;
    }

    public Vector getAttachmentFiles()
    {
        return mAttachmentFiles;
    }

    public Vector getMultiAttachments()
    {
        // Same Vector as getAttachmentFiles; null until processMultipartMixed has handled a
        // multipart/mixed payload.
        return mAttachmentFiles;
    }

    public String getMimeSubject()
    {
        try {
            return (mMimeMessage == null) ? null : mMimeMessage.getSubject();
        } catch (MessagingException e) {
            return null;
        }
    }

    /**
     * @return  For a receipt the Message-ID of the request it answers, otherwise the
     *          Message-ID of this message.
     */
    public String getOriginalMimeMessageId()
    {
        // A receipt reports the Message-ID of the request it answers.
        if (mMDNData != null && mMDNData.get(MDNUtil.ORIGINAL_MESSAGE_ID) != null) {
            return (String) mMDNData.get(MDNUtil.ORIGINAL_MESSAGE_ID);
        }
        return mMimeMessageId;
    }

    public String getStatusCode()
    {
        return mStatusCode;
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    /**
     * Drops the references only: the processed message was handed on with the business message
     * (or its file copy deleted through removeProcessedMessage by the handler).
     */
    public void cleanup()
    {
        // Only forgets the payload object; with the raw request, parsed message and payload part
        // dropped too, getHeader returns null afterwards and no MDN can be built from this
        // instance.
        removeProcessedMessage(false);
        mRequestRawMessage = null;
        mMimeMessage = null;
        mPayloadPart = null;
    }
}
