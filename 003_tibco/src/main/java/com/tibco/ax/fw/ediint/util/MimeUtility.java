/*
 * The content-type tests parse the header with JavaMail's ContentType and fall back to the text
 * before the first semicolon. They compare lower-cased base types together with the smime-type or
 * report-type parameters. Raw messages are handled in two directions: combine writes transport
 * headers, a blank line and a body into a file-backed stream, and splitMIMEMessage reads a whole
 * message into memory and cuts it at the first empty line into an unfolded header table and a body
 * array. checkAscii feeds getEncoding's choice of transfer encoding, and the cleanup methods
 * delegate to MimeStreamUtil.
 */
package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * MIME helpers of the EDIINT engine: content-type tests, header access, splitting and joining
 * of raw MIME messages.
 */
public class MimeUtility
{
    /**
     * Lower-case header names. CONTENT_LC also keys the body entry in splitMIMEMessage's result.
     */
    public static final String CONTENT_LC                   = "content";
    public static final String CONTENT_TYPE_LC              = "content-type";
    public static final String CONTENT_LENGTH_LC            = "content-length";
    public static final String CONTENT_TRANSFER_ENCODING_LC = "content-transfer-encoding";
    public static final String CONTENT_DISPOSITION_LC       = "content-disposition";
    public static final String CONTENT_ID_LC                = "content-id";
    public static final String CONTENT_NAME_LC              = "content-name";
    public static final String FROM_LC                      = "from";
    public static final String TO_LC                        = "to";
    public static final String CC_LC                        = "cc";

    /** checkAscii results. */
    public static final int ALL_ASCII       = 1;
    public static final int MOSTLY_ASCII    = 2;
    public static final int MOSTLY_NONASCII = 3;

    private static String sBaseType(String ctype)
    {
        // Returning an empty string instead of null lets callers use equals and startsWith on the
        // result without a null check.
        if (ctype == null) {
            return "";
        }
        try {
            return new ContentType(ctype).getBaseType().toLowerCase();
        } catch (Exception e) {
            // A header that ContentType cannot parse still yields its base type. For example,
            // "Text/Plain; bad" gives "text/plain".
            int i = ctype.indexOf(';');
            return ((i >= 0) ? ctype.substring(0, i) : ctype).trim().toLowerCase();
        }
    }

