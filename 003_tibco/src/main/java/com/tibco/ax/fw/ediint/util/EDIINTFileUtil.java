/*
 * Writes copies of messages to disk under names built from the partner, document id and direction,
 * with each name part reduced to letters, digits, dot, underscore and hyphen. storeToFile writes
 * into the shared temp directory, and only when in-situ processing is on. sSavePreservedFile
 * writes under dir/partner/docId. Both go through sWrite, which accepts byte arrays, strings, MIME
 * parts, streams or any other object by its string form. On failure both trace the error and
 * return null instead of throwing.
 */
package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.util.BCTrace;

import javax.mail.Part;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores EDIINT messages to the shared temp directory.
 */
public class EDIINTFileUtil
{
    private static String sClean(String s)
    {
        // Replaces each character outside the allowed set with an underscore. For example "Partner
        // A/1" becomes "Partner_A_1", and null becomes "".
        return (s == null) ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @return  The full name "dir/tp_docId_direction.msgType".
     */
    public static String sGenerateFileName(String dir, String tpName, String docId, String direction,
                                           String msgType)
    {
        String name = sGenerateFileNameNoExt(dir, tpName, docId, direction, msgType);
        // msgType only chooses the extension: null gives ".dat", otherwise its cleaned form, so
        // "mdn" gives ".mdn".
        return (msgType == null) ? name + ".dat" : name + "." + sClean(msgType);
    }

    public static String sGenerateFileNameNoExt(String dir, String tpName, String docId, String direction,
                                                String msgType)
    {
        // A separator is added only when dir lacks one, and a null dir yields a relative name.
        // Example: "/tmp/x", "P 1", "d", "out" give "/tmp/x/P_1_d_out" where the separator is "/".
        String base = (dir == null) ? "" : (dir.endsWith(File.separator) || dir.endsWith("/") ? dir : dir
                                                                                              + File.separator);
        return base + sClean(tpName) + "_" + sClean(docId) + "_" + sClean(direction);
    }

    public static String generateFileName(IMIMEConfig config, String tpName, String docId, String direction,
                                          String msgType)
    {
        // The directory comes from the default EDIINT system properties' shared temp dir.
        return sGenerateFileName(EDIINTSystemPropertiesFactory.dft().getSharedTempDir(), tpName, docId,
                                 direction, msgType);
    }

    /**
     * Keeps a copy of a message when in-situ processing is enabled.
     *
     * @return  The file written, or null when nothing was stored.
     */
    public static String storeToFile(BCTrace trace, IMIMEConfig config, Object msg, String tpName, String docId,
                                     String direction, String msgType)
    {
        if (msg == null || !EDIINTSystemPropertiesFactory.dft().getInsituEnabled()) {
            return null;
        }
        // The current time in milliseconds is appended to docId, so repeated stores of one
        // document get distinct names.
        String fname = generateFileName(config, tpName, docId + "_" + System.currentTimeMillis(), direction,
                                        msgType);
        try {
            sWrite(msg, fname);
            if (trace.isDebug()) {
                trace.debug("EDIINTFileUtil.storeToFile: message stored in " + fname);
            }
            return fname;
        } catch (Exception e) {
            trace.error("EDIINTFileUtil.storeToFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Saves a payload under dir/tp/docId/filename.
     *
     * @return  The full file name, or null on failure.
     */
    public static String sSavePreservedFile(Object content, String dir, String filename, String tpName,
                                            String docId)
    {
        try {
            File d = new File(new File(dir, sClean(tpName)), sClean(docId));
            d.mkdirs();
            // Only the last path element of filename is kept, so a name that includes directories
            // still lands inside d.
            File f = new File(d, new File(filename).getName());
            sWrite(content, f.getPath());
            return f.getPath();
        } catch (Exception e) {
            EDIINTTracerFactory.dft().error("EDIINTFileUtil.sSavePreservedFile: " + e.getMessage());
            return null;
        }
    }

    private static void sWrite(Object msg, String fname) throws Exception
    {
        File f = new File(fname);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(f);
        try {
            if (msg instanceof byte[]) {
                out.write((byte[]) msg);
            } else if (msg instanceof String) {
                out.write(((String) msg).getBytes("UTF-8"));
            } else if (msg instanceof Part) {
                ((Part) msg).writeTo(out);
            } else if (msg instanceof InputStream) {
                InputStream in = (InputStream) msg;
                // Mark-capable streams are reset before and after copying so a later reader starts
                // again from the mark. Other streams are consumed.
                if (in.markSupported()) {
                    in.reset();
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                if (in.markSupported()) {
                    in.reset();
                }
            } else {
                // Objects of any other type are written as their String.valueOf text in UTF-8.
                out.write(String.valueOf(msg).getBytes("UTF-8"));
            }
        } finally {
            // The file is closed even when a write fails. The exception then reaches the caller,
            // which traces it and returns null.
            out.close();
        }
    }
}
