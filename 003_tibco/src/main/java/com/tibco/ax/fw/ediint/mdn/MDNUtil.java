/*
 * Works out what a received EDIINT request asks for by looking up the Disposition-Notification
 * headers in its header map. It also builds an outgoing MDN as a two-part multipart/report and
 * reads such a report back into a map keyed by the constants below. getErrorModifier and
 * isProcessed turn processing-state and Disposition strings into outcome words and back into a yes
 * or no. All methods are static and keep no state.
 */
package com.tibco.ax.fw.ediint.mdn;

import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMultipart;
import com.tibco.ax.fw.mime.SMIMEUtil;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Message Disposition Notifications (RFC 3798) as AS1 (RFC 3335) and AS2 (RFC 4130) use them:
 * what a request asks for, and the building and reading of the report.
 */
public class MDNUtil
{
    /**
     * Request header names that mdnRequested, isSyncMDNRequest and needsSignature look up in the
     * header map.
     */
    public static final String DISPOSITION_NOTIFICATION_TO      = "Disposition-Notification-To";
    public static final String DISPOSITION_NOTIFICATION_OPTIONS = "Disposition-Notification-Options";
    public static final String RECEIPT_DELIVERY_OPTION          = "Receipt-Delivery-Option";

    /** Keys of the map returned by parseReport. */
    public static final String ORIGINAL_MESSAGE_ID  = "Original-Message-ID";
    public static final String DISPOSITION          = "Disposition";
    public static final String RECEIVED_CONTENT_MIC = "Received-Content-MIC";
    public static final String FINAL_RECIPIENT      = "Final-Recipient";
    public static final String REPORT_TEXT          = "report-text";

    /**
     * @return  True if the request asks for an MDN.
     */
    public static boolean mdnRequested(HashMap headers)
    {
        // Presence is enough: any value of Disposition-Notification-To, even an empty one, counts
        // as a request.
        return MimeUtility.getHeaderValueIgnoreCase(headers, DISPOSITION_NOTIFICATION_TO) != null;
    }

    /**
     * @return  True if the request asks for an MDN returned in the HTTP response (no
     *          Receipt-Delivery-Option).
     */
    public static boolean isSyncMDNRequest(HashMap headers)
    {
        // A request that carries Receipt-Delivery-Option is treated as asynchronous, so only its
        // absence makes the MDN synchronous.
        return mdnRequested(headers)
               && MimeUtility.getHeaderValueIgnoreCase(headers, RECEIPT_DELIVERY_OPTION) == null;
    }

