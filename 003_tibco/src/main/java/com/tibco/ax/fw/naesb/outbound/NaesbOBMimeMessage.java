/*
 * Builds an outbound NAESB HTTP request as a multipart form whose fields carry the sender and
 * recipient Common Code IDs, the version, receipt options, the transaction reference and the
 * PGP-encrypted payload file. The steps that are meant to run in order share state through fields.
 * initMessage reads the IDs, version and filename from the message context. processPgpMessage runs
 * the PGP handler, which reports the MIC algorithm and any exception through pgpCallback.
 * preprocessPayloadToFormBody wraps the ".pgp" output in a multipart/encrypted body, and
 * packageMessageToFormData writes the final form entity with the same payload boundary. micAlgUsed
 * is set only by pgpCallback, so packaging before PGP processing reports "unknown".
 */
package com.tibco.ax.fw.naesb.outbound;

import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.outbound.HTTPOBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTLog;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.NaesbException;
import com.tibco.ax.fw.pgp.runtime.IPGPUser;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBPGPHandler;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * <code> NaesbOBMimeMessage </code> - class to represent NAESB outbound messages, this is an extension of OBMimeMessage
 * with additional functionality of NAESB.
 *
 */
public class NaesbOBMimeMessage extends HTTPOBMimeMessage implements IPGPUser{

    //config info -  mConfigInfo
    //logger - mLogger, tracer - mTrace (defaults created if null)
    MessageContext mMessageContext;
    String naesbVersion;
    String fromUserCCID;
    String toUserCCID;
    String inputFormat;
    String filename;
    String micAlgUsed;
    Exception pgpException;

    /**
     * Constructor
     *
     * @param mcontext       from the caller
     * @param config        the mime configuration info for this message
     */
    public NaesbOBMimeMessage (MessageContext mcontext, NaesbConfigInfo config, Object msg) {
        super(config, msg, null);
        mMessageContext = mcontext;
    }

