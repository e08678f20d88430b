package com.tibco.ax.fw.util.cfgix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip output of an export that counts the (uncompressed) bytes written into its entries, so
 * that module sizes and the archive length can be reported.
 */
public class CountingZipOutputStream extends ZipOutputStream {

    private long bytes = 0;

    public CountingZipOutputStream(OutputStream out) {
        super(out);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        bytes += len;
    }

    /**
     * @return the number of bytes written so far, over all entries
     */
    public long getBytes() {
        return bytes;
    }
}