    private static String sParam(String ctype, String name)
    {
        try {
            return new ContentType(ctype).getParameter(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param strict    True to accept only the exact S/MIME types, false to accept the
     *                  "x-" variants as well.
     */
    public static boolean isSigned(String ctype, boolean strict)
    {
        String base = sBaseType(ctype);
        // multipart/signed is accepted in both strict and loose mode. Only the pkcs7-mime form
        // needs smime-type=signed-data.
        if (base.equals("multipart/signed")) {
            return true;
        }
        if (isPKCS7Mime(base, strict)) {
            String st = sParam(ctype, "smime-type");
            return st != null && st.equalsIgnoreCase("signed-data");
        }
        return false;
    }

    public static boolean isEncrypted(String ctype, boolean strict)
    {
        if (!isPKCS7Mime(sBaseType(ctype), strict)) {
            return false;
        }
        String st = sParam(ctype, "smime-type");
        // A pkcs7-mime type without an smime-type parameter counts as encrypted, while the signed
        // and compressed tests require their parameter.
        return st == null || st.equalsIgnoreCase("enveloped-data");
    }

    public static boolean isCompressed(String ctype, boolean strict)
    {
        if (!isPKCS7Mime(sBaseType(ctype), strict)) {
            return false;
        }
        String st = sParam(ctype, "smime-type");
        return st != null && st.equalsIgnoreCase("compressed-data");
    }

    private static boolean isPKCS7Mime(String base, boolean strict)
    {
        return base.equals("application/pkcs7-mime") || (!strict && base.equals("application/x-pkcs7-mime"));
    }

    /**
     * @return  The MIME type of an EDI-INT payload type name (RFC 1767: EDIFACT, X12,
     *          EDI-Consent; XML), or null when the name is no such type.
     */
    public static String checkForEDIINTContentType(String ctype)
    {
        if (ctype == null) {
            return null;
        }
        String t = ctype.trim();
        // Names are matched without regard to case. For example, "x12" and "EDI-X12" both map to
        // "application/EDI-X12".
        if (t.equalsIgnoreCase("EDIFACT") || t.equalsIgnoreCase("application/EDIFACT")) {
            return "application/EDIFACT";
        }
        if (t.equalsIgnoreCase("X12") || t.equalsIgnoreCase("EDI-X12") || t.equalsIgnoreCase("application/EDI-X12")) {
            return "application/EDI-X12";
        }
        if (t.equalsIgnoreCase("EDI-Consent") || t.equalsIgnoreCase("application/EDI-consent")) {
            return "application/EDI-consent";
        }
        if (t.equalsIgnoreCase("XML")) {
            return "application/xml";
        }
        return null;
    }

    public static boolean isMDN(String ctype)
    {
        String base = sBaseType(ctype);
        if (base.equals("message/disposition-notification")) {
            return true;
        }
        // A report counts as an MDN only when its report-type parameter is
        // disposition-notification. Other multipart/report messages give false.
        if (base.equals("multipart/report")) {
            String rt = sParam(ctype, "report-type");
            return rt != null && rt.equalsIgnoreCase("disposition-notification");
        }
        return false;
    }

    public static boolean sIsMultipartMixed(String ctype)
    {
        return sBaseType(ctype).equals("multipart/mixed");
    }

    public static String getHeaderValueIgnoreCase(HashMap<String, String> headers, String name)
    {
        if (headers == null || name == null) {
            return null;
        }
        // The scan is linear, so it finds names in any case. If the map holds several case
        // variants of one name, the first one met in HashMap iteration order wins.
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (name.equalsIgnoreCase((String) e.getKey())) {
                return (String) e.getValue();
            }
        }
        return null;
    }

    /**
     * @return  The micalg asked for in a Disposition-Notification-Options header
     *          (signed-receipt-micalg), lower case, or null.
     */
    public static String sGetSignedReceiptMicAlg(HashMap headers)
    {
        String opts = getHeaderValueIgnoreCase(headers, "Disposition-Notification-Options");
        if (opts == null) {
            return null;
        }
        // For "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,
        // SHA-256, sha1", the micalg parameter is found and "sha-256" is returned.
        String[] params = opts.split(";");
        for (int i = 0; i < params.length; i++) {
            String p = params[i].trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase("signed-receipt-micalg")) {
                String[] values = p.substring(eq + 1).split(",");
                // values: importance, alg1, alg2, ... ; the first algorithm is preferred
                for (int j = 0; j < values.length; j++) {
                    String v = values[j].trim().toLowerCase();
                    if (!v.equals("required") && !v.equals("optional") && v.length() > 0) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    public static String sGetFilenameFromContentDisp(String cdisp)
    {
        if (cdisp == null) {
            return null;
        }
        try {
            return new ContentDisposition(cdisp).getParameter("filename");
        } catch (Exception e) {
            return null;
        }
    }

    public static String sGetNameFromContentType(String ctype)
    {
        return (ctype == null) ? null : sParam(ctype, "name");
    }

    public static String extractEmailAddress(String address)
    {
        if (address == null) {
            return null;
        }
        try {
            return new InternetAddress(address, false).getAddress();
        } catch (AddressException e) {
            return address.trim();
        }
    }

    public static String[] extractEmailAddresses(String list, String separator)
    {
        ArrayList out = new ArrayList();
        if (list != null) {
            // The separator is quoted, so it is matched literally rather than as a regular
            // expression. Blank items are skipped, and a null list gives an empty array.
            String[] items = list.split(java.util.regex.Pattern.quote(separator));
            for (int i = 0; i < items.length; i++) {
                if (items[i].trim().length() > 0) {
                    out.add(extractEmailAddress(items[i]));
                }
            }
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    /**
     * @param max           Bytes to look at, -1 for all.
     * @param breakOnNonAscii  Stop at the first non-ASCII byte.
     * @return  ALL_ASCII, MOSTLY_ASCII or MOSTLY_NONASCII.
     */
    public static int checkAscii(InputStream is, int max, boolean breakOnNonAscii)
    {
        int ascii = 0;
        int nonAscii = 0;
        int lineLen = 0;
        boolean longLine = false;
        try {
            int b;
            // max counts bytes read, not characters or lines. The stream is consumed and not
            // rewound here.
            while ((max < 0 || ascii + nonAscii < max) && (b = is.read()) >= 0) {
                if (b == '\r' || b == '\n') {
                    lineLen = 0;
                } else if (++lineLen > 998) {
                    longLine = true;
                }
                // Control bytes other than CR, LF and tab count as non-ASCII, as do bytes of 127
                // and above.
                if ((b < 32 && b != '\r' && b != '\n' && b != '\t') || b >= 127) {
                    nonAscii++;
                    if (breakOnNonAscii) {
                        return MOSTLY_NONASCII;
                    }
                } else {
                    ascii++;
                }
            }
        } catch (IOException e) {
            return MOSTLY_NONASCII;
        }
        if (nonAscii == 0) {
            return longLine ? MOSTLY_ASCII : ALL_ASCII;
        }
        // For example, "abc" followed by one 0xFF byte gives 3 ASCII against 1 non-ASCII, so the
        // result is MOSTLY_ASCII.
        return (ascii > nonAscii) ? MOSTLY_ASCII : MOSTLY_NONASCII;
    }

    /**
     * @return  The transfer encoding for content: 7bit for plain ASCII, quoted-printable for
     *          mostly ASCII text, base64 otherwise; binary for HTTP (non e-mail) messages.
     */
    public static String getEncoding(InputStream is, int max, String ctype, boolean emailMsg)
    {
        int type = checkAscii(is, max, false);
        try {
            // Rewinding works only if the caller marked the stream before this call. Without mark
            // support the scanned bytes are gone. A reset failure is ignored.
            if (is.markSupported()) {
                is.reset();
            }
        } catch (IOException e) {
        }
        if (type == ALL_ASCII) {
            return "7bit";
        }
        // For HTTP transport any content that is not plain ASCII goes as binary. Quoted-printable
        // and base64 are chosen only for e-mail.
        if (!emailMsg) {
            return "binary";
        }
        if (type == MOSTLY_ASCII && sBaseType(ctype).startsWith("text/")) {
            return "quoted-printable";
        }
        return "base64";
    }

    public static boolean isInputStream(Object obj)
    {
        return obj instanceof InputStream;
    }

    public static InputStream sGetInputStreamFromSignedObject(Object obj)
    {
        // Any object that is not a stream gives null instead of an exception.
        return (obj instanceof InputStream) ? (InputStream) obj : null;
    }

    public static void checkAndDeleteStream(Object obj)
    {
        // A file-backed stream also has its file deleted. Errors are only traced.
        MimeStreamUtil.sCleanupObject(obj);
    }

    public static void checkAndDeleteStream(InputStream is)
    {
        MimeStreamUtil.sCleanupObject(is);
    }

    public static void sCleanupStream(Object obj)
    {
        MimeStreamUtil.sCleanupObject(obj);
    }

    /**
     * Joins transport headers and a body into one raw MIME message.
     *
     * @param content   byte[], String or InputStream.
     */
    public static BufferedFileInputStream combine(HashMap headers, Object content) throws Exception
    {
        BufferedFileOutputStream out = new BufferedFileOutputStream();
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Entries with a null name or value are left out. The remaining headers are
                // written in HashMap iteration order, one "Name: value" line each.
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                out.write((e.getKey() + ": " + e.getValue() + "\r\n").getBytes("ISO-8859-1"));
            }
        }
        // The empty line ends the header block, so it is written even when no headers are given,
        // and the result still parses as a MIME message with no headers.
        out.write("\r\n".getBytes("ISO-8859-1"));
        if (content instanceof byte[]) {
            out.write((byte[]) content);
        } else if (content instanceof String) {
            out.write(((String) content).getBytes("UTF-8"));
        } else if (content instanceof InputStream) {
            InputStream in = (InputStream) content;
            byte[] buf = new byte[8192];
            int n;
            // The input stream is read to its end but not closed, so the caller still owns it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // The output is closed before it is reopened for reading, so all buffered bytes are in
        // place.
        out.close();
        return new BufferedFileInputStream(out);
    }

    /**
     * @return  As splitMIMEMessage(byte[], boolean); null if the stream cannot be read.
     */
    public static HashMap splitMIMEMessage(InputStream in, boolean removeContentLength)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            // The whole message is buffered in memory before splitting.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        } catch (IOException e) {
            EDIINTTracerFactory.dft().error("MimeUtility.splitMIMEMessage: " + e.getMessage());
            return null;
        }
        return splitMIMEMessage(bos.toByteArray(), removeContentLength);
    }

    /**
     * Splits a raw MIME message at its first empty line.
     *
     * @return  "headers" (Hashtable of unfolded header values) and CONTENT_LC (byte[] body).
     */
    public static HashMap splitMIMEMessage(byte[] msg, boolean removeContentLength)
    {
        if (msg == null) {
            return null;
        }
        int bodyStart = msg.length;
        int headerEnd = msg.length;
        for (int i = 0; i < msg.length; i++) {
            // The search stops at the first LF followed by LF or CRLF. For "A: 1\r\n\r\nbody", the
            // LF at index 4 matches, so headerEnd=4 and bodyStart=7. With no empty line,
            // everything is header and the body is empty.
            if (msg[i] == '\n') {
                if (i + 1 < msg.length && msg[i + 1] == '\n') {
                    headerEnd = i;
                    bodyStart = i + 2;
                    break;
                }
                if (i + 2 < msg.length && msg[i + 1] == '\r' && msg[i + 2] == '\n') {
                    headerEnd = i;
                    bodyStart = i + 3;
                    break;
                }
            }
        }
        Hashtable headers = new Hashtable();
        String head;
        try {
            head = new String(msg, 0, headerEnd, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            head = new String(msg, 0, headerEnd);
        }
        // A trailing CR on the last header line survives the split and is removed by the final
        // trim of the value.
        String[] lines = head.split("\r?\n");
        String name = null;
        StringBuffer value = null;
        // The loop runs one step past the last line, with line null, so the header being collected
        // is stored.
        for (int i = 0; i <= lines.length; i++) {
            String line = (i < lines.length) ? lines[i] : null;
            if (line != null && name != null && line.length() > 0
                && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // A folded continuation line is trimmed and joined to its header with a single
                // space. A continuation after a line that had no colon is dropped.
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) {
                // A later header with the same name replaces the earlier one in the table.
                headers.put(name, value.toString().trim());
                name = null;
            }
            if (line == null) {
                break;
            }
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are ignored.
            if (colon > 0) {
                name = line.substring(0, colon).trim();
                value = new StringBuffer(line.substring(colon + 1));
            }
        }
        if (removeContentLength) {
            // The keys are copied first so that entries can be removed during the loop. Every case
            // variant of Content-Length is dropped.
            for (Iterator it = new ArrayList(headers.keySet()).iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.equalsIgnoreCase("Content-Length")) {
                    headers.remove(key);
                }
            }
        }
        // When no empty line was found, bodyStart equals msg.length and the body is an empty
        // array.
        byte[] body = new byte[Math.max(0, msg.length - bodyStart)];
        System.arraycopy(msg, Math.min(bodyStart, msg.length), body, 0, body.length);
        HashMap result = new HashMap();
        result.put("headers", headers);
        result.put(CONTENT_LC, body);
        return result;
    }
}
