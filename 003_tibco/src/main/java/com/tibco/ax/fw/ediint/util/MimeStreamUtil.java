package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.InputStream;

/**
 * Releases the streams and temporary files that hold MIME content.
 */
public class MimeStreamUtil
{
    /**
     * Closes a stream; a file-backed stream also deletes its file.
     */
    public static void sCleanupObject(Object obj)
    {
        try {
            if (obj instanceof BufferedFileInputStream) {
                ((BufferedFileInputStream) obj).delete();
            } else if (obj instanceof InputStream) {
                ((InputStream) obj).close();
            }
        } catch (Exception e) {
            EDIINTTracerFactory.dft().warn("Error releasing MIME stream: " + e.getMessage());
        }
    }
}
