/*
 * Compresses to GZIP while counting the uncompressed bytes passed to write. It reads the
 * compressed count from an OutRecorder wrapped around the target stream, and getRate divides the
 * two.
 */
package com.tibco.ax.fw.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class MeteredGZIPOutputStream extends GZIPOutputStream {

  /**
   * These values match Deflater's default, best-compression and best-speed levels, for use with
   * the level constructor.
   */
  public static final int COMPRESSION_AVG = -1;
  public static final int COMPRESSION_HIGH     = 9;
  public static final int COMPRESSION_LOW      = 1;
  
  private long inlen = 0;
  
  public MeteredGZIPOutputStream(OutputStream out) throws IOException {
    super(new OutRecorder(out));
  }

  public MeteredGZIPOutputStream(OutputStream out, int size) throws IOException {
    super(new OutRecorder(out), size);
  }

  public MeteredGZIPOutputStream(OutputStream out, int size, int level) throws IOException {
    super(new OutRecorder(out), size);
    // Replaces the parent's deflater with one at the requested level. nowrap true keeps raw
    // deflate output, because the parent writes the GZIP header and trailer itself.
    this.def = new Deflater(level, true);
  }

  public void write(int b) throws IOException {
    // Calls the parent's array write directly, so the byte is counted once here and not again by
    // this class's array override.
    super.write(new byte[] { (byte) b }, 0, 1);
    ++inlen;
  }

  public synchronized void write(byte[] buf, int off, int len)
    throws IOException {
    super.write(buf, off, len);
    inlen += len;
  }
  
  public long getBytesIn() {
    return inlen;
  }
  
  public long getBytesOut() {
    return ((OutRecorder)out).getByteCount();
  }
  
  public double getRate() {
    // Divides compressed by uncompressed bytes, so 250 out for 1000 in gives 0.25. Before any
    // input the result is NaN or infinite.
    return (double)getBytesOut()/(double)inlen;
  }
}