    /**
     * Inits local data members of the message, logger, tracer and others init to deal with the message
     * This method needs to be called before anything else can be executed.
     *
     * @param        logger             the ediint logger
     * @param        trace              the trace to be used
     * @param        store              the store for mdn, used only for the MDN messages
     *
     * @throws       Exception
     */
    public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store, String messageType) throws Exception {

        // The logger and tracer are set before delegating, so the no-logger overload below sees
        // them already in place.
        setLogger(logger);
        setTracer(trace);
        initMessage(messageType);
    }

    /**
     * Inits local data members of the message.
     * @throws        Exception
     */
    public void initMessage( String messageType) throws Exception {

        // A second call returns at once, so a different messageType passed after the first
        // successful call is ignored.
        if (mInitialized)
            return;

        mMessageType = messageType;

        // Content-Type is stored only when configured and non-empty; packaging later appends the
        // form boundary to this header.
        String ctype = mConfigInfo.getContentType();
        if (ctype != null && ctype.length() > 0) {
            mMimeHeaders.put("Content-Type", ctype);
        }

        /*
         * - userCCId - for to/from
         * - version
         */
        naesbVersion = ((NaesbConfigInfo)mConfigInfo).getNaesbVersion();
        // The protocol name selects each participant's enabled-protocol settings, and each side's
        // DUNS domain identity becomes its Common Code ID.
        String protocol = mMessageContext.getProtocolName();
        //use fromParticipant to derive sender's duns user domain Id
        IParticipant fromParticipant = mMessageContext.getFromParticipant();
        IEnabledProtocol enabledProtocol = fromParticipant.getEnabledProtocolByName(protocol);
        if (enabledProtocol.getDefaultDunsDomainId() != null) {
            fromUserCCID = enabledProtocol.getDefaultDunsDomainId().getIdentity(); //duns
        } else {
            // A missing sender identity aborts initialization before mInitialized is set, so the
            // call can be retried.
            throw new NaesbException("Failed to retrieve Common Code Identification for host " + fromParticipant.getName());
        }

        //use toParticipant to derive recipient's duns user domain Id
        IParticipant toParticipant = mMessageContext.getToParticipant();
        // The recipient is resolved the same way, and a missing identity fails just like the
        // sender case above.
        enabledProtocol = toParticipant.getEnabledProtocolByName(protocol);
        if (enabledProtocol.getDefaultDunsDomainId() != null) {
            toUserCCID = enabledProtocol.getDefaultDunsDomainId().getIdentity(); //duns
        } else {
            throw new NaesbException("Failed to retrieve Common Code Identification for host " + toParticipant.getName());
        }

        /**
         * input-format part value
         */
        inputFormat = mMessageContext.getProtocolName();

        //Referer;, Accept
        mMimeHeaders.put("Referer", "none");
        // Fixed request headers that are added on every initialization, whatever the
        // configuration.
        mMimeHeaders.put("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*");

        // Only the base name of the content disposition is kept, e.g. "/data/out/a.xml" gives
        // "a.xml"; if it is null the field stays null.
        String fullFileName = mMessageContext.getBusinessMsg().getMessage().getContentDisposition();
        if (fullFileName != null) {
            filename = FilenameUtils.getName(fullFileName);
        }

        // Set last, so any exception above leaves the message uninitialized.
        mInitialized = true;
    }

    /**
     * Main function to process outbound message body parts and package it to the resulting NAESB http content
     * (must be called after initMessage is called).
     *
     * @param                boundary4payload the MIME boundary for the payload part
     * @throws               EDIINTException
     */
    public void packageMessageToFormData(String boundary4payload) throws EDIINTException {

        // Default logger and tracer are created only when none were supplied through initMessage.
        if(mLogger == null) {
            IEDIINTLog logger = new EDIINTLog();
            setLogger(logger);
        }

        if(mTrace == null)
        {
            BCTrace trace = EDIINTTracerFactory.dft();
            setTracer(trace);
        }

        try {
            // The form gets its own fresh boundary, separate from boundary4payload, which delimits
            // the encrypted payload inside the input-data part.
            String primaryBoundary = BoundaryGenerator.generateBoundary();
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, primaryBoundary, null);

            // The form fields are added in this order, so they appear in the body in this order.
            reqEntity.addPart("from", new StringBody(fromUserCCID));
            reqEntity.addPart("to", new StringBody(toUserCCID));
            reqEntity.addPart("version", new StringBody(naesbVersion));
            // The receipt is addressed back to the sender's own Common Code ID.
            reqEntity.addPart("receipt-disposition-to", new StringBody(fromUserCCID));
            reqEntity.addPart("receipt-report-type", new StringBody("gisb-acknowledgement-receipt"));
            reqEntity.addPart("input-format", new StringBody(inputFormat));
            // For example, micAlgUsed "sha1" gives
            // "signed-receipt-protocol=required,pgp-signature;
            // signed-receipt-micalg=required,sha1".
            String receiptSignFormat = "signed-receipt-protocol=required,pgp-signature; signed-receipt-micalg=required,"+
                ((micAlgUsed != null) ? micAlgUsed : "unknown");
            // The receipt-security-selection field is sent only when the configuration asks for a
            // signed receipt.
            if (((NaesbConfigInfo)mConfigInfo).isReceiptSignatureRequired())
            	reqEntity.addPart("receipt-security-selection", new StringBody(receiptSignFormat));

            //refnum
            reqEntity.addPart("refnum", new StringBody(mMessageContext.getTransactionID()));

            //payload or input data
            MessageData mData = mMessageContext.getBusinessMsg().getMessage();
            // This local filename is separate from the field set in initMessage: it is the payload
            // path, tried as message reference, then original file name, then content disposition.
            String filename = mData.getMsgReference();
            if (filename == null) filename = mData.getOriginalFileName();
            if (filename == null) filename = mData.getContentDisposition();
            if (filename != null) {
                 // For example, boundary4payload "B1" gives: multipart/encrypted; boundary=B1;
                 // protocol="application/pgp-encrypted". It must match the boundary used in
                 // preprocessPayloadToFormBody, or the declared type will not describe the file's
                 // body.
                 StringBuffer mimeType = new StringBuffer("multipart/encrypted")
                                     .append("; boundary=")
                                     .append(boundary4payload)
                                     .append("; protocol=\"application/pgp-encrypted\"");
                 // If no path was found, no input-data part is added and packaging still goes on.
                 FileBody bin = new FileBody(new File(filename), mimeType.toString());

                 FormBodyPart bodyPart = new FormBodyPart( "input-data", bin);
                 reqEntity.addPart(bodyPart);
             }

            // The length is taken from the entity before it is written; the same value is also
            // stored in the config below.
            mMimeHeaders.put("Content-Length", String.valueOf(reqEntity.getContentLength()));
            String contentType = (String)mMimeHeaders.get("Content-Type");
            // Appends the form boundary so the receiver can split the fields, e.g.
            // "multipart/form-data" becomes "multipart/form-data; boundary=<primaryBoundary>".
            mMimeHeaders.put("Content-Type", contentType + "; boundary="+ primaryBoundary);
            // The whole entity is written into a buffered file stream, which is then reopened for
            // reading as the outbound message.
            BufferedFileOutputStream bfos = new BufferedFileOutputStream();
            reqEntity.writeTo(bfos);
            mOBMessage = new BufferedFileInputStream(bfos);
            ((NaesbConfigInfo)mConfigInfo).setContentLength(reqEntity.getContentLength());

            encodeMessage();

            prepareOutput(mMessageContext.getToParticipantName());
            // Marked packaged only after encoding and output preparation both succeed.
            mMessagePackaged = true;

        } catch (Exception e) {
            // Any failure, checked or not, is rewrapped as an EDIINTException with code 699 and
            // kept in mLastException before it is thrown.
            String taskName = "OBMimeMessage.packageMessage: ";
            String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
            String exMsg = errMsg + " " + e.getMessage();
            HashMap errorInfo = ErrorObject.createError(exMsg,
                                                        "UNKNOWN_MIME_MSG_ERROR",
                                                        "699",
                                                        taskName);
            mLastException = ErrorObject.createException(errMsg, errorInfo);
            throw mLastException;
        }
    }

    /**
     * Rewrites the PGP output file at path "x.pgp" into "x" as a two-part multipart/encrypted
     * body, deletes the ".pgp" file, and points the business message at the new path. Only paths
     * ending in ".pgp" are accepted.
     */
    public void preprocessPayloadToFormBody(String boundary) throws EDIINTException {
        MessageData mData = mMessageContext.getBusinessMsg().getMessage();
        String fileref = mData.getMsgReference();
        if (fileref == null) fileref = mData.getOriginalFileName();
        if (fileref == null) fileref = mData.getContentDisposition();
        if (fileref == null) {
            throw new NaesbException("Failed to find outbound messages after PGP processing");
        }
        FileInputStream fis = null;
        File origFile = new File(fileref);
        try {
            if (fileref != null) fis = new FileInputStream(origFile);
        } catch (FileNotFoundException e) {
            throw new NaesbException("Failed to create pre-processed payload file for NAESB packaging", e);
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        String newFileref = null;
        // Only names ending in ".pgp" get a target, with the trailing ".pgp" removed, e.g. "out.pgp"
        // gives "out" and "a.pgp.b.pgp" gives "a.pgp.b".
        if (fileref.endsWith(".pgp")) newFileref = fileref.substring(0, fileref.length() - ".pgp".length());
        FileOutputStream fos = null;
        // A path without the ".pgp" suffix has no target name, so the input is closed and
        // processing fails.
        if (newFileref == null) {
            try { bis.close(); } catch (IOException ignore) { }
            throw new NaesbException("Failed to read PGP processed outbound message for NAESB packaging");
        }
        try {
            // Creates the target file, or truncates it if it already exists.
            fos = new FileOutputStream(newFileref);
        } catch (FileNotFoundException e) {
            try { bis.close(); } catch (IOException ignore) { }
            throw new NaesbException("Failed to read PGP processed outbound message for NAESB packaging", e);
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        // Lines are ended with CRLF, as MIME delimiters require.
        byte[] crlf = "\r\n".getBytes();
        try {
            /*
            write the structure of
            --{boundary}
            content-type: application/pgp-encrypted\r\n\r\n
            Version: {pgpversion}\r\n
            --{boundary}\r\n
            content-type: application/octet-stream\r\n\r\n
            {the file contents}\r\n
            --{boundary}--\r\n

             */
            String boundarySeperator = "--"+boundary;
            bos.write(boundarySeperator.getBytes());
            bos.write(crlf);
            bos.write("content-type: application/pgp-encrypted\r\n\r\n".getBytes());
            bos.write("Version: ".getBytes());
            // The Version line of the pgp-encrypted control part always carries this fixed value.
            bos.write("1.46".getBytes());
            bos.write(crlf);
            bos.write(boundarySeperator.getBytes());
            bos.write(crlf);
            bos.write("content-type: application/octet-stream\r\n\r\n".getBytes());

            //copy bytes of pgp file
            byte[] buffer = new byte[8192];
            // The file is streamed in 8 KB chunks, so the payload is never held whole in memory.
            int count = 0;
            while ((count=bis.read(buffer)) > 0) bos.write(buffer, 0, count);

            //final seperator, after the line break that belongs to it
            bos.write(crlf);
            // The closing delimiter is the boundary with a trailing "--", e.g. "--B1--".
            bos.write((boundarySeperator+"--\r\n").getBytes());
            bos.flush();
        } catch (IOException e) {
            throw new NaesbException("Failed to pre-process Naesb outbound payload message", e);
        } finally {
            // This runs on success and on a copy failure alike, so the original ".pgp" file is
            // deleted in both cases.
            try {
                bis.close();
                bos.close();
                //remove original file
                boolean delete = origFile.delete();
                // A message is traced only when the delete succeeded; a failed delete is silent.
                if (delete) mTrace.debug("PGP temporary file "+origFile.getAbsolutePath()+" was cleaned up.");
            } catch (IOException ignore) {
            }
        }

        //hot swap
        MessageData md = mMessageContext.getBusinessMsg().getMessage();
        // From here the business message refers to the rewritten file, not the deleted original.
        md.setMessage(newFileref, true);
    }

    /**
     * Runs outbound PGP through OBPGPHandler, passing this object so the handler can report back
     * through pgpCallback, and returns the handler's hints value.
     */
    public int processPgpMessage(OBMSHService mService, String execStateID, int prevHints, BCTrace trace) throws EDIINTException {
        // This initial value is returned only if the handler call throws, and in that case an
        // exception is thrown instead of a return.
        int hints = 8;
        MimeMessage mmsg = null;

        try {
            OBPGPHandler pgpHandler = new OBPGPHandler(mService, this);
            hints =  pgpHandler.processPgpMessage(execStateID, prevHints, trace);

            //check exception after hot swap
            if (hints == 64 && pgpException != null) {
                // An exception recorded by pgpCallback is raised only when the handler returns 64;
                // with any other value it is not thrown.
                throw pgpException;
            }
        } catch (Exception e) {
            // Every failure here, including the rethrown callback exception, is rewrapped as code
            // 630 and kept in mLastException.
            String errMsg = "Failure to encode NAESB message using PGP";
            String exMsg = errMsg + " " + e.getMessage();
            mLastException = ErrorObject.createException(exMsg, errMsg,
                                                         "ERROR_MIME_ENCODING",
                                                         "630", true);
            throw mLastException;
        }
        return hints;
    }

    /**
     * Records callback values from PGP processing; keys that are missing or null leave the earlier
     * field values unchanged.
     */
    public void pgpCallback(Map values) {
        // The algorithm recorded here is later written into the receipt-security-selection field.
        if (values.get("micalg") != null) {
            micAlgUsed = (String) values.get("micalg");

        }
        // The exception is stored rather than thrown here, and processPgpMessage raises it once
        // the handler returns.
        if (values.get("exp") != null) {
            pgpException = (Exception)values.get("exp");
        }
    }

}