    /**
     * @return  True if the request asks for a signed MDN (signed-receipt-protocol
     *          pkcs7-signature).
     */
    public static boolean needsSignature(HashMap headers)
    {
        if (!mdnRequested(headers)) {
            return false;
        }
        String opts = MimeUtility.getHeaderValueIgnoreCase(headers, DISPOSITION_NOTIFICATION_OPTIONS);
        if (opts == null) {
            return false;
        }
        // Each semicolon-separated parameter is trimmed and lowercased before matching, so
        // "Signed-Receipt-Protocol=optional, PKCS7-Signature; signed-receipt-micalg=optional,
        // sha1" returns true on its first parameter; whether the parameter is marked required or
        // optional is not checked.
        String[] params = opts.split(";");
        for (int i = 0; i < params.length; i++) {
            String p = params[i].trim().toLowerCase();
            if (p.startsWith("signed-receipt-protocol") && p.indexOf("pkcs7-signature") > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the report: multipart/report with a text part and the
     * message/disposition-notification part.
     *
     * @param disposition   Disposition value, e.g.
     *                      "automatic-action/MDN-sent-automatically; processed".
     * @param mic           Received-Content-MIC value or null.
     */
    public static MimeMultipart createReport(String text, String reportingUA, String origRecipient,
                                             String finalRecipient, String origMsgId, String disposition,
                                             String mic) throws MessagingException
    {
        MimeMultipart report = new BCMimeMultipart("report; report-type=disposition-notification");
        try {
            // The human-readable text is the first part; characters outside US-ASCII are written
            // as '?' by getBytes.
            report.addBodyPart(SMIMEUtil.createBodyPart(text.getBytes("US-ASCII"), "text/plain; charset=us-ascii",
                                                        "7bit", null));
            // Fields are written one per CRLF-ended line in a fixed order, and Original-Recipient,
            // Original-Message-ID and Received-Content-MIC are left out when their argument is
            // null.
            StringBuffer fields = new StringBuffer();
            fields.append("Reporting-UA: ").append(reportingUA).append("\r\n");
            if (origRecipient != null) {
                // The "rfc822; " address type is added here, so callers pass bare addresses.
                fields.append("Original-Recipient: rfc822; ").append(origRecipient).append("\r\n");
            }
            fields.append("Final-Recipient: rfc822; ").append(finalRecipient).append("\r\n");
            if (origMsgId != null) {
                fields.append("Original-Message-ID: ").append(origMsgId).append("\r\n");
            }
            fields.append("Disposition: ").append(disposition).append("\r\n");
            if (mic != null) {
                fields.append("Received-Content-MIC: ").append(mic).append("\r\n");
            }
            report.addBodyPart(SMIMEUtil.createBodyPart(fields.toString().getBytes("US-ASCII"),
                                                        "message/disposition-notification", "7bit", null));
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java runtime must support US-ASCII, so this wrapping of the encoding exception
            // is not expected to run.
            throw new MessagingException(e.getMessage());
        }
        return report;
    }

    /**
     * Reads a multipart/report MDN.
     *
     * @return  ORIGINAL_MESSAGE_ID, DISPOSITION, RECEIVED_CONTENT_MIC, FINAL_RECIPIENT and
     *          REPORT_TEXT, where present.
     */
    public static HashMap parseReport(MimeMultipart report) throws Exception
    {
        // Only four field names are kept, matched without regard to case and stored under the
        // constants' spelling with values trimmed; a field that repeats overwrites the earlier
        // value.
        HashMap data = new HashMap();
        for (int i = 0; i < report.getCount(); i++) {
            BodyPart part = report.getBodyPart(i);
            String base = SMIMEUtil.getBaseType(part.getContentType());
            if (base.equals("message/disposition-notification")) {
                InternetHeaders fields = SMIMEUtil.parseFields(part.getInputStream());
                for (Enumeration e = fields.getAllHeaders(); e.hasMoreElements();) {
                    javax.mail.Header h = (javax.mail.Header) e.nextElement();
                    String name = h.getName();
                    String[] keys = { ORIGINAL_MESSAGE_ID, DISPOSITION, RECEIVED_CONTENT_MIC, FINAL_RECIPIENT };
                    for (int k = 0; k < keys.length; k++) {
                        if (keys[k].equalsIgnoreCase(name)) {
                            data.put(keys[k], h.getValue().trim());
                        }
                    }
                }
            } else if (base.startsWith("text/") && !data.containsKey(REPORT_TEXT)) {
                // Only the first text part is kept because of the containsKey check, and it may
                // come before or after the notification part.
                data.put(REPORT_TEXT, new String(SMIMEUtil.readAll(part.getInputStream()), "US-ASCII"));
            }
        }
        return data;
    }

    /**
     * @return  The disposition modifier of a failed request per RFC 4130 section 7.4.3:
     *          decryption-failed, authentication-failed, decompression-failed,
     *          integrity-check-failed or unexpected-processing-error.
     */
    public static String getErrorModifier(String state)
    {
        // A null state becomes empty and so yields unexpected-processing-error; the checks run in
        // order and the first hit wins, e.g. "DECRYPT_VERIFY" gives decryption-failed and
        // "MIC_CHECK" gives integrity-check-failed.
        String s = (state == null) ? "" : state.toUpperCase();
        if (s.indexOf("DECRYPT") >= 0) {
            return "decryption-failed";
        }
        if (s.indexOf("SIGN") >= 0 || s.indexOf("VERIF") >= 0 || s.indexOf("AUTH") >= 0) {
            return "authentication-failed";
        }
        if (s.indexOf("DECOMPRESS") >= 0) {
            return "decompression-failed";
        }
        if (s.indexOf("MIC") >= 0 || s.indexOf("INTEGRITY") >= 0) {
            return "integrity-check-failed";
        }
        return "unexpected-processing-error";
    }

    /**
     * @return  True when a Disposition value reports no error or failure.
     */
    public static boolean isProcessed(String disposition)
    {
        if (disposition == null) {
            return false;
        }
        String d = disposition.toLowerCase();
        int semi = d.indexOf(';');
        // The disposition type is whatever follows the first semicolon, or the whole string if
        // there is none: "automatic-action/MDN-sent-automatically; processed/warning: x" yields
        // true, while "...; processed/error: decryption-failed" yields false because it contains
        // "error".
        String type = (semi >= 0) ? d.substring(semi + 1).trim() : d.trim();
        return type.startsWith("processed") && type.indexOf("error") < 0 && type.indexOf("failure") < 0;
    }
}
