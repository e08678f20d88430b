package com.tibco.ax.fw.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP input that counts the compressed bytes read from the source, through InRecorder, and
 * the uncompressed bytes handed out: the input side of MeteredGZIPOutputStream.
 */
public class MeteredGZIPInputStream extends GZIPInputStream {

  private long outlen = 0;

  public MeteredGZIPInputStream(InputStream in) throws IOException {
    super(new InRecorder(in));
  }

  // read() goes through this method too
  public int read(byte[] buf, int off, int len) throws IOException {
    int r = super.read(buf, off, len);
    if (r > 0) outlen += r;
    return r;
  }

  public long getBytesIn() {
    // This cast holds because the constructor wraps the source in an InRecorder.
    return ((InRecorder)in).getByteCount();
  }

  public long getBytesOut() {
    return outlen;
  }

  /**
   * Compressed size over uncompressed size, as MeteredGZIPOutputStream.getRate.
   */
  public double getRate() {
    return (double)getBytesIn()/(double)outlen;
  }
}
